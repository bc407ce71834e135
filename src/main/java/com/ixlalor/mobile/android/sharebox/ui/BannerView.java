/*
 * A plain view whose background is a BannerShape drawable carrying the localized new-album text in
 * the cloud color. Its width comes from the optional bannerWidth XML attribute.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ui.drawable.BannerShape;

/**
 * View which displays a banner labelled as a new album.
 */
public class BannerView extends View {

    /** The default width of the banner. */
    private static final int DEFAULT_BANNER_WIDTH = 30;

    /** Width of the banner. */
    private int bannerWidth = DEFAULT_BANNER_WIDTH;

    public BannerView(final Context context) {
        super(context);
        init();
    }

    public BannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init so that a styled width reaches the shape. The
        // one-argument constructor has no attributes and keeps 30.
        readStyleParameters(context, attrs);
        init();
    }

    public BannerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readStyleParameters(context, attrs);
        init();
    }

    /**
     * Read (optional) style parameters from attributes.
     */
    private void readStyleParameters(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerView);
        try {
            // The default is returned as given, so an unset attribute yields 30 raw pixels, not
            // 30dp.
            bannerWidth = a.getDimensionPixelSize(R.styleable.BannerView_bannerWidth, DEFAULT_BANNER_WIDTH);
        } finally {
            // The TypedArray is recycled in finally so it is returned even if reading throws.
            a.recycle();
        }
    }

    private void init() {
        setBackground(BannerShape.build(getResources().getColor(R.color.cloud), -1, bannerWidth,
                getContext().getString(R.string.NEW_ALBUM)));
    }
}
