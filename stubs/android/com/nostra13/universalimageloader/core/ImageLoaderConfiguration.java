// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.BaseDiscCache;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public final class ImageLoaderConfiguration {

    final Context context;
    final int threadPoolSize;
    final int threadPriority;
    final BaseImageDownloader imageDownloader;
    final DiscCacheAware discCache;

    private ImageLoaderConfiguration(Builder builder) {
        context = builder.context;
        threadPoolSize = builder.threadPoolSize;
        threadPriority = builder.threadPriority;
        imageDownloader = builder.imageDownloader != null ? builder.imageDownloader : new BaseImageDownloader(context);
        // The default disc cache is a BaseDiscCache in the app's internal cache folder; the
        // library's default is an unlimited cache that prefers external storage when it can write
        // there.
        discCache = builder.discCache != null ? builder.discCache : new BaseDiscCache(context.getCacheDir());
    }

    public static class Builder {
        private final Context context;
        private int threadPoolSize = 3;
        private int threadPriority = Thread.NORM_PRIORITY - 1;
        private BaseImageDownloader imageDownloader;
        private DiscCacheAware discCache;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        /** A java.lang.Thread priority, 1 to 10. */
        public Builder threadPriority(int threadPriority) {
            this.threadPriority = threadPriority;
            return this;
        }

        public Builder imageDownloader(BaseImageDownloader imageDownloader) {
            this.imageDownloader = imageDownloader;
            return this;
        }

        public Builder discCache(DiscCacheAware discCache) {
            this.discCache = discCache;
            return this;
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }
}
