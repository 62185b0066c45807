/*
 * Places children left to right and starts a new row when the next child would exceed the width
 * inside the padding. onMeasure and onLayout run the same wrapping pass with margins included, so
 * the measured height matches the positions set later. Each row is as tall as its tallest child
 * including margins. The three generateLayoutParams overrides supply MarginLayoutParams, which the
 * casts in both passes rely on.
 */
package com.pelsaria.ai;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    public FlowLayout(Context c) { super(c); }
    public FlowLayout(Context c, AttributeSet a) { super(c, a); }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width spec this size can be 0, so every child after the first gets
        // its own row.
        int maxW = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineH = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            measureChildWithMargins(c, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int w = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 guard keeps a child wider than the row on the current line instead of
            // leaving an empty row; with maxW 300 and widths 120, 120, 120, the third child wraps
            // to a second row at y equal to the first row's height.
            if (x + w > maxW && x > 0) { x = 0; y += lineH; lineH = 0; }
            x += w;
            if (h > lineH) lineH = h;
        }
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = y + lineH + getPaddingTop() + getPaddingBottom();
        // The width requests the full available size, not the width of the widest row.
        setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec),
                resolveSize(heightSize, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxW = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int w = c.getMeasuredWidth();
            int h = c.getMeasuredHeight();
            // Same wrap test as onMeasure, shifted by the left padding because x here starts at
            // getPaddingLeft().
            if (x + w + lp.leftMargin + lp.rightMargin > maxW + getPaddingLeft()
                    && x > getPaddingLeft()) { x = getPaddingLeft(); y += lineH; lineH = 0; }
            c.layout(x + lp.leftMargin, y + lp.topMargin,
                    x + lp.leftMargin + w, y + lp.topMargin + h);
            x += lp.leftMargin + w + lp.rightMargin;
            int ch = h + lp.topMargin + lp.bottomMargin;
            if (ch > lineH) lineH = ch;
        }
    }
}
