/*
 * Builds a single POST with the subclass's JSON body and sends it once. It checks the request with
 * check rather than checkAndRepeat, then hands the request to onSuccessResponse.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

/**
 * HTTP POST REST operation with JSON input
 */
public abstract class PostJsonHttpOperation extends ReqJsonHttpOperation {

    private static final long serialVersionUID = -1375417222385082466L;

    protected PostJsonHttpOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    public Object execute() throws AdvHttpException {
        final HttpRequest request = advHttpRequester.post(resourceUrl);
        request.header("Content-Encoding", CHARSET);
        request.contentType(getContentType(), CHARSET);
        final String jsonBody = jsonBody();
        // The request line, its headers and the JSON body are logged at debug level before
        // sending.
        ShareBoxLogger.d(this, "HTTP " + request);
        ShareBoxLogger.d(this, request.getConnection().getRequestProperties().toString());
        ShareBoxLogger.d(this, jsonBody);
        request.send(jsonBody);
        try {
            advHttpRequester.check(request);
        } catch (AdvHttpException e) {
            // The sent body is attached to the error before rethrowing, so the failure carries
            // what was posted.
            e.setRequestBody(jsonBody);
            throw e;
        }
        if (isAborted()) {
            return null;
        }
        return onSuccessResponse(request);
    }
}
