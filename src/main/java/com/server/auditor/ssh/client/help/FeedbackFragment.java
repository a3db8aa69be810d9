/*
 * A Fragment whose view has a text box and a send button, and which gives its title through
 * getTitleResId. Sending builds a mailto ACTION_SENDTO intent, so only apps that handle mailto are
 * offered.
 */
package com.server.auditor.ssh.client.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;

/**
 * The drawer's feedback form: Send hands the typed text to the user's mail app as an e-mail to
 * the support address.
 */
public class FeedbackFragment extends Fragment implements SelectionActionListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_fragment, container, false);
        final EditText text = view.findViewById(R.id.feedback_text);
        // The text is read when the button is tapped, and empty text is still sent.
        view.findViewById(R.id.feedback_send).setOnClickListener(v -> send(text.getText().toString()));
        return view;
    }

    private void send(String text) {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps. The address and subject
        // come from resources.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        mail.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(mail);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.settings_no_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.feedback;
    }
}
