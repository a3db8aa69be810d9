/*
 * Supplies the grid of keys the user picks from when building a shortcut group. The constructor
 * builds one flat list of key strings from the preset groups. A marker string sits between groups
 * and is shown as a divider row. Taps go to the OnKeyClickListener, and a long press shows the
 * key's name in a toast placed just above the key.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyPresets;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type values. getItemViewType maps the divider marker to typeDivider and every other
     * string to typeKey.
     */
    private static int typeKey = 1;
    private static int typeDivider = -1;
    /**
     * Marker entry inserted between groups; it is never shown as a key.
     */
    private static String dividerKey = "divider_shortcut";
    private OnKeyClickListener dialog;
    private FragmentActivity activity;
    /**
     * The hint toast on screen, if any, kept so the next hint or a tap can cancel it.
     */
    private Toast hintToast;
    private List<String> items;

    ShortcutsAdapter(FragmentActivity activity, OnKeyClickListener dialog) {
        this.activity = activity;
        this.dialog = dialog;
        items = new ArrayList<>(Arrays.asList(KeyPresets.FIRST_GROUP));
        items.add(dividerKey);
        items.addAll(Arrays.asList(KeyPresets.SECOND_GROUP));
        items.add(dividerKey);
        items.addAll(Arrays.asList(KeyPresets.THIRD_GROUP));
        items.add(dividerKey);
        items.addAll(Arrays.asList(KeyPresets.FOURTH_GROUP));
        items.add(dividerKey);
        items.addAll(Arrays.asList(KeyPresets.FIFTH_GROUP));
        items.add(dividerKey);
        items.addAll(Arrays.asList(KeyPresets.SIXTH_GROUP));
        items.add(dividerKey);
        items.addAll(Arrays.asList(KeyPresets.SEVENTH_GROUP));
        items.add(dividerKey);
        items.addAll(Arrays.asList(KeyPresets.EIGHTH_GROUP));

        // Without premium, pro keys are removed from every group. A group made only of pro keys
        // then leaves two markers side by side.
        if (!AppSettings.getInstance().isPremium()) {
            items.removeAll(Arrays.asList(KeyPresets.PRO_KEYS));
        }

        if (AppSettings.getInstance().isExtraKeysEnabled()) {
            items.add(dividerKey);
            items.addAll(Arrays.asList(KeyPresets.EXTRA_KEYS));
        }

        // Drop a divider that directly follows another one
        for (int i = 1; i < items.size(); i++) {
            // The check is plain string equality, so it matches any two equal neighbours, not only
            // markers.
            if (items.get(i).equals(items.get(i - 1))) {
                items.remove(i);
            }
        }
    }

    @NonNull
    private View.OnClickListener keyClickListener(final String key) {
        return new ShortcutClickListener(this, key);
    }


    @NonNull
    private View.OnLongClickListener keyLongClickListener(final String key) {
        return new ShortcutLongClickListener(this, key);
    }

    /**
     * Cancels any hint still showing, so only one is visible, then shows the key name above the
     * pressed key. Returning true consumes the long press, so no click follows it.
     */
    final boolean showKeyHint(String key, View v) {
        if (hintToast != null) hintToast.cancel();
        hintToast = Toast.makeText(activity, key, Toast.LENGTH_SHORT);
        positionToast(hintToast, v, activity.getWindow());
        hintToast.show();
        return true;
    }

    /**
     * A tap cancels a visible hint before passing the key to the listener.
     */
    final void dispatchKeyClick(String key, View v) {
        if (hintToast != null) hintToast.cancel();
        dialog.onClick(key);
    }

    /**
     * Places the toast centred over the view and 10dp above it. Offsets are taken relative to the
     * window's visible frame, and the toast view is measured unconstrained to learn its size.
     * Example: rect at (0, 50), view at (200, 500) and 80 px wide, toast 120×60 px, density 2.
     * Then x = 200 + (80 - 120) / 2 = 180 and y = 450 - 60 - 20 = 370.
     */
    private static void positionToast(Toast toast, View view, Window window) {
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        int[] location = new int[2];
        view.getLocationInWindow(location);
        int xOffset = location[0] - rect.left;
        int yOffset = location[1] - rect.top;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = window.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED);
        toast.getView().measure(widthMeasureSpec, heightMeasureSpec);
        int width = toast.getView().getMeasuredWidth();
        int height = toast.getView().getMeasuredHeight();
        xOffset = xOffset + (view.getWidth() - width) / 2;
        yOffset = (int) (yOffset - height - metrics.density * 10.0F);

        toast.setGravity(Gravity.TOP | Gravity.START, xOffset, yOffset);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).equals(dividerKey) ? typeDivider : typeKey;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider rows need no binding. Key rows get the scheme, label and new listeners on each
        // bind, so a recycled view acts on its current key.
        if (getItemViewType(position) == typeKey) {

            KeyTextView keyView = (KeyTextView) holder.itemView;
            final String key = items.get(position);
            KeyStyler.applyScheme("Non Terminal Light", keyView);
            KeyStyler.setKey("Non Terminal Light", keyView, key, position);
            keyView.setOnClickListener(keyClickListener(key));
            keyView.setOnLongClickListener(keyLongClickListener(key));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Key cells are created in code as single-line, centred 13sp text of fixed height. Other
        // types inflate the divider layout with its own height dimension.
        if (viewType == typeKey) {
            KeyTextView keyTextView = new KeyTextView(activity);
            view = keyTextView;

            int height = (int) activity.getResources().getDimension(R.dimen.key_text_view_height);

            keyTextView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            keyTextView.setGravity(Gravity.CENTER);
            keyTextView.setPadding(0, 0, 0, 0);
            keyTextView.setMaxLines(1);
            keyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            keyTextView.setState(KeyTextView.KeyState.Initial);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.divider, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelOffset(R.dimen.divider_view_height)));
        }

        return new ShortcutViewHolder(view);
    }

    public interface OnKeyClickListener {
        void onClick(String key);
    }
}
