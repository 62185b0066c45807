/*
 * Animates translucent circles that rise and sway across the view. The bubbles are built once the
 * view size is known, and the view redraws every frame. A bubble that leaves the top is reset
 * below the bottom edge.
 */
package com.pelsaria.ai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Lightweight animated background — translucent floating bubbles rendered on
 * the Canvas.  No assets, no animation libraries, theme-aware.
 */
public class BubbleBackgroundView extends View {

    private final int BUBBLE_COUNT = 18;

    private class Bubble {
        float x, y, radius, speed;
        Bubble(int w, int h, Random random, boolean init) {
            reset(w, h, random, init);
        }
        /**
         * With init true, a bubble starts at a random height; otherwise it starts 150 px below the
         * bottom. Radius falls between 30 and 109 px, and speed between 0.8 and 2.8 px per frame.
         */
        void reset(int w, int h, Random random, boolean init) {
            x = random.nextInt(w);
            y = init ? random.nextInt(h) : h + 150;
            radius = 30 + random.nextInt(80);
            speed = 0.8f + random.nextFloat() * 2f;
        }
    }

    private Bubble[] bubbles;
    private Paint paint;
    private Random random;

    public BubbleBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        random = new Random();
        refreshColors();
    }

    /** Call this whenever the theme switches so the bubble color updates too. */
    public void refreshColors() {
        boolean dark = Prefs.isDark(getContext());
        // Bubble color is set only here, so a theme switch needs this call.
        paint.setColor(dark ? 0x2664748B : 0x260EA5E9);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bubbles = new Bubble[BUBBLE_COUNT];
        for (int i = 0; i < BUBBLE_COUNT; i++) {
            bubbles[i] = new Bubble(w, h, random, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bubbles == null) return;
        for (Bubble b : bubbles) {
            canvas.drawCircle(b.x, b.y, b.radius, paint);
            b.y -= b.speed;
            // Horizontal sway follows the height and moves x by at most 1.2 px per frame; at y=0
            // there is no shift.
            b.x += (float) Math.sin(b.y / 60f) * 1.2f;
            // A bubble is reset only once its bottom edge has passed above the top.
            if (b.y + b.radius < 0) b.reset(getWidth(), getHeight(), random, false);
        }
        // Invalidating at the end of each draw keeps the animation running continuously.
        invalidate();
    }
}
