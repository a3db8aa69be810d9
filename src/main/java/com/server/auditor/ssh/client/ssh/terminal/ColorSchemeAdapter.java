/*
 * Positions map straight onto ColorSchemes.schemeNames, so the item, the id and the selected
 * position are all indexes into that list. Each row is a single-choice list item drawn in its
 * scheme's default foreground and background colors.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;

/**
 * The grid of the color scheme dialog: each scheme's name in its own colors, the selected one
 * checked.
 */
public class ColorSchemeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private int selectedPosition;

    /** A selected position of -1 checks no scheme. */
    public ColorSchemeAdapter(Context context, int selectedPosition) {
        inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
    }

    /**
     * Doesn't redraw by itself; the grid shows the new check only after notifyDataSetChanged or
     * the next rebind.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return ColorSchemes.schemeNames.size();
    }

    @Override
    public Object getItem(int position) {
        return ColorSchemes.schemeNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused, and each bind resets the text, colors and check, so
            // nothing of the old row remains.
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        CheckedTextView item = (CheckedTextView) convertView;
        String name = ColorSchemes.schemeNames.get(position);
        ColorScheme scheme = ColorSchemes.getScheme(name);
        item.setText(name);
        item.setTextColor(scheme.getDefaultForegroundColor(false));
        item.setBackgroundColor(scheme.getDefaultBackgroundColor());
        item.setChecked(position == selectedPosition);
        return convertView;
    }
}
