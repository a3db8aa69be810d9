/*
 * Lists extra key labels in a single-column popup grid whose size follows the labels: the width
 * comes from the longest label and the height from the label count. Shared state such as density,
 * theme, the grid and the popup window comes from KeyboardPopup. A tap on a key dismisses the
 * popup first and then reports the key's index in the list to the registered OnKeyClickListener.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public class MoreKeysPopup extends KeyboardPopup {

    private OnKeyClickListener keyListener;

    public MoreKeysPopup(Context context, ArrayList<String> keysList) {
        super(context);
        keys = keysList;

        // The list must hold at least one label, since the first one seeds the maximum and get(0)
        // throws on an empty list.
        int mxLength = keys.get(0).length();

        for (String s : keys) {
            if (mxLength < s.length()) {
                mxLength = s.length();
            }
        }

        // Nine dp per character of the longest label: five characters at density 2 give 90 px.
        int width = (int) (9f * density * mxLength);

        // 38 dp per key plus one spare row: three keys at density 2 give 304 px.
        int height = (int) (38f * density * (keys.size() + 1));

        // The context must be a TerminalActivity, or this cast throws.
        Display mDisplay = ((TerminalActivity) this.context).getWindow().getWindowManager().getDefaultDisplay();

        Point screenSize = new Point();
        mDisplay.getSize(screenSize);

        // Only the width is clamped to the screen; the height is not.
        if (width > screenSize.x) {
            width = screenSize.x;
        }
        initPopup(width, height, R.layout.popup_additional_grid_view);

        refreshGrid();
    }

    public void showAtEvent(View view, MotionEvent event) {
        int[] point = new int[2];
        view.getLocationOnScreen(point);
        // The popup is placed 100dp left of the touch x. The view's screen location read into
        // point turns the touch coordinates into screen coordinates.
        location.x = (int) (point[0] + event.getX() - 100 * density);
        location.y = (int) (point[1] + event.getY());
        // Gravity 0 applies no gravity, so the computed coordinates are used as given.
        popupWindow.showAtLocation(view, 0, location.x, location.y);
    }

    public void setOnKeyClickListener(OnKeyClickListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    protected void refreshGrid() {
        KeyAdapter keyAdapter = new KeyAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4f * density));
        gridView.setHorizontalSpacing((int) (3.4f * density));
        // One column, so each key takes its own row, matching the per-key height used for the
        // popup.
        gridView.setNumColumns(1);
        gridView.setAdapter(keyAdapter);
    }

    private class KeyAdapter extends BaseAdapter {

        private Context context;
        private List<String> items;
        private LayoutInflater inflater;

        public KeyAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.more_keyboard_textview, null);
            }

            KeyTextView button = (KeyTextView) convertView.findViewById(R.id.more_key);

            // Reads the outer keys field rather than items; both are the same list handed over in
            // refreshGrid.
            button.setText(keys.get(position));

            button.setWidth((int) (50f * density));
            button.setHeight((int) (38f * density));

            // Labels may wrap to two lines and are ellipsized at the end beyond that.
            button.setSingleLine(false);
            button.setMaxLines(2);

            button.setMaxLines(2);
            button.setEllipsize(TextUtils.TruncateAt.END);

            // Only the exact theme name "Material Light" picks light colors; any other name gets
            // the dark ones.
            if (theme.equals("Material Light")) {
                button.setTextColor(context.getResources()
                        .getColor(R.color.additional_keyboard_btn_text_color_light));
                button.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                button.setTextColor(context.getResources()
                        .getColor(R.color.additional_keyboard_btn_text_color_dark));
                button.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }


            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissal runs before the callback, so the listener is notified after the
                    // popup has been asked to close.
                    MoreKeysPopup.this.dismiss();
                    if (keyListener != null) {
                        keyListener.onClick(position);
                    }
                }
            });

            return convertView;
        }

    }

    public interface OnKeyClickListener {
        void onClick(int tag);
    }

}
