/*
 * Removes and renames an item's locally cached files, with every path supplied by PathService.
 * deleteFiles runs deleteFileItem for each item, which, for an item that is not a directory,
 * clears its private cache directory and, unless told otherwise, its three temporary image files.
 */
package com.ixlalor.mobile.android.sharebox.model;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.io.File;
import java.util.Collection;

public class ModelStorageService {
    private final PathService pathService;
    private final AdvImageLoader advImageLoader;

    public ModelStorageService(final AdvImageLoader advImageLoader, final PathService pathService) {
        this.advImageLoader = advImageLoader;
        this.pathService = pathService;
    }

    /**
     * The source path is built from oldName, while the target path comes from the item alone, so
     * it reflects whatever the item holds at call time.
     */
    public void renameItem(final Item item, final String oldName, final String newName) {
        final File itemFile = this.pathService.getPrivateCacheItemFile(item, oldName);
        final File newFile = this.pathService.getPrivateCacheItemFile(item);
        itemFile.renameTo(newFile);
    }

    public void deleteFileItem(final Item item, final boolean withTemporaryFile) {

        // Directory items return at once, so neither their cache directory nor their temporary
        // files are touched.
        if (item.isDir) {
            return;
        }
        // Without an id the cache directory is not looked up, but the temporary thumbnail, medium
        // thumbnail and preview are still deleted below.
        if (item.id != null) {
            final File parentDir = this.pathService.getPrivateCacheItemDir(item);
            if (parentDir != null && parentDir.exists()) {
                ShareBoxLogger.d(this, "delete item dir " + parentDir);
                FileUtils.delete(parentDir);
            }
        }

        if (withTemporaryFile) {
            // Item thumbnailFile
            File file = this.pathService.getPrivateTempThumbnailFile(item);
            if (file != null && file.exists()) {
                ShareBoxLogger.d(this, "delete item temp thumbnailFile " + file);
                file.delete();
            }

            // Item medium thumbnail
            file = this.pathService.getPrivateTempMediumThumbnailFile(item);
            if (file != null && file.exists()) {
                ShareBoxLogger.d(this, "delete item temp medium thumbnailFile " + file);
                file.delete();
            }
            // Item preview
            file = this.pathService.getPrivateTempPreviewFile(item);
            if (file != null && file.exists()) {
                ShareBoxLogger.d(this, "delete item temp preview thumbnailFile " + file);
                file.delete();
            }

        }
    }

    /**
     * Defaults to also deleting the temporary files.
     */
    public void deleteFileItem(final Item item) {
        this.deleteFileItem(item, true);
    }

    /**
     * Each item is handled on its own; an empty collection deletes nothing.
     */
    public void deleteFiles(final Collection<Item> itemsToDelete) {
        for (final Item item : itemsToDelete) {
            this.deleteFileItem(item);
        }
    }

}
