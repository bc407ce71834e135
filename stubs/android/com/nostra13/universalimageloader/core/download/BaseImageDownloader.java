// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.core.download;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Opens an image URI: file://, content://, http(s)://; anything else goes to getStreamFromOtherSource. */
public class BaseImageDownloader {

    protected final Context context;

    public BaseImageDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public InputStream getStream(String imageUri, Object extra) throws IOException {
        if (imageUri.startsWith("file://")) {
            return new FileInputStream(imageUri.substring("file://".length()));
        } else if (imageUri.startsWith("content://")) {
            return context.getContentResolver().openInputStream(Uri.parse(imageUri));
        } else if (imageUri.startsWith("http://") || imageUri.startsWith("https://")) {
            return new URL(imageUri).openStream();
        }
        return getStreamFromOtherSource(imageUri, extra);
    }

    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        throw new UnsupportedOperationException("Unsupported image URI: " + imageUri);
    }
}
