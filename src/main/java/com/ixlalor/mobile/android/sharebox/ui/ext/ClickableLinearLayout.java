/*
 * Draws a small filled right-angled triangle in the bottom-right corner of a LinearLayout, over
 * the layout's own drawing. The triangle's colour, leg length and inset come from styled
 * attributes at construction, with fallbacks of opaque black, 10 and 2 pixels. One Paint and one
 * Path are built once and reused on every draw.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixlalor.mobile.android.sharebox.R;

public class ClickableLinearLayout extends LinearLayout {

    private int mIndicatorColor;

    private int mIndicatorSize;

    private int mIndicatorMargin;

    private Paint mPaint;

    private Path mPath;

    public ClickableLinearLayout(final Context context) {
        this(context, null);
    }

    public ClickableLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        // black by default
        mIndicatorColor = 0xFF000000;
        mIndicatorSize = 10;
        mIndicatorMargin = 2;
        // Replaces the three defaults above, using the same values as fallbacks when an attribute
        // is absent. It must run before initPaint, which copies mIndicatorColor into the paint
        // only once.
        readStyleParameters(context, attrs);
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(mIndicatorColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    private void readStyleParameters(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickableLinearLayout);
        try {
            mIndicatorColor = a.getColor(0, 0xFF000000);
            mIndicatorSize = a.getDimensionPixelSize(2, 10);
            mIndicatorMargin = a.getDimensionPixelSize(1, 2);
        } finally {
            // Recycling in finally returns the TypedArray even if one of the getters throws.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The Path is reused across draws, so without reset each draw would add another triangle
        // to it.
        mPath.reset();
        // The path runs from the top of the vertical leg, to the corner, to the end of the
        // horizontal leg, and back. For example, with width 100, height 50, size 10 and margin 2
        // it goes (98,38), (98,48), (88,48), (98,38).
        mPath.moveTo(getWidth() - mIndicatorMargin, getHeight() - mIndicatorSize - mIndicatorMargin);
        mPath.lineTo(getWidth() - mIndicatorMargin, getHeight() - mIndicatorMargin);
        mPath.lineTo(getWidth() - mIndicatorMargin - mIndicatorSize, getHeight() - mIndicatorMargin);
        mPath.lineTo(getWidth() - mIndicatorMargin, getHeight() - mIndicatorSize - mIndicatorMargin);
        canvas.drawPath(mPath, mPaint);
    }

}
