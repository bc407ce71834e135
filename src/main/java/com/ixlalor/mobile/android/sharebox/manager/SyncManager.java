/*
 * Runs three kinds of background job, one at a time: a quick change check on sync-marked folders
 * and single files, a full analysis that merges server metadata and albums into the local
 * database, and a synchronisation that downloads every item marked to sync along with its
 * transformations and stream. The three perform methods start a job on the single-thread executor
 * only when the manager is SLEEPING, and each job puts the status back to SLEEPING when it ends.
 * abort and cancel set ABORTED, which the worker loops poll between steps. Listener and progress
 * callbacks are posted through a Handler, and counters feed the transfer-center observer
 * interface.
 */
package com.ixlalor.mobile.android.sharebox.manager;

import android.content.Context;
import android.os.Handler;
import android.text.format.Formatter;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceObservable;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FatalOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Synchronisation des items (dossiers et fichiers) ayant un état de sync, et des albums.
 * <p>
 * Une sync n'est pas atomique : elle peut être interrompue par l'utilisateur.
 * <p>
 * - Analyse : récupère les métadonnées serveur des items ayant un état de sync et les fusionne dans la base de données.
 * <p>
 * - Synchronisation : pour chaque item à synchroniser, on télécharge le fichier, ses transformations et son stream
 * <p>
 * -- On met à jour le status de l'objet item et on met à jour la db pour refléter cet état
 */
public class SyncManager implements TransferCenterServiceObservable {


    /**
     * Every synchronous server call is tagged with this value, so abort can fetch exactly the
     * operations this manager started and stop them.
     */
    private static final String OPERATION_TAG = SyncManager.class.getName();

    //Prévision réservation de la taille de la stream pour le transcoding (70% de plus que la taille du fichier source)
    private static final double STREAM_OVERAGE = 1.7;

    //Prévision réservation taille image (15% de plus que la taille du fichier)
    private static final double IMG_OVERAGE = 1.15;

    /**
     * SLEEPING is the idle state and the only state from which a perform method will start a job.
     * ABORTED lasts until the running job's finally block sets SLEEPING again.
     */
    public enum SyncServiceStatus {
        QUICK_ANALYZING, ANALYZING, SYNCING, ABORTED, SLEEPING;
    }


    /**
     * Collaborators passed in by the constructor: database access, synchronous server operations,
     * cache file paths, and bean-level merge and state propagation.
     */
    private final Context context;
    private final ModelDatabaseService databaseService;
    private final OperationService operationService;
    private final PathService pathService;
    private final ModelBeanService beanService;

    /**
     * A single worker thread, so even if jobs were queued they would run one after another and
     * never overlap.
     */
    private final ExecutorService executor;
    /**
     * Created in the constructor, so every fire method delivers its callback on the Looper thread
     * that built this manager.
     */
    private final Handler handler;

    /**
     * Volatile because the worker thread polls it through isAborted and similar checks without
     * taking a lock. Writes happen inside synchronized methods or blocks on this instance.
     */
    private volatile SyncServiceStatus syncServiceStatus;

    /**
     * Each listener field is read when the posted runnable runs, not when it is posted, so a
     * listener set or replaced in between receives the pending event.
     */
    private AnalyzeListener analyzeListener;
    private SynchronizeListener synchronizeListener;
    private QuickAnalyzeListener quickAnalyzeListener;

    /**
     * Notified through fireOnProgressChanged whenever the item counters change, and once more
     * after a sync ends so observers can see the counters reset to -1.
     */
    private Runnable mOnProgressChangedCallback;
    /**
     * Stays at -1 outside a synchronisation. It becomes the number of items to sync only after the
     * free-space check passes, and the end of the sync job resets it to -1.
     */
    private int mTotalCountToSync;
    /**
     * Reset to 0 at the same time as the total is set, then incremented once per attempted item
     * whether that item succeeded or failed.
     */
    private int mSyncedCount;

    /**
     * Callbacks for performSynchronize, all delivered through the handler. The finished callback
     * reports whether the job ended in the aborted state and whether every parent group synced
     * fully.
     */
    public interface SynchronizeListener {
        void onSynchronizeStart();

        void onSynchronizeProgress(SynchronizeProgressInfo progressInfo);

        void onSynchronizeFinished(boolean canceled, boolean isComplete);
    }

