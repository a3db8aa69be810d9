/*
 * A subclass must call initPopup before dismiss, since popupWindow and gridView stay null until
 * then; redrawing the grid through refreshGrid is left to each subclass.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.app.AppComponent;

import java.util.ArrayList;

/**
 * Base of the additional keyboard's popups: a PopupWindow holding a grid of keys, drawn in the
 * terminal style stored in the settings ("Material Light" or dark).
 */
public abstract class KeyboardPopup {

    protected final Context context;
    protected final float density;
    protected final String theme;
    protected final Point location = new Point();
    protected ArrayList<String> keys;
    protected PopupWindow popupWindow;
    protected GridView gridView;

    protected KeyboardPopup(Context context) {
        this.context = context;
        // Density and theme are read once at construction, so a style changed later reaches only
        // popups built afterwards; "Material Light" is used when the setting is unset.
        density = context.getResources().getDisplayMetrics().density;
        theme = AppComponent.getInstance().getSharedPreferences()
                .getString("terminal_style_setting", "Material Light");
    }

    /**
     * Inflates the layout, whose root is the grid, into a focusable popup of the given size, so a
     * tap outside closes it.
     */
    protected void initPopup(int width, int height, @LayoutRes int layoutId) {
        gridView = (GridView) LayoutInflater.from(context).inflate(layoutId, null);
        popupWindow = new PopupWindow(gridView, width, height, true);
    }

    protected abstract void refreshGrid();

    public void dismiss() {
        popupWindow.dismiss();
    }
}
