/*
 * Sends a plain GET to the resource URL and reports whether the response was OK, without reading a
 * body.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;

public class GetHttpOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = -1375417222385082466L;

    GetHttpOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    public Object execute() {
        final AdvHttpRequester.HttpRequestBuilder requestBuilder = new AdvHttpRequester.HttpRequestBuilder() {

            @Override
            public HttpRequest build() {
                final HttpRequest request = advHttpRequester.get(resourceUrl);
                request.acceptCharset(CHARSET);
                return request;
            }

        };
        final boolean ok = advHttpRequester.checkAndRepeat(requestBuilder).ok();
        // The OK status is read before the abort check, so an aborted operation yields false even
        // when the server answered OK.
        if (isAborted()) {
            return false;
        }
        return ok;
    }
}
