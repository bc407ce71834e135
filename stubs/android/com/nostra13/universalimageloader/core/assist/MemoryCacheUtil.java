// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;

import java.util.ArrayList;
import java.util.List;

public final class MemoryCacheUtil {

    private MemoryCacheUtil() {
    }

    /** Memory cache key of an image decoded for a target size: "uri_WIDTHxHEIGHT". */
    public static String generateKey(String imageUri, int width, int height) {
        return imageUri + "_" + width + "x" + height;
    }

    /** The keys of every size of this URI held in the cache. */
    public static List<String> findCacheKeysForImageUri(String imageUri, MemoryCacheAware<String, Bitmap> memoryCache) {
        final List<String> keys = new ArrayList<String>();
        for (String key : memoryCache.keys()) {
            if (key.startsWith(imageUri + "_")) {
                keys.add(key);
            }
        }
        return keys;
    }
}
