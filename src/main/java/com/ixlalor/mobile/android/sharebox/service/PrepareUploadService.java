/*
 * Turns a list of shared URIs into queued uploads under one parent item. Each URI is first
 * resolved to a local file, either from a file-scheme path or from the media data column of a
 * content URI, and an existing file is queued directly. Otherwise the content resolver supplies a
 * display name, MIME type, size and a read-only descriptor. Supported images are copied into a
 * private temp file and queued as temporary, and other supported content is queued from the
 * descriptor itself. A set of names, seeded from the parent's existing children and grown after
 * each queued item, gives content-based items names that do not collide.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * This service takes a set of URI as input and prepares them for upload.
 * The "file" scheme is handled by uploading the file directly.
 * The "content" scheme is handled by copying images to a new temporary file, other content is uploaded
 * from its parcel file descriptor.
 */
public class PrepareUploadService extends IntentService {

    /**
     * Key for the parent item id as an int extra; a missing or negative value makes onHandleIntent
     * abort before touching any URI.
     */
    public static final String EXTRA_PARENT_ITEM_ID = "EXTRA_PARENT_ITEM_ID";
    /**
     * Key for the URIs as a parcelable ArrayList extra; a missing list aborts the intent.
     */
    public static final String EXTRA_URIS = "EXTRA_URIS";

    public PrepareUploadService() {
        super("PrepareUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The -1 default makes a missing extra fail the same check as an explicitly negative id.
        final int parentItemId = intent.getIntExtra(EXTRA_PARENT_ITEM_ID, -1);
        if (parentItemId < 0) {
            ShareBoxLogger.e(this, "Wrong parent item id : " + parentItemId + ". Abort.");
            return;
        }
        final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_URIS);
        if (uris == null) {
            ShareBoxLogger.e(this, "No uri to upload. Abort.");
            return;
        }

        final ModelBeanService modelBeanService = ((ShareBoxApplication) getApplication()).getModelBeanService();
        final ModelDatabaseService modelDatabaseService = ((ShareBoxApplication) getApplication())
                .getModelDatabaseService();
        final Configuration configuration = ((ShareBoxApplication) getApplication()).getConfiguration();
        // The parent is looked up once and shared by every item prepared in this intent.
        final Item parentItem = modelDatabaseService.getItemById(parentItemId);

        // Existing child names are seeded into the set so computeAvailableName avoids them. Each
        // queued item's name is then added, so later URIs in the same batch avoid it too.
        final List<Item> alreadyUploadedItems = modelDatabaseService.getItems(parentItemId);
        final HashSet<String> filenames = new HashSet<String>();
        for (Item alreadyUploadedItem : alreadyUploadedItems) {
            filenames.add(alreadyUploadedItem.name);
        }

        for (Uri uri : uris) {
            // Check if it is a file
            final File file = getFile(uri);
            // A content URI whose data column points to a file that still exists takes this path;
            // a null or stale path falls through to the descriptor route.
            if (file != null && file.exists()) {
                // send item and file
                final Item item = modelBeanService.prepareItemForUpload(parentItem, file);
                uploadItemFromFile(parentItem, item, file, false);
                filenames.add(item.name);
                ShareBoxLogger.d(this, "Uri " + uri + " prepared for upload with file " + file + " and item " + item);
            } else {
                // Use the content descriptor
                final UploadDescriptor uploadDescriptor = getUploadDescriptor(uri);
                if (uploadDescriptor != null && configuration.isMimeTypeSupported(uploadDescriptor.mimeType)) {
                    // Image content is copied to a temp file. The finally block closes the
                    // descriptor whether the copy succeeded or threw, and the copy is queued with
                    // the temporary flag set to true.
                    if (uploadDescriptor.mimeType.startsWith("image")) {
                        try {
                            final File temporaryFile = temporaryFileFromDescriptor(uploadDescriptor);
                            final Item item = modelBeanService.prepareItemForUpload(parentItem,
                                    computeAvailableName(uploadDescriptor.name, filenames), temporaryFile);
                            uploadItemFromFile(parentItem, item, temporaryFile, true);
                            filenames.add(item.name);
                            ShareBoxLogger.d(this, "Uri " + uri + " prepared for upload with file " + temporaryFile
                                    + " and item " + item);
                        } catch (IOException e) {
                            // A failed copy only skips this URI; the loop continues with the next
                            // one.
                            ShareBoxLogger.e(this,
                                    "Error during creation of a temporary from FileDescriptor for uri " + uri);
                        } finally {
                            closeDescriptor(uploadDescriptor);
                        }
                    } else {
                        // Directly use the parcel descriptor
                        final Item item = modelBeanService.prepareItemForUpload(parentItem,
                                computeAvailableName(uploadDescriptor.name, filenames), uploadDescriptor.mimeType,
                                uploadDescriptor.size);
                        // Unlike the image branch, the descriptor is not closed here, because the
                        // queued upload is handed the descriptor itself rather than a copy of its
                        // content.
                        uploadItemFromFileDescriptor(parentItem, item, uploadDescriptor.fileDescriptor);
                        filenames.add(item.name);
                        ShareBoxLogger.d(this, "Uri " + uri + " prepared for upload with file parcel descriptor"
                                + " and item " + item);
                    }
                } else if (uploadDescriptor != null) {
                    // Unsupported MIME types are dropped, but the descriptor opened by
                    // getUploadDescriptor still has to be closed.
                    closeDescriptor(uploadDescriptor);
                }
            }
        }
    }

