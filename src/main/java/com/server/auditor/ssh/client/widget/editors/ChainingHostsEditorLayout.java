/*
 * Shows the host that a connection is chained through and opens a screen for editing the chain.
 * Whether the row is visible is decided once, at inflation, from two AppSettings flags. Callers
 * supply the fragment manager, the host name, the edited host and the current chaining host. All
 * of the package-private click hooks lead to openHostsFragment. That method shows
 * ChainingHostsEditFragment in the content frame with a back-stack entry, and hands it a change
 * listener built on this layout. setEnabled installs or removes the click listeners and switches
 * the colours accordingly.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.chaining.ChainingHostsEditFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

public class ChainingHostsEditorLayout extends ConstraintLayout {

    private FragmentManager fragmentManager;
    private ConstraintLayout rootLayout;
    private TextView hostTextView;
    private ImageButton chainingButton;
    private ChainingHost chainingHost;
    private String hostName;
    private Host editedHost;
    private final Context context;

    public ChainingHostsEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void showChainingHostHeader(ChainingHost chainHost) {
        if (chainHost != null) {
            hostTextView.setText(chainHost.getHeader());
            hostTextView.setTag(chainHost);
        } else {
            // This clears the text but leaves any earlier tag on the view.
            hostTextView.setText("");
        }
    }

    private void initViews() {
        rootLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.chaining_hosts_editor_item_layout, this);
        // The flags are read only here, so a settings change after construction does not show or
        // hide an existing row.
        if (AppSettings.getInstance().isChainingAvailable() && AppSettings.getInstance().isChainingEnabled()) {
            rootLayout.setVisibility(VISIBLE);
        } else {
            rootLayout.setVisibility(GONE);
        }

        hostTextView = (TextView) rootLayout.findViewById(R.id.ssh_chaining_hosts_text_view);
        chainingButton = (ImageButton) rootLayout.findViewById(R.id.ssh_chaining_hosts_button);

        // The listener objects receive this layout. The final package-private methods below are
        // the hooks within their reach.
        rootLayout.setOnClickListener(new ChainingHostsPrimaryClickListener(this));

        chainingButton.setOnClickListener(new ChainingHostsSecondaryClickListener(this));
    }

    private void openHostsFragment() {
        // Without a host name nothing opens, so clicks do nothing until setHost receives a
        // non-empty name. A missing chaining host is replaced by an empty one and kept in the
        // field, so the fragment always gets a non-null object.
        if (!TextUtils.isEmpty(hostName)) {
            if (chainingHost == null) {
                chainingHost = new ChainingHost();
            }

            ChainingHostsEditFragment fragment = ChainingHostsEditFragment.newInstance(hostName,
                    chainingHost, editedHost);
            fragment.setListener(new ChainingHostsChangeListener(this));

            // fragmentManager must be set before this point. Replacing content_frame and adding
            // the transaction to the back stack lets Back return to this editor.
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    final void onRootClick(View v) {
        openHostsFragment();
    }

    /**
     * Stores the host without refreshing the header text, unlike setChainingHost.
     */
    final void assignChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
    }

    final void onButtonClick(View v) {
        openHostsFragment();
    }

    final void onHintClick(View v) {
        openHostsFragment();
    }

    final void onIconClick(View v) {
        openHostsFragment();
    }

    public void setChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
        showChainingHostHeader(chainingHost);
    }

    public void setEditedHost(Host editedHost) {
        this.editedHost = editedHost;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling installs a different pair of listener classes from the ones set in initViews.
        // Disabling removes both listeners, so clicks do nothing until the layout is enabled
        // again.
        if (enabled) {
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            chainingButton.setBackgroundResource(R.drawable.circle_btn_selector);
            rootLayout.setOnClickListener(new ChainingHostsTertiaryClickListener(this));
            chainingButton.setOnClickListener(new ChainingHostsQuaternaryClickListener(this));
        } else {
            hostTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            chainingButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            rootLayout.setOnClickListener(null);
            chainingButton.setOnClickListener(null);
        }
    }

    public void setHost(String host) {
        this.hostName = host;
    }
}
