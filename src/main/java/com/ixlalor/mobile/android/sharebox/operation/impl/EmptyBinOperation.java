/*
 * Sends a DELETE to the bin path and reports the outcome as a boolean, with request handling
 * inherited from DeleteHttpOperation.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.operation.DeleteHttpOperation;

/**
 * Operation that empty the share-box bin.
 * 
 */
public class EmptyBinOperation extends DeleteHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    public EmptyBinOperation() {
        // The path is relative, so the parent class resolves it against its base address.
        super("/item/bin");
    }

    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        // HttpRequest.ok() is true only for status 200, so a success code such as 204 yields
        // false.
        return request.ok();
    }
}
