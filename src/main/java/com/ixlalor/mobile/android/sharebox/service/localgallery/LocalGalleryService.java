/*
 * Builds an in-memory catalogue of the device's external images and videos from the MediaStore
 * provider, grouped into albums by bucket. intializeIfNecessary fills three fields in a fixed
 * order: item lists per album, an album-by-bucket-id map, and a map from media id to thumbnail
 * file path. Items in each album are then sorted newest first. Callers read albums, items and
 * thumbnail paths; a missing thumbnail path queues work on one background thread, which asks the
 * OS for the thumbnail and records its path for later calls. clear drops all three maps so the
 * next initialization reloads everything.
 */
package com.ixlalor.mobile.android.sharebox.service.localgallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryAlbum.LocalGalleryType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds mutable state and has no locking, apart from the concurrent map that the background thread
 * writes to.
 */
public class LocalGalleryService {

    private final Context context;

    private final ExecutorService executorService;

    /**
     * Keyed by media row id, with image and video ids in one map. It is a ConcurrentHashMap
     * because GenerateThumbnilRunnable writes to it from the executor thread while callers read
     * it.
     */
    private ConcurrentHashMap<Long, String> thumbnailPaths;

    /**
     * Kept in step with galleryItemsByAlbum so that, when a bucket is seen again, the loaders can
     * reach the album object stored for it.
     */
    private HashMap<Long, LocalGalleryAlbum> galleryAlbumsById;

    /**
     * Null until intializeIfNecessary runs and again after clear. That null state is the flag that
     * decides whether a load is needed.
     */
    private HashMap<LocalGalleryAlbum, List<LocalGalleryItem>> galleryItemsByAlbum;

