/*
 * Supplies the four rows of the tab popup as plain text views. Tapping a row reports its position
 * to MenuItemListener, and that position is the option number. The colors are fixed at
 * construction from the theme name.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * The tab menu's items: new connection, color scheme, rename and close (options 0 to 3), in the
 * colors of the terminal style.
 */
final class TabMenuAdapter extends BaseAdapter
{
    /**
     * The order of this array sets the option numbers, so reordering it changes what each number
     * means to the listener.
     */
    private static final int[] ITEMS = {R.string.tab_menu_new_connection, R.string.chooseColorScheme,
            R.string.change_page_title_menu_item, R.string.tab_menu_close};

    private final Context context;
    private final boolean light;
    private final MenuItemListener listener;

    TabMenuAdapter(Context context, String colorTheme, MenuItemListener listener)
    {
        this.context = context;
        // Only the exact name "Material Light" picks the light colors; any other value, null
        // included, gets the dark ones.
        light = "Material Light".equals(colorTheme);
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return ITEMS.length;
    }

    @Override
    public Object getItem(int position)
    {
        return context.getString(ITEMS[position]);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Rows are recycled: a view is inflated only when the list has none to reuse, and
            // every bind below overwrites its text, colors and click listener.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView item = (TextView) convertView;
        item.setText(ITEMS[position]);
        item.setTextColor(ContextCompat.getColor(context,
                light ? R.color.additional_keyboard_btn_text_color_light : android.R.color.white));
        item.setBackgroundColor(ContextCompat.getColor(context,
                light ? R.color.additional_keyboard_background_color_light : R.color.additional_keyboard_background_color_dark));
        // The listener is set again on every bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onItemSelected(position);
            }
        });
        return convertView;
    }

    interface MenuItemListener
    {
        void onItemSelected(int option);
    }
}
