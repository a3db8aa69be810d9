/*
 * The owner sets the current values, the defaults and the listener before the view is made.
 * onCreateView reads them once to fill a size field and a single-choice scheme list. After that,
 * each edit updates the fragment's own copy and reports both current values to the listener. With
 * defaults enabled, the list gets an extra first row naming the default scheme, which moves every
 * real scheme down by one row.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.valmenex.terminal.colors.ColorSchemes;

import java.util.ArrayList;
import java.util.List;

/**
 * The font size and colour scheme of a host: each change goes to the listener at once, naming
 * which of the two was changed. With defaults enabled an empty size and the first scheme row mean
 * "inherit" (null).
 */
public class FontSettingsFragment extends Fragment {

    public enum FontSettingsSender {
        FontSize, ColorScheme
    }

    public interface FontSettingsListener {
        void onFontSettingsChanged(Integer fontSize, String colorScheme, FontSettingsSender sender);
    }

    private FontSettingsListener listener;
    private Integer fontSize;
    private String colorScheme;
    private Integer defaultFontSize;
    private String defaultColorScheme;
    private boolean defaultsEnabled;

    public void setListener(FontSettingsListener listener) {
        this.listener = listener;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setDefaultFontSize(Integer defaultFontSize) {
        this.defaultFontSize = defaultFontSize;
    }

    public void setDefaultColorScheme(String defaultColorScheme) {
        this.defaultColorScheme = defaultColorScheme;
    }

    public void setDefaultsEnabled(boolean defaultsEnabled) {
        this.defaultsEnabled = defaultsEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.font_settings_fragment, container, false);
        EditText sizeEdit = (EditText) root.findViewById(R.id.font_size_edit_text);
        // A null size leaves the field empty, so the hint with the default size shows instead.
        sizeEdit.setText(fontSize == null ? null : String.valueOf(fontSize));
        sizeEdit.setHint(String.valueOf(defaultFontSize));
        // The watcher is added after the initial text is set, so filling the field does not call
        // the listener; only later edits do.
        sizeEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty text with defaults enabled means inherit (null). Any other text must
                    // parse: "12" gives 12. Text such as "1a", or empty text with defaults
                    // disabled, throws and shows the format error, and both fontSize and the
                    // listener are left untouched.
                    fontSize = s.length() == 0 && defaultsEnabled ? null : Integer.valueOf(s.toString());
                    listener.onFontSettingsChanged(fontSize, colorScheme, FontSettingsSender.FontSize);
                } catch (NumberFormatException e) {
                    sizeEdit.setError(getString(R.string.error_incorrect_format));
                }
            }
        });

        final List<String> schemes = new ArrayList<>();
        if (defaultsEnabled) {
            schemes.add(getString(R.string.editor_default_value, defaultColorScheme));
        }
        schemes.addAll(ColorSchemes.schemeNames);
        // A scheme's row is its index in schemeNames plus this offset. For example, with defaults
        // on, the scheme at index 2 is on row 3.
        final int offset = defaultsEnabled ? 1 : 0;
        ListView list = (ListView) root.findViewById(R.id.color_scheme_list);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, schemes));
        // A null scheme checks row 0, which is the default row when defaults are on and otherwise
        // the first scheme.
        list.setItemChecked(colorScheme == null ? 0 : ColorSchemes.schemeNames.indexOf(colorScheme) + offset, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The default row gives null (inherit). Any other row gives its scheme name, because
            // schemes holds the names after that row.
            colorScheme = position < offset ? null : schemes.get(position);
            listener.onFontSettingsChanged(fontSize, colorScheme, FontSettingsSender.ColorScheme);
        });
        return root;
    }
}
