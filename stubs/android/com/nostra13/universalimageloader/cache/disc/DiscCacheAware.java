// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.cache.disc;

import java.io.File;

/** Maps an image URI (and the user object given with the request) to its file on disc. */
public interface DiscCacheAware {

    File get(String key, Object userObject);

    /** Called once the image for key has been written to file. */
    void put(String key, File file);

    void clear();
}
