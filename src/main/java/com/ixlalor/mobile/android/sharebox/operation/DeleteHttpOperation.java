/*
 * Runs an HTTP DELETE on the resource URL through the requester's checkAndRepeat and lets the
 * subclass turn the returned request into the result.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;

public abstract class DeleteHttpOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = -1375417222385082466L;

    public DeleteHttpOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    public Object execute() {
        final AdvHttpRequester.HttpRequestBuilder requestBuilder = new AdvHttpRequester.HttpRequestBuilder() {

            // Only creates the DELETE request; no body or headers are added.
            @Override
            public HttpRequest build() {
                final HttpRequest request = advHttpRequester.delete(resourceUrl);
                return request;
            }

        };
        final HttpRequest request = advHttpRequester.checkAndRepeat(requestBuilder);
        // Once the request has completed, an aborted operation returns null and onSuccessResponse
        // is skipped.
        if (isAborted()) {
            return null;
        }
        return onSuccessResponse(request);
    }

    /**
     * Convert the HTTP response into the object expected as result of the operation
     * 
     * @return the result of the operation.
     */
    protected abstract Object onSuccessResponse(HttpRequest request);

}
