/*
 * Binds a list row that shows either an icon or a check mark, and routes clicks, long clicks and
 * check clicks to an ItemActionListener. Subclasses fill in the row's content through bindContent;
 * bind then records the flipped state and shows one of the two views. Each click handler reads the
 * adapter position and hands the listener a FlipCallback. Through that callback the listener can
 * later run animateFlip to swap the icon and check views with an animation.
 */
package com.server.auditor.ssh.client.fragments.holder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;

public abstract class BaseItemHolder<T> extends BaseViewHolder<T> {

    private TextView headerText;
    private TextView footerText;
    private ImageView iconImage;
    private View checkerImage;
    private View gridProgressView;
    private boolean flipped;

    public BaseItemHolder(View itemView, ItemActionListener listener) {
        super(itemView);
        setHeaderText((TextView) itemView.findViewById(R.id.header_text));
        setFooterText((TextView) itemView.findViewById(R.id.footer_text));
        setIconImage((ImageView) itemView.findViewById(R.id.icon_image));
        setCheckerImage(itemView.findViewById(R.id.checkerImage));
        gridProgressView = itemView.findViewById(R.id.gridProgressView);
        // Clicks are wired only when the layout has the flip-check view. Such a layout must then
        // also contain clickable_layout, which is used here without a null check.
        if (itemView.findViewById(R.id.checkLayoutFlipAnimation) != null) {
            itemView.findViewById(R.id.checkLayoutFlipAnimation).setOnClickListener(new CheckClickListener(this, listener));
            View clickableLayout = itemView.findViewById(R.id.clickable_layout);
            clickableLayout.setOnClickListener(new ItemClickListener(this, listener));
            clickableLayout.setOnLongClickListener(new ItemLongClickListener(this, listener));
        }
    }

    /**
     * Wraps this holder and the two views, so a listener can start the flip later without holding
     * the views itself.
     */
    AnimationCallback createFlipCallback(@NonNull final View imgIcon, @NonNull final View layoutCheck) {
        return new FlipCallback(this, imgIcon, layoutCheck);
    }

    /**
     * The animation runs forward when flipped is true and in reverse when it is false. It is
     * started on the icon's parent, so one animation covers both views. The flipped field is
     * updated before the animation starts.
     */
    final void animateFlip(View imgIcon, View layoutCheck, boolean flipped, long duration) {
        FlipAnimation flipAnimation = new FlipAnimation(imgIcon, layoutCheck);
        flipAnimation.setDuration(duration);
        setFlipped(flipped);
        if (!isFlipped()) {
            flipAnimation.reverse();
        }
        ((ViewGroup) imgIcon.getParent()).startAnimation(flipAnimation);
    }

    public void setCheckerImage(View checkerImage) {
        this.checkerImage = checkerImage;
    }

    public void setIconImage(ImageView iconImage) {
        this.iconImage = iconImage;
    }

    public void setHeaderText(TextView headerText) {
        this.headerText = headerText;
    }

    protected abstract void bindContent(T item, boolean flipped);

    /**
     * Content is bound first, then the flipped flag picks the visible view: flipped shows the
     * checker and hides the icon, otherwise the reverse. Both views must exist in the layout, or
     * the getters return null and this throws.
     */
    @Override
    public final void bind(T item, boolean flipped) {
        bindContent(item, flipped);
        setFlipped(flipped);
        if (flipped) {
            getIconImage().setVisibility(View.GONE);
            getCheckerImage().setVisibility(View.VISIBLE);

        } else {
            getIconImage().setVisibility(View.VISIBLE);
            getCheckerImage().setVisibility(View.GONE);
        }
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public TextView getHeaderText() {
        return headerText;
    }

    public void setFooterText(TextView footerText) {
        this.footerText = footerText;
    }

    public TextView getFooterText() {
        return footerText;
    }

    public ImageView getIconImage() {
        return iconImage;
    }

    public View getCheckerImage() {
        return checkerImage;
    }

    public View getGridProgressView() {
        return gridProgressView;
    }

    /**
     * Returns false, leaving the long click unconsumed, when there is no listener or the holder
     * has no adapter position (NO_POSITION). Otherwise it returns whatever the listener's
     * onLongClick returns.
     */
    final boolean onItemLongClick(final ItemActionListener listener, View v) {
        int position = getAdapterPosition();
        boolean isIndexCorrect = position != RecyclerView.NO_POSITION;
        return listener != null && isIndexCorrect
                && listener.onLongClick(position, createFlipCallback(getIconImage(), getCheckerImage()));
    }

    final void onItemClick(final ItemActionListener listener, View v) {
        int position = getAdapterPosition();
        boolean isIndexCorrect = position >= 0;
        if (listener != null && isIndexCorrect) {
            listener.onClick(getAdapterPosition(), createFlipCallback(getIconImage(), getCheckerImage()));
        }
    }

    final void onCheckClick(final ItemActionListener listener, View v) {
        int position = getAdapterPosition();
        boolean isIndexCorrect = position != RecyclerView.NO_POSITION;
        if (listener != null && isIndexCorrect) {
            listener.onCheckClick(position, createFlipCallback(getIconImage(), getCheckerImage()));
        }
    }
}
