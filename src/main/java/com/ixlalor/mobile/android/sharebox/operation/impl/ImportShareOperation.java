/*
 * Imports a share by overriding execute directly instead of using a JSON hook. It POSTs to the
 * resource URL with the token in an X-Push-Token header and passes the request to the requester's
 * check. The result is null when aborted, otherwise whether the status was 200.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;

/**
 * Operation that imports a share.
 */
public class ImportShareOperation extends AbstractHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;

    private final String fcmToken;

    public ImportShareOperation(String resourceUrl, String fcmToken) {
        super(resourceUrl);

        this.fcmToken = fcmToken;
    }

    @Override
    public Object execute() throws AdvHttpException {
        final HttpRequest request = advHttpRequester.post(resourceUrl);
        // The header must be added before check handles the request, since HttpRequest sends
        // headers when it connects.
        request.header("X-Push-Token", fcmToken);
        advHttpRequester.check(request);

        if (isAborted()) {
            // aborted
            return null;
        }

        // HttpRequest.ok() is true only for status 200 and is boxed to a Boolean because the
        // method returns Object.
        return request.ok();
    }
}
