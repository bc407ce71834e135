/*
 * Draws a filled strip with a centred message, rotated 45 degrees about a point in the upper right
 * of the canvas clip. The colours, the strip thickness and the message are set through the setters
 * or build() before drawing. Each draw() reads the clip bounds, sizes the text through
 * adaptTextSize(), builds the strip path, rotates the canvas, and then paints the strip and the
 * text. The text size found on the first draw is kept in adaptTextSize. textBounds also keeps the
 * measurement from that first search for all later draws.
 */
package com.ixlalor.mobile.android.sharebox.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BannerShape extends Drawable {

    private static final String TAG = BannerShape.class.getName();

    private final double SQRT_2 = Math.sqrt(2);

    private String msg;

    /**
     * Strip thickness in pixels before rotation; 70% of it is also the limit on text height.
     */
    private int bannerWidth = 45;

    // Filled by draw()
    private Rect bounds = new Rect();
    private final Rect textBounds;
    private final Path path;

    private Paint paintText;
    private Paint paintFill;

    private final Paint paintDebug;

    // Avoid to compute several times
    private int adaptTextSize;

    public BannerShape() {
        super();
        buildPaintFill();
        buildPaintText();
        textBounds = new Rect();
        path = new Path();
        paintDebug = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDebug.setStyle(Paint.Style.STROKE);
        paintDebug.setColor(Color.RED);
    }

    /**
     * Applies every setter. The message must be non-null before draw(), because adaptTextSize()
     * measures it with msg.length().
     */
    public static BannerShape build(int fillColor, int textColor, int bannerWidth, String message) {
        final BannerShape banner = new BannerShape();
        banner.setFillColor(fillColor);
        banner.setTextColor(textColor);
        banner.setBannerWidth(bannerWidth);
        banner.setMessage(message);
        return banner;
    }


    private void buildPaintFill() {
        paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.BLACK);
    }

    private void buildPaintText() {
        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setColor(Color.WHITE);
        // Starting size only; draw() replaces it with the size found by adaptTextSize().
        paintText.setTextSize(20f);
        paintText.setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK);
    }

    public void setFillColor(int fillColor) {
        paintFill.setColor(fillColor);
    }

    public void setBannerWidth(int bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public void setTextColor(int textColor) {
        paintText.setColor(textColor);
    }



    @Override
    public void draw(Canvas canvas) {
        // Drawable bounds at rotation start point, so a partial redraw keeps the banner's shape
        bounds.set(getBounds());
        final float xClip = (bounds.width() / 2);
        final float yClip = (bounds.height() / 2);


        // For a 200x200 clip and bannerWidth 45, the text may grow up to 70 px wide and 31 px
        // tall.
        adaptTextSize((int) (xClip * 0.7), (int) (bannerWidth * 0.7));

        final float xStartRotation = xClip / 2;
        final float yStartRotation = yClip / 2;
        // The rotation centre is at three quarters of the width and a quarter of the height. It is
        // also the horizontal middle of the strip, since (xStartRect + xEndRect) / 2 = 1.5 *
        // xClip; with a 200x200 clip it is (150, 50).
        final float xCenterRotation = xStartRotation + xClip;
        final float yCenterRotation = yStartRotation;

        final float yRect = yStartRotation;
        final float xRect = xClip;

        // Each end of the strip is pushed out by bannerWidth times √2. With 45 this adds about
        // 63.6 px per side, so a 200 px clip gives a strip from about 36.4 to 263.6 in x and from
        // 5 to 50 in y.
        final float xRectMargin = (float) (bannerWidth * SQRT_2);
        final float xStartRect = xRect - xRectMargin;
        final float xEndRect = xRect + xClip + xRectMargin;

        path.reset();
        path.moveTo(xStartRect, yRect - bannerWidth);
        path.lineTo(xStartRect, yRect);
        path.lineTo(xEndRect, yRect);
        path.lineTo(xEndRect, yRect - bannerWidth);
        path.lineTo(xStartRect, yRect - bannerWidth);

        // Apply rotation
        canvas.save();
        canvas.rotate(45f, xCenterRotation, yCenterRotation);

        // Draw path with text
        canvas.drawPath(path, paintFill);
        // textBounds is measured from the baseline, so subtracting its centre puts the visual
        // centre of the text on the rotation centre horizontally and on the strip's middle line
        // vertically; bannerWidth / 2 is integer division.
        canvas.drawText(msg, xCenterRotation - textBounds.centerX(),
                yRect - bannerWidth / 2 - textBounds.centerY(), paintText);
        canvas.restore();
    }

    /**
     * Counts up from 10 px, one px at a time, and keeps the first size whose text reaches
     * maxHeight or maxWidth; for example, if the height first reaches 31 at size 42, the result is
     * 42. Once a size is stored, every later call reuses it, even if the clip or the message has
     * changed.
     */
    private void adaptTextSize(float maxWidth, int maxHeight) {
        if (adaptTextSize > 0) {
            paintText.setTextSize(adaptTextSize);
            return;
        }

        boolean cont = true;
        int textSize = 10; // starts with 10px text size
        int textHeight = 0;
        int textWidth = 0;
        while (cont) {

            adaptTextSize = textSize;
            paintText.setTextSize(adaptTextSize);
            // This measurement also fills textBounds, which draw() uses to centre the text.
            paintText.getTextBounds(msg, 0, msg.length(), textBounds);
            textHeight = textBounds.height();
            textWidth = textBounds.width();
            textSize++;

            cont = false;

            // Keep growing while the text is lower than the desired height
            // and narrower than the desired width
            if ((textHeight < maxHeight) && (textWidth < maxWidth)) {
                cont = true;
            }
        }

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
