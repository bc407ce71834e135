/*
 * Deletes a share at resourceUrl and returns whether the response was OK.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.operation.DeleteHttpOperation;

/**
 * Delete a share
 * 
 */
public class DeleteShareOperation extends DeleteHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    public DeleteShareOperation(String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    protected Object onSuccessResponse(HttpRequest httpRequest) {
        // The Boolean result ignores the response body.
        return httpRequest.ok();
    }

}
