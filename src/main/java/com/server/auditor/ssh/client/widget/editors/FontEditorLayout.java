/*
 * Shows and edits a connection's terminal color scheme and font size. Tapping the layout or its
 * button opens FontSettingsFragment with the config's own values and the inherited defaults. When
 * the fragment reports a change, the values are written into the config and the button label is
 * redrawn. Defaults come first from the group's merged settings, then from shared preferences.
 * setFragmentAndGroup and setConfig must be called before any tap.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.valmenex.terminal.colors.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.editors.pickers.FontSettingsFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class FontEditorLayout extends ConstraintLayout {

    private FragmentManager fragmentManager;
    private Context context;
    private GroupDBModel group;

    private ConnectionProperties config;
    private ConstraintLayout container;
    private Button settingsButton;
    private SharedPreferences preferences;

    public FontEditorLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FontEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FontEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        container = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.font_editor_item_layout, this);
        settingsButton = (Button) container.findViewById(R.id.font_settings_button);
        SettingsClickListener listener = new SettingsClickListener();
        container.setOnClickListener(listener);
        settingsButton.setOnClickListener(listener);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private class SettingsClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            showFontSettings();
        }
    }

    private void showFontSettings() {
        FontSettingsFragment.FontSettingsListener fontListener = new FontSettingsFragment.FontSettingsListener() {
            @Override
            public void onFontSettingsChanged(Integer fontSize, String colorScheme,
                                              FontSettingsFragment.FontSettingsSender sender) {
                // Writes both values straight into the config object this layout was given, then
                // refreshes the label with the chosen scheme.
                config.setFontSize(fontSize);
                config.setColorScheme(colorScheme);
                setFontSizeAndColor(colorScheme);
            }
        };

        FontSettingsFragment f = new FontSettingsFragment();
        f.setListener(fontListener);
        f.setColorScheme(config.getColorScheme());
        f.setFontSize(config.getFontSize());
        // The defaults let the fragment show what applies when the config leaves a value unset.
        f.setDefaultColorScheme(getCurrentDefaultColorScheme());
        f.setDefaultsEnabled(true);
        f.setDefaultFontSize(getCurrentDefaultFontSize());
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, f)
                .addToBackStack(null)
                .commit();
    }

    public void setFragmentAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        // group may be null; defaults then come from preferences only.
        this.group = group;
    }

    public <T extends ConnectionProperties> void setConfig(T config) {
        this.config = config;
    }

    /**
     * When the config has its own scheme, that name is shown plainly and the argument is not used.
     * Otherwise the label shows the argument, or the inherited default if the argument is empty.
     * It is drawn in the hint color across its whole length, marking it as inherited rather than
     * set.
     */
    public void setFontSizeAndColor(String colorScheme) {
        String currentColorScheme = getCurrentDefaultColorScheme();
        SpannableStringBuilder descriptionString = new SpannableStringBuilder();
        if (TextUtils.isEmpty(config.getColorScheme())) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.label_like_hint_text_color));
            descriptionString.append(TextUtils.isEmpty(colorScheme) ? currentColorScheme : colorScheme);
            descriptionString.setSpan(colorSpan, 0, TextUtils.isEmpty(colorScheme) ? currentColorScheme.length() :
                    colorScheme.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            descriptionString.append(config.getColorScheme());
        }

        settingsButton.setText(descriptionString);
    }

    /**
     * Lookup order is: the group's merged scheme by database id, then the "color_scheme_settings"
     * preference, then ColorSchemes' default when that preference is absent.
     */
    private String getCurrentDefaultColorScheme() {
        String currentColorScheme = null;
        if (group != null) {
            currentColorScheme = config.getMergedColorScheme(group.getIdInDatabase());
        }
        if (TextUtils.isEmpty(currentColorScheme)) {
            currentColorScheme = preferences.getString("color_scheme_settings", ColorSchemes.getDefaultColorScheme());
        }
        return currentColorScheme;
    }

    private Integer getCurrentDefaultFontSize() {
        Integer fontSize = null;
        if (group != null) {
            fontSize = config.getMergeFontSize(group.getIdInDatabase());
        }
        // A missing or non-positive group size falls back to the "fontSize" preference, which is
        // stored as a string. An absent preference gives "8". A value that does not parse, such as
        // "abc", also gives 8, while "12" gives 12.
        if (fontSize == null || fontSize <= 0) {
            String stringFontSize = preferences.getString("fontSize", "8");
            try {
                fontSize = Integer.parseInt(stringFontSize);
            } catch (NumberFormatException e) {
                fontSize = 8;
            }
        }
        return fontSize;
    }
}
