/*
 * Edits a proxy in three fields, prefilled from an arguments bundle that newInstance builds only
 * when a proxy is given. onCreateView finds the views, onViewReady fills them, and save checks the
 * host and port before passing a new Proxy to the selection listener and popping the back stack.
 * The listener must be set before save runs.
 */
package com.server.auditor.ssh.client.fragments.proxy;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostedit.EditorMenuFragment;
import com.server.auditor.ssh.client.fragments.hostedit.chooser.CharsetPicker;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * Asks for the proxy of a host's SSH connections: its type (HTTP or SOCKS5), address (required)
 * and port; save hands it to the listener and goes back.
 */
public class ProxyChooserFragment extends EditorMenuFragment {

    private CharsetPicker.CharsetSelectionListener<Proxy> listener;
    private RadioGroup typeGroup;
    private EditText hostEdit;
    private EditText portEdit;

    public static ProxyChooserFragment newInstance(Proxy proxy) {
        ProxyChooserFragment fragment = new ProxyChooserFragment();
        // With no proxy there are no arguments, so onViewReady leaves every field as the layout
        // defines it.
        if (proxy != null) {
            Bundle args = new Bundle();
            args.putString("type", proxy.getType());
            args.putString("host", proxy.getHost());
            args.putInt("port", proxy.getPort());
            fragment.setArguments(args);
        }
        return fragment;
    }

    public void setSelectionListener(CharsetPicker.CharsetSelectionListener<Proxy> listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.proxy_chooser, container, false);
        typeGroup = (RadioGroup) root.findViewById(R.id.proxy_type_group);
        hostEdit = (EditText) root.findViewById(R.id.first_edit_text);
        portEdit = (EditText) root.findViewById(R.id.second_edit_text);
        hostEdit.setHint(R.string.proxy_host);
        portEdit.setHint(R.string.proxy_port);
        return root;
    }

    @Override
    public void onViewReady() {
        if (getArguments() != null) {
            // Any stored type other than "socks", including none, checks HTTP.
            typeGroup.check("socks".equals(getArguments().getString("type")) ? R.id.proxy_type_socks : R.id.proxy_type_http);
            hostEdit.setText(getArguments().getString("host"));
            int port = getArguments().getInt("port");
            // A port of 0 means none was set, so the field is left empty.
            portEdit.setText(port == 0 ? "" : String.valueOf(port));
        }
    }

    @Override
    protected void save() {
        String host = hostEdit.getText().toString().trim();
        if (TextUtils.isEmpty(host)) {
            hostEdit.setError(getString(R.string.required_field));
            return;
        }
        String port = portEdit.getText().toString().trim();
        // Only up to five digits are parsed, so 99999 cannot overflow and fails the range check
        // instead. Non-digit text gives -1.
        int number = port.matches("\\d{1,5}") ? Integer.parseInt(port) : -1;
        // An empty port is allowed and saved as 0, while "0" or "70000" is rejected with an error.
        if (!port.isEmpty() && (number < 1 || number > 65535)) {
            portEdit.setError(getString(R.string.error_incorrect_format));
            return;
        }
        String type = typeGroup.getCheckedRadioButtonId() == R.id.proxy_type_socks ? "socks" : "http";
        listener.onSelected(new Proxy(type, host, port.isEmpty() ? 0 : number));
        // Pops only after the listener has the proxy. Each validation error returns early and
        // keeps the screen open.
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean isSaveEnabled() {
        return true;
    }
}
