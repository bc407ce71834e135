/*
 * An image button that can draw a rounded badge over its image, with optional centered text.
 * Callers toggle the badge with showBadge and hideBadge and set its text and color, and each
 * setter invalidates so onDraw repaints. onDraw first draws the button, then places the badge from
 * the image's center toward its bottom-right. It picks a text size through adaptTextSize, which
 * caches the size in mTextSize until setBadgeText clears it.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class BadgeImageButton extends AppCompatImageButton {

    /** The minimum text size to use if we haven't reached that size yet. */
    private static final int MIN_TEXT_SIZE = 8;
    private String mBadgeText;
    private boolean mShowBadge;
    private int mBadgeColor = Color.RED;
    private Paint mBadgePaint;
    private Paint mTextPaint;
    private int mBadgePadding;
    private float mRadius;
    // The size of text to display in the center.
    private int mTextSize;
    /**
     * Total pixels, from 10dp, taken off the badge width and height before text is fitted.
     */
    private int mTextPadding;
    /**
     * These are reused on each draw. mTextBounds also keeps the last measured text bounds, which
     * onDraw reads for vertical centering.
     */
    private RectF mBadgeBounds = new RectF();
    private Rect mTextBounds = new Rect();

    public BadgeImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BadgeImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BadgeImageButton(final Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        this.mBadgePadding = (int) UIUtils.dpToPixel(context, 2);
        this.mRadius = UIUtils.dpToPixel(context, 3);
        this.mTextPadding = (int) UIUtils.dpToPixel(context, 10);

        mBadgePaint = new Paint();
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setColor(mBadgeColor);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
    }

    public void hideBadge() {
        mShowBadge = false;
        invalidate();
    }

    public void showBadge() {
        mShowBadge = true;
        invalidate();
    }

    public void setBadgeText(final String text) {
        this.mBadgeText = text;
        // -1 marks the cached size as invalid, so the next draw measures again. The field's
        // initial 0 does the same.
        this.mTextSize = -1;
        invalidate();
    }

    public void setBadgeColor(final int color) {
        this.mBadgeColor = color;
        this.mBadgePaint.setColor(mBadgeColor);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowBadge) {
            return;
        }

        // Without a drawable there is no anchor, so no badge is drawn.
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            final Rect bounds = drawable.getBounds();
            final int bw = bounds.width();
            final int bh = bounds.height();
            final int width = getWidth();
            final int height = getHeight();

            // This is half the space left beside the drawable, assuming its bounds start at 0. For
            // example, with a 100x100 view and bounds 0,0,48,48, padding is 26, the badge's left
            // and top are 50, right is 98, and bottom is (int)(50+26.4)=76.
            final int paddingX = (width - bounds.right) / 2;
            final int paddingY = (height - bounds.bottom) / 2;

            // badge x,y
            final int left = paddingX + bounds.width() / 2;
            final int top = paddingY + bounds.height() / 2;

            // badge w,h
            int right = left + bw;
            int bottom = (int) (top + (0.55 * bh)); // 0.55 is just retio of
            // height

            if (right >= width) {
                // Keeps the badge mBadgePadding pixels inside the right edge when it would reach
                // or pass that edge.
                right = width - mBadgePadding;
            }
            if (bottom >= height) {
                bottom = height - mBadgePadding;
            }

            mBadgeBounds.set(left, top, right, bottom);

            canvas.drawRoundRect(mBadgeBounds, mRadius, mRadius, mBadgePaint);

            if (!TextUtils.isEmpty(mBadgeText)) {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                // The text must fit the badge minus mTextPadding in each dimension. The empty
                // check above means adaptTextSize never measures null text.
                adaptTextSize(mBadgeBounds.width() - mTextPadding, mBadgeBounds.height() - mTextPadding);
                // mTextBounds.top is negative above the baseline, so subtracting it and half the
                // text height puts the text's middle at the badge center.
                canvas.drawText(mBadgeText, mBadgeBounds.centerX(), mBadgeBounds.centerY() - mTextBounds.top - mTextBounds.height() / 2, mTextPaint);
            }
        }
    }

    private void adaptTextSize(final float width, final float height) {
        // A positive cached size is reused without measuring. The badge may have changed size, but
        // only setBadgeText forces a new search.
        if (mTextSize > 0) {
            mTextPaint.setTextSize(mTextSize);
            return;
        }
        int textSize = MIN_TEXT_SIZE;
        boolean done = false;

        // Grows the size one unit at a time from MIN_TEXT_SIZE and keeps the first size whose
        // bounds reach either limit. If a limit is 0 or less, size 8 is kept at once.
        while (!done) {
            mTextSize = textSize;
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.getTextBounds(mBadgeText, 0, mBadgeText.length(), mTextBounds);
            final int textHeight = mTextBounds.height();
            final int textWidth = mTextBounds.width();

            if (textHeight >= height || textWidth >= width) {
                done = true;
            }
            textSize++;
        }
    }
}
