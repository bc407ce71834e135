/*
 * Keeps the local item and album tables in step with lists from a server, and manages the sync
 * state that decides which local files are kept or removed. Merge methods match server records to
 * local ones (items by id, then by name), copy server fields over, delete local leftovers and save
 * in batches through databaseService, while storageService removes stale local files. Upload
 * preparation builds UPLOADING items, with optional locally generated thumbnails, before anything
 * is sent. Sync methods push TO_SYNC or NO_SYNC down through a folder's content and walk parentId
 * links upward so ancestor folders match their children. The root item is cached here until
 * clear() is called.
 */
package com.ixlalor.mobile.android.sharebox.model;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.j256.ormlite.dao.CloseableIterator;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.utils.BitmapUtils;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.ListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ModelBeanService {

    /**
     * Kinds of local image derivatives prepareItemForUpload can generate; MEDIUM_LARGE_THUMBNAIL
     * has no case there, so requesting it produces nothing.
     */
    public static enum TransformationType {
        THUMBNAIL, MEDIUM_THUMBNAIL, MEDIUM_LARGE_THUMBNAIL, PREVIEW
    }

    /**
     * Cached by getRootItem after the first database lookup; createRootItem does not refresh it,
     * and only clear() resets it to null so the next call reloads.
     */
    private Item rootItem = null;

    private final Context context;

    private final AdvImageLoader advImageLoader;

    private final ModelDatabaseService databaseService;

    private final ModelStorageService storageService;

    private final PathService pathService;

    public ModelBeanService(Context context, AdvImageLoader advImageLoader, ModelDatabaseService databaseService,
            ModelStorageService storageService, PathService pathService) {
        this.context = context;
        this.advImageLoader = advImageLoader;
        this.databaseService = databaseService;
        this.storageService = storageService;
        this.pathService = pathService;
    }

    /**
     * Local albums are matched to server albums by itemId and removed from the lookup map as they
     * match, so whatever stays in the map has no server counterpart and is deleted. Matched local
     * objects are reused and overwritten with server fields; unmatched server albums are saved as
     * they are. An Item is built for an album only when no item with that id exists. Example:
     * local albums 1 and 2, server albums 2 and 3: album 1 is deleted, 2 is updated, 3 is created.
     */
    public void mergeAlbums(List<Album> albums) {
        ArrayList<Item> newItems = new ArrayList<Item>();
        ArrayList<Album> newAlbums = new ArrayList<Album>();
        HashMap<Integer, Album> localAlbums = asAlbumsById(databaseService.getAlbums());
        for (Album serverAlbum : albums) {
            // An album with a null itemId is never in the map because asAlbumsById skips it, so it
            // always counts as new here.
            Album localAlbum = localAlbums.remove(serverAlbum.itemId);
            // When the server album itself is used, the merge below copies each field onto itself
            // and changes nothing.
            if (localAlbum == null)
                localAlbum = serverAlbum;
            mergeServerInLocalAlbum(serverAlbum, localAlbum);
            newAlbums.add(localAlbum);
            Item item = databaseService.getItemById(localAlbum.itemId);
            if (item == null)
                newItems.add(ItemUtils.toItem(localAlbum));
        }
        // Deletion runs before the saves; the map now holds only local albums that no server album
        // claimed.
        databaseService.deleteAlbums(localAlbums.values());
        databaseService.createOrUpdateAlbums(newAlbums);
        databaseService.createOrUpdateItems(newItems);
    }

    /**
     * Copies every listed server field, itemId included, onto the local album; none of these local
     * values survive.
     */
    private void mergeServerInLocalAlbum(Album serverAlbum, Album localAlbum) {
        localAlbum.parentId = serverAlbum.parentId;
        localAlbum.imageCount = serverAlbum.imageCount;
        localAlbum.itemId = serverAlbum.itemId;
        localAlbum.mediumLargeThumbnail = serverAlbum.mediumLargeThumbnail;
        localAlbum.modificationDate = serverAlbum.modificationDate;
        localAlbum.name = serverAlbum.name;
        localAlbum.preview = serverAlbum.preview;
        localAlbum.videoCount = serverAlbum.videoCount;
        localAlbum.read = serverAlbum.read;
        localAlbum.predominantColor = serverAlbum.predominantColor;
    }

    /**
     * Overload that reads the local list from the database by the album's itemId.
     */
    public void mergeAlbumItems(Album album, List<Item> serverItems) {
        mergeAlbumItems(album, serverItems, databaseService.getAlbumItems(album.itemId));
    }

    /**
     * The album's item must exist before merging because mergeItems reads the parent's sync state
     * and walks its ancestors by parentId. A missing item is created from the album, and the
     * returned saved copy is used.
     */
    public void mergeAlbumItems(Album album, List<Item> serverItems, List<Item> localItems) {
        Item parent = databaseService.getItemById(album.itemId);
        if (parent == null) {
            parent = databaseService.createOrUpdateItem(ItemUtils.toItem(album));
        }
        mergeItems(parent, serverItems, localItems);

    }

    /**
     * Overload that reads the folder's current children from the database by the parent's id.
     */
    public void mergeItems(Item parent, List<Item> serverItems) {
        mergeItems(parent, serverItems, databaseService.getItems(parent.id));
    }

    /**
     * Reconciles one folder's children. Each server item reuses a local item matched first by id,
     * then by name, and server fields are copied onto it; unmatched server items are saved as new.
     * Local items never matched are deleted along with their files. The loop notes whether any
     * child is TO_SYNC and whether all are synced, then updates the parent chain if the parent is
     * in sync. Example: local {id 5 'a.jpg', id null 'b.jpg'}, server {5 'a.jpg', 9 'b.jpg'}: both
     * match, 'b.jpg' takes id 9, and nothing is deleted.
     */
    public void mergeItems(Item parent, List<Item> serverItems, List<Item> localItems) {
        ArrayList<Item> items = new ArrayList<Item>();
        HashMap<Integer, Item> localItemsById = asItemsById(localItems);
        // When two local items share a name, the later one in the list wins this map.
        HashMap<String, Item> localItemsByName = asItemsByName(localItems);
        // foundAllSynced starts true, so an empty server list counts as all synced and can mark
        // the parent SYNCED.
        boolean foundToSync = false, foundAllSynced = true;
        for (Item serverItem : serverItems) {
            // reuse local item if already exists
            Item localItem;

            // Removing the id match, not just reading it, is what keeps the item out of the final
            // delete pass.
            if ((localItem = localItemsById.remove(serverItem.id)) == null) {
                // if no match by id, try with name
                localItem = localItemsByName.get(serverItem.name);
                // A local item found only by name is taken out of localItemsById under its old id,
                // so it is merged and saved with the server id and not deleted in this pass.
                if (localItem != null)
                    localItemsById.remove(localItem.id);
                if (localItem == null) {
                    // new item, nothing to do
                    localItem = serverItem;
                } else if (localItem.hasSyncState()) {
                    // old item found by name has a sync state: it has to be
                    // synchronised again
                    localItem.syncState = SyncState.TO_SYNC;
                    ShareBoxLogger.d(this, "TO_SYNC on " + localItem + " (merge,found by name not by id,old item hasSyncState)");
                }
            }
            mergeServerInLocalItem(serverItem, localItem);
            // Runs after the merge because the merge may already have set TO_SYNC on a changed
            // file; only items still without a state get one here.
            if (parent.hasSyncState() && !localItem.hasSyncState()) {
                // sync has been started on this folder, all its items should
                // have a sync state also
                localItem.syncState = SyncState.TO_SYNC;
                ShareBoxLogger.d(this, "TO_SYNC on " + localItem + " (merge,parent hasSyncState)");
            }
            if (localItem.isToSync())
                foundToSync = true;
            if (!localItem.isSynced())
                foundAllSynced = false;
            items.add(localItem);
        }
        // all unused items are deleted.
        deleteItems(localItemsById.values());
        // Saved after the delete so the stored records carry the server ids.
        databaseService.createOrUpdateItems(items);
        // TO_SYNC wins over SYNCED: if any child needs sync the parent chain is marked to sync,
        // otherwise the chain is re-checked upward for SYNCED only when every child is synced.
        if (parent.hasSyncState()) {
            if (foundToSync) {
                setFolderItemToSyncAscending(parent);
            } else if (foundAllSynced) {
                setFolderItemSyncedAscending(parent);
            }
        }

    }

    /**
     * Merge followed by a single save; returns whatever createOrUpdateItem returns.
     */
    public Item mergeServerInLocalItemInDb(Item serverItem, Item localItem) {
        mergeServerInLocalItem(serverItem, localItem);
        return databaseService.createOrUpdateItem(localItem);
    }

    /**
     * Overwrites the local item with server metadata and marks it UPLOADED, but keeps local
     * preview and thumbnail URIs when the server sends none. Old values are captured first because
     * they drive clean-up: replaced local derivative files are removed, and for files a changed
     * sha1 (or, with no old sha1, a later modification date) means the local copy is stale, so it
     * is either queued again or its stored file deleted.
     */
    private void mergeServerInLocalItem(Item serverItem, Item localItem) {
        String oldPreview = localItem.preview;
        String oldMediumThumbnail = localItem.mediumThumbnail;
        String oldThumbnail = localItem.thumbnail;
        Date oldModificationDate = localItem.modificationDate;
        String oldSha1 = localItem.sha1;

        Integer oldFilesCount = localItem.filesCount;
        Integer oldFoldersCount = localItem.foldersCount;

        localItem.id = serverItem.id;

        localItem.filesCount = serverItem.filesCount;
        localItem.foldersCount = serverItem.foldersCount;

        localItem.document = serverItem.document;
        localItem.isDir = serverItem.isDir;
        localItem.isGalleryable = serverItem.isGalleryable;
        localItem.isVersioned = serverItem.isVersioned;
        localItem.mimeType = serverItem.mimeType;
        localItem.modificationDate = serverItem.modificationDate;
        localItem.name = serverItem.name;
        localItem.parentId = serverItem.parentId;
        localItem.shareLink = serverItem.shareLink;
        localItem.size = serverItem.size;
        localItem.stream = serverItem.stream;

        // Null server values are skipped so a local file URI made at upload time stays until the
        // server supplies its own.
        if (serverItem.preview != null)
            localItem.preview = serverItem.preview;

        if (serverItem.mediumThumbnail != null)
            localItem.mediumThumbnail = serverItem.mediumThumbnail;

        if (serverItem.thumbnail != null)
            localItem.thumbnail = serverItem.thumbnail;

        localItem.mediumLargeThumbnail = serverItem.mediumLargeThumbnail;
        localItem.localState = ItemLocalState.UPLOADED;
        localItem.sha1 = serverItem.sha1;
        localItem.creatorEmail = serverItem.creatorEmail;
        localItem.creatorFirstname = serverItem.creatorFirstname;
        localItem.creatorInitials = serverItem.creatorInitials;
        localItem.creatorLastname = serverItem.creatorLastname;
        localItem.creatorIsMe = serverItem.creatorIsMe;
        localItem.isWritableShare = serverItem.isWritableShare;
        localItem.predominantColor = serverItem.predominantColor;
        localItem.cover = serverItem.cover;
        localItem.isSharedFolder = serverItem.isSharedFolder;
        localItem.isSharedFolderChild = serverItem.isSharedFolderChild;

        // delete all files which previews/thumbnails has changed
        if (!localItem.isDir) {

            deleteOldTransformationForNew(oldPreview, localItem.preview);
            deleteOldTransformationForNew(oldThumbnail, localItem.thumbnail);
            deleteOldTransformationForNew(oldMediumThumbnail, localItem.mediumThumbnail);

            // modified files are set to sync again if synced, deleted otherwise
            if (oldSha1 == null) {
                // Example: old date 10:00, server date 10:05 means changed; an equal or earlier
                // server date leaves the item as is.
                if (oldModificationDate != null && oldModificationDate.before(localItem.modificationDate)) {
                    if (localItem.hasSyncState()) {
                        localItem.syncState = SyncState.TO_SYNC;
                    } else {
                        storageService.deleteFileItem(localItem, false);
                    }
                }
            } else {
                // A null new sha1 also counts as different here, so the file is handled as
                // changed.
                if (!oldSha1.equals(localItem.sha1)) {
                    if (localItem.hasSyncState()) {
                        localItem.syncState = SyncState.TO_SYNC;
                    } else {
                        storageService.deleteFileItem(localItem);
                    }
                }
            }
        }
    }

    private void deleteOldTransformationForNew(String oldPattern, String newPattern) {
        if (oldPattern != null && oldPattern.contains("file://") && newPattern != null && (!newPattern.equals(oldPattern))) {
            File file = new File(Uri.parse(oldPattern).getPath());
            advImageLoader.removeImageFromMemory(oldPattern);
            file.delete();
            ShareBoxLogger.d(this, file + " deleted and removed from cache");
        }
    }

    /**
     * Items with a null id are left out, so in mergeItems they can only be matched by name.
     */
    private HashMap<Integer, Item> asItemsById(List<Item> items) {
        HashMap<Integer, Item> map = new HashMap<Integer, Item>();
        for (Item item : items) {
            if (item.id != null) {
                map.put(item.id, item);
            }
        }
        return map;
    }

    /**
     * There is no null check, so an item with a null name is stored under the null key.
     */
    private HashMap<String, Item> asItemsByName(List<Item> items) {
        HashMap<String, Item> map = new HashMap<String, Item>();
        for (Item item : items) {
            map.put(item.name, item);
        }
        return map;
    }

    /**
     * Albums with a null itemId are skipped, so mergeAlbums never deletes them.
     */
    private HashMap<Integer, Album> asAlbumsById(List<Album> albums) {
        HashMap<Integer, Album> map = new HashMap<Integer, Album>();
        for (Album album : albums) {
            if (album.itemId != null) {
                map.put(album.itemId, album);
            }
        }
        return map;
    }

    /**
     * Create or update the item for the root folder in database.
     * 
     * @param rootId
     * @param rootName
     * @return the root item
     */
    public Item createRootItem(Integer rootId, String rootName) {
        // Stamped with the current time; the overload below keeps the given item's date instead.
        Item item = new Item();
        item.id = rootId;
        item.name = rootName;
        item.parentId = null;
        item.isDir = true;
        item.modificationDate = new Date();
        return databaseService.createOrUpdateItem(item);
    }

    /**
     * Copies only id, name and date into a new item, so other fields of the given item, such as
     * its sync state, are not carried over.
     */
    public Item createRootItem(Item rootItem) {
        Item item = new Item();
        item.id = rootItem.id;
        item.name = rootItem.name;
        item.modificationDate = rootItem.modificationDate;
        item.parentId = null;
        item.isDir = true;
        return databaseService.createOrUpdateItem(item);
    }

    /**
     *
     * Create folder item <br>
     * Sync status depending on parent sync status (if parent has a sync state,
     * folder is synced)
     * 
     * @param parent
     * @param folderItem
     * @return
     */
    public Item createFolderItem(Item parent, Item folderItem) {
        // Only the new folder is changed; the parent and its ancestors keep their states.
        if (parent.hasSyncState())
            folderItem.syncState = SyncState.SYNCED;
        return databaseService.createOrUpdateItem(folderItem);
    }

    /**
     * Clear all local albums
     */
    public void clearAlbums() {
        databaseService.clearAlbums();
    }

    /**
     * Delete all items without server id, local files included.
     * 
     * @return all items deleted
     */
    public List<Item> deleteItemsWithoutServerId() {
        return deleteItems(databaseService.findItemsWithoutServerId());
    }

    /**
     * Delete collection of items.
     * 
     * @param items
     * @return
     */
    public List<Item> deleteItems(Collection<Item> items) {
        // Results are collected per item, so a folder contributes every item its directory delete
        // returns.
        ArrayList<Item> itemsDeleted = new ArrayList<Item>();
        for (Item item : items) {
            itemsDeleted.addAll(deleteItem(item));
        }
        return itemsDeleted;
    }

    /**
     * Delete item from database and delete file or folder from it in storage.
     * 
     * @param item
     * @return
     */
    public List<Item> deleteItem(Item item) {
        // Directories go through the database directory delete, which returns a list; files are
        // deleted one at a time.
        if (item.isDir) {
            return deleteDirectoryItem(item);
        } else {
            return Collections.singletonList(deleteFileItem(item));
        }
    }

    /**
     * Delete item from database and storage.
     * 
     * @param item
     * @return
     */
    public Item deleteFileItem(Item item) {
        // The database row is removed first, then the stored file; the same object is returned.
        databaseService.deleteFileItem(item);
        storageService.deleteFileItem(item);
        return item;
    }

    /**
     * Delete all items from database and corresponding files from storage.
     * 
     * @param item
     * @return
     */
    public List<Item> deleteDirectoryItem(Item item) {
        // The database call decides which items are removed; each returned item then has its
        // stored file deleted.
        List<Item> itemsDeleted = databaseService.deleteDirectoryItem(item);
        for (Item itemDeleted : itemsDeleted) {
            storageService.deleteFileItem(itemDeleted);
        }
        return itemsDeleted;
    }

    /**
     * @return the root item or null if none exists
     */
    public Item getRootItem() {
        // Cached after the first hit; a null result is not cached, so later calls query again.
        if (rootItem == null)
            rootItem = databaseService.getRootItem();
        return rootItem;
    }

    /**
     * @param parent
     * @return the children list
     */
    public List<Item> getDirectoryItems(Item parent) {
        // Each list getter passes the database result through ItemUtils.withItemCreator before
        // returning it.
        return ItemUtils.withItemCreator(databaseService.getDirectoryItems(parent));
    }

    /**
     * @param parent
     * @return the children list
     */
    public List<Item> getFileItems(Item parent) {
        return ItemUtils.withItemCreator(databaseService.getFileItems(parent));
    }

    /**
     * @param parent
     * @return the children list
     */
    public List<Item> getItems(Item parent) {
        return ItemUtils.withItemCreator(databaseService.getItems(parent));
    }

    public List<Item> getAlbumItems(Integer albumId) {
        return ItemUtils.withItemCreator(databaseService.getAlbumItems(albumId));
    }

    public CloseableIterator<Item> getAlbumItemsIterator() {
        return databaseService.getAlbumsItemsIterator();
    }

    public List<Item> getAlbumItems(Album album) {
        return ItemUtils.withItemCreator(getAlbumItems(album.itemId));
    }

    /**
     * For each given item, every uploading record the database returns for it is appended in
     * order.
     */
    public List<Item> getUploadingItems(Collection<Item> localIds) {
        ArrayList<Item> items = new ArrayList<Item>();
        for (Item item : localIds) {
            items.addAll(databaseService.getUploadingItem(item));
        }
        return ItemUtils.withItemCreator(items);
    }

    /**
     * @return the list of all local albums
     */
    public List<Album> getAlbums() {
        return databaseService.getAlbums();
    }

    /**
     * Moves items by changing parentId, then adjusts sync: an item without state leaving an
     * unsynced folder for a synced one is marked to sync (its whole content for a folder); leaving
     * a synced folder for an unsynced one drops its sync, and its stored files, unless
     * isMoveOrCopy is set. The batch update runs first, then the per-item calls save their own
     * changes. The source is re-checked for SYNCED, and the target chain is marked TO_SYNC only
     * when something was queued. A null source or target makes the call do nothing.
     */
    public void moveItems(List<Item> items, Item source, Item target, boolean isMoveOrCopy) {
        if (target == null)
            return;
        if (source == null)
            return;
        ArrayList<Item> setItemsToSync = new ArrayList<Item>();
        ArrayList<Item> setItemsNoSync = new ArrayList<Item>();
        for (Item item : items) {
            item.parentId = target.id;
            if (!item.hasSyncState() && !source.hasSyncState() && target.hasSyncState()) {
                // item coming from no sync folder and moved to sync folder
                setItemsToSync.add(item);
            } else if (source.hasSyncState() && !target.hasSyncState() && !isMoveOrCopy) {
                setItemsNoSync.add(item);
            }
        }
        this.databaseService.updateItems(items);

        for (Item item : setItemsToSync) {
            this.setItemToSync(item);
        }
        for (Item item : setItemsNoSync) {
            this.setItemNoSync(item);
        }

        // sync source
        this.setFolderItemSyncedAscending(source);

        // sync target
        if (!setItemsToSync.isEmpty())
            this.setFolderItemToSyncAscending(target);
    }

    public void updateItemShareLink(Item item, String url) {
        item.shareLink = url;
        this.databaseService.updateItem(item);
    }

    /**
     * The database record gets the new name before storage renames the file; the old name is kept
     * for the storage call.
     */
    public void renameItem(Item item, String newName) {
        String oldName = item.name;
        item.name = newName;
        this.databaseService.updateItem(item);
        this.storageService.renameItem(item, oldName, newName);
    }

    public void updateItemLocalState(Item item, ItemLocalState newState) {
        item.localState = newState;
        databaseService.updateItem(item);
    }

    /**
     * Only drops the cached root item; nothing in the database changes.
     */
    public void clear() {
        this.rootItem = null;

    }

    /**
     * Defaults to generating the small thumbnail only.
     */
    public List<Pair<Item, File>> prepareItemsForUpload(Item parent, Collection<File> files) {
        return prepareItemsForUpload(parent, files, TransformationType.THUMBNAIL);
    }

    /**
     * Builds or reuses an item for each file, named after the file, and pairs it with the file; a
     * file whose name already exists in the parent reuses that item. All items are saved in one
     * batch, then, when the parent is in sync, its chain is marked TO_SYNC.
     */
    public List<Pair<Item, File>> prepareItemsForUpload(Item parent, Collection<File> files, TransformationType... types) {
        ArrayList<Pair<Item, File>> items = new ArrayList<Pair<Item, File>>();
        for (File file : files) {
            Item item = prepareItemForUpload(parent, file.getName(), file, types);
            items.add(Pair.create(item, file));
        }
        List<Item> mItems = ListUtils.listOfFirst(items);
        // The parent is saved in the same batch as its children.
        mItems.add(parent);
        databaseService.createOrUpdateItems(mItems);
        if (parent.hasSyncState()) {
            setFolderItemToSyncAscending(parent);
        }
        return items;
    }

    /**
     * @param parent
     * @param name
     * @param file
     * @return
     */
    public Item prepareItemForUpload(Item parent, String name, File file) {
        return prepareItemForUpload(parent, name, file, TransformationType.THUMBNAIL);
    }

    /**
     * @param parent
     * @param file
     * @return
     */
    public Item prepareItemForUpload(Item parent, File file) {
        return prepareItemForUpload(parent, file.getName(), file, TransformationType.THUMBNAIL);
    }

    /**
     * Variant without a file: no thumbnails are made, and a non-null mime type given here replaces
     * the one guessed from the name. An existing item with that name in the parent is returned
     * unchanged, even if its size or type differ.
     */
    public Item prepareItemForUpload(Item parent, String name, String mimeType, long fileSize) {
        Item item = databaseService.getItemByNameNParentId(name, parent.id);
        if (item != null)
            // use existing item
            return item;
        item = createBaseUploadItem(parent, name, fileSize);
        if (mimeType != null)
            item.mimeType = mimeType;
        return item;
    }

    /**
     * @param parent
     * @param name
     * @param file
     * @param types
     * @return
     */
    public Item prepareItemForUpload(Item parent, String name, File file, TransformationType... types) {
        // The lookup and a new item both use name.
        Item item = databaseService.getItemByNameNParentId(name, parent.id);
        if (item != null)
            // use existing item
            return item;
        // A new item is not saved here; callers such as prepareItemsForUpload save it. Its sync
        // state and ancestors may already have been changed inside createBaseUploadItem.
        item = createBaseUploadItem(parent, name, file.length());
        // The type follows from the mime type guessed from the name in createBaseUploadItem.
        ItemUtils.ItemMimeType itemType = ItemUtils.getItemType(item);
        // For images each requested type writes to its own temporary file from pathService and
        // records the file URI only when BitmapUtils reports success; videos only get a thumbnail,
        // whatever types were asked for.
        if (types != null) {
            try {
                if (itemType == ItemUtils.ItemMimeType.IMAGE) {
                    item.isGalleryable = true;
                    for (TransformationType type : types) {
                        switch (type) {
                        case THUMBNAIL:
                            File thumb = pathService.getPrivateTempThumbnailFile(item);
                            if (BitmapUtils.generateImageThumbnail(file, thumb, 120))
                                item.thumbnail = Uri.fromFile(thumb).toString();
                            break;
                        case MEDIUM_THUMBNAIL:
                            File mediumThumb = pathService.getPrivateTempMediumThumbnailFile(item);
                            if (BitmapUtils.generateImageThumbnail(file, mediumThumb, 240))
                                item.mediumThumbnail = Uri.fromFile(mediumThumb).toString();
                            break;
                        case PREVIEW:
                            File previewThumb = pathService.getPrivateTempPreviewFile(item);
                            if (BitmapUtils.generateImageThumbnail(file, previewThumb, 750)) {
                                item.preview = Uri.fromFile(previewThumb).toString();
                            }
                            break;
                        default:
                            break;
                        }
                    }
                } else if (itemType == ItemUtils.ItemMimeType.VIDEO) {

                    File thumb = pathService.getPrivateTempThumbnailFile(item);
                    if (BitmapUtils.generateVideoThumbnail(file, thumb, 120)) {
                        item.thumbnail = Uri.fromFile(thumb).toString();
                    }
                }
            } catch (Exception e) {
                // The failure is logged and not rethrown, so the item is still returned with
                // whichever derivative URIs were set before the error.
                ShareBoxLogger.w(this, "error while generating thumbnails");
            }
        }

        return item;
    }

    /**
     * @param item
     * @return
     */
    public Item createItem(Item item) {
        // Items are matched by name within the parent; an existing one is merged with the given
        // data and saved, so no second record is created.
        Item old_item = databaseService.getItemByNameNParentId(item.name, item.parentId);
        if (old_item != null)
            // item already exists
            return mergeServerInLocalItemInDb(item, old_item);

        Item newItem = new Item();
        // The fresh item has no old values, so the merge deletes no files and changes no sync
        // state.
        mergeServerInLocalItem(item, newItem);

        newItem.localState = ItemLocalState.UPLOADED;
        Item parent = databaseService.getItemById(item.parentId);
        // A parent missing from the database is treated like one not in sync.
        if (parent != null && parent.hasSyncState()) {
            newItem.syncState = SyncState.TO_SYNC;
            // The ancestor chain is marked before the new item itself is saved.
            setFolderItemToSyncAscending(parent);
        }
        return databaseService.createOrUpdateItem(newItem);
    }

    /**
     * Builds an unsaved UPLOADING file item dated now, with a mime type guessed from the name.
     * When the parent is in sync the item starts TO_SYNC and the parent chain is marked TO_SYNC at
     * once, before the item is saved.
     */
    private Item createBaseUploadItem(Item parent, String name, long filesize) {
        Item item = new Item();
        item.isDir = false;
        item.name = name;
        item.size = filesize;
        item.modificationDate = new Date();
        item.mimeType = FileUtils.getMimeType(name);
        item.parentId = parent.id;
        item.localState = ItemLocalState.UPLOADING;
        if (parent.hasSyncState()) {
            item.syncState = SyncState.TO_SYNC;
            setFileItemToSyncAscending(item);
        }
        return item;
    }

    // ////////////////////////////////
    // SYNC
    // ////////////////////////////////

    /**
     * Mark the items for synchronisation. If an item is a directory, then all
     * directory content is ok for synchronisation (files present locally will be downloaded).
     * 
     * @param items
     */
    public void setItemsToSync(Collection<Item> items) {
        for (Item item : items) {
            setItemToSync(item);
        }
    }

    /**
     * Mark the item for synchronisation. If the item is a directory, then all
     * directory content is ok for synchronisation (files present locally will be downloaded).
     * 
     * @param item
     */
    public void setItemToSync(Item item) {
        if (item.isDir) {
            setFolderItemToSyncDescending(item);
        } else {
            setFileItemToSync(item);
        }
    }

    /**
     * Mark the item and its items for synchronisation. All the items not having
     * a sync state (sync, to_sync) are set toSync.
     * 
     * @param item
     */
    public void setFolderItemToSyncDescending(Item item) {
        // An item that already has a sync state returns early, so its children are left as they
        // are even if some lack a state.
        if (item.hasSyncState())
            return;
        ArrayList<Item> items = new ArrayList<Item>();
        item.syncState = SyncState.TO_SYNC;
        ShareBoxLogger.d(this, "TO_SYNC on " + item + " (TO_SYNC descending)");
        items.add(item);
        // Children that already have a state keep it; only stateless ones join the batch, which is
        // saved in one call together with the folder.
        for (Item dir_item : databaseService.getItemsFlattened(item)) {
            if (!dir_item.hasSyncState()) {
                dir_item.syncState = SyncState.TO_SYNC;
                ShareBoxLogger.d(this, "TO_SYNC on " + dir_item + " (TO_SYNC descending)");
                items.add(dir_item);
            }
        }
        databaseService.createOrUpdateItems(items);
    }

    /**
     * Mark the file (non-directory) item for synchronisation.
     * 
     * @param item
     */
    public void setFileItemToSync(Item item) {
        if (!item.hasSyncState()) {
            item.syncState = SyncState.TO_SYNC;
            ShareBoxLogger.d(this, "TO_SYNC on " + item + " (directly set)");
            databaseService.updateItem(item);
        }
    }

    /**
     * Unmark the items for synchronisation.
     * 
     * @param items
     */
    public void setItemsNoSync(Collection<Item> items) {
        for (Item item : items) {
            setItemNoSync(item);
        }
    }

    /**
     * Unmark the item for synchronisation. If the item is a directory, then all
     * directory content is unmark for synchronisation.
     * 
     * @param item
     */
    public void setItemNoSync(Item item) {
        if (item.isDir) {
            setFolderItemNoSyncDescending(item);
        } else {
            setFileItemNoSync(item);
        }
    }

    /**
     * Unmark the items and its items for synchronisation. All the items are set
     * as no sync state.
     * 
     * @param item
     */
    public void setFolderItemNoSyncDescending(Item item) {
        // Unlike the to-sync walk there is no early return: the folder and every item returned
        // below are set NO_SYNC and saved in one batch.
        ArrayList<Item> items = new ArrayList<Item>();
        item.syncState = SyncState.NO_SYNC;
        ShareBoxLogger.d(this, "NO_SYNC on " + item);
        items.add(item);
        for (Item dir_item : databaseService.getItemsFlattened(item)) {
            // Stored files of non-folder items are deleted as they are unsynced; folders only
            // change state.
            if (!dir_item.isDir)
                storageService.deleteFileItem(dir_item);
            dir_item.syncState = SyncState.NO_SYNC;
            ShareBoxLogger.d(this, "NO_SYNC on " + dir_item);
            items.add(dir_item);
        }
        databaseService.createOrUpdateItems(items);
        // sync source parent
        this.setFileItemSyncedAscending(item);
    }

    /**
     * Unmark the file (non-directory) item for synchronisation.
     * 
     * @param item
     */
    public void setFileItemNoSync(Item item) {
        // The stored file is deleted before the state change, whether or not the item had a sync
        // state.
        storageService.deleteFileItem(item);
        item.syncState = SyncState.NO_SYNC;
        ShareBoxLogger.d(this, "NO_SYNC on " + item);
        databaseService.updateItem(item);
    }

    /**
     * Starts at the parent, looked up by id; a missing parent ends the walk at once.
     */
    private void setFileItemToSyncAscending(Item item) {
        // start looking at the parent
        this.setFolderItemToSyncAscending(databaseService.getItemById(item.parentId));
    }

    /**
     * Mark the item and its ancestors for synchronisation. Going up, every item
     * having a sync state that is not toSync is set toSync; stops at the first
     * item without sync state or already toSync.
     * 
     * @param item
     */
    public void setFolderItemToSyncAscending(Item item) {
        // Each level is saved before moving up. Example: file F under folder A under root, with A
        // and root SYNCED: calling with A sets A, then root, to TO_SYNC, and stops when root's
        // parent lookup returns null.
        while (item != null && item.hasSyncState() && !item.isToSync()) {
            item.syncState = SyncState.TO_SYNC;
            databaseService.updateItem(item);
            ShareBoxLogger.d(this, "TO_SYNC on " + item + " (TO_SYNC ascending)");
            // look for the next parent
            item = databaseService.getItemById(item.parentId);
        }
    }

    /**
     * Starts at the parent, so the item's own state is not re-checked.
     */
    private void setFileItemSyncedAscending(Item item) {
        // start looking at the parent
        this.setFolderItemSyncedAscending(databaseService.getItemById(item.parentId));
    }

    public void setFolderItemSyncedAscending(Item item) {
        // A level becomes SYNCED only when every child returned by getItems is synced; the walk
        // stops at the first level where one is not, and higher levels keep their state. Example:
        // A holds two synced files, so A becomes SYNCED and root is then checked the same way.
        while (item != null && item.hasSyncState() && !item.isSynced()) {
            boolean allSynced = true;
            for (Item dir_item : databaseService.getItems(item.id)) {
                if (!dir_item.isSynced())
                    allSynced = false;
            }
            if (allSynced == false)
                break;
            item.syncState = SyncState.SYNCED;
            databaseService.updateItem(item);
            ShareBoxLogger.d(this, "SYNCED on " + item);
            // look for the next parent
            item = databaseService.getItemById(item.parentId);
        }
    }

}
