/*
 * Wraps three ORMLite DAOs, for items, albums and instant upload files, all taken from one
 * database helper when the service is built. Every method except getItems(Item) takes the
 * class-wide MONITOR lock (that one delegates to getItems(Integer), which does). Failures are
 * logged to ShareBoxLogger and Crashlytics, and the method returns an empty list, null, 0 or false
 * instead of throwing. Tree operations walk the item hierarchy breadth-first through getItems,
 * matching each child's parentId to its parent's id. Several raw SQL queries join the item table
 * to itself to find the topmost items that carry a sync state. Because Java monitors are
 * reentrant, methods can call one another while holding the lock.
 */
package com.ixlalor.mobile.android.sharebox.model;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.model.db.DatabaseHelper;
import com.ixlalor.mobile.android.sharebox.utils.ListUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Access to the items, albums and instant upload files stored in the local database.
 */
public class ModelDatabaseService {
    private static final boolean DEBUG = false;
    private static final DateFormat sqliteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

    // The dao looking into the database
    private final Dao<Item, Integer> itemDAO;
    private final Dao<Album, Integer> albumDAO;
    private final Dao<InstantUploadFile, Integer> instantUploadFileDAO;
    /**
     * Static, so every instance of this service shares one lock, and database access is serialized
     * across instances, not just within one.
     */
    private static final Object MONITOR = new Object();

    /**
     * Constructor
     * 
     * @param context
     */
    public ModelDatabaseService(final Context context) {
        // All three DAOs come from the same helper, so they share one underlying database
        // connection source.
        final DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        itemDAO = helper.getItemDAO();
        albumDAO = helper.getAlbumDAO();
        instantUploadFileDAO = helper.getInstantUploadFileDAO();
    }

