/*
 * Sends the subclass's JSON body with PUT through checkAndRepeat and converts the resulting
 * request with onSuccessResponse. Any AdvHttpException gets the body attached before it is
 * rethrown.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;

public abstract class PutJsonHttpOperation extends ReqJsonHttpOperation {

    private static final long serialVersionUID = -1375417222385082466L;

    protected PutJsonHttpOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    public Object execute() throws AdvHttpException {
        // The body is computed once, outside the builder, so every request the builder creates
        // carries the same string and the catch block can attach it.
        final String jsonBody = jsonBody();
        final AdvHttpRequester.HttpRequestBuilder requestBuilder = new AdvHttpRequester.HttpRequestBuilder() {

            @Override
            public HttpRequest build() {
                final HttpRequest request = advHttpRequester.put(resourceUrl);
                request.header("Content-Encoding", CHARSET);
                request.contentType(getContentType(), CHARSET);
                // A null body sends the PUT with headers only.
                if (jsonBody != null) {
                    request.send(jsonBody);
                }
                return request;
            }

        };
        try {
            final HttpRequest request = advHttpRequester.checkAndRepeat(requestBuilder);
            if (isAborted()) {
                return null;
            }
            return onSuccessResponse(request);
        } catch (AdvHttpException e) {
            e.setRequestBody(jsonBody);
            throw e;
        }
    }

}
