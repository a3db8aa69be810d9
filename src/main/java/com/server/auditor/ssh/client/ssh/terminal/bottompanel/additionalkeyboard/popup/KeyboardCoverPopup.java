/*
 * Shows a grid, filled from a supplied adapter, in a popup sized to cover the soft keyboard. The
 * popup's height is the gap between the screen height and the bottom of the anchor view's visible
 * display frame. That height is applied at construction, after showAtBottom, and on every layout
 * pass of the anchor's view tree once observeLayout has been called. Whenever a height is applied,
 * the width becomes MATCH_PARENT.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;

public class KeyboardCoverPopup extends PopupWindow {

    private Context context;
    private View anchorView;

    public KeyboardCoverPopup(View anchorView, Context context, KeyboardCoverAdapter adapter, int columnWidth) {
        super(context);
        this.anchorView = anchorView;
        this.context = context;

        LayoutInflater inflater =
                (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View customView = inflater.inflate(R.layout.keyboard_cover_grid, null);

        GridView gridView = (GridView) customView;
        gridView.setAdapter(adapter);
        gridView.setColumnWidth(columnWidth);

        setContentView(customView);

        // Requests that the soft keyboard be shown whenever this popup's window takes focus.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        adjustForKeyboard();
    }

    private void adjustForKeyboard() {
        Rect r = new Rect();
        anchorView.getWindowVisibleDisplayFrame(r);

        int realHeight = getScreenHeight();
        // Example: a 1920 px screen with a visible frame ending at 1200 gives 720 px of keyboard.
        int keyboardHeight = realHeight - r.bottom;

        // A gap of 100 raw pixels or less leaves the popup's previous size untouched, so a closed
        // keyboard does not shrink it.
        if (keyboardHeight > 100) {
            setDimensions(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
        }
    }

    private int getScreenHeight() {
        // From API 17 the height comes from the default display's metrics; earlier versions fall
        // back to the root view's height.
        int h = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? getRealHeight() :
                anchorView.getRootView().getHeight();
        return h;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getRealHeight() {
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        d.getMetrics(m);
        return m.heightPixels;
    }

    public void observeLayout() {
        ViewTreeObserver vto = anchorView.getViewTreeObserver();
        // The listener is never removed here, so each later layout pass re-runs the sizing.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustForKeyboard();
            }
        });
    }

    public void setDimensions(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public void showAtBottom() {
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        adjustForKeyboard();
    }

}
