/*
 * Issues an HTTP DELETE on a note's resource URL and reports whether the server confirmed the
 * deletion.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.note;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.operation.DeleteHttpOperation;

/**
 * Delete a note operation.
 */
public class DeleteNoteOperation extends DeleteHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    public DeleteNoteOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        // Only status 204 counts as success, so a 200 that carries a body yields false.
        return httpRequest.code() == 204;
    }
}
