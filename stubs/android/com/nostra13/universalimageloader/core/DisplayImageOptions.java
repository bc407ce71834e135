// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/** How one request is shown and cached; drawable ids of 0 mean "leave the view as it is". */
public final class DisplayImageOptions {

    final int imageOnLoading;
    final int imageForEmptyUri;
    final int imageOnFail;
    final boolean cacheInMemory;
    final boolean cacheOnDisc;
    final ImageScaleType imageScaleType;
    final Bitmap.Config bitmapConfig;
    final FadeInBitmapDisplayer displayer;

    private DisplayImageOptions(Builder builder) {
        imageOnLoading = builder.imageOnLoading;
        imageForEmptyUri = builder.imageForEmptyUri;
        imageOnFail = builder.imageOnFail;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisc = builder.cacheOnDisc;
        imageScaleType = builder.imageScaleType;
        bitmapConfig = builder.bitmapConfig;
        displayer = builder.displayer;
    }

    public static class Builder {
        private int imageOnLoading;
        private int imageForEmptyUri;
        private int imageOnFail;
        private boolean cacheInMemory;
        private boolean cacheOnDisc;
        /**
         * Left null, so ImageLoader decodes at full size unless a scale type is set; the library's
         * builder starts at IN_SAMPLE_POWER_OF_2.
         */
        private ImageScaleType imageScaleType;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private FadeInBitmapDisplayer displayer;

        public Builder showImageOnLoading(int drawableRes) {
            imageOnLoading = drawableRes;
            return this;
        }

        public Builder showImageForEmptyUri(int drawableRes) {
            imageForEmptyUri = drawableRes;
            return this;
        }

        public Builder showImageOnFail(int drawableRes) {
            imageOnFail = drawableRes;
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisc(boolean cacheOnDisc) {
            this.cacheOnDisc = cacheOnDisc;
            return this;
        }

        public Builder imageScaleType(ImageScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        /** Shows the loaded bitmap through this displayer instead of setting it plainly. */
        public Builder asyncDisplayer(FadeInBitmapDisplayer displayer) {
            this.displayer = displayer;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