    /**
     * @return files without serverId
     */
    public List<Item> findItemsWithoutServerId() {
        // Selects rows whose "id" column is null; the DAO key type is Integer, but this query
        // filters on the column named "id" rather than relying on the key.
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                queryBuilder.where().isNull("id");
                return queryBuilder.query();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving item without server id ", e);
                Crashlytics.logException(e);
            }
        }
        // Reached only after an exception, so callers cannot tell "none found" from "query
        // failed".
        return Collections.emptyList();
    }

    /**
     * Returns the DAO's count of deleted rows, or 0 both when nothing matched and when the delete
     * threw.
     */
    public int deleteFileItem(final Item item) {
        synchronized (MONITOR) {
            try {
                return itemDAO.delete(item);
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while deleting item", e);
                Crashlytics.logException(e);
            }
        }
        return 0;
    }

    /**
     * Delete this directory and everything below it.
     * 
     * @param item
     * @return the deleted file items
     */
    public List<Item> deleteDirectoryItem(final Item item) {
        // Breadth-first walk: items is the queue of directories still to expand, and itemIds
        // collects every localId to delete, including the starting directory itself. Example:
        // deleting D holding file f1 and subdirectory S with file f2 queues S, records f1 then D,
        // then expands S, recording f2 then S. The result is itemIds [f1, D, f2, S] and fileItems
        // [f1, f2].
        synchronized (MONITOR) {
            final List<Item> fileItems = new ArrayList<Item>();
            try {
                List<Integer> itemIds = new ArrayList<Integer>();
                List<Item> items = new ArrayList<Item>();
                items.add(item);
                while (!items.isEmpty()) {
                    final Item dirItem = items.remove(0);
                    // Children are looked up by the directory's id as parentId; getItems swallows
                    // its own errors, so a failed lookup silently skips that subtree instead of
                    // aborting the deletion.
                    for (final Item subItem : getItems(dirItem)) {
                        if (subItem.isDir)
                            items.add(subItem);
                        else {
                            itemIds.add(subItem.localId);
                            fileItems.add(subItem);
                        }
                    }
                    // The directory's own localId is added after its files, so it is deleted
                    // together with them in the chunked pass below.
                    itemIds.add(dirItem.localId);
                }
                // delete by chunks of 500 ids
                for (final List<Integer> chunkedItemIds : ListUtils.chopped(itemIds, 500))
                    itemDAO.deleteIds(chunkedItemIds);
            } catch (final Exception e) {
                // Deletion happens only after the whole walk, so an exception during the walk
                // deletes nothing. A failure between chunks leaves the earlier chunks deleted.
                ShareBoxLogger.e(this, "error while deleting items", e);
                Crashlytics.logException(e);
            }
            // Returned even after a failure, so the list may name file items that were not
            // actually removed from the database.
            return fileItems;
        }
    }

    /**
     * Return all the uploading item of this directory
     * 
     * @param dirItem
     * @return
     */
    public List<Item> getUploadingItem(final Item dirItem) {
        synchronized (MONITOR) {
            // Only a directory can hold uploading items; a file item yields an empty list without
            // touching the database.
            if (!dirItem.isDir) {
                return Collections.emptyList();
            }

            // Reuses the flattened walk, which already excludes folders, so the isDir test below
            // is a second guard.
            final List<Item> subItems = getFileItemsFlattened(dirItem);
            final List<Item> uploadingItems = new ArrayList<Item>();
            if (subItems != null && !subItems.isEmpty()) {
                for (final Item item : subItems) {
                    // An item counts as uploading when it has a local state other than UPLOADED.
                    // Items whose localState is null are treated as not uploading.
                    if (item.isDir || item.localState == null || item.localState == ItemLocalState.UPLOADED)
                        continue;
                    uploadingItems.add(item);
                }
            }
            return uploadingItems;
        }
    }

    /**
     * Return a list of all file items (no folders) below this item
     * 
     * @param dirItem
     * @return
     */
    public List<Item> getFileItemsFlattened(final Item dirItem) {
        // Same queue-based walk as deleteDirectoryItem, but only reads. The starting item is never
        // added to the result, only its descendants.
        synchronized (MONITOR) {
            try {
                final List<Item> result = new ArrayList<Item>();
                List<Item> items = new ArrayList<Item>();
                items.add(dirItem);
                while (!items.isEmpty()) {
                    Item item = items.remove(0);
                    // Children are matched on item.id. Example: root R with file f1 and directory
                    // A holding f2 gives [f1, f2]; A itself is only queued, never returned.
                    for (final Item subItem : getItems(item.id)) {
                        if (subItem.isDir)
                            items.add(subItem);
                        else
                            result.add(subItem);
                    }
                }
                return result;
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retreiving items", e);
                Crashlytics.logException(e);
            }
        }
        // Returned only when an exception escapes the walk; an error inside a single getItems call
        // just contributes no children.
        return Collections.emptyList();
    }

    /**
     * Return a list of all items (files and folders) that are children of this item
     * 
     * @param dirItem
     * @return
     */
    public List<Item> getItemsFlattened(final Item dirItem) {
        // Breadth-first like getFileItemsFlattened, but keeps directories as well, so parents
        // appear before their children in the result.
        synchronized (MONITOR) {
            try {
                final List<Item> result = new ArrayList<Item>();
                List<Item> items = new ArrayList<Item>();
                items.add(dirItem);
                while (!items.isEmpty()) {
                    final Item item = items.remove(0);
                    for (final Item subItem : getItems(item.id)) {
                        if (subItem.isDir)
                            items.add(subItem);
                        // Added unconditionally, unlike the file-only variant, so a directory is
                        // both queued for expansion and returned.
                        result.add(subItem);
                    }
                }
                return result;
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retreiving items", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * @param item
     * @return the items in the local database which have this item as parent.
     */
    public List<Item> getItems(final Item item) {
        // A null id is only logged as a breadcrumb and the lookup still runs with a null parentId.
        if (item.id == null)
            Crashlytics.log(item + "'s ID is null ");
        return getItems(item.id);
    }

    /**
     * @param id
     * @return the items in the local database which have this id as parent.
     */
    public List<Item> getItems(Integer id) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // Direct children only; descendants further down are reached by the flattening
                // methods, which call this repeatedly.
                queryBuilder.where().eq("parentId", id);
                return queryBuilder.query();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Create or update the item in the local database
     * 
     * @param item
     * @return
     */
    public Item createOrUpdateItem(final Item item) {
        // Returns the same instance on success and null on failure, so a null result is the only
        // failure signal.
        synchronized (MONITOR) {
            try {
                itemDAO.createOrUpdate(item);
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while creating or updating item", e);
                Crashlytics.logException(e);
                return null;
            }
            return item;
        }
    }

    /**
     * Create the items in the local database without verification
     * 
     * @param items
     */
    public List<Item> createOrUpdateItems(final List<Item> items) {
        // callBatchTasks runs the callable on this thread while MONITOR is held, so the nested
        // createOrUpdateItem calls re-enter the lock rather than block.
        synchronized (MONITOR) {
            try {
                return itemDAO.callBatchTasks(new Callable<List<Item>>() {
                    @Override
                    public List<Item> call() {
                        for (final Item item : items) {
                            // createOrUpdateItem catches its own exceptions, so one failing item
                            // does not stop the batch. The input list is returned whole, even if
                            // some items were not saved.
                            createOrUpdateItem(item);
                        }
                        return items;
                    }
                });
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while creating items", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    public List<Album> createOrUpdateAlbums(final List<Album> albums) {
        synchronized (MONITOR) {
            try {
                // Unlike the item batch, this calls the DAO directly, so the first SQLException
                // aborts the loop and the method returns an empty list.
                return albumDAO.callBatchTasks(new Callable<List<Album>>() {
                    @Override
                    public List<Album> call() throws SQLException {
                        for (final Album album : albums)
                            albumDAO.createOrUpdate(album);
                        return albums;
                    }
                });
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while creating albums", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    public void clearAlbums() {
        synchronized (MONITOR) {
            try {
                // A delete builder with no where clause removes every album row.
                albumDAO.deleteBuilder().delete();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while clearing albums", e);
                Crashlytics.logException(e);
            }
        }
    }

    public void updateItems(final Collection<Item> items) {
        synchronized (MONITOR) {
            try {
                // Updates stop at the first failing item; items updated before it stay updated,
                // and the caller is not told which failed.
                for (final Item item : items)
                    itemDAO.update(item);
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while updating items", e);
                Crashlytics.logException(e);
            }
        }
    }

    public void updateAlbum(final Album album) {
        synchronized (MONITOR) {
            try {
                albumDAO.update(album);
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while updating album", e);
                Crashlytics.logException(e);
            }
        }
    }

    public void updateItem(final Item item) {
        synchronized (MONITOR) {
            try {
                itemDAO.update(item);
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while updating item", e);
                Crashlytics.logException(e);
            }
        }
    }

    public Item getItemById(final Integer id) {
        synchronized (MONITOR) {
            try {
                // Null when no row matches or when the query fails.
                return itemDAO.queryForFirst(itemDAO.queryBuilder().where().eq("id", id).prepare());
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while getting item", e);
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    public Item getItemToSyncById(final Integer id) {
        synchronized (MONITOR) {
            try {
                // Matches only when the item exists and its syncState is TO_SYNC, so a synced or
                // unsynced item with this id yields null.
                return itemDAO.queryForFirst(itemDAO.queryBuilder().where().eq("id", id).and()
                        .eq("syncState", SyncState.TO_SYNC).prepare());
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while getting item", e);
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    public List<Album> getAlbums() {
        synchronized (MONITOR) {
            try {
                return albumDAO.queryForAll();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving albums", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    public void deleteAlbums(final Collection<Album> albums) {
        synchronized (MONITOR) {
            try {
                // Deletes the given album objects in one DAO call; on failure nothing tells the
                // caller how many were removed.
                albumDAO.delete(albums);
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while deleting albums", e);
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * @param name
     * @param parentId
     * @return the item in the local database with this name and parentId.
     */
    public Item getItemByNameNParentId(final String name, final Integer parentId) {
        synchronized (MONITOR) {
            try {
                // Name matching is exact equality; queryForFirst returns just one row even if
                // several children share the name.
                return itemDAO.queryForFirst(itemDAO.queryBuilder().where().eq("name", name).and()
                        .eq("parentId", parentId).prepare());
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while getting item by name " + name + " and parent id " + parentId, e);
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * @return the first item in the local database without parent.
     */
    public Item getRootItem() {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // Any item without a parentId qualifies; the query has no ordering, so with
                // several such rows which one comes back is not fixed.
                queryBuilder.where().isNull("parentId");
                return queryBuilder.queryForFirst();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving root item", e);
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * @param item
     * @return the directory items in the local database which have this item as parent.
     */
    public List<Item> getDirectoryItems(Item item) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // Filters on the isDirectory column, so the split into folders and files depends
                // on that stored flag, not on isDir in memory.
                queryBuilder.where().eq("isDirectory", true).and().eq("parentId", item.id);
                return queryBuilder.query();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * @param item
     * @return the file items in the local database which have this item as parent.
     */
    public List<Item> getFileItems(Item item) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // Mirror of getDirectoryItems with isDirectory false; together the two cover
                // children with either flag value.
                queryBuilder.where().eq("isDirectory", false).and().eq("parentId", item.id);
                return queryBuilder.query();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * @param parentAlbumId
     * @return the uploaded galleryable items in the local database which have this id as parent.
     */
    public List<Item> getAlbumItems(final Integer parentAlbumId) {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // All three conditions must hold: galleryable, inside the given parent, and fully
                // uploaded.
                queryBuilder.where().eq("isGalleryable", true).and().eq("parentId", parentAlbumId).and()
                        .eq("localState", ItemLocalState.UPLOADED);
                return queryBuilder.query();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving albums items", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return {@link Item} with a syncState
     */
    public List<Item> getHasSyncStateRootFileItems() {
        synchronized (MONITOR) {
            // The LEFT JOIN keeps items without a parent row. A "root" here is a file whose
            // syncState is not NO_SYNC and whose parent is NO_SYNC, has a null syncState, or is
            // missing. A SQL comparison with NULL is never true, so items whose own syncState is
            // null are excluded by the first condition.
            final String querySelect = "SELECT item_.* FROM item item_ LEFT JOIN item parentItem on parentItem.id = item_.parentId WHERE item_.syncState<>?"
                    + " AND item_.isDirectory=0"
                    + " AND ( parentItem.syncState=? OR parentItem.syncState is null )";
            GenericRawResults<Item> rawResults = null;
            try {
                // Both placeholders are bound to NO_SYNC: the first excludes unsynced items, the
                // second accepts parents that are unsynced.
                rawResults = itemDAO.queryRaw(querySelect, itemDAO.getRawRowMapper(), SyncState.NO_SYNC.name(),
                        SyncState.NO_SYNC.name());
                // The list is fully read here; the finally block then closes the raw results after
                // the return value is computed.
                return rawResults.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving hassyncstate root file items", e);
                Crashlytics.logException(e);
            } finally {
                // Closing releases the underlying cursor; a failure to close is ignored because
                // the results are already in memory.
                if (rawResults != null)
                    try {
                        rawResults.close();
                    } catch (final SQLException e) {
                        // Nothing to do
                    }
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return {@link Item} with a syncState
     */
    public List<Item> getHasSyncStateRootDirItems() {
        synchronized (MONITOR) {
            // Same query as for root files but restricted to directories. Example: folder A is
            // TO_SYNC under a NO_SYNC root, and its subfolder B is SYNCED; only A is returned,
            // since B's parent A is neither NO_SYNC nor null.
            final String querySelect = "SELECT item_.* FROM item item_ LEFT JOIN item parentItem on parentItem.id = item_.parentId WHERE item_.syncState<>?"
                    + " AND item_.isDirectory=1"
                    + " AND ( parentItem.syncState=? OR parentItem.syncState is null )";
            GenericRawResults<Item> rawResults = null;
            try {
                rawResults = itemDAO.queryRaw(querySelect, itemDAO.getRawRowMapper(), SyncState.NO_SYNC.name(),
                        SyncState.NO_SYNC.name());
                return rawResults.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving hassyncstate root dir items", e);
                Crashlytics.logException(e);
            } finally {
                if (rawResults != null)
                    try {
                        rawResults.close();
                    } catch (final SQLException e) {
                        // Nothing to do
                    }
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return {@link Item} with a syncState
     */
    public List<Item> getHasSyncStateRootItems() {
        synchronized (MONITOR) {
            // No isDirectory filter, so this returns the union of the root file and root directory
            // queries above.
            final String querySelect = "SELECT item_.* FROM item item_ LEFT JOIN item parentItem on parentItem.id = item_.parentId WHERE item_.syncState<>?"
                    + " AND ( parentItem.syncState=? OR parentItem.syncState is null )";

            GenericRawResults<Item> rawResults = null;
            try {
                rawResults = itemDAO.queryRaw(querySelect, itemDAO.getRawRowMapper(), SyncState.NO_SYNC.name(),
                        SyncState.NO_SYNC.name());
                return rawResults.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                Crashlytics.logException(e);
            } finally {
                if (rawResults != null)
                    try {
                        rawResults.close();
                    } catch (final SQLException e) {
                        // Nothing to do
                    }
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return {@link Item} with a syncState
     */
    public List<Item> getSyncDirAndSingleFileItems() {
        synchronized (MONITOR) {
            // The extra OR item_.isDirectory = 1 admits every directory with a sync state
            // regardless of its parent. Files are still returned only when their parent is
            // unsynced or absent.
            final String querySelect = "SELECT item_.* FROM item item_ LEFT JOIN item parentItem on parentItem.id = item_.parentId WHERE item_.syncState<>?"
                    + " AND ( parentItem.syncState=? OR parentItem.syncState is null  OR item_.isDirectory = 1 )";
            GenericRawResults<Item> rawResults = null;
            try {
                rawResults = itemDAO.queryRaw(querySelect, itemDAO.getRawRowMapper(), SyncState.NO_SYNC.name(),
                        SyncState.NO_SYNC.name());
                return rawResults.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving directory items", e);
                Crashlytics.logException(e);
            } finally {
                if (rawResults != null)
                    try {
                        rawResults.close();
                    } catch (final SQLException e) {
                        // Nothing to do
                    }
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return the file items in the local database which are to sync.
     */
    public List<Item> getItemsToSync() {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                // Returns only files; directories marked TO_SYNC are excluded by the isDirectory
                // condition.
                queryBuilder.where().eq("isDirectory", false).and().eq("syncState", SyncState.TO_SYNC);
                return queryBuilder.query();
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving tosync items", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    public List<Integer> getItemIdsWithSyncState() {
        synchronized (MONITOR) {
            // Selects ids of items that are SYNCED or TO_SYNC, which excludes NO_SYNC and null
            // states.
            final String querySelect = "SELECT id FROM item WHERE syncState=? OR syncState=?";
            GenericRawResults<Integer> rawResults = null;
            try {
                rawResults = itemDAO.queryRaw(querySelect, new RawRowMapper<Integer>() {

                    @Override
                    public Integer mapRow(String[] columnNames, String[] resultColumns) {
                        // A null id column maps to a null entry instead of failing in
                        // Integer.valueOf; a non-numeric value would throw and fall into the catch
                        // below.
                        if (resultColumns[0] == null) {
                            return null;
                        }
                        return Integer.valueOf(resultColumns[0]);
                    }

                }, SyncState.SYNCED.name(), SyncState.TO_SYNC.name());
                return rawResults.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving items with syncState", e);
                Crashlytics.logException(e);
            } finally {
                if (rawResults != null)
                    try {
                        rawResults.close();
                    } catch (final SQLException e) {
                        // Nothing to do
                    }
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return an iterator over the galleryable items
     */
    public CloseableIterator<Item> getAlbumsItemsIterator() {
        synchronized (MONITOR) {
            try {
                final QueryBuilder<Item, Integer> queryBuilder = itemDAO.queryBuilder();
                queryBuilder.where().eq("isGalleryable", true);
                // The caller owns the returned iterator and must close it. It is consumed outside
                // MONITOR, so the reads behind iteration are not serialized with the other
                // methods.
                return itemDAO.iterator(queryBuilder.prepare());
            } catch (final SQLException e) {
                ShareBoxLogger.e(this, "error while retrieving albums items", e);
                Crashlytics.logException(e);
            }
        }
        // Null, not an empty iterator, on failure, so callers must check before iterating.
        return null;
    }

    public InstantUploadFile createOrUpdateInstantUploadFile(final InstantUploadFile instantUploadFile) {
        synchronized (MONITOR) {
            try {
                // Returns the same object on success and null on failure, like createOrUpdateItem.
                instantUploadFileDAO.createOrUpdate(instantUploadFile);
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while creating or updating instantUploadFile", e);
                Crashlytics.logException(e);
                return null;
            }
            return instantUploadFile;
        }
    }

    public boolean deleteInstantUploadFile(final InstantUploadFile instantUploadFile) {
        synchronized (MONITOR) {
            try {
                final int result = instantUploadFileDAO.delete(instantUploadFile);
                // True only when at least one row was removed; false also covers a missing row and
                // an exception.
                return (result > 0) ? true : false;
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while creating or updating instantUploadFile", e);
                Crashlytics.logException(e);
            }
        }
        return false;
    }

    public List<InstantUploadFile> getInstantUploadFiles() {
        synchronized (MONITOR) {
            try {
                return instantUploadFileDAO.queryForAll();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving instant upload file", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    public List<InstantUploadFile> getInstantUploadFilesByStatus(final InstantUploadFile.Status status) {
        synchronized (MONITOR) {
            try {
                // Exact match on the status column for the given enum value.
                return instantUploadFileDAO.queryForEq("status", status);
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving instant upload file", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    public boolean hasNonMigratedInstantUpload() {
        synchronized (MONITOR) {
            long count = 0;
            try {
                // count(name) counts rows with a non-null name among those lacking a sha1. If the
                // query fails, count stays 0 and the method reports false.
                count = instantUploadFileDAO
                        .queryRawValue("SELECT count(name) FROM instant_upload_file WHERE sha1 is NULL");
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving instant upload file's sha1", e);
                Crashlytics.logException(e);
            }
            return (count > 0) ? true : false;
        }
    }

    public List<String> getInstantUploadFilesSha1() {
        synchronized (MONITOR) {
            try {
                final GenericRawResults<String> queryResults = instantUploadFileDAO.queryRaw(
                        "SELECT sha1 FROM instant_upload_file", new RawRowMapper<String>() {

                            @Override
                            public String mapRow(String[] columnNames, String[] resultColumns) {
                                // Guards against a row with no columns; a row whose sha1 is NULL
                                // still yields a null entry in the list.
                                if (resultColumns.length == 0) {
                                    return null;
                                }
                                return resultColumns[0];
                            }
                        });
                return queryResults.getResults();
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while retrieving instant upload file's sha1", e);
                Crashlytics.logException(e);
            }
        }
        return Collections.emptyList();
    }

    public void clearInstantUploadFiles() {
        synchronized (MONITOR) {
            try {
                // An unconditional delete builder clears the whole table; the info log is written
                // only if the delete did not throw.
                instantUploadFileDAO.deleteBuilder().delete();
                ShareBoxLogger.i(this, "deleting all InstantUploadFiles");
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while deleting all InstantUploadFile", e);
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Partial search on the item names
     * 
     * @param target
     * @return the items with a syncState whose name contains target
     */
    public List<Item> searchItems(final String target) {
        synchronized (MONITOR) {
            try {
                // The target is placed between % wildcards unescaped, so % or _ inside it act as
                // patterns. Example: "a_c" also matches "abc". On failure this returns null rather
                // than an empty list.
                return itemDAO.query(itemDAO.queryBuilder().where().like("name", "%" + target + "%").and()
                        .isNotNull("syncState").prepare());
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while getting parent items by id", e);
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * @param items
     * @return the parents of these items which have a syncState
     */
    public List<Item> getParentItemsWithSyncState(final List<Item> items) {
        synchronized (MONITOR) {
            try {
                final List<Integer> parentIds = new ArrayList<Integer>();
                // parentIds may contain duplicates or nulls; IN matches each parent row at most
                // once, so the result has no duplicate parents.
                for (final Item item : items)
                    parentIds.add(item.parentId);
                return itemDAO.query(itemDAO.queryBuilder().where().in("id", parentIds).and()
                        .isNotNull("syncState").prepare());
            } catch (final Exception e) {
                ShareBoxLogger.e(this, "error while getting parent items by id", e);
                Crashlytics.logException(e);
            }
        }
        // Null on failure, as in searchItems, unlike most list methods here, which return an empty
        // list.
        return null;
    }

}
