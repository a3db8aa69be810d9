/*
 * Lets a connection's character set be viewed and edited through a button. setConfig supplies the
 * ConnectionProperties that are read and written. setFragmentAndGroup supplies the fragment
 * manager and an optional group. Both must be set before a click, which opens CharsetFragment
 * preloaded with the current and default charsets. A selection comes back through setCharset as an
 * explicit choice, which updates the button and writes the properties.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostedit.charset.CharsetFragment;
import com.server.auditor.ssh.client.fragments.hostedit.chooser.CharsetPicker;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class CharsetEditorLayout extends ConstraintLayout {

    private FragmentManager fragmentManager;
    private ConstraintLayout rootLayout;
    private Button charsetButton;
    private View dividerView;
    private ConnectionProperties connectionProperties;
    private GroupDBModel group;
    private final Context context;

    public CharsetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        rootLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.charset_editor_item_layout, this);
        charsetButton = (Button) rootLayout.findViewById(R.id.charset_settings_button);
        dividerView = rootLayout.findViewById(R.id.divider_layout);

        // One instance serves both the row and the button, so both open the same dialog.
        CharsetClickListener clickListener = new CharsetClickListener();
        rootLayout.setOnClickListener(clickListener);
        charsetButton.setOnClickListener(clickListener);
    }

    public void setFragmentAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    protected void openCharsetDialog() {
        CharsetFragment charsetFragment = new CharsetFragment();
        // The selection callback passes isDefault as false, so whatever is picked is written to
        // the properties.
        charsetFragment.setCurrentCharset(connectionProperties.getCharset(), new CharsetPicker.CharsetSelectionListener<String>() {
            @Override
            public void onSelected(String charset) {
                CharsetEditorLayout.this.setCharset(charset, false);
            }
        });
        charsetFragment.setDefaultCharset(getCurrentDefaultCharset());
        charsetFragment.show(fragmentManager);
    }

    protected String getCurrentDefaultCharset() {
        String result = null;

        // Asks the properties for the charset merged from the group, looked up by the group's
        // database id. With no group, or with an empty result, the value falls back to "UTF-8".
        if (group != null) {
            result = connectionProperties.getMergedCharset(group.getIdInDatabase());
        }

        return TextUtils.isEmpty(result) ? "UTF-8" : result;
    }

    public void setCharset(String charset, boolean isDefault) {
        // This first pass labels the button from the stored charset (in black), or shows "UTF-8"
        // in the hint colour. The second pass below always overrides both the text and the colour
        // from the argument, so only the argument decides the final look.
        if (!TextUtils.isEmpty(connectionProperties.getCharset())) {
            charsetButton.setText(connectionProperties.getCharset());
            charsetButton.setTextColor(context.getResources().getColor(android.R.color.black));
        } else {
            charsetButton.setText("UTF-8");
            charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
        }

        // For example, setCharset(null, false) shows UTF-8 in the hint colour and stores null.
        // setCharset("ISO-8859-1", true) shows that name in the hint colour and leaves the
        // properties untouched.
        if (TextUtils.isEmpty(charset)) {
            charsetButton.setText("UTF-8");
            charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
        } else {
            charsetButton.setText(charset);
            if (isDefault) {
                charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
            } else {
                charsetButton.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        }

        // Only explicit choices are stored. A default passed with isDefault true is only
        // displayed.
        if (!isDefault) {
            connectionProperties.setCharset(charset);
        }
    }

    public <T extends ConnectionProperties>void setConfig(T config) {
        this.connectionProperties = config;
    }

    /**
     * Hides the divider with GONE rather than INVISIBLE, so it also gives up its space in the
     * layout.
     */
    public void setUnderlineVisibible(boolean state) {
        if (state) {
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }
    }

    private class CharsetClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            openCharsetDialog();
        }
    }
}
