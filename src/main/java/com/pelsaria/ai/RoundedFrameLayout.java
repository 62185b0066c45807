/*
 * A FrameLayout whose content is clipped to rounded corners. init turns on outline clipping and
 * installs a provider that reports a rounded rectangle the size of the view.
 */
package com.pelsaria.ai;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/** FrameLayout + sudut membulat sendiri (diclip via outline clip). */
public class RoundedFrameLayout extends FrameLayout {

    private float radius;

    public RoundedFrameLayout(Context c) { super(c); init(c); }
    public RoundedFrameLayout(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        // 18 density-independent pixels in pixels; a density of 2.0 gives 36.
        radius = 18f * c.getResources().getDisplayMetrics().density;
        setClipToOutline(true);
        setOutlineProvider(new RoundedOutlineProvider());
    }

    private class RoundedOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            // Width and height are read on each call, so the outline follows the size set by
            // layout.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
