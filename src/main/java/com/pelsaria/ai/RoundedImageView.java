/*
 * Clips an ImageView's drawing to a rounded rectangle that covers the whole view. The 18 dp corner
 * radius is converted to pixels once, at construction. The outline provider reads the view's
 * current width and height on each call.
 */
package com.pelsaria.ai;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/** ImageView + sudut membulat sendiri (diclip via outline clip). */
public class RoundedImageView extends ImageView {

    private float radius;

    public RoundedImageView(Context c) { super(c); init(c); }
    public RoundedImageView(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        // dp to pixels: on a density-2.0 screen the radius is 36 px.
        radius = 18f * c.getResources().getDisplayMetrics().density;
        // The image draws only inside the rounded outline.
        setClipToOutline(true);
        setOutlineProvider(new RoundedOutlineProvider());
    }

    private class RoundedOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