    /**
     * Close failures are only logged, so a bad close never interrupts the remaining URIs.
     */
    private void closeDescriptor(UploadDescriptor descriptor) {
        try {
            descriptor.fileDescriptor.close();
        } catch (IOException e) {
            ShareBoxLogger.w(this, "Error while closing FileDescriptor", e);
        }
    }

    /**
     * The temporaryFile flag is forwarded unchanged; it is true only for copies made by
     * temporaryFileFromDescriptor.
     */
    private void uploadItemFromFile(Item parentItem, Item item, File file, boolean temporaryFile) {
        // Queue the upload and go !
        ((ShareBoxApplication) getApplication()).getOperationService().sendFileInBackground(parentItem.id, item, file,
                temporaryFile);
    }

    private void uploadItemFromFileDescriptor(Item parentItem, Item item, ParcelFileDescriptor fileDescriptor) {
        // Queue the upload and go !
        ((ShareBoxApplication) getApplication()).getOperationService().sendFileDescriptorInBackground(parentItem.id,
                item, fileDescriptor);
        ShareBoxLogger.d(this, "Upload queued for parcel descriptor with item " + item);
    }

    /**
     * Returns a File or null without checking existence, which the caller does. For content URIs
     * only the MediaStore data column is queried. Null results from a thrown query, a null cursor,
     * an empty result, a missing column or an empty path.
     */
    private File getFile(Uri uri) {
        final File result;
        if ("file".equals(uri.getScheme())) {
            result = new File(uri.getPath());
        } else if ("content".equals(uri.getScheme())) {
            final String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor;
            try {
                cursor = getContentResolver().query(uri, proj, null, null, null);
                if (cursor == null) {
                    ShareBoxLogger.e(this, "No data from content resolver for uri " + uri + " (cursor is null)");
                    return null;
                }
            } catch (Exception e) {
                // Any query exception is reported to Crashlytics with the uri attached and becomes
                // a null result, so the caller falls back to the descriptor route.
                ShareBoxLogger.w(this, "Error while querying content resolver for data column", e);

                Crashlytics.setString("uri", uri.toString());
                Crashlytics.logException(e);
                return null;
            }
            try {
                // The early returns inside this try still close the cursor through the finally
                // block.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                final int columnIndex = cursor.getColumnIndex(proj[0]);
                if (columnIndex < 0) {
                    return null;
                }
                final String filePath = cursor.getString(columnIndex);
                if (TextUtils.isEmpty(filePath)) {
                    result = null;
                } else {
                    result = new File(filePath);
                }
            } finally {
                cursor.close();
            }
        } else {
            ShareBoxLogger.w(this, "Unknown uri scheme : " + uri);
            result = null;
        }
        return result;
    }

    /**
     * Returns null on any failure. On success the caller owns the open descriptor and must close
     * it. A display name is required. A missing size column leaves -1, so the descriptor's stat
     * size is used instead. A missing MIME type is guessed from the name, and falls back to
     * application/octet-stream.
     */
    private UploadDescriptor getUploadDescriptor(Uri uri) {
        final UploadDescriptor result = new UploadDescriptor();

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                ShareBoxLogger.e(this, "No data from content resolver for uri " + uri + " (cursor is null)");
                return null;
            }
            if (!cursor.moveToFirst()) {
                ShareBoxLogger.e(this, "No data from content resolver for uri " + uri);
                return null;
            }

