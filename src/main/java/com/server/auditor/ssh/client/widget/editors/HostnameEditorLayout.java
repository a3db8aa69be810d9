/*
 * Edits a host address and reports its validity as the user types. Each text change calls the
 * chain-state listener with whether the text is a non-empty address that AddressParser accepts.
 * When local host search is enabled, the search button opens HostSearchFragment in the content
 * frame. A host picked there is passed as a Connection to the URI-parsed listener.
 * setFragmentManager must be called before the search button is used.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.editors.pickers.HostSearchFragment;
import com.server.auditor.ssh.client.fragments.hostlist2.ParsedUriData;
import com.server.auditor.ssh.client.utils.AddressParser;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;

public class HostnameEditorLayout extends LinearLayout {

    private MaterialEditText hostEdit;
    private View searchButton;
    private View container;
    private MaterialEditTextValidator validator;
    private FragmentManager fragmentManager;
    /**
     * Stays null until setOnUriParsed is called; a host picked while it is null is dropped.
     */
    private OnUriParsedListener uriParsedListener = null;
    private OnChainStateChangedListener chainStateListener;

    public interface OnUriParsedListener {
        void onUriParsed(Connection connection);
    }

    public interface OnChainStateChangedListener {
        void onChainStateChanged(boolean isAddressValid, String hostname);
    }

    public HostnameEditorLayout(Context context) {
        super(context);
        init();
    }


    public HostnameEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HostnameEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        container = LayoutInflater.from(getContext()).inflate(R.layout.hostname_editor_item_layout, this);
        hostEdit = (MaterialEditText) container.findViewById(R.id.host_edit_text);
        searchButton = container.findViewById(R.id.search_local_hosts_image_button);
        searchButton.setOnClickListener(new HostnameClickListener(this));
        // GONE also removes the button's space from the row when search is off.
        if (!AppSettings.getInstance().isLocalHostsSearchEnabled()) {
            searchButton.setVisibility(GONE);
        }
        validator = new MaterialEditTextValidator(hostEdit);
        // This watcher is added in init, so it runs before any watcher added later through
        // addTextWatcher.
        hostEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An invalid address is reported with an empty hostname; editors that hide the
                // field (groups, local terminals) set no listener.
                if (chainStateListener != null) chainStateListener.onChainStateChanged(isHostnameValid(), isHostnameValid() ? String.valueOf(s) : "");
            }
        });
    }

    final void onSearchClick(View view) {
        showLocalHostsSearch(view);
    }


    private void showLocalHostsSearch(View view) {
        HostSearchFragment fragment = new HostSearchFragment();
        fragment.setListener(new HostnameSelectionListener(this));
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Receives a host chosen in the search fragment and unwraps its Connection before passing it
     * on.
     */
    final void onConnectionSelected(ParsedUriData connection) {
        onConnectionParsed(connection);
    }

    private void onConnectionParsed(ParsedUriData connection) {
        Connection connectionObject = connection.getConnection();
        if (uriParsedListener != null) uriParsedListener.onUriParsed(connectionObject);
    }

    /**
     * && stops at the first failing check, so the format check runs only once the required-field
     * check passes.
     */
    public boolean validate() {
        return validator.validateResource(R.string.required_field, HostnameValidator.instance) &&
               validator.validateResource(R.string.error_incorrect_format, StringValidator.instance);
    }

    public void addTextWatcher(TextWatcher watcher) {
        hostEdit.addTextChangedListener(watcher);
    }


    /**
     * Returns the raw text, with no trimming or validation.
     */
    public String getHostname() {
        if (hostEdit == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }
        return hostEdit.getText().toString();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Setting the text fires the text watchers, so the chain-state listener also hears about the
     * new hostname.
     */
    public void setHostname(String hostname) {
        if (hostEdit == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }
        hostEdit.setText(hostname);
    }

    /**
     * Empty text is rejected before AddressParser sees it.
     */
    private boolean isHostnameValid() {
        String address = hostEdit.getText().toString();
        return !TextUtils.isEmpty(address) && AddressParser.isValidAddress(address);
    }

    public void setOnChainStateChangedListener(OnChainStateChangedListener chainStateChangedListener){
        this.chainStateListener = chainStateChangedListener;
    }

    static final boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    public void setOnUriParsed(OnUriParsedListener parsedListener) {
        uriParsedListener = parsedListener;
    }

}
