// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    private IoUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
