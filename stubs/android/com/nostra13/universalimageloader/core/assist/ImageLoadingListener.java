// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

/** Called on the main thread; view is null for loadImage. */
public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    /** The view was given another image (or its task was cancelled) before this one arrived. */
    void onLoadingCancelled(String imageUri, View view);
}
