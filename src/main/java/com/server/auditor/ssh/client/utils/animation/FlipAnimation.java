/*
 * Flips a view over around its vertical axis: it turns 90 degrees, swaps which of two child views
 * is visible, and turns back to face the viewer. The camera and matrix build a fresh rotation for
 * every frame from the interpolated time. reverse swaps the views and the turning direction.
 */
package com.server.auditor.ssh.client.utils.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the parent of two views over around its vertical axis: at the half-way point the first
 * view is hidden and the second shown. reverse() flips the other way, from the second view back
 * to the first. Start it on the views' common parent.
 */
public class FlipAnimation extends Animation {

    /**
     * One Camera reused for every frame; save and restore keep each frame's rotation from adding
     * to the last.
     */
    private final Camera camera = new Camera();

    private View fromView;
    private View toView;

    private float centerX;
    private float centerY;

    /**
     * False after reverse, which mirrors the angle so the card turns the other way.
     */
    private boolean forward = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        // 300 ms, eased in and out, so the edge-on moment falls midway.
        setDuration(300);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Must be called before the animation starts, because it changes which view is shown at the
     * half-way point.
     */
    public void reverse() {
        forward = false;
        View swap = toView;
        toView = fromView;
        fromView = swap;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the centre of the animated view, which is the parent the animation is
        // started on.
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At time 0.25 the angle is 45 degrees. At 0.5 it becomes 90 - 180 = -90, so the second
        // half runs from -90 back to 0 and ends face-on.
        float degrees = (float) (180.0 * interpolatedTime);
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            // Visibility is set again on every frame from the half-way point on, while the view is
            // edge-on and the swap can't be seen.
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (!forward) {
            degrees = -degrees;
        }

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the rotation, and back after it, turns the view
        // around its centre instead of its left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