            // Columns are matched by name over the whole row, so a provider lacking any of the
            // three simply leaves that field at its default.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                final String name = cursor.getColumnName(i);
                if (MediaStore.MediaColumns.DISPLAY_NAME.equals(name)) {
                    result.name = cursor.getString(i);
                } else if (MediaStore.MediaColumns.MIME_TYPE.equals(name)) {
                    result.mimeType = cursor.getString(i);
                } else if (MediaStore.MediaColumns.SIZE.equals(name)) {
                    result.size = cursor.getLong(i);
                }
            }

            if (result.name == null) {
                ShareBoxLogger.e(this, "No name information for uri " + uri);
                return null;
            }
            try {
                result.fileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                // For example, a provider with no SIZE column leaves -1 here, and the size then
                // comes from the opened descriptor.
                if (result.size < 0) {
                    result.size = result.fileDescriptor.getStatSize();
                }
                if (result.mimeType == null) {
                    // The guess uses the display name, for example its extension, via
                    // FileUtils.getMimeType; a null guess falls to the generic binary type below.
                    result.mimeType = FileUtils.getMimeType(result.name);
                    if (result.mimeType == null) {
                        result.mimeType = "application/octet-stream";
                    }
                }
            } catch (Exception e) {
                // A failure while opening or completing the descriptor yields null, so the caller
                // skips this URI.
                ShareBoxLogger.e(this, "Error while obtaining FileDescriptor for uri " + uri);

                Crashlytics.setString("uri", uri.toString());
                Crashlytics.logException(e);
                return null;
            }
        } catch (Exception e) {
            ShareBoxLogger.e(this, "Error while obtaining FileDescriptor for uri " + uri);

            Crashlytics.setString("uri", uri.toString());
            Crashlytics.logException(e);
            return null;
        } finally {
            // The cursor is still null if the query itself threw, hence the check before closing.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Copies the descriptor's content into a private temp file. The file name is a random UUID
     * followed by the last path segment of the display name, so two uploads with the same name
     * never share a temp file. getName strips any directory parts from the display name.
     * IOExceptions propagate to the caller, and the caller closes the descriptor.
     */
    private File temporaryFileFromDescriptor(UploadDescriptor descriptor) throws IOException {
        // Generate a temp file from an FileDescriptor
        final String tempFilename = UUID.randomUUID().toString() + new File(descriptor.name).getName();
        final File tempFile = ((ShareBoxApplication) getApplication()).getPathService().getPrivateTempFile(
                tempFilename);
        FileUtils.touch(tempFile);

        FileOutputStream destination = null;
        FileInputStream source = null;
        try {
            source = new FileInputStream(descriptor.fileDescriptor.getFileDescriptor());
            destination = new FileOutputStream(tempFile);
            FileUtils.copy(source, destination);
        } finally {
            // Both streams are closed whether or not the copy succeeds.
            IOUtils.closeQuietly(destination, source);
        }
        return new File(tempFile.getAbsolutePath());
    }

    /**
     * Does not add the result to the set; callers do that after queuing. Only the last dot splits
     * name from extension. For example, with "photo.jpg" taken the result is "photo (1).jpg", or
     * "photo (2).jpg" if that is also taken. "notes" becomes "notes (1)" and "a.tar.gz" becomes
     * "a.tar (1).gz".
     */
    private String computeAvailableName(String name, final HashSet<String> existingNames) {
        if (!existingNames.contains(name)) {
            return name;
        }
        String suffix = null;
        final int suffixStartIndex = name.lastIndexOf('.');
        if (suffixStartIndex >= 0) {
            suffix = name.substring(suffixStartIndex);
            name = name.substring(0, suffixStartIndex);
        }
        int i = 1;
        String candidate;
        do {
            candidate = name + " (" + i + ")";
            if (suffix != null) {
                candidate += suffix;
            }
            i++;
        } while (existingNames.contains(candidate));
        return candidate;
    }

    /**
     * Per-URI metadata gathered by getUploadDescriptor; size stays -1 until the provider's size
     * column or the descriptor's stat size fills it.
     */
    private static class UploadDescriptor {
        public String name;
        public String mimeType;
        public ParcelFileDescriptor fileDescriptor;
        public long size = -1;
    }

}