    public LocalGalleryService(Context context) {
        super();
        this.context = context;
        // A single thread runs thumbnail generation tasks one at a time, in the order they were
        // queued.
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Does nothing if data is already loaded. Images are loaded before videos, so for a bucket
     * holding both, the video pass sees the album first created by the image pass. Thumbnail paths
     * are read only after both passes, and sorting comes last, once every item has been added.
     */
    public void intializeIfNecessary() {
        if (galleryItemsByAlbum == null) {
            galleryAlbumsById = new HashMap<Long, LocalGalleryAlbum>();
            galleryItemsByAlbum = new HashMap<LocalGalleryAlbum, List<LocalGalleryItem>>();
            thumbnailPaths = new ConcurrentHashMap<Long, String>();

            loadImages();
            loadVideos();
            loadImageThumbnailPaths();
            loadVideoThumbnailPaths();
            for (List<LocalGalleryItem> items : galleryItemsByAlbum.values()) {
                Collections.sort(items, new Comparator<LocalGalleryItem>() {

                    @Override
                    public int compare(LocalGalleryItem s1, LocalGalleryItem s2) {
                        // Negating the comparison sorts by date in descending order. For dates 200
                        // and 100, compareTo gives 1, negated to -1, so the item dated 200 comes
                        // first.
                        return -Long.valueOf(s1.date).compareTo(s2.date);
                    }
                });
            }
        }

    }

    /**
     * Each map is emptied and set to null, so getThumbnailPath returns null and
     * intializeIfNecessary reloads from scratch.
     */
    public void clear() {
        if (galleryAlbumsById != null) {
            galleryAlbumsById.clear();
            galleryAlbumsById = null;
        }

        if (galleryItemsByAlbum != null) {
            galleryItemsByAlbum.clear();
            galleryItemsByAlbum = null;
        }

        if (thumbnailPaths != null) {
            thumbnailPaths.clear();
            thumbnailPaths = null;
        }
    }

    /**
     * Returns a path only if one is already known. On a miss it still returns null, but queues a
     * task to generate the thumbnail; a later call for the same item can then find the path that
     * task stored.
     */
    public String getThumbnailPath(LocalGalleryItem album) {
        if (thumbnailPaths == null) {
            return null;
        }

        String result = thumbnailPaths.get(album.id);
        if (result == null) {
            generateThumbnailByOS(album);
        }

        return result;
    }

    /**
     * Returns straight away. The result reaches thumbnailPaths only later, from the executor
     * thread.
     */
    private void generateThumbnailByOS(LocalGalleryItem album) {
        executorService.execute(new GenerateThumbnilRunnable(album));
    }

    /**
     * Chooses a cover item for the album. Since items are sorted newest first, this is the newest
     * item whose thumbnail path is known. Each item checked without a path queues its own
     * generation task. If no item has a path yet, the newest item is returned anyway.
     */
    public LocalGalleryItem getAlbumItem(LocalGalleryAlbum album) {
        List<LocalGalleryItem> items = getItems(album);
        if (items.isEmpty())
            return null;

        for (LocalGalleryItem item : items) {
            if (getThumbnailPath(item) != null)
                return item;
        }

        // Reached when no item has a known thumbnail. The list is non-empty here because of the
        // isEmpty check above.
        return items.get(0);
    }

    /**
     * Needs intializeIfNecessary to have run first, because galleryItemsByAlbum is null before
     * that and after clear.
     */
    public List<LocalGalleryItem> getItems(LocalGalleryAlbum album) {
        return galleryItemsByAlbum.get(album);
    }

    /**
     * Runs on the executor thread. It refreshes the path for one image after the OS has been asked
     * to create its thumbnail.
     */
    private void loadImageThumbnailPath(long id) {
        // The field is copied to a local and null-checked because clear may null it from another
        // thread between the check and the put.
        final ConcurrentHashMap<Long, String> paths = thumbnailPaths;
        if (paths == null)
            return;

        Cursor c = null;
        try {
            // Filters on both image id and mini kind. Only the first matching row is read.
            c = this.context.getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI, null,
                    Thumbnails.IMAGE_ID + " = " + id + " AND " + Thumbnails.KIND + " = " + Thumbnails.MINI_KIND, null,
                    null);

            if (c != null && c.moveToFirst()) {
                final int colImageId = c.getColumnIndex(Thumbnails.IMAGE_ID);
                final String dataPath = c.getString(c.getColumnIndex(Thumbnails.DATA));
                final long imageId = c.getLong(colImageId);

                ShareBoxLogger.d(this, "thumbnail found for " + imageId + " " + dataPath);

                paths.put(imageId, dataPath);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Bulk version used during initialization. It stores every mini-kind image thumbnail, keyed by
     * the image id that the thumbnail row points to.
     */
    private void loadImageThumbnailPaths() {
        Cursor c = null;
        try {
            c = this.context.getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI, null,
                    Thumbnails.KIND + " = " + Thumbnails.MINI_KIND, null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    final int colImageId = c.getColumnIndex(Thumbnails.IMAGE_ID);
                    final String dataPath = c.getString(c.getColumnIndex(Thumbnails.DATA));
                    final long imageId = c.getLong(colImageId);

                    ShareBoxLogger.d(this, "thumbnail found for " + imageId + " " + dataPath);

                    thumbnailPaths.put(imageId, dataPath);

                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Video counterpart of loadImageThumbnailPath, also run on the executor thread, with the same
     * local copy and null check against a concurrent clear.
     */
    private void loadVideoThumbnailPath(long id) {
        final ConcurrentHashMap<Long, String> paths = thumbnailPaths;
        if (paths == null)
            return;

        Cursor c = null;
        try {
            c = this.context.getContentResolver().query(Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
                    Video.Thumbnails.VIDEO_ID + " = " + id + " AND " + Video.Thumbnails.KIND + " = "
                            + Video.Thumbnails.MINI_KIND, null, null);

            if (c != null && c.moveToFirst()) {
                final int colVideoId = c.getColumnIndex(Video.Thumbnails.VIDEO_ID);
                final String dataPath = c.getString(c.getColumnIndex(Thumbnails.DATA));
                final long videoId = c.getLong(colVideoId);

                ShareBoxLogger.d(this, "thumbnail found for " + videoId + " " + dataPath);
                paths.put(videoId, dataPath);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Adds every video thumbnail row returned to the same map the image thumbnails use, keyed by
     * the video id.
     */
    private void loadVideoThumbnailPaths() {
        Cursor c = null;
        try {
            c = this.context.getContentResolver().query(Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
                    Thumbnails.KIND + " = " + Thumbnails.MINI_KIND, null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    final int colVideoId = c.getColumnIndex(Video.Thumbnails.VIDEO_ID);
                    final String dataPath = c.getString(c.getColumnIndex(Thumbnails.DATA));
                    final long videoId = c.getLong(colVideoId);

                    ShareBoxLogger.d(this, "thumbnail found for " + videoId + " " + dataPath);
                    thumbnailPaths.put(videoId, dataPath);
                } while (c.moveToNext());

            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns a new list, so callers can reorder it without touching the map. It carries no set
     * order, and it needs the maps to be loaded.
     */
    public List<LocalGalleryAlbum> getAlbums() {
        return new ArrayList<LocalGalleryAlbum>(galleryItemsByAlbum.keySet());
    }

    /**
     * Reads every external video row. Each one becomes a VIDEO item in the album for its bucket.
     */
    private void loadVideos() {
        Cursor cursor;
        String size = "";

        ContentResolver cr = context.getContentResolver();
        String[] projectionThumbs = new String[] {

        Video.Media._ID,
                Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME, Video.Media.DATE_TAKEN,
                Video.Media.DATE_MODIFIED, Video.Media.DATE_ADDED, Video.Media.DURATION, Video.Media.DATA,

                };

        String whereSize = "";
        cursor = cr.query(Video.Media.EXTERNAL_CONTENT_URI, projectionThumbs, size, null, whereSize);
        try {

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int cursorId = cursor.getColumnIndex(Video.Media._ID);
                final int colData = cursor.getColumnIndex(ImageColumns.DATA);
                final int colBucketId = cursor.getColumnIndex(Video.Media.BUCKET_ID);
                final int colBucketName = cursor.getColumnIndex(Video.Media.BUCKET_DISPLAY_NAME);
                final int colDuration = cursor.getColumnIndex(Video.Media.DURATION);
                final int colDate = cursor.getColumnIndex(Video.Media.DATE_TAKEN);
                final int colDateAdded = cursor.getColumnIndex(Video.Media.DATE_ADDED);
                final int colDateModified = cursor.getColumnIndex(Video.Media.DATE_MODIFIED);

                do {
                    final long id = cursor.getLong(cursorId);
                    final String folderName = cursor.getString(colBucketName);
                    final long duration = cursor.getLong(colDuration);

                    final long bucketId = cursor.getLong(colBucketId);
                    final String data = cursor.getString(colData);
                    // The date falls back from DATE_TAKEN to DATE_MODIFIED to DATE_ADDED, each
                    // step used only when the previous value is zero or negative. Any result still
                    // below 2000000000 is replaced by the file's lastModified. For example, taken
                    // 0 and modified 1500000000 gives 1500000000, which is below the threshold, so
                    // the file time is used.
                    long date = cursor.getLong(colDate);
                    if (date <= 0) {
                        date = cursor.getLong(colDateModified);
                    }
                    if (date <= 0) {
                        date = cursor.getLong(colDateAdded);
                    }
                    // Fall back to the file's last modification time
                    if (date < 2000000000) {
                        File file = new File(data);
                        date = file.lastModified();
                    }

                    // A new album object is built for each row. The lookup that follows finds an
                    // existing list through LocalGalleryAlbum equality, not through object
                    // identity.
                    LocalGalleryAlbum album = new LocalGalleryAlbum(bucketId, folderName,
                            LocalGalleryType.VIDEO);

                    List<LocalGalleryItem> items = galleryItemsByAlbum.get(album);
                    if (items == null) {
                        galleryAlbumsById.put(bucketId, album);

                        items = new ArrayList<LocalGalleryItem>();
                        galleryItemsByAlbum.put(album, items);
                    } else {
                        // A bucket already seen gets the VIDEO type on its album stored by bucket
                        // id. Because videos load after images, a bucket with both kinds ends up
                        // marked VIDEO.
                        galleryAlbumsById.get(bucketId).type = LocalGalleryType.VIDEO;
                    }

                    // Videos take -1 as orientation and keep the real duration. The size comes
                    // from the file on disk, not from the provider.
                    items.add(new LocalGalleryItem(id, -1, duration, date, data, new File(data).length(),
                            LocalGalleryType.VIDEO));

                    ShareBoxLogger.d(this, "video found for " + id + " " + data);

                } while (cursor.moveToNext());
            }
        }

        } finally {
        // The cursor is closed on every path, including an exception thrown inside the loop.
        if (cursor != null) {
            cursor.close();
        }
        }

    }

    /**
     * Image counterpart of loadVideos. It uses the same date fallback and album grouping, but
     * reads orientation instead of duration.
     */
    private void loadImages() {
        Cursor cursor;
        String size = "";
        ContentResolver cr = context.getContentResolver();
        String[] projectionThumbs = new String[] {

        ImageColumns._ID,
                ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.DATE_TAKEN,
                ImageColumns.DATE_MODIFIED, ImageColumns.DATE_ADDED, ImageColumns.ORIENTATION, ImageColumns.DATA,

        };

        String whereSize = "";

        cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projectionThumbs, size, null, whereSize);
        try {

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int cursorId = cursor.getColumnIndex(ImageColumns._ID);
                final int colData = cursor.getColumnIndex(ImageColumns.DATA);
                final int colOrientation = cursor.getColumnIndex(ImageColumns.ORIENTATION);
                final int colBucketId = cursor.getColumnIndex(ImageColumns.BUCKET_ID);
                final int colBucketName = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
                final int colDate = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);
                final int colDateAdded = cursor.getColumnIndex(ImageColumns.DATE_ADDED);
                final int colDateModified = cursor.getColumnIndex(ImageColumns.DATE_MODIFIED);

                do {
                    final long id = cursor.getLong(cursorId);
                    // Orientation is read only for images. Video items receive -1 in that
                    // position.
                    final int orientation = cursor.getInt(colOrientation);
                    final String folderName = cursor.getString(colBucketName);
                    final long bucketId = cursor.getLong(colBucketId);
                    final String data = cursor.getString(colData);
                    long date = cursor.getLong(colDate);
                    if (date <= 0) {
                        date = cursor.getLong(colDateModified);
                    }
                    if (date <= 0) {
                        date = cursor.getLong(colDateAdded);
                    }

                    // Fall back to the file's last modification time
                    if (date < 2000000000) {
                        File file = new File(data);
                        date = file.lastModified();
                    }

                    // An album created here starts as IMG, and loadVideos may change it to VIDEO
                    // later.
                    LocalGalleryAlbum album = new LocalGalleryAlbum(bucketId, folderName, LocalGalleryType.IMG);
                    List<LocalGalleryItem> items = galleryItemsByAlbum.get(album);
                    if (items == null) {
                        galleryAlbumsById.put(bucketId, album);

                        items = new ArrayList<LocalGalleryItem>();
                        galleryItemsByAlbum.put(album, items);
                    } else {
                        galleryAlbumsById.get(bucketId).type = LocalGalleryType.IMG;
                    }

                    // Images take -1L as duration, which mirrors the -1 orientation that videos
                    // take.
                    items.add(new LocalGalleryItem(id, orientation, -1L, date, data, new File(data).length(),
                            LocalGalleryType.IMG));

                    ShareBoxLogger.d(this, "img found for " + id + " " + data);

                } while (cursor.moveToNext());
            }
        }

        } finally {
        if (cursor != null) {
            cursor.close();
        }
        }
    }

    /**
     * The generated bitmap is only logged. Its useful effect is that the provider then holds a
     * thumbnail whose path the follow-up query can record.
     */
    private class GenerateThumbnilRunnable implements Runnable {
        private final LocalGalleryItem item;

        private GenerateThumbnilRunnable(LocalGalleryItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            ContentResolver cr = context.getContentResolver();
            Bitmap bitmap;
            if (item.type == LocalGalleryType.VIDEO) {
                // Asks MediaStore for the mini thumbnail, which the platform creates if it does
                // not exist. This happens before the path query, so the query can find the new
                // row.
                bitmap = Video.Thumbnails.getThumbnail(cr, item.id, Video.Thumbnails.MINI_KIND, null);
                // Has no effect once clear has nulled thumbnailPaths, so a task still queued when
                // clear runs is harmless.
                loadVideoThumbnailPath(item.id);
            } else {
                bitmap = Images.Thumbnails.getThumbnail(cr, item.id, Thumbnails.MINI_KIND, null);
                loadImageThumbnailPath(item.id);
            }

            if (bitmap != null) {
                ShareBoxLogger.d(this, "thumbnail generated : " + bitmap.getWidth() + "x" + bitmap.getHeight());

            } else {
                ShareBoxLogger.d(this, "thumbnail generated is null");

            }

        }

    }

}
