/*
 * Lets an ItemActionListener start a holder's flip animation. animate passes the two stored views,
 * in the order received, plus the flipped state and duration to the holder's animateFlip.
 */
package com.server.auditor.ssh.client.fragments.holder;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;

final class FlipCallback implements AnimationCallback {

    private final BaseItemHolder holder;
    private final View checkView;
    private final View targetView;

    FlipCallback(BaseItemHolder holder, View checkView, View targetView) {
        this.holder = holder;
        this.checkView = checkView;
        this.targetView = targetView;
    }

    @Override
    public void animate(boolean isFlipped, long speedAnimation) {
        holder.animateFlip(checkView, targetView, isFlipped, speedAnimation);
    }
}
