/*
 * Base for transfers of a local file that also reports to the transfer center as an observable
 * item. Subclasses call fireProgress with byte counts. It forwards them to the optional progress
 * handler, stores the fraction returned by progress(), and then runs the registered change
 * callback. name and thumbnailUri read from the subclass's getItem, and name falls back to the
 * file name.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

import java.io.File;

public abstract class FileTransferOperation extends AbstractHttpOperation implements
        TransferCenterServiceItemObservable {

    private static final long serialVersionUID = 8656775639948528867L;

    protected ProgressHandler progressOperationHandler;

    private float mProgress;
    private File file;
    private Runnable mOnProgressCallback;

    public FileTransferOperation(final String resourceUrl, final File file) {
        super(resourceUrl);
        this.file = file;
    }

    @Override
    public void setProgressOperationHandler(final ProgressHandler progressHandler) {
        this.progressOperationHandler = progressHandler;
    }

    protected void fireProgress(final long total, final long current) {
        if (progressOperationHandler != null) {
            progressOperationHandler.progress(total, current);
        }
        // Fraction of work done: 250 of 1000 gives 0.25. total is cast to float so this is not
        // integer division, which would give 0.
        mProgress = (current / (float) total);
        fireOnProgressChanged();
    }

    public File getFile() {
        return file;
    }

    public abstract Item getItem();

    @Override
    public String name() {
        Item item = getItem();
        // Without an item, the file name is shown, or "unknown" when no file was given either.
        if (item == null) {
            if (file != null) {
                return file.getName();
            } else {
                return "unknown";
            }
        }
        return item.name;
    }

    @Override
    public String thumbnailUri() {
        final Item item = getItem();
        if (item != null) {
            return item.thumbnail;
        }
        return null;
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
