/*
 * Base for operations acting on one Item, holding that item for subclasses and relaying progress
 * to an optional handler.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

public abstract class ItemOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = 8656775639948528867L;

    protected Item item;
    private ProgressHandler progressOperationHandler;

    public ItemOperation(final String resourceUrl, final Item item) {
        super(resourceUrl);
        this.item = item;
    }

    @Override
    public void setProgressOperationHandler(final ProgressHandler progressHandler) {
        this.progressOperationHandler = progressHandler;
    }

    /**
     * Only forwards to the handler when one was set; unlike the file transfer base it keeps no
     * progress fraction and runs no callback.
     */
    protected void fireProgress(final Long length, final Long read) {
        if (progressOperationHandler != null) {
            progressOperationHandler.progress(length, read);
        }
    }

    public Item getItem() {
        return item;
    }
}
