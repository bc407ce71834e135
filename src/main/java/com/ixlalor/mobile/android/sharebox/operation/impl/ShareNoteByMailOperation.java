/*
 * Shares a note by mail by posting the serialized ShareByMailNoteCreation to the given resource.
 * Unlike the item variant, the response body is not parsed; the result is only request.ok().
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailNoteCreation;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

/**
 * Share a note by mail.
 */
public class ShareNoteByMailOperation extends PostJsonHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;

    private ShareByMailNoteCreation shareCreation;

    public ShareNoteByMailOperation(String sharingRessourcePath, ShareByMailNoteCreation shareCreation) {
        super(sharingRessourcePath);
        this.shareCreation = shareCreation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        // request.ok() is true only for HTTP 200, so any other success code, such as 201, yields
        // false.
        return request.ok();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String jsonBody() {
        try {
            return beanJsonTransformer.transform(shareCreation);
        } catch (JsonTransformerException e) {
            // A serialization failure is logged with the creation object's toString and gives a
            // null body.
            ShareBoxLogger.w(this, "error while transforming " + shareCreation + " into json", e);
            return null;
        }
    }

}
