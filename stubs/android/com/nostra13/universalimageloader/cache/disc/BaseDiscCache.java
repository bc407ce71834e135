// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.cache.disc;

import java.io.File;

/** Disc cache in one directory; a file is named from the hash code of its key. */
public class BaseDiscCache implements DiscCacheAware {

    protected final File cacheDir;

    public BaseDiscCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    public File get(String key, Object userObject) {
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    @Override
    public void put(String key, File file) {
        // The file name follows from the key alone, so there is nothing to remember.
    }

    /** Deletes the files directly in the cache directory. */
    @Override
    public void clear() {
        final File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}
