package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RemoteViews;

import com.github.kevinsawicki.http.HttpRequest;
import com.nostra13.universalimageloader.cache.disc.BaseDiscCache;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Adv image loader, dedicated with {@link ImageLoader}.
 */
public class AdvImageLoader {

    private final Context context;
    private final Configuration configuration;
    private final AdvHttpRequester advHttpRequester;
    private final PathService pathService;
    /**
     * Unusable until init hands it a configuration; the constructor does that before returning.
     */
    private ImageLoader imageLoader = ImageLoader.create();

    public AdvImageLoader(Context context, Configuration configuration, PathService pathService,
                          AdvHttpRequester advHttpRequester) {
        this.context = context;
        this.configuration = configuration;
        this.advHttpRequester = advHttpRequester;
        this.pathService = pathService;
        init();
    }

    /**
     * Overrides the library defaults: with a pool of one thread at minimum priority, images are
     * fetched and decoded one at a time. The custom downloader and the path-based disc cache
     * replace the built-in ones.
     */
    void init() {
        final ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(1).threadPriority(Thread.MIN_PRIORITY)
                .imageDownloader(new CustomImageDownloader(context)).discCache(buildDiscCache()).build();
        imageLoader.init(configuration);
    }

    private DiscCacheAware buildDiscCache() {
        // The app directory is only the base directory handed to the superclass; the get override
        // below chooses every file itself.
        return new BaseDiscCache(pathService.getAppDir()) {

            @Override
            public File get(String key, Object object) {
                File file;
                if (key.startsWith("file://")) {
                    Uri uri = Uri.parse(key);
                    file = new File(uri.getPath());
                } else if (object instanceof Item) {
                    Item item = (Item) object;
                    file = pathService.getPrivateCacheItemTransformationFile(item, key);
                } else if(object instanceof Album){
                    Album album = (Album) object;
                    // The album goes through the int overload using its itemId; a null itemId
                    // would throw NullPointerException when unboxed.
                    file = pathService.getPrivateCacheItemTransformationFile(album.itemId.intValue(), key);
                } else if (object instanceof Share){
                    Share share= (Share) object;
                    file = pathService.getPrivateCacheShareTransformationFile(share, key);
                }else {
                    throw new IllegalArgumentException("Unknown cache entry with key " + key + " for user object "
                            + object);
                }
                return file;
            }

            @Override
            public void put(String s, File file) {
                return;
            }

        };
    }

    private DisplayImageOptions buildDisplayImageOptions(int imgErrorDrawableResourceId, int imgLoadDrawableResourceId) {
        final DisplayImageOptions options = buildBaseDisplayImageOptions(imgErrorDrawableResourceId,
                imgLoadDrawableResourceId).build();
        return options;
    }

    /**
     * Same as the plain options, plus a 400 ms fade-in when the bitmap is shown.
     */
    private DisplayImageOptions buildFadeInDisplayImageOptions(int imgErrorDrawableResourceId,
                                                               int imgLoadDrawableResourceId) {
        final DisplayImageOptions options = buildBaseDisplayImageOptions(imgErrorDrawableResourceId,
                imgLoadDrawableResourceId).asyncDisplayer(new FadeInBitmapDisplayer(400)).build();

        return options;
    }

    /**
     * Layers placeholders onto the load options. The error drawable is also used for an empty URI,
     * and the loading drawable is set only when its id isn't -1, so passing -1 shows nothing while
     * loading.
     */
    private DisplayImageOptions.Builder buildBaseDisplayImageOptions(int imgErrorDrawableResourceId,
                                                                     int imgLoadDrawableResourceId) {
        final DisplayImageOptions.Builder options = buildBaseLoadImageOptions();
        options.showImageForEmptyUri(imgErrorDrawableResourceId);
        if (imgLoadDrawableResourceId != -1)
            options.showImageOnLoading(imgLoadDrawableResourceId);

        return options;
    }

    private DisplayImageOptions.Builder buildBaseLoadImageOptions() {
        final DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        // RGB_565 uses two bytes per pixel instead of four and drops alpha, which halves bitmap
        // memory. IN_SAMPLE_POWER_OF_2 decodes at a power-of-two fraction of full size (1/2, 1/4,
        // …) instead of an exact fit.
        options.bitmapConfig(Bitmap.Config.RGB_565);
        options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        // With both caches on, a memory hit skips decoding and a disc hit skips the network; the
        // disc side is the path-based cache from buildDiscCache.
        options.cacheOnDisc(true).cacheInMemory(true);

        return options;
    }

