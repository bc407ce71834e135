// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images on worker threads: memory cache, then the disc cache file, then the configured
 * downloader (written to the disc cache file when the options ask for it); decodes with
 * power-of-two subsampling and hands the result over on the main thread. The user object given
 * with each request is passed to the disc cache and the downloader.
 */
public class ImageLoader {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MemoryCacheAware<String, Bitmap> memoryCache =
            new LruMemoryCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    /** The memory cache key each view is waiting for; a view given another image drops the old task. */
    private final Map<ImageView, String> viewKeys = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Object pauseLock = new Object();
    private boolean paused;
    private ImageLoaderConfiguration configuration;
    private ExecutorService executor;

    private ImageLoader() {
    }

    /** A loader of its own, to be set up with init. */
    public static ImageLoader create() {
        return new ImageLoader();
    }

    /**
     * Each call replaces the configuration and starts a new thread pool, and a null configuration
     * throws a NullPointerException here; the library rejects null with IllegalArgumentException
     * and ignores a second init, only logging a warning.
     */
    public void init(final ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
        executor = Executors.newFixedThreadPool(configuration.threadPoolSize, runnable -> {
            final Thread thread = new Thread(runnable, "ImageLoader");
            thread.setPriority(configuration.threadPriority);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void displayImage(String uri, Object userObject, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, userObject, imageView, options, null);
    }

    public void displayImage(String uri, Object userObject, ImageView imageView, DisplayImageOptions options,
                             ImageLoadingListener listener) {
        load(uri, userObject, imageView, options, listener);
    }

    /** Loads without a view, decoded for the screen size; the bitmap comes to the listener. */
    public void loadImage(String uri, Object userObject, ImageLoadingListener listener) {
        loadImage(uri, userObject, new DisplayImageOptions.Builder().build(), listener);
    }

    public void loadImage(String uri, Object userObject, DisplayImageOptions options, ImageLoadingListener listener) {
        load(uri, userObject, null, options, listener);
    }

    public void cancelDisplayTask(ImageView imageView) {
        viewKeys.remove(imageView);
    }

    /** Queued tasks wait until resume. */
    public void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public MemoryCacheAware<String, Bitmap> getMemoryCache() {
        return memoryCache;
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    public void clearDiscCache() {
        configuration.discCache.clear();
    }

    private void load(final String uri, final Object userObject, final ImageView view, final DisplayImageOptions options,
                      ImageLoadingListener imageLoadingListener) {
        final ImageLoadingListener listener =
                imageLoadingListener != null ? imageLoadingListener : new SimpleImageLoadingListener();
        if (TextUtils.isEmpty(uri)) {
            if (view != null) {
                viewKeys.remove(view);
                view.setImageResource(options.imageForEmptyUri);
            }
            listener.onLoadingStarted(uri, view);
            listener.onLoadingComplete(uri, view, null);
            return;
        }
        // Before init, configuration is null and this throws a NullPointerException, while an
        // empty URI returns earlier without reaching it; the library checks the configuration
        // first and throws IllegalStateException for any URI.
        final DisplayMetrics screen = configuration.context.getResources().getDisplayMetrics();
        final ViewGroup.LayoutParams params = view != null ? view.getLayoutParams() : null;
        final int width = targetSize(view != null ? view.getWidth() : 0, params != null ? params.width : 0, screen.widthPixels);
        final int height = targetSize(view != null ? view.getHeight() : 0, params != null ? params.height : 0, screen.heightPixels);
        final String key = MemoryCacheUtil.generateKey(uri, width, height);
        if (view != null) {
            viewKeys.put(view, key);
        }
        listener.onLoadingStarted(uri, view);

        final Bitmap cached = memoryCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            if (view != null) {
                viewKeys.remove(view);
                // A memory hit is set plainly even when the options carry a displayer; the library
                // passes cached bitmaps through the displayer too.
                view.setImageBitmap(cached);
            }
            listener.onLoadingComplete(uri, view, cached);
            return;
        }
        if (view != null && options.imageOnLoading != 0) {
            view.setImageResource(options.imageOnLoading);
        }
        executor.execute(() -> {
            synchronized (pauseLock) {
                while (paused) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (isStale(view, key)) {
                mainHandler.post(() -> listener.onLoadingCancelled(uri, view));
                return;
            }
            Bitmap bitmap = null;
            FailReason failReason = FailReason.DECODING_ERROR;
            try {
                bitmap = decode(uri, userObject, options, width, height);
            } catch (IOException e) {
                failReason = FailReason.IO_ERROR;
            } catch (OutOfMemoryError e) {
                failReason = FailReason.OUT_OF_MEMORY;
            } catch (RuntimeException e) {
                failReason = FailReason.UNKNOWN;
            }
            if (bitmap != null && options.cacheInMemory) {
                memoryCache.put(key, bitmap);
            }
            final Bitmap loaded = bitmap;
            final FailReason reason = failReason;
            mainHandler.post(() -> {
                if (isStale(view, key)) {
                    listener.onLoadingCancelled(uri, view);
                    return;
                }
                if (view != null) {
                    viewKeys.remove(view);
                }
                if (loaded == null) {
                    if (view != null && options.imageOnFail != 0) {
                        view.setImageResource(options.imageOnFail);
                    }
                    listener.onLoadingFailed(uri, view, reason);
                    return;
                }
                if (view != null) {
                    if (options.displayer != null) {
                        options.displayer.display(loaded, view);
                    } else {
                        view.setImageBitmap(loaded);
                    }
                }
                listener.onLoadingComplete(uri, view, loaded);
            });
        });
    }

    /** The measured size, else a fixed layout size, else the screen's. */
    private static int targetSize(int measured, int layoutSize, int screenSize) {
        return measured > 0 ? measured : layoutSize > 0 ? layoutSize : screenSize;
    }

    private boolean isStale(ImageView view, String key) {
        return view != null && !key.equals(viewKeys.get(view));
    }

    private Bitmap decode(String uri, Object userObject, DisplayImageOptions options, int width, int height)
            throws IOException {
        final File file = configuration.discCache.get(uri, userObject);
        if (!file.isFile() || file.length() == 0) {
            if (!options.cacheOnDisc) {
                return decode(readFully(configuration.imageDownloader.getStream(uri, userObject)), options, width, height);
            }
            file.getParentFile().mkdirs();
            try (InputStream in = configuration.imageDownloader.getStream(uri, userObject);
                 OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            configuration.discCache.put(uri, file);
        }
        return decode(readFully(new FileInputStream(file)), options, width, height);
    }

    private static Bitmap decode(byte[] bytes, DisplayImageOptions options, int width, int height) {
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = 1;
        if (options.imageScaleType == ImageScaleType.IN_SAMPLE_POWER_OF_2) {
            while (decodeOptions.outWidth / (decodeOptions.inSampleSize * 2) >= width
                    && decodeOptions.outHeight / (decodeOptions.inSampleSize * 2) >= height) {
                decodeOptions.inSampleSize *= 2;
            }
        }
        decodeOptions.inPreferredConfig = options.bitmapConfig;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static final class LruMemoryCache extends LruCache<String, Bitmap> implements MemoryCacheAware<String, Bitmap> {

        LruMemoryCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        public Collection<String> keys() {
            return snapshot().keySet();
        }

        @Override
        public void clear() {
            evictAll();
        }
    }
}
