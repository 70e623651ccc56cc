/*
 * Scroller whose five-argument startScroll always runs for one preset duration, whatever the
 * caller passes.
 */
package com.solvotia.app.x_class;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

// 翻页用固定的时长
public class FixedSpeedScroller extends Scroller {
    private int mDuration = 500;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is dropped and mDuration, 500 ms, is used instead.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