    private void nativeDisplayImage(String url, Object image, ImageView imageView, int imgErrorDrawableResourceId,
                                    int imgLoadDrawableResourceId, boolean withTransition,
                                    ImageLoadingListener imageLoadingListener) {
        // Passer en imageError
        if (url == null) {
            // A null URL never reaches the loader. The error drawable is set synchronously and no
            // listener callback fires, which is why the full displayImage hides its stub view
            // itself in this case.
            imageView.setImageResource(imgErrorDrawableResourceId);
            return;
        }
        // Options are rebuilt on every call, choosing the fade-in variant only when withTransition
        // is true.
        imageLoader.displayImage(url, image, imageView,
                (withTransition) ? buildFadeInDisplayImageOptions(imgErrorDrawableResourceId, imgLoadDrawableResourceId)
                        : buildDisplayImageOptions(imgErrorDrawableResourceId, imgLoadDrawableResourceId),
                imageLoadingListener);
    }

    /**
     * Loads a bitmap with no target view and only the base options (no placeholders, no fade); the
     * result reaches the caller solely through the listener.
     */
    private void nativeLoadImage(String url, Object image, ImageLoadingListener imageLoadingListener) {
        final DisplayImageOptions options = buildBaseLoadImageOptions().build();
        imageLoader.loadImage(url, image, options, imageLoadingListener);
    }

    public void clearMemoryCache() {
        imageLoader.clearMemoryCache();
    }

    public void clearDiscCache() {
        imageLoader.clearDiscCache();
    }

    /**
     * Drops every decoded-size variant of the URL, because the memory cache can hold one entry per
     * size. Disc files are untouched, and a null URL does nothing.
     */
    public void removeImageFromMemory(String url) {
        if (url == null) {
            return;
        }
        final MemoryCacheAware<String, Bitmap> memoryCache = imageLoader.getMemoryCache();
        for (String key : MemoryCacheUtil.findCacheKeysForImageUri(url, memoryCache)) {
            memoryCache.remove(key);
        }
    }

    /** Returns true if a memory cache key is this url followed by a decoded size. */
    public boolean isInCacheMemory(String url) {
        if (url == null) {
            return false;
        }
        final MemoryCacheAware<String, Bitmap> memoryCache = imageLoader.getMemoryCache();
        final Collection<String> keys = memoryCache.keys();
        for (String key : keys) {
            // Scans every key linearly. For url "img/5", the key "img/5_320x240" matches.
            // "img/50_320x240" does not, because its remainder "0_320x240" fails the pattern,
            // whereas a bare startsWith would have accepted it.
            if (key.startsWith(url) && key.substring(url.length()).matches("_\\d+x\\d+")) {
                ShareBoxLogger.d(this, url + " is in memory");
                return true;
            }
        }
        return false;
    }

