/*
 * Paints a note-shaped background: a filled body with its bottom-right corner cut off, a
 * translucent white triangle for the turned-up fold, and two fading dark gradients as shadows
 * under the body and under the fold. The constructor sets the fill color and the shadow height.
 * draw rebuilds every outline from the current bounds on each call. The two gradients are cached
 * in fields, and onBoundsChange clears them so they are rebuilt for the new bounds. Alpha and
 * color filter requests are ignored.
 */
package com.ixlalor.mobile.android.sharebox.activity.note;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class NoteBgDrawable extends Drawable {

    private Paint       mBgPaint;
    private Paint       mDebugPaint;
    private Paint       mHemPaint;
    private Paint       mBgShadowPaint;
    private LinearGradient       mBgShadowShader;
    private Paint       mHemShadowPaint;
    private LinearGradient mHemShadowShader;
    private Path        mPath = new Path();
    private Rect       mRect = new Rect();
    private final int mShadowHeight;
    private final int mDiagShadowHeight;

    public NoteBgDrawable(int bgColor, int shadowHeight) {
        setupPaint();
        mBgPaint.setColor(bgColor);
        mShadowHeight = shadowHeight;
        // Divides by about the square root of two, so the 45-degree hem gradient vector (d, d) is
        // roughly shadowHeight long; 20 gives 14 after truncation.
        mDiagShadowHeight = (int) (shadowHeight / 1.41f);
    }

    private void setupPaint() {
        mDebugPaint = new Paint();
        mDebugPaint.setAntiAlias(true);
        mDebugPaint.setColor(Color.RED);

        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        // The red placeholder is replaced by the constructor's bgColor straight after setupPaint
        // returns.
        mBgPaint.setColor(Color.RED);

        mHemPaint = new Paint();
        mHemPaint.setAntiAlias(true);
        // White at alpha 70 of 255 lays a lighter tint of the background color over the fold.
        mHemPaint.setColor(Color.argb(70, 255,255,255));

        mBgShadowPaint = new Paint();
        mBgShadowPaint.setAntiAlias(true);

        mHemShadowPaint = new Paint();
        mHemShadowPaint.setAntiAlias(true);
    }

    public void setBgColor(int color) {
        mBgPaint.setColor(color);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // LinearGradient coordinates are absolute, so dropping the cached shaders makes the
        // getters rebuild them at the new position and size.
        mBgShadowShader = null;
        mHemShadowShader = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Geometry follows the drawable bounds, so a partial redraw keeps the note's shape.
        mRect.set(getBounds());
        // The fold spans a quarter of the width; 200 px wide bounds give a 50 px corner.
        int cornerWidth = mRect.width() / 4;
        mPath.reset();
        mPath.moveTo(mRect.left, mRect.top);
        // The body is a pentagon that stops shadowHeight above the bottom. With bounds 0,0,200,100
        // and shadowHeight 10, the points are (0,0), (0,90), (150,90), (200,40), (200,0).
        mPath.lineTo(mRect.left, mRect.bottom - mShadowHeight);
        mPath.lineTo(mRect.right - cornerWidth, mRect.bottom - mShadowHeight);
        mPath.lineTo(mRect.right, mRect.bottom - mShadowHeight - cornerWidth);
        mPath.lineTo(mRect.right, mRect.top);
        mPath.close();
        canvas.drawPath(mPath, mBgPaint);

        // Hem
        mPath.reset();
        // The fold triangle has its right angle at (150,40) in the same example and fills the
        // corner that the body's diagonal edge cut away.
        mPath.moveTo(mRect.right - cornerWidth, mRect.bottom - mShadowHeight);
        mPath.lineTo(mRect.right - cornerWidth, mRect.bottom - mShadowHeight - cornerWidth);
        mPath.lineTo(mRect.right, mRect.bottom - mShadowHeight - cornerWidth);
        mPath.close();
        canvas.drawPath(mPath, mHemPaint);

        // bg shadow
        mBgShadowPaint.setShader(getBgShadowShader(mRect));
        // The body shadow fills the band below the body up to the fold's x, which is 0..150 by
        // 90..100 in the example.
        canvas.drawRect(mRect.left, mRect.bottom - mShadowHeight, mRect.right - cornerWidth, mRect.bottom,  mBgShadowPaint);

        // hem shadow
        mPath.reset();
        // The fold's shadow is its diagonal edge shifted down by shadowHeight: (150,90),
        // (150,100), (200,50), (200,40) in the example.
        mPath.moveTo(mRect.right - cornerWidth, mRect.bottom - mShadowHeight);
        mPath.lineTo(mRect.right - cornerWidth, mRect.bottom);
        mPath.lineTo(mRect.right, mRect.bottom - cornerWidth );
        mPath.lineTo(mRect.right, mRect.bottom - cornerWidth - mShadowHeight);
        mPath.close();
        mHemShadowPaint.setShader(getHemShadowShader(mRect, cornerWidth));
        canvas.drawPath(mPath, mHemShadowPaint);
    }

    private LinearGradient getBgShadowShader(Rect rect) {
        // Built once per bounds and rebuilt after a size or position change.
        if (mBgShadowShader == null) {
            // Vertical fade from black at alpha 60 on the shadow line to fully transparent at the
            // bottom edge, matching the band drawn in draw.
            mBgShadowShader = new LinearGradient(0, rect.bottom - mShadowHeight, 0, rect.bottom, Color.argb(60,0, 0, 0), 0, Shader.TileMode.MIRROR);
        }
        return mBgShadowShader;
    }

    private LinearGradient getHemShadowShader(Rect rect, int cornerWidth) {
        if (mHemShadowShader == null) {
            // Fades along the 45-degree direction from the fold's lower corner. cornerWidth comes
            // from the bounds, so clearing on a bounds change keeps it current.
            mHemShadowShader = new LinearGradient(rect.right - cornerWidth, rect.bottom - mShadowHeight, rect.right - cornerWidth + mDiagShadowHeight, rect.bottom - mShadowHeight + mDiagShadowHeight, Color.argb(60,0, 0, 0), 0, Shader.TileMode.MIRROR);
        }
        return mHemShadowShader;
    }

    @Override
    public void setAlpha(int alpha) {
        // NO-OP
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // NO-OP
    }

    @Override
    public int getOpacity() {
        // Reported as translucent since the shadows and hem are translucent and the fold leaves
        // the corner undrawn.
        return PixelFormat.TRANSLUCENT;
    }

}
