/*
 * Draws an L-shaped pair of stroked lines: a vertical line from the top down to the centre of the
 * bounds, then a horizontal line from the centre to the right. The single paint is fixed at
 * construction, and alpha and colour filters are ignored.
 */
package com.ixlalor.mobile.android.sharebox.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

public class LDrawable extends Drawable {


    private static final boolean DEBUG = false;

    private static final String TAG = LDrawable.class.getName();


    private Paint mPaint;

    /**
     * Holds two segments of four coordinates each, as drawLines expects; the array is reused so
     * draw() does not allocate.
     */
    private float[] mPoints = new float[8];


    public LDrawable(int color, int strokeWidth) {
        super();
        buildPaint(color, strokeWidth);
    }

    private void buildPaint(int color, int width) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
    }


    @Override
    public void draw(Canvas canvas) {
        // compute dimension
        final Rect bounds = getBounds();

        ShareBoxLogger.d(this, "LDrawable: " + bounds);

        final int cx = bounds.centerX();
        final int cy = bounds.centerY();

        // vertical line
        mPoints[0] = cx;
        // y bounds.top and x bounds.right follow the bounds wherever they are placed. With
        // bounds (0, 0, 100, 60) the segments are (50,0)-(50,30) and
        // (50,30)-(100,30).
        mPoints[1] = bounds.top;
        mPoints[2] = cx;
        mPoints[3] = cy;

        // horizontal line
        mPoints[4] = cx;
        mPoints[5] = cy;
        mPoints[6] = bounds.right;
        mPoints[7] = cy;

        canvas.drawLines(mPoints, mPaint);
    }



    @Override
    public void setAlpha(int alpha) {
        // nothing to do

    }


    @Override
    public void setColorFilter(ColorFilter cf) {
        // nothing to do

    }


    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