    /**
     * Feeds a widget: the bitmap is loaded without a view and, on success only, set on the
     * RemoteViews image with id resID. On failure or cancel nothing is set, and this method does
     * not push the RemoteViews anywhere.
     */
    public void displayImage(String url, Object image, final RemoteViews remoteViews, final int resID) {
        nativeLoadImage(url, image, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                remoteViews.setImageViewBitmap(resID, loadedImage);
            }
        });
    }

    /**
     * Full form that every other overload delegates to. With manageScaleType set, the view uses
     * initScaleType while loading and after a failure, and switches to scaleTypeOnComplete only on
     * success. The stub is shown on start and hidden on failure or success. The caller's listener
     * runs first in each callback, before these view changes.
     */
    public void displayImage(final String url, final Object image, final ImageView imageView,
                             final int imgErrorDrawableResourceId, final int imgLoadDrawableResourceId,
                             final View stubView, final boolean withTransition, final boolean manageScaleType,
                             final ScaleType initScaleType, final ScaleType scaleTypeOnComplete,
                             final ImageLoadingListener imageLoadingListener) {
        if (manageScaleType) {
            imageView.setScaleType(initScaleType);
        }
        // With a null URL no callback will follow, so the stub is hidden here; otherwise its
        // visibility is left to the callbacks.
        if (url == null && stubView != null) {
            stubView.setVisibility(View.GONE);
        }
        nativeDisplayImage(url, image, imageView, imgErrorDrawableResourceId, imgLoadDrawableResourceId, withTransition,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingStarted(imageUri, view);
                        }
                        if (stubView != null) {
                            stubView.setVisibility(View.VISIBLE);
                        }
                        if (manageScaleType) {
                            imageView.setScaleType(initScaleType);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingFailed(imageUri, view, failReason);
                        }
                        if (stubView != null) {
                            stubView.setVisibility(View.GONE);
                        }
                        if (manageScaleType) {
                            imageView.setScaleType(initScaleType);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingComplete(imageUri, view, loadedImage);
                        }
                        if (stubView != null) {
                            stubView.setVisibility(View.GONE);
                        }
                        if (manageScaleType) {
                            imageView.setScaleType(scaleTypeOnComplete);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingCancelled(imageUri, view);
                        }
                    }
                });
    }

    public void displayImage(final String url, final Object image, final ImageView imageView,
                             final int imgErrorDrawableResourceId, final int imgLoadDrawableResourceId,
                             final View stubView, final boolean withTransition, final boolean manageScaleType,
                             final ImageLoadingListener imageLoadingListener) {
        // Defaults: CENTER_INSIDE shows the whole image scaled down while loading, and CENTER_CROP
        // fills the view once loaded.
        displayImage(url, image, imageView, imgErrorDrawableResourceId, imgLoadDrawableResourceId, stubView,
                withTransition, manageScaleType, ScaleType.CENTER_INSIDE, ScaleType.CENTER_CROP, imageLoadingListener);
    }

    public void displayImage(final String url, final Object image, final ImageView imageView,
                             final int imgErrorDrawableResourceId, final int imgLoadDrawableResourceId,
                             final View stubView, final boolean withTransition, final boolean manageScaleType) {
        displayImage(url, image, imageView, imgErrorDrawableResourceId, imgLoadDrawableResourceId, stubView,
                withTransition, manageScaleType, ScaleType.CENTER_INSIDE, ScaleType.CENTER_CROP, null);
    }

    public void displayImage(final String url, final Object image, final ImageView imageView,
                             final int imgDrawableResourceId, final View stubView, final boolean withTransition,
                             final boolean manageScaleType) {
        // The single drawable id serves as both the empty-URI image and the loading placeholder.
        displayImage(url, image, imageView, imgDrawableResourceId, imgDrawableResourceId, stubView, withTransition,
                manageScaleType, ScaleType.CENTER_INSIDE, ScaleType.CENTER_CROP, null);
    }

    public void displayImage(final String url, final Object image, final ImageView imageView,
                             final int imgDrawableResourceId, final View stubView, final boolean withTransition,
                             final boolean manageScaleType, final ScaleType initScaleType,
                             final ScaleType scaleTypeOnComplete) {
        displayImage(url, image, imageView, imgDrawableResourceId, imgDrawableResourceId, stubView, withTransition,
                manageScaleType, initScaleType, scaleTypeOnComplete, null);
    }

    public void displayImage(final String url, final Object image, final ImageView imageView,
                             final int imgDrawableResourceId, final boolean withTransition,
                             final boolean manageScaleType) {
        // Passes a null stub view, so only the image view and its scale type are managed.
        displayImage(url, image, imageView, imgDrawableResourceId, null, withTransition, manageScaleType);
    }

    private final class CustomImageDownloader extends BaseImageDownloader {

        CustomImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            final ShareBoxApplication application = (ShareBoxApplication) context.getApplicationContext();
            // No request is sent without an authenticated user; the IOException makes the loader
            // report a failed load.
            if (application == null || !application.isUserAuthenticated()) {
                throw new IOException("error while downloading " + imageUri);
            }

            try {
                return advHttpRequester.configure(HttpRequest.get(completeURL(imageUri))).stream();
            } catch (HttpRequest.HttpRequestException e) {
                ShareBoxLogger.e(this, "error while downloading " + imageUri, e);
                // The library's unchecked HttpRequestException is rewrapped as the declared
                // IOException, so the loader treats it as an ordinary download failure; the cause
                // is only logged.
                throw new IOException("error while downloading " + imageUri);
            }

        }

    }

    /**
     * Direct access to the configured instance; calls made on it bypass the options built here.
     */
    public ImageLoader getNative() {
        return imageLoader;
    }

    public MemoryCacheAware<String, Bitmap> getMemoryCache() {
        return imageLoader.getMemoryCache();
    }

    public void cancelImageLoading(ImageView imageView) {
        imageLoader.cancelDisplayTask(imageView);
    }

    private String completeURL(String imageUrl) {
        if (imageUrl == null) {
            return null;
        }
        // Plain concatenation, so exactly one side must supply the separating slash: base "B/"
        // with "img/1" gives "B/img/1". A null path stays null instead of becoming the bare base
        // URL.
        return configuration.baseUrl + imageUrl;
    }

}
