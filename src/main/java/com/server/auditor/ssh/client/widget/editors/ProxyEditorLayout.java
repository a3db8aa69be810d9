/*
 * Host-editor row that lets the user attach or detach an SSH proxy, shown as host or host:port
 * text. It inflates itself and wires one click listener to the row and both buttons: the row and
 * the attach button open ProxyChooserFragment, whose choice returns through ProxySelectedListener,
 * while detach clears the proxy. The SshProperties given to setConfig hold the chosen proxy, and
 * non-hint setProxy calls write into them, so setConfig must run first. A group's proxy is shown
 * only as hint text when the host has none, and OnProxyEnabledListener is told whenever a real
 * proxy is set or cleared.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.proxy.ProxyChooserFragment;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;

public class ProxyEditorLayout extends ConstraintLayout {
    private ConstraintLayout rootLayout;
    private ConstraintLayout proxyLayout;
    private TextView proxyTextView;
    private RelativeLayout flipLayout;
    private ImageButton attachButton;
    private ImageButton detachButton;
    private FragmentManager fragmentManager;
    private GroupDBModel group;
    private OnProxyEnabledListener proxyEnabledListener;
    private SshProperties properties;
    private final Context context;

    public ProxyEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * With animation, this flips between the attach and detach buttons, reversed when the proxy is
     * cleared. Without animation, only a non-null proxy switches to the detach button; a null
     * proxy leaves visibility untouched.
     */
    private void animateProxyState(Proxy proxy, boolean animate) {
        if (animate) {
            FlipAnimation flipAnimation = new FlipAnimation(attachButton, detachButton);
            if (proxy == null) {
                flipAnimation.reverse();
            }
            flipLayout.startAnimation(flipAnimation);
        } else {
            if (proxy != null) {
                attachButton.setVisibility(View.GONE);
                detachButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initViews() {
        rootLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.proxy_editor_item_layout, this);
        // Visibility is decided right after inflation. setVisibilityProxyLayout still forces GONE
        // whenever the feature is disabled, whatever value is passed.
        if (AppSettings.getInstance().isFeatureAvailable() && AppSettings.getInstance().isFeatureEnabled()) {
            setVisibilityProxyLayout(VISIBLE);
        } else {
            setVisibilityProxyLayout(GONE);
        }
        proxyLayout = (ConstraintLayout) rootLayout.findViewById(R.id.ssh_proxy_layout);
        proxyTextView = (TextView) rootLayout.findViewById(R.id.ssh_proxy_text_view);
        flipLayout = (RelativeLayout) rootLayout.findViewById(R.id.ssh_flip_animation_proxy_layout);
        attachButton = (ImageButton) rootLayout.findViewById(R.id.ssh_attach_proxy_button);
        detachButton = (ImageButton) rootLayout.findViewById(R.id.ssh_detach_proxy_button);
        // One listener instance serves all three views and tells them apart by view id.
        ProxyButtonClickListener listener = new ProxyButtonClickListener();
        proxyLayout.setOnClickListener(listener);
        attachButton.setOnClickListener(listener);
        detachButton.setOnClickListener(listener);
    }

    private void loadMergeProxy() {
        // Requires group to be set. It reads the group's configured proxy and offers it through
        // setMergeProxy, so it can only ever appear as a hint.
        Proxy proxy = HostConfigurator.getGroupConfig(group.getIdInDatabase()).getProxy();
        setMergeProxy(proxy);
    }

    public void setFragmentManagerAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    /**
     * Null is ignored here, so this never clears an existing proxy. A non-null proxy is stored and
     * the buttons switch without animation.
     */
    final void applyProxy(Proxy proxy) {
        if (proxy != null) {
            setProxy(proxy, false, true);
        }
    }

    protected void openProxyChooser() {
        // Needs setConfig and setFragmentManagerAndGroup first. The current proxy preselects the
        // chooser, which replaces content_frame with a back-stack entry so Back returns to the
        // editor.
        ProxyChooserFragment proxyChooserFragment = ProxyChooserFragment.newInstance(properties.getProxy());
        proxyChooserFragment.setSelectionListener(new ProxySelectedListener(this));
        fragmentManager.beginTransaction().replace(R.id.content_frame, proxyChooserFragment).addToBackStack(null).commit();
    }

    public boolean hasProxy() {
        return (properties != null && properties.getProxy() != null);
    }

    public interface OnProxyEnabledListener {
        void onProxyEnabled(boolean hasProxy);
    }

    private class ProxyButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ssh_proxy_layout:
                case R.id.ssh_attach_proxy_button:
                    openProxyChooser();
                    break;
                case R.id.ssh_detach_proxy_button:
                    // Clears the stored proxy first. Then, for a group-backed editor, the group's
                    // proxy is shown as a hint in the now-empty field.
                    setProxy(null, false, true);
                    if (group != null) {
                        loadMergeProxy();
                    }
                    break;
            }
        }
    }

    public void setConfig(SshProperties config) {
        this.properties = config;
    }

    public void setMergeProxy(Proxy proxy) {
        // Only a host with no proxy of its own gets the inherited one, and only as hint text;
        // properties stay unchanged.
        if (properties == null || properties.getProxy() == null) {
            setProxy(proxy, true, false);
        }
    }

    public void setOnProxyEnabledListener(OnProxyEnabledListener proxyEnabledListener) {
        this.proxyEnabledListener = proxyEnabledListener;
    }

    /**
     * With isHint and a proxy, only the hint is set. Otherwise the hint is cleared; a non-hint
     * call stores the proxy and tells the listener whether one is set. The text shows the host, or
     * host:port when the port is positive: host h with port 22 gives h:22, with port 0 just h. A
     * hint call with null also lands in the else branch but stores nothing.
     */
    public void setProxy(Proxy proxy, boolean isHint, boolean animate) {
        if (isHint && proxy != null) {
            String placeholder;
            String address = proxy.getHost();
            placeholder = proxy.getPort() > 0
                    ? address.concat(":").concat(String.valueOf(proxy.getPort()))
                    : address;
            proxyTextView.setHint(placeholder);
        } else {
            proxyTextView.setHint("");
            if (!isHint) {
                properties.setProxy(proxy);
                if (proxyEnabledListener != null) {
                    proxyEnabledListener.onProxyEnabled(proxy != null);
                }
            }
            if (proxy != null) {
                String value;
                String address = proxy.getHost();
                value = proxy.getPort() > 0
                        ? address.concat(":").concat(String.valueOf(proxy.getPort()))
                        : address;
                proxyTextView.setText(value);
                proxyTextView.setTag(proxy);
            } else {
                proxyTextView.setText("");
            }
            animateProxyState(proxy, animate);
        }
    }

    public void setVisibilityProxyLayout(int visibility) {
        // A disabled feature always wins, hiding the whole inflated row regardless of the
        // requested visibility.
        if (!AppSettings.getInstance().isFeatureEnabled()) {
            rootLayout.setVisibility(View.GONE);
        } else {
            rootLayout.setVisibility(visibility);
        }
    }
}
