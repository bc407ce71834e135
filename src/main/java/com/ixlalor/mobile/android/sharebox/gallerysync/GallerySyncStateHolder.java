/*
 * Holds the gallery sync's progress, total and starting flag for the transfer center observer
 * interface. Every setter stores its value and then posts the registered callback through a
 * Handler. Cancelling asks the sync framework to cancel the gallery sync for the app account.
 * Individual items are not exposed.
 */
package com.ixlalor.mobile.android.sharebox.gallerysync;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceObservable;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;

import java.util.Collections;
import java.util.List;

public class GallerySyncStateHolder implements TransferCenterServiceObservable {

    private final Context mContext;
    /**
     * A Handler created without a looper is bound to the thread that constructs the holder, so
     * callbacks run there and not on the sync thread.
     */
    private final Handler mHandler = new Handler();

    private int mProgress;
    private int mTotal;
    private boolean mStarting;
    private Runnable mOnProgressChangedCallback;

    public GallerySyncStateHolder(Context context) {
        mContext = context;
    }

    public void setTotal(int total) {
        mTotal = total;
        fireOnProgressChanged();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        fireOnProgressChanged();
    }

    /**
     * Repeated calls with the same value are ignored, so observers are not notified again.
     */
    public void setStarting(boolean starting) {
        if (mStarting == starting) {
            return;
        }
        mStarting = starting;
        fireOnProgressChanged();
    }

    /**
     * The callback field is read when the posted task runs. A callback removed before then is not
     * called.
     */
    private void fireOnProgressChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnProgressChangedCallback != null) {
                    mOnProgressChangedCallback.run();
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Stops the whole sync through the framework, which then calls the adapter's
        // onSyncCanceled.
        ContentResolver.cancelSync(ShareBoxAccountUtils.getAccount(mContext),
                "com.ixlalor.picsbox.gallery.stub.provider");
    }

    @Override
    public void cancel(TransferCenterServiceItemObservable item) {
    }

    @Override
    public boolean starting() {
        return mStarting;
    }

    @Override
    public int progress() {
        return mProgress;
    }

    @Override
    public int total() {
        return mTotal;
    }

    @Override
    public List<TransferCenterServiceItemObservable> items() {
        return Collections.emptyList();
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public boolean isItemsObservable() {
        return false;
    }

    @Override
    public void setOnProgressChangedCallback(Runnable callback) {
        mOnProgressChangedCallback = callback;
    }

    @Override
    public void removeOnProgressCallback() {
        mOnProgressChangedCallback = null;
    }

}
