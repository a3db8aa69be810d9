/*
 * Binds a list of key labels to KeyTextView cells and forwards a tap on a cell to a
 * MoreKeysPopup.OnKeyClickListener as that key's index in the list.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.List;

/**
 * The keys of the keyboard cover: one key per label, reporting the tapped key's position.
 */
public class KeyboardCoverAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, not copied, so changes to it show up in the count
     * and the cells on the next refresh.
     */
    private final List<String> keys;
    private final MoreKeysPopup.OnKeyClickListener keyListener;

    public KeyboardCoverAdapter(Context context, List<String> keys, MoreKeysPopup.OnKeyClickListener keyListener) {
        inflater = LayoutInflater.from(context);
        this.keys = keys;
        this.keyListener = keyListener;
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.more_keyboard_textview, parent, false);
        }
        KeyTextView key = (KeyTextView) convertView.findViewById(R.id.more_key);
        key.setText(keys.get(position));
        // A new listener is set on every bind because recycled views come back for other
        // positions; keeping the old one would report the wrong key.
        key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onClick(position);
            }
        });
        return convertView;
    }
}
