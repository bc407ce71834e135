/*
 * Fetches a JSON document with GET, asking for the content type from getAcceptContentType and for
 * UTF-8. It then passes the body text to the subclass's onSuccessResponse for conversion.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;

public abstract class GetJsonHttpOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = -1375417222385082466L;

    private static final String CONTENT_TYPE = "application/json";

    protected GetJsonHttpOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    public Object execute() {

        final AdvHttpRequester.HttpRequestBuilder requestBuilder = new AdvHttpRequester.HttpRequestBuilder() {

            @Override
            public HttpRequest build() {
                final HttpRequest request = advHttpRequester.get(resourceUrl);
                request.accept(getAcceptContentType());
                request.acceptCharset(CHARSET);
                return request;
            }

        };
        final HttpRequest request = advHttpRequester.checkAndRepeat(requestBuilder);
        // The body is read in full before the abort check, so an aborted operation still downloads
        // the response but returns null without converting it.
        final String body = request.body(CHARSET);
        if (isAborted()) {
            return null;
        }
        return onSuccessResponse(body);
    }

    /**
     * Subclasses may override this to request a type other than application/json.
     */
    protected String getAcceptContentType() {
        return CONTENT_TYPE;
    }

    /**
     * Convert the JSON response into the object expected as result of the operation
     * 
     * @param body body
     * @return the result of the operation.
     */
    protected abstract Object onSuccessResponse(String body);

}
