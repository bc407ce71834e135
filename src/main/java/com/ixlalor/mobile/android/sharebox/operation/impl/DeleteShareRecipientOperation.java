/*
 * Removes a recipient from a share with a DELETE on resourceUrl and returns whether the response
 * was OK.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.operation.DeleteHttpOperation;

public class DeleteShareRecipientOperation extends DeleteHttpOperation {
    public DeleteShareRecipientOperation(String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    protected Object onSuccessResponse(HttpRequest httpRequest) {
        // Only the status matters; the body is not read.
        return httpRequest.ok();
    }
}
