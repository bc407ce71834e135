/*
 * Base for uploads and downloads that tie an HTTP operation to an Item and expose its name, size,
 * thumbnail and progress to the transfer center. Subclasses call fireProgress with a total and a
 * running count. It forwards both to the optional ProgressHandler, stores the ratio, and then runs
 * the optional progress callback, which the observer sets and removes.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.transfer;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

/**
 * A transfer operation.
 */
public abstract class TransferOperation extends AbstractHttpOperation implements TransferCenterServiceItemObservable {

    private final Item item;

    protected ProgressHandler progressOperationHandler;

    private Runnable mOnProgressCallback;

    /**
     * Holds the last ratio computed by fireProgress and returned by progress().
     */
    private float mProgress;

    protected TransferOperation(final String resourceUrl, final Item item) {
        super(resourceUrl);
        this.item = item;
    }

    @Override
    public void setProgressOperationHandler(ProgressHandler progressHandler) {
        this.progressOperationHandler = progressHandler;
    }

    /**
     * The handler gets raw counts and the callback gets the ratio count/total; with a total of 0
     * the ratio is reported as 0.
     */
    protected void fireProgress(long total, long count) {
        if (this.progressOperationHandler != null) {
            this.progressOperationHandler.progress(total, count);
        }
        // For example, 250 of 1000 bytes gives 0.25. A count above the total yields a value above
        // 1, because nothing clamps it.
        mProgress = total > 0 ? (float) count / total : 0f;
        fireOnProgressChanged();
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String name() {
        return item.name;
    }

    /**
     * Subclasses may override this. The download falls back to it when the server sends no content
     * length, and uploads use it as the request length.
     */
    public long size() {
        return item.size;
    }

    @Override
    public String thumbnailUri() {
        final Item item = getItem();
        return item != null ? item.thumbnail : null;
    }

    @Override
    public float progress() {
        return mProgress;
    }

    @Override
    public void setOnProgressChangedCallback(Runnable callback) {
        mOnProgressCallback = callback;
    }

    @Override
    public void removeOnProgressCallback() {
        mOnProgressCallback = null;
    }

    private void fireOnProgressChanged() {
        if (mOnProgressCallback != null) {
            mOnProgressCallback.run();
        }
    }
}