    /**
     * No-op adapter, so a subclass overrides only the synchronisation callbacks it needs.
     */
    public static abstract class DefaultSynchronizeListener implements SynchronizeListener {
        public void onSynchronizeStart() {
        }

        public void onSynchronizeProgress(SynchronizeProgressInfo progressInfo) {
        }

        public void onSynchronizeFinished(boolean canceled, boolean isComplete) {
        }
    }

    /**
     * Snapshot handed to onSynchronizeProgress. Between files, doneCurrentSize and currentSize are
     * -1. doneSize and totalSize are predicted byte sizes that include the overage factors, not
     * bytes actually downloaded.
     */
    public static final class SynchronizeProgressInfo {
        /**
         * Done file count.
         */
        public int doneCount;
        /**
         * Total files
         */
        public int totalCount;
        /**
         * Current synced file.
         */
        public String currentItemName;
        /**
         * Done size for current file.
         */
        public long doneCurrentSize;
        /**
         * Total size for current file.
         */
        public long currentSize;
        /**
         * Total size done.
         */
        public long doneSize;
        /**
         * Total size for synchronization.
         */
        public long totalSize;

        public SynchronizeProgressInfo(int doneCount, int totalCount, String currentItemName, long doneCurrentSize, long currentSize, long doneSize,
                long totalSize) {
            super();
            this.doneCount = doneCount;
            this.totalCount = totalCount;
            this.currentItemName = currentItemName;
            this.doneCurrentSize = doneCurrentSize;
            this.currentSize = currentSize;
            this.doneSize = doneSize;
            this.totalSize = totalSize;
        }

    }

    /**
     * Callbacks for performQuickAnalyze. The finished flag is true only when at least one tracked
     * item differed from the server.
     */
    public interface QuickAnalyzeListener {

        void onQuickAnalyzeStart();

        void onQuickAnalyzeFinished(boolean hasDetectChanges);

    }

    /**
     * Callbacks for performAnalyze. predictedSize is -1 when the analysis failed or threw, and 0
     * when it was aborted after succeeding.
     */
    public interface AnalyzeListener {
        void onAnalyzeStart();

        void onAnalyzeFinished(boolean canceled, long predictedSize);
    }

    /**
     * No-op adapter for AnalyzeListener, so a subclass overrides only the callbacks it needs.
     */
    public static abstract class DefaultAnalyzeListener implements AnalyzeListener {
        public void onAnalyzeStart() {
        }

        public void onAnalyzeFinished(boolean canceled, long predictedSize) {
        }
    }

    /**
     * The Handler is created with the calling thread's Looper, so this constructor must run on a
     * thread that has one. The counters start at -1 to mean that no sync is running.
     */
    public SyncManager(Context context, ModelDatabaseService databaseService, OperationService operationService,
            PathService PathService, ModelBeanService modelService) {
        this.syncServiceStatus = SyncServiceStatus.SLEEPING;
        this.mTotalCountToSync = -1;
        this.mSyncedCount = -1;

        this.context = context;
        this.databaseService = databaseService;
        this.operationService = operationService;
        this.pathService = PathService;
        this.beanService = modelService;
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler();
    }

    /**
     * QUICK_ANALYZING does not count as busy here, although a quick analysis still makes every
     * perform method return false.
     */
    public boolean isBusy() {
        return isAnalyzing() || isSyncing();
    }

    public boolean isAnalyzing() {
        return syncServiceStatus == SyncServiceStatus.ANALYZING;
    }

    public boolean isSyncing() {
        return syncServiceStatus == SyncServiceStatus.SYNCING;
    }

    private boolean isAborted() {
        return syncServiceStatus == SyncServiceStatus.ABORTED;
    }

    /**
     * The status changes only if a job is running, so aborting an idle manager leaves it SLEEPING.
     * Each tagged synchronous operation is then aborted so that a blocked download or request
     * returns early.
     */
    public synchronized void abort() {
        ShareBoxLogger.d(this, "abort synchronization");
        if (syncServiceStatus != SyncServiceStatus.SLEEPING) {
            syncServiceStatus = SyncServiceStatus.ABORTED;
        }
        // The tagged operations are stopped in every case, even when the status was already
        // SLEEPING.
        final List<Operation> synchronousOperations = operationService.getSynchronousOperations(OPERATION_TAG);
        for (Operation operation : synchronousOperations) {
            ShareBoxLogger.d(this, "abort operation " + operation);
            operation.abort();
        }
    }

