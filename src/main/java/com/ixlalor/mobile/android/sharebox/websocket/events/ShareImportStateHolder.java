/*
 * Keeps a running sum over unfinished share imports for the transfer center, fed by
 * share-import-progress events. The constructor registers a listener with the monitor service.
 * Each event replaces the earlier state for the same import id, and finished imports are dropped.
 * Total and progress are then recomputed as file plus folder counts over what remains. Every
 * change posts the progress callback to the Handler, and the callback can then read total() and
 * progress(). Imports expose no item list and cannot be cancelled.
 */
package com.ixlalor.mobile.android.sharebox.websocket.events;

import android.os.Handler;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceObservable;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.ShareImportStateEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ShareImportStateHolder implements TransferCenterServiceObservable {

    /**
     * new Handler() binds to the looper of the constructing thread, so the holder must be built on
     * a thread that has one.
     */
    private final Handler mHandler = new Handler();

    /**
     * Latest state for each import id, holding only unfinished imports.
     */
    private final HashSet<ShareImportStateEvent> shareImports;

    private int mTotal;
    private boolean mStarting;
    private int mProgress;
    private Runnable mOnProgressChangedCallback;

    public ShareImportStateHolder(EventsMonitorService eventsMonitorService) {
        shareImports = new HashSet<>();

        eventsMonitorService.addShareImportProgressListener(new EventsMonitorService.EventListener<ShareImportStateEvent>() {
            @Override
            public void onEventReceived(ShareImportStateEvent event) {
                onShareImportEventReceived(event);
            }
        });

        mStarting = false;
    }

    @Override
    public List<TransferCenterServiceItemObservable> items() {
        return Collections.emptyList();
    }

    @Override
    public int total() {
        return mTotal;
    }

    @Override
    public boolean starting() {
        return mStarting;
    }

    @Override
    public int progress() {
        return mProgress;
    }

    public void clear() {
        shareImports.clear();
        mTotal = 0;
        mStarting = false;
        mProgress = 0;
        fireOnProgressChanged();
    }

    private void fireOnProgressChanged() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                // The callback is checked when the posted task runs rather than when it is posted,
                // so a callback removed in between is not called.
                if (mOnProgressChangedCallback != null) {
                    mOnProgressChangedCallback.run();
                }
            }
        });
    }

    @Override
    public void setOnProgressChangedCallback(Runnable callback) {
        mOnProgressChangedCallback = callback;
    }

    @Override
    public void removeOnProgressCallback() {
        mOnProgressChangedCallback = null;
    }

    private void onShareImportEventReceived(ShareImportStateEvent event) {
        // The old state is removed first because HashSet.add keeps an existing equal element, and
        // equality goes by id alone. Example: A (3 of 10 files, 1 of 2 folders) and B (0 of 5
        // files, no folders) give total 17 and progress 4. When a finished A arrives, only B
        // remains, giving total 5 and progress 0.
        shareImports.remove(event);
        if (!event.isFinished) {
            shareImports.add(event);
        }

        mTotal = 0;
        mProgress = 0;

        for (ShareImportStateEvent shareImport : shareImports) {
            mTotal += shareImport.totalFilesCount + shareImport.totalFoldersCount;
            mProgress += shareImport.doneFilesCount + shareImport.doneFoldersCount;
        }

        fireOnProgressChanged();
    }

    @Override
    public void cancel() {
        // cannot be cancelled
    }

    @Override
    public void cancel(TransferCenterServiceItemObservable item) {
        // cannot be cancelled
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    public boolean isItemsObservable() {
        return false;
    }
}
