/*
 * Builds and creates the directories and file paths the app uses for temporary files, a per-item
 * and per-share cache, and public download and picture folders. The constructor picks the root
 * appDir once. It uses a folder under the internal files directory when external storage is not
 * mounted, and otherwise the package folder under Android/data on external storage. Each directory
 * getter calls mkdirs on every call, so the returned path can be used at once, and the cache
 * getters also add a .nomedia marker. The file getters only build File objects and never create
 * the files.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.os.Environment;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.utils.SecureUtils;

import java.io.File;
import java.io.IOException;

public class PathService {

    private static final String DIRECTORY_TEMP = "temp";
    private static final String DIRECTORY_CACHE = "cache";
    private final Context context;
    private String appName;
    /**
     * Fixed at construction, so a later change in storage state does not move it.
     */
    private File appDir;

    public PathService(final Context context) {
        this.context = context;
        this.appName = context.getString(R.string.APP_NAME);
        init();
    }

    private void init() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            this.appDir = new File(context.getFilesDir(), appName);
        } else {
            this.appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName());
        }
        // The mkdirs result is ignored, so a failed create goes unnoticed here.
        this.appDir.mkdirs();
    }

    /**
     * A .nomedia file tells the Android media scanner to skip the folder, which keeps cached
     * images out of galleries. createNewFile does nothing if the file already exists, and an
     * IOException is swallowed.
     */
    private void noMediaFile(final File directory) {
        try {
            final File noMediaFile = new File(directory, ".nomedia");
            noMediaFile.createNewFile();
        } catch (IOException e) {

        }
    }

    public File getAppDir() {
        return this.appDir;
    }

    // private files

    public File getPrivateTempDir() {
        final File tmpDir = new File(this.appDir, DIRECTORY_TEMP);
        tmpDir.mkdirs();
        return tmpDir;
    }

    public File getPrivateTempFile(final String name) {
        return new File(getPrivateTempDir(), name);
    }

    public File getPrivateTempThumbnailFile(final Item i) {
        // The name is hashed so that items with the same name under different parents get distinct
        // files; for example, parentId 7 and name "a.jpg" hash the string "thumb_7_a.jpg".
        return getPrivateTempFile(SecureUtils.SHA1("thumb_" + i.parentId + "_" + i.name));
    }

    public File getPrivateTempMediumThumbnailFile(final Item i) {
        return getPrivateTempFile(SecureUtils.SHA1("mediumthumb_" + i.parentId + "_" + i.name));
    }

    public File getPrivateTempPreviewFile(final Item i) {
        return getPrivateTempFile(SecureUtils.SHA1("preview" + i.parentId + "_" + i.name));
    }

    public File getPrivateCacheDir() {
        final File cacheDir = new File(this.appDir, DIRECTORY_CACHE);
        cacheDir.mkdirs();
        noMediaFile(cacheDir);
        return cacheDir;
    }

    public File getPrivateCacheItemDir(final Item i) {
        // Delegates to the int overload, so both overloads share the folder named after the
        // decimal id, for example cache/42.
        return getPrivateCacheItemDir(i.id.intValue());
    }

    public File getPrivateCacheShareDir(final Share s) {
        final File shareDir = new File(getPrivateCacheDir(), "share_" + s.id);
        shareDir.mkdirs();
        noMediaFile(shareDir);
        return shareDir;
    }

    public File getPrivateCacheItemDir(final int itemID) {
        final File itemDir = new File(getPrivateCacheDir(), "" + itemID);
        itemDir.mkdirs();
        noMediaFile(itemDir);
        return itemDir;
    }

    public File getPrivateCacheItemFile(final Item item) {
        return getPrivateCacheItemFile(item, item.name);
    }

    public File getPrivateCacheItemFile(final Item item, final String name) {
        final File itemDir = getPrivateCacheItemDir(item);
        return new File(itemDir, name);
    }

    /**
     * Returns null for a null identifier. Otherwise the file is named after the identifier's last
     * path segment, inside share_<id>.
     */
    public File getPrivateCacheShareTransformationFile(final Share share, final String transformationIdentifier) {
        if (transformationIdentifier == null) {
            return null;
        }

        final File shareDir = getPrivateCacheShareDir(share);

        // For example, "/items/42/thumb.jpg" gives "thumb.jpg".
        return new File(shareDir, getLastURIPart(transformationIdentifier));
    }

    public File getPrivateCacheItemTransformationFile(final int itemID, final String transformationIdentifier) {
        if (transformationIdentifier == null) {
            return null;
        }

        final File itemDir = getPrivateCacheItemDir(itemID);
        return new File(itemDir, getLastURIPart(transformationIdentifier));
    }

    public File getPrivateCacheItemTransformationFile(final Item item, final String transformationIdentifier) {
        return getPrivateCacheItemTransformationFile(item.id.intValue(), transformationIdentifier);
    }

    /**
     * These wrappers pass one of the item's fields as the identifier, so each returns null when
     * the item lacks that field's value.
     */
    public File getPrivateCacheItemStreamFile(final Item item) {
        return getPrivateCacheItemTransformationFile(item, item.stream);
    }

    public File getPrivateCacheItemThumbnailFile(final Item item) {
        return getPrivateCacheItemTransformationFile(item, item.thumbnail);
    }

    public File getPrivateCacheItemMediumThumbnailFile(final Item item) {
        return getPrivateCacheItemTransformationFile(item, item.mediumThumbnail);
    }

    public File getPrivateCacheItemMediumLargeThumbnailFile(final Item item) {
        return getPrivateCacheItemTransformationFile(item, item.mediumLargeThumbnail);
    }

    public File getPrivateCacheItemPreviewFile(final Item item) {
        return getPrivateCacheItemTransformationFile(item, item.preview);
    }

    public File getPrivateCacheItemDocumentFile(final Item item) {
        return getPrivateCacheItemTransformationFile(item, item.document);
    }

    // public files

    public File getPublicDownloadDir() {
        // Lies in shared external storage outside appDir and gets no .nomedia marker, so media
        // apps can see its files.
        final File publicApplicationDownloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), appName);
        publicApplicationDownloadDir.mkdirs();
        return publicApplicationDownloadDir;
    }

    public File getPublicPicturesDir() {
        final File publicApplicationPictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        publicApplicationPictures.mkdirs();
        return publicApplicationPictures;
    }

    private String getLastURIPart(final String uri) {
        if (uri == null) {
            return null;
        }
        // With no slash, lastIndexOf gives -1 and the whole string is kept; a trailing slash gives
        // an empty name.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }
}