    public void setAnalyzeListener(AnalyzeListener analyzeListener) {
        this.analyzeListener = analyzeListener;
    }

    public void setSynchronizeListener(SynchronizeListener synchronizeListener) {
        this.synchronizeListener = synchronizeListener;
    }

    /**
     * Returns false without doing anything unless the manager is SLEEPING. Otherwise it stores the
     * listener, switches to QUICK_ANALYZING and queues the work, so the result is known before the
     * method returns.
     */
    public synchronized boolean performQuickAnalyze(QuickAnalyzeListener quickAnalyzeListener) {
        if (syncServiceStatus != SyncServiceStatus.SLEEPING) {
            return false;
        }
        this.quickAnalyzeListener = quickAnalyzeListener;
        // The status is set under this lock before the task is submitted, so a second perform call
        // made right away already sees a non-SLEEPING state and is refused.
        syncServiceStatus = SyncServiceStatus.QUICK_ANALYZING;
        // execute in another thread
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean hasDetectChanges = false;
                // The start event is posted from the worker thread but runs on the handler's
                // thread, so it always reaches the handler queue before the finished event.
                fireOnQuickAnalyzeStart();
                try {
                    hasDetectChanges = quickAnalyze();
                } catch (Exception e) {
                    ShareBoxLogger.d(this, "error while qucik analyzing", e);
                } finally {
                    // Status is reset under the same lock the perform methods use, so a perform
                    // call can never see a half-finished transition. This also clears ABORTED if
                    // abort ran during the quick analysis.
                    synchronized (SyncManager.this) {
                        syncServiceStatus = SyncServiceStatus.SLEEPING;
                    }
                }
                // When an exception was caught, hasDetectChanges stays false, so listeners cannot
                // tell an error from "no changes".
                fireOnQuickAnalyzeFinished(hasDetectChanges);
            }
        });
        return true;
    }

    /**
     * Same start protocol as performQuickAnalyze, but it runs analyze and then, if that succeeded
     * and was not aborted, computes the predicted download size.
     */
    public synchronized boolean performAnalyze(AnalyzeListener analyzeListener) {
        if (syncServiceStatus != SyncServiceStatus.SLEEPING) {
            return false;
        }
        this.analyzeListener = analyzeListener;
        syncServiceStatus = SyncServiceStatus.ANALYZING;
        // execute in another thread
        executor.submit(new Runnable() {
            @Override
            public void run() {
                long predictedSize = 0;
                boolean hasAnalyseSuccess = false;
                boolean hasAborted = false;
                fireOnAnalyzeStart();
                try {
                    hasAnalyseSuccess = analyze();
                    // The size prediction is skipped after an abort, so an aborted but otherwise
                    // successful analysis reports 0.
                    if (hasAnalyseSuccess && !isAborted()) {
                        predictedSize = predictSynchronizationSize();
                    }
                    // -1 marks a failed analysis. Example: if a single album fetch fails, analyze
                    // returns false and the listener receives -1 even though the item merges were
                    // saved.
                    if (!hasAnalyseSuccess) {
                        predictedSize = -1L;
                    }
                    // Read before the finally block resets the status, because afterwards the
                    // ABORTED state would already be lost.
                    hasAborted = isAborted();
                } catch (Exception e) {
                    ShareBoxLogger.d(this, "error while analyzing", e);
                    predictedSize = -1L;
                } finally {
                    // Status returns to SLEEPING in finally so an exception in analyze() never
                    // leaves the manager stuck and refusing later perform* calls. If analyze()
                    // throws, predictedSize is -1 and canceled stays false.
                    synchronized (SyncManager.this) {
                        syncServiceStatus = SyncServiceStatus.SLEEPING;
                    }
                }
                // The argument order here is size then flag. The listener call inside
                // fireOnAnalyzeFinished puts canceled first.
                fireOnAnalyzeFinished(predictedSize, hasAborted);
            }
        });

        return true;
    }

    /**
     * No listener argument: progress and completion go to the listener set through
     * setSynchronizeListener and to the transfer-center callback.
     */
    public synchronized boolean performSynchronize() {
        if (syncServiceStatus != SyncServiceStatus.SLEEPING) {
            return false;
        }
        syncServiceStatus = SyncServiceStatus.SYNCING;
        // execute in another thread
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean hasAborted = false;
                boolean isComplete = false;
                fireOnSynchronizeStart();
                try {
                    // isComplete is true only when every parent group synced without failure. It
                    // stays false on an abort, on too little storage, or on an exception.
                    isComplete = synchronize();
                    hasAborted = isAborted();
                } catch (Exception e) {
                    ShareBoxLogger.d(this, "error while synchronize", e);
                } finally {
                    synchronized (SyncManager.this) {
                        syncServiceStatus = SyncServiceStatus.SLEEPING;
                    }
                    // Reset after the status is SLEEPING, so total() and progress() report -1 once
                    // the job is over.
                    mTotalCountToSync = mSyncedCount = -1;
                }

                // The finished event is posted before the progress callback, so observers see the
                // completion first and then the reset counters.
                fireOnSynchronizeFinished(hasAborted, isComplete);
                fireOnProgressChanged();
            }
        });

        return true;
    }

    /**
     * Checks whether the given transformation file of the item is missing from the local cache.
     */
    private boolean isDownloadNeeded(Item item, String lowWarning) {
        return isDownloadNeeded(item.id, lowWarning);
    }

    /**
     * A null transformation name never needs a download. Otherwise the answer depends only on
     * whether the cached transformation file exists.
     */
    private boolean isDownloadNeeded(int id, String lowWarning) {
        if (lowWarning == null) {
            return false;
        }
        File privateCacheItemTransformationFile = pathService.getPrivateCacheItemTransformationFile(id, lowWarning);
        return !privateCacheItemTransformationFile.exists();
    }

    /**
     * Compares the server state of sync-marked folders and single files with their local rows,
     * without listing folder contents. Changed items are marked TO_SYNC and their ancestors are
     * flagged as well.
     */
    private boolean quickAnalyze() {
        ShareBoxLogger.d(this, "#### quick analyze");
        // An empty list returns false before any server call is made.
        final List<Item> syncDirAndSingleFileItems = databaseService.getSyncDirAndSingleFileItems();
        if (syncDirAndSingleFileItems.isEmpty()) {
            // no items to quickAnalyze
            return false;
        }
        if (isAnalyzing() || isSyncing()) {
            return false;
        }
        List<Item> remoteItems;
        try {
            // A single batched request for the metadata of every tracked item. A server error ends
            // the quick analysis with "no changes".
            remoteItems = operationService.getItemsInfosSynchronous(OPERATION_TAG, syncDirAndSingleFileItems);
        } catch (OperationException e) {
            ShareBoxLogger.e(this, "error while getting favorites items's lowWarning from server ", e);
            return false;
        }

        if (isAnalyzing() || isSyncing()) {
            return false;
        }
        // Lets each remote item find its local row by id in constant time.
        Map<Integer, Item> localItemMap = new HashMap<>();
        for (Item item : syncDirAndSingleFileItems) {
            localItemMap.put(item.id, item);
        }

        // ancestor item to update (SYNC)
        HashSet<Integer> toUpdateParentIdSet = new HashSet<Integer>();
        final ArrayList<Item> hasChangedFavItems = new ArrayList<Item>();
        for (Item item : remoteItems) {
            if (isAnalyzing() || isSyncing()) {
                return false;
            }

            Item localItem = localItemMap.get(item.id);

            boolean updateNeeded = false;
            // A change is the modification date or parent differing, or the SHA-1 differing for a
            // file. Directories skip the SHA-1 comparison.
            if (!item.modificationDate.equals(localItem.modificationDate) || !item.parentId.equals(localItem.parentId)
                    || (!item.isDir && !item.sha1.equals(localItem.sha1))) {
                updateNeeded = true;
            }

            if (updateNeeded) {
                hasChangedFavItems.add(localItem);

                // Only the modification date is copied from the server. The local SHA-1 and parent
                // stay as they were until a full analysis merges them.
                localItem.modificationDate = item.modificationDate;
                localItem.syncState = SyncState.TO_SYNC;
                ShareBoxLogger.d(this, "TO_SYNC on " + localItem + " (quickAnalyze, sha1 or modificationDate)");
                databaseService.updateItem(localItem);
                ShareBoxLogger.d(this, "Favorite items " + localItem.name + " has changed");

                // The local parent id is recorded, and the set keeps each parent only once, so
                // siblings that changed together trigger a single ancestor update.
                toUpdateParentIdSet.add(localItem.parentId);
            }
        }

        // set ascendant TO_SYNC for parent item
        for (Integer parentItemId : toUpdateParentIdSet) {
            // Each recorded parent is reloaded from the database and marked TO_SYNC up its
            // ancestor chain.
            Item parent = databaseService.getItemById(parentItemId);
            beanService.setFolderItemToSyncAscending(parent);
        }

        if (isAnalyzing() || isSyncing()) {
            return false;
        } else {
            ShareBoxLogger.d(this, "quick analyze has detect changed : " + !hasChangedFavItems.isEmpty());
            // True when at least one item changed. The database updates above are already written
            // whatever this returns.
            return !hasChangedFavItems.isEmpty();
        }
    }

    /**
     * Walks every root item that has a sync state. It merges that item's own metadata and, for
     * folders, recurses into the children, then refreshes the album list. Failures are combined
     * into the result, but the walk continues. An abort stops it at once with false.
     */
    private boolean analyze() {
        ShareBoxLogger.d(this, "#### analyze");
        List<Item> rootFiles = databaseService.getHasSyncStateRootItems();

        if (isAborted()) {
            return false;
        }

        boolean success = true;
        for (Item firstLevelItem : rootFiles) {
            // A root folder is descended only if its own metadata merge succeeded. A failed or
            // deleted root contributes false and its subtree is skipped.
            boolean localSuccess = analyzeLeaf(firstLevelItem);

            if (isAborted()) {
                return false;
            }

            // Combining with &= keeps the result false after any failure while the remaining roots
            // are still analyzed.
            success &= localSuccess;
            if (localSuccess && firstLevelItem.isDir) {
                success &= analyzeRoot(firstLevelItem);
            }
        }

        if (isAborted()) {
            return false;
        }

        // Always called with false, so only the album list is fetched and merged and the album
        // contents are not.
        success &= analyzeGallery(false);

        ShareBoxLogger.d(this, "#### end analyze");

        return success;
    }

    /**
     * Ramener tous les albums
     */
    private boolean analyzeGallery(boolean disAutoUpdate) {
        // With the flag true, it fetches albums with their children, merges each album's items
        // against the local ones, then fetches the plain album list again for the final merge.
        // With false, it only fetches and merges the list. Any server error returns false.
        ShareBoxLogger.d(this, "analyze gallery");

        try {
            List<Album> newAlbums;
            if (disAutoUpdate) {
                newAlbums = operationService.getAlbumsWithChildrenSynchronous(OPERATION_TAG, false);
            } else {
                newAlbums = operationService.getAlbumsSynchronous(OPERATION_TAG);
            }

            if (isAborted()) {
                return false;
            }

            // The abort check inside this loop can stop the work after some albums are merged, and
            // those merges remain.
            if (disAutoUpdate) {
                for (Album newAlbum : newAlbums) {
                    if (isAborted()) {
                        return false;
                    }
                    beanService.mergeAlbumItems(newAlbum, newAlbum.items, databaseService.getAlbumItems(newAlbum.itemId));
                }

                if (isAborted()) {
                    return false;
                }

                // The list is fetched again after the per-album merges. mergeAlbums then receives
                // the same kind of list as in the false case.
                newAlbums = operationService.getAlbumsSynchronous(OPERATION_TAG);
            }
            if (isAborted()) {
                return false;
            }

            // Reached only after the last abort check. An abort at any earlier point skips the
            // album merge entirely.
            beanService.mergeAlbums(newAlbums);

            return true;
        } catch (OperationException e) {
            ShareBoxLogger.e(this, "error while analyzing albums", e);
            return false;
        }
    }

    /**
     * Fetches one item's server metadata and merges it into its local row. Returns false on any
     * operation error.
     */
    private boolean analyzeLeaf(Item leaf) {
        ShareBoxLogger.d(this, "analyseFile " + leaf);
        try {
            Item remoteLeaf = operationService.getMetadataSynchronous(OPERATION_TAG, leaf.id);
            beanService.mergeServerInLocalItemInDb(remoteLeaf, leaf);
            return true;
        } catch (OperationException e) {
            ShareBoxLogger.e(this, "error while synchronizing " + leaf, e);
            // Only a fatal NOT_FOUND error deletes the local item. Other errors, such as network
            // failures, keep it, and the method still returns false.
            boolean notFound = (e instanceof FatalOperationException)
                    && (((FatalOperationException) e).getErrorType() == FatalOperationException.FatalErrorType.NOT_FOUND);
            if (notFound) {
                // delete the local item if the item is not found on the server
                beanService.deleteItem(leaf);
            }
            return false;
        }
    }

    /**
     * Recursive walk: each level fetches the folder's children from the server, merges them, then
     * descends into the child folders it reads back from the database. The depth follows the
     * server's tree.
     */
    private boolean analyzeRoot(Item root) {
        if (isAborted()) {
            return false;
        }
        ShareBoxLogger.d(this, "analyseDir " + root);
        boolean success = true;
        try {
            int rootId = root.id;

            // A failure here, or in mergeItems, skips the whole subtree under this folder and
            // marks the result false.
            List<Item> items = operationService.getItemsSynchronous(OPERATION_TAG, rootId);

            beanService.mergeItems(root, items);

            // Children are read from the database after the merge, so folders newly added by the
            // server are walked and folders it removed are not.
            for (Item item : databaseService.getItems(rootId)) {
                if (item.isDir) {
                    // A failed subfolder only clears the flag, so its sibling folders are still
                    // analyzed.
                    if (!analyzeRoot(item)) {
                        success = false;
                    }
                }
            }
        } catch (OperationException e) {
            ShareBoxLogger.e(this, "error while synchronizing " + root, e);
            success = false;
        }
        return success;
    }

    /**
     * Downloads every item marked to sync, grouped by parent folder. Synced items are saved per
     * group, and a parent is marked synced up its ancestors only when all of its children in the
     * group succeeded.
     */
    private boolean synchronize() {
        if (isAborted()) {
            return false;
        }
        ShareBoxLogger.d(this, "#### synchronize");
        List<Item> toSyncFiles = databaseService.getItemsToSync();

        // The same list is read twice, once here and once inside the prediction. The prediction is
        // also the total reported in each progress event.
        final long predictedSize = predictSynchronizationSize();
        long availableSpace = FileUtils.remainingLocalStorage();

        ShareBoxLogger.d(this, "available " + Formatter.formatFileSize(context, availableSpace));

        // Refuses to start when the predicted size would fill the free storage. Example: 900 MB
        // predicted against 800 MB free returns false before the counters are set, so they stay at
        // -1.
        if (predictedSize >= availableSpace) {
            ShareBoxLogger.d(this, "WARNING WARNING, predicted size >= available");
            return false;
        }
        // The total is set here, after the storage check, so observers see a count only once
        // downloading really starts.
        mTotalCountToSync = toSyncFiles.size();
        mSyncedCount = 0;
        fireOnProgressChanged();

        long doneSize = 0L;

        // group by parent id for good logMessages
        HashMap<Integer, List<Item>> fileSyncByParentId = groupByParentId(toSyncFiles);

        if (isAborted()) {
            return false;
        }
        boolean globalSuccess = true;
        // The HashMap iteration order decides which parent folder is processed first. Items keep
        // their database order within a group.
        for (Map.Entry<Integer, List<Item>> parentIdEntry : fileSyncByParentId.entrySet()) {
            if (isAborted()) {
                break;
            }
            // The parent row is looked up by the grouping key to log it and, at the end of the
            // group, to propagate the synced state.
            Item parent = databaseService.getItemById(parentIdEntry.getKey());
            List<Item> parentToSyncFiles = parentIdEntry.getValue();
            ShareBoxLogger.d(this, "synchronizeDir " + parent + " (" + parentToSyncFiles.size() + " to sync)");
            boolean parentSynchronizeSuccess = true;
            ArrayList<Item> updatedItems = new ArrayList<Item>();
            for (final Item item : parentToSyncFiles) {
                if (isAborted()) {
                    parentSynchronizeSuccess = false;
                    break;
                }
                // Sends a between-files event, with -1 sizes, before the download starts, so the
                // UI can show the new item name.
                fireOnSynchronizeProgressListener(mSyncedCount, mTotalCountToSync, item, -1, -1, doneSize, predictedSize);

                // A final copy of the running total for the anonymous progress handler. During a
                // download, the overall done size stays at the value from before the file.
                final long doneSizeBefore = doneSize;
                ProgressHandler progress = new ProgressHandler() {

                    @Override
                    public void progress(long totalSize, long totalWrittenBytes) {
                        fireOnSynchronizeProgressListener(mSyncedCount, mTotalCountToSync, item, totalWrittenBytes, totalSize, doneSizeBefore, predictedSize);
                    }
                };

                // Only successful items are collected, set to SYNCED and saved. Failed items keep
                // their sync state and stay in the to-sync list.
                if (synchronizeItem(item, progress)) {
                    item.syncState = SyncState.SYNCED;
                    updatedItems.add(item);
                } else {
                    parentSynchronizeSuccess = false;
                }

                ++mSyncedCount;
                // Progress advances by the predicted size, not by bytes downloaded. Example: a 100
                // MB video with a stream adds 170 MB, so doneSize reaches predictedSize only after
                // every item is attempted.
                doneSize += predictSynchronizationSize(item);

                fireOnSynchronizeProgressListener(mSyncedCount, mTotalCountToSync, item, -1, -1, doneSize, predictedSize);

                fireOnProgressChanged();
            }

            // persist synced items, then update parent state
            databaseService.updateItems(updatedItems);

            // Items saved before an abort stay SYNCED, but the parent is left alone because an
            // abort sets the group's success flag to false.
            if (parentSynchronizeSuccess && parent.hasSyncState()) {
                beanService.setFolderItemSyncedAscending(parent);
            }

            if (!parentSynchronizeSuccess) {
                globalSuccess = false;
            }
        }

        ShareBoxLogger.d(this, "#### end synchronize");

        return globalSuccess;
    }

    /**
     * Downloads the raw file, then all image transformations if the item has them, then the stream
     * if one exists. The item counts as synced only if every step succeeds, and the first failure
     * or abort returns false.
     */
    private boolean synchronizeItem(Item item, ProgressHandler progressHandler) {
        if (isAborted()) {
            return false;
        }
        ShareBoxLogger.d(this, "synchronizeItem " + item);

        try {
            ShareBoxLogger.d(this, "download raw item file");
            // Success is judged by the cache file existing after the call, not only by the absence
            // of an exception.
            File file = pathService.getPrivateCacheItemFile(item);
            operationService.downloadItemSynchronous(OPERATION_TAG, item, file, progressHandler);
            if (!file.exists()) {
                return false;
            }
        } catch (OperationException e) {
            ShareBoxLogger.e(this, "error while downloading " + item, e);
            return false;
        }

        if (isAborted()) {
            return false;
        }

        // Transformations are fetched only when the item has all of them. The operation reports
        // success through its boolean result.
        if (item.hasAllImgTransformations()) {
            try {
                ShareBoxLogger.d(this, "download item transformations files");
                if (!operationService.downloadItemTransformationsSynchronous(OPERATION_TAG, item)) {
                    return false;
                }
            } catch (OperationException e) {
                ShareBoxLogger.e(this, "error while downloading transformations of " + item, e);
                return false;
            }
        }

        if (isAborted()) {
            return false;
        }

        // A non-null stream means a separate stream file must be cached. Its existence is checked
        // the same way as the raw file.
        if (item.stream != null) {
            try {
                ShareBoxLogger.d(this, "download item stream");
                File file = pathService.getPrivateCacheItemStreamFile(item);
                operationService.downloadItemStreamSynchronous(OPERATION_TAG, item, file);
                if (!file.exists()) {
                    return false;
                }
            } catch (OperationException e) {
                ShareBoxLogger.e(this, "error while downloading " + item, e);
                return false;
            }
        }

        return true;
    }

    /**
     * Sums the per-item estimate over the current to-sync list, read from the database at call
     * time, so it reflects merges made by an earlier analysis.
     */
    private long predictSynchronizationSize() {
        ShareBoxLogger.d(this, "#### predict size");
        long predictedSize = 0;
        List<Item> toSyncFiles = databaseService.getItemsToSync();
        for (Item file : toSyncFiles) {
            predictedSize += predictSynchronizationSize(file);
        }
        ShareBoxLogger.d(this, "predicted size " + Formatter.formatFileSize(context, predictedSize));
        return predictedSize;
    }

    /**
     * A stream takes priority over image transformations. Example: size 1,000,000 gives 1,700,000
     * with a stream, 1,150,000 with all image transformations, and 1,000,000 otherwise. The casts
     * truncate fractions.
     */
    private long predictSynchronizationSize(Item item) {
        if (item.stream != null) {
            return (long) (item.size * STREAM_OVERAGE);
        } else if (item.hasAllImgTransformations()) {
            return (long) (item.size * IMG_OVERAGE);
        } else {
            return item.size;
        }
    }

    /**
     * Builds one list per parent id and keeps each item's original order within its list. An empty
     * input gives an empty map.
     */
    private HashMap<Integer, List<Item>> groupByParentId(List<Item> toSyncFiles) {
        HashMap<Integer, List<Item>> grouped = new HashMap<Integer, List<Item>>();
        for (Item file : toSyncFiles) {
            List<Item> l = grouped.get(file.parentId);
            if (l == null) {
                l = new ArrayList<Item>();
                grouped.put(file.parentId, l);
            }
            l.add(file);
        }
        return grouped;
    }

    /**
     * Posts the completion event. The listener is checked for null when the runnable runs, so
     * clearing it first silences the event.
     */
    private void fireOnSynchronizeFinished(final boolean canceled, final boolean isComplete) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (synchronizeListener == null) {
                    return;
                }
                synchronizeListener.onSynchronizeFinished(canceled, isComplete);
            }
        });
    }

    private void fireOnSynchronizeStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (synchronizeListener == null) {
                    return;
                }
                synchronizeListener.onSynchronizeStart();
            }
        });
    }

    private void fireOnSynchronizeProgressListener(final int syncedCount, final int toSyncCount, final Item currentFile, final long fileProgressSize,
            final long fileSize, final long totalProgressSize, final long totalSize) {
        // Called from both the worker thread and the download progress handler. Every event is
        // posted, so the UI thread receives them in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (synchronizeListener == null) {
                    return;
                }
                // A null item is reported with a null name rather than failing.
                synchronizeListener.onSynchronizeProgress(new SynchronizeProgressInfo(syncedCount, toSyncCount, currentFile != null ? currentFile.name
                        : null, fileProgressSize, fileSize, totalProgressSize, totalSize));

            }
        });
    }

    /**
     * Posts the analyze result to the listener stored by performAnalyze, or to the one set later
     * through setAnalyzeListener.
     */
    private void fireOnAnalyzeFinished(final long predictedSize, final boolean canceled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (analyzeListener == null) {
                    return;
                }
                analyzeListener.onAnalyzeFinished(canceled, predictedSize);
            }
        });
    }

    private void fireOnAnalyzeStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (analyzeListener == null) {
                    return;
                }
                analyzeListener.onAnalyzeStart();
            }
        });
    }

    private void fireOnQuickAnalyzeStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (quickAnalyzeListener == null) {
                    return;
                }
                quickAnalyzeListener.onQuickAnalyzeStart();

            }
        });
    }

    private void fireOnQuickAnalyzeFinished(final boolean hasDetectChanges) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (quickAnalyzeListener == null) {
                    return;

                }
                quickAnalyzeListener.onQuickAnalyzeFinished(hasDetectChanges);
            }
        });
    }

    /**
     * Items are not tracked one by one for the transfer center, which is why items() returns an
     * empty list and cancel(item) does nothing.
     */
    @Override
    public boolean isItemsObservable() {
        return false;
    }

    @Override
    public List<TransferCenterServiceItemObservable> items() {
        return Collections.emptyList();
    }

    /**
     * Returns -1 whenever no synchronisation is downloading, including during analysis.
     */
    @Override
    public int total() {
        return mTotalCountToSync;
    }

    /**
     * Reports true only during a full analysis, not during a quick analysis or a sync.
     */
    @Override
    public boolean starting() {
        return syncServiceStatus == SyncServiceStatus.ANALYZING;
    }

    /**
     * Counts attempted items, so it can reach total() even when some downloads failed.
     */
    @Override
    public int progress() {
        return mSyncedCount;
    }

    @Override
    public void cancel() {
        abort();
    }

    /**
     * Cancelling a single item is ignored. Only cancel() stops the work, by aborting everything.
     */
    @Override
    public void cancel(TransferCenterServiceItemObservable item) {}

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public void setOnProgressChangedCallback(Runnable callback) {
        mOnProgressChangedCallback = callback;
    }

    @Override
    public void removeOnProgressCallback() {
        mOnProgressChangedCallback = null;
    }

    /**
     * Posts to the handler's thread and reads the callback when the post runs, so a callback
     * removed before then is not called.
     */
    private void fireOnProgressChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnProgressChangedCallback != null) {
                    mOnProgressChangedCallback.run();
                }
            }
        });
    }
}
