/*
 * Asks the server to resend an existing share. The share's own resource URI is the target and the
 * resend media type is the content type. No body is built, since jsonBody returns null. Success is
 * request.ok(), which is true only for HTTP 200.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

public class ResendShareOperation extends PutJsonHttpOperation {

    private static String CONTENT_TYPE = "application/vnd.sharebox.share.resend+json";

    private static final long serialVersionUID = 6796557254742390202L;

    public ResendShareOperation(String shareResource) {
        super(shareResource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        return request.ok();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String jsonBody() {
        return null;
    }

}
