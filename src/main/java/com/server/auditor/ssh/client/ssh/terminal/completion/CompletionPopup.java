/*
 * Shows a floating list of completion suggestions next to the terminal cursor and keeps it
 * anchored there. The constructor wraps an inflated layout in a PopupWindow, colors it by the
 * saved terminal style and hands the table view to the CompletionTable, which owns row content and
 * focus. show must be called with the TerminalView before any positioning. It stores the view,
 * derives the horizontal offset from the cursor column and the height from the row count, then
 * calls updatePosition. updatePosition either opens the popup and registers a layout listener, or
 * moves the open popup, so later layout changes keep it next to the cursor.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.util.GridMath;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;

public class CompletionPopup {
    private PopupWindow popup;
    private Activity activity;
    private CompletionTable table;
    /**
     * Pixel x of the cursor column, set by show; the window is placed at this value minus the
     * table margin.
     */
    private int xOffset;
    /**
     * Last position handed to the window; updatePosition compares the new position against it so
     * an unchanged anchor triggers no update.
     */
    private int anchorX;
    private int anchorY;
    private float density;
    /**
     * Estimated pixel height set by show, used only to decide whether the popup fits below the
     * cursor.
     */
    private int popupHeight;
    /**
     * Null until the first show; updatePosition and the layout listener both dereference it.
     */
    private TerminalView terminalView;
    private SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
    private String style;

    public CompletionPopup(Activity activity, CompletionTable table){
        this.activity = activity;
        this.table = table;
        // Falls back to Material Light when the preference is absent, and any other value selects
        // dark colors. setStyle runs before attachTable because attachTable picks its colors from
        // the style.
        style = preferences.getString("terminal_style_setting", "Material Light");
        table.setStyle(style);
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout popupView = (LinearLayout) inflater.inflate(R.layout.completion_popup_layout, null);
        LinearLayout completionRoot = (LinearLayout) popupView.findViewById(R.id.completion_window_root);
        // The inflated view is placed inside this new wrap-content LinearLayout, which becomes the
        // popup's content view.
        LinearLayout parent = new LinearLayout(this.activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.setLayoutParams(params);
        if (style.equals("Material Light")) {
            completionRoot.setBackgroundResource(R.color.additional_keyboard_btn_pressed_color_light);
        } else {
            completionRoot.setBackgroundResource(R.color.additional_keyboard_background_color_dark);
        }
        // Created 1 pixel wide and then switched to WRAP_CONTENT, so the width follows the table
        // content. The transparent drawable leaves the visible color to completionRoot.
        popup = new PopupWindow(parent, 1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.loadDensity(activity);
        parent.addView(popupView);
        table.attachTable((TableLayout)(completionRoot.findViewById(R.id.completion_table))); // attach new table to view
    }


    /**
     * Reads the display density factor (pixels per dp), which scales the bottom reserve in
     * updatePosition and the per-row spacing in show.
     */
    private void loadDensity(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
    }

    private void updatePosition() {
        // calculate popup position
        Rect viewRect = new Rect();
        terminalView.getGlobalVisibleRect(viewRect);
        int absTopMargin = viewRect.top;
        int rowHeight = terminalView.getTerminalSession().getEmulator().getCursorPixelRow();
        int cursorY = terminalView.getTerminalSession().getEmulator().getCursorPixelY();
        // y is the view's top in global coordinates plus the cursor's pixel y, plus the value from
        // getCursorPixelRow, which puts the popup's top below the cursor line.
        int y = rowHeight + (absTopMargin + cursorY);
        // not enough room below the cursor line: place the popup above it
        if (y + popupHeight > viewRect.bottom - 38 * density) {
            y = absTopMargin + cursorY - popupHeight;
        }

        Resources r = activity.getResources();
        // The dimension is converted to pixels and truncated; subtracting it from xOffset shifts
        // the popup left by that margin.
        int margin = (int) r.getDimension(R.dimen.popup_table_layout_margin);

        if (popup.isShowing()) {
            // An update is issued only when the anchor changed, since the layout listener calls
            // this on every layout pass.
            if (anchorY != y || anchorX != xOffset) {
                // Width and height of -1 keep the current size, so only the position changes.
                popup.update(xOffset - margin, y, -1, -1);
            }
        }else{
            // NO_GRAVITY makes x and y absolute positions; focus then goes to the table so key
            // navigation starts in it.
            popup.showAtLocation(terminalView, Gravity.NO_GRAVITY, xOffset - margin, y);
            table.focusTable();
            // A new layout listener is added on each show from hidden; it removes itself at the
            // first layout after the popup is hidden.
            watchLayout();
        }
        // Recorded in both branches, so the next call compares against the position actually
        // applied.
        anchorX = xOffset;
        anchorY = y;
    }

    /* reposition the popup while it is showing whenever the layout changes */
    private void watchLayout(){
        // While the popup shows, every layout pass reruns updatePosition, and that call moves the
        // window only if the anchor changed.
        final ViewTreeObserver vto = terminalView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popup != null && popup.isShowing()) {
                    updatePosition();
                } else {
                    // The observer is fetched again rather than reusing vto, because the captured
                    // observer may no longer be alive when the popup closes.
                    terminalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    public void show(int rows, TerminalView terminalView){
        TerminalEmulator session = terminalView.getTerminalSession().getEmulator();
        TerminalMetrics dims = session.getFontMetrics();
        xOffset = GridMath.columnToX(session.getCursorPosition().x, dims.getCharWidth());
        // The item height is truncated to an int before multiplying, then one density unit is
        // added per row. For example, 40 px items, 3 rows and density 2 give 120 + 6 = 126 px.
        popupHeight = (int) ((int) activity.getResources().getDimension(R.dimen.completion_list_item_height) * rows +
                                rows * density);
        // Must be set before updatePosition, which reads it.
        this.terminalView = terminalView;
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        updatePosition();
    }

    public boolean isShowing(){
        return popup != null && popup.isShowing();
    }

    /**
     * Closing a popup that is already hidden does nothing; a later show reopens the popup and adds
     * a fresh layout listener.
     */
    public void dismiss(){
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
