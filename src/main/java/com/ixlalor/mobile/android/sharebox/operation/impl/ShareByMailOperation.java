/*
 * Shares an item by mail. The ShareByMailCreation is serialized to JSON and posted to the given
 * sharing resource, and the UTF-8 response body is parsed into a Share. No content type is
 * overridden here, so the base class default applies.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailCreation;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

/**
 * Share an item by mail.
 */
public class ShareByMailOperation extends PostJsonHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;

    private ShareByMailCreation shareCreation;

    public ShareByMailOperation(String sharingRessourcePath, ShareByMailCreation shareCreation) {
        super(sharingRessourcePath);
        this.shareCreation = shareCreation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        try {
            // A response that is not valid JSON for a Share is logged as an error and gives null,
            // so callers must handle a null result even after a successful request.
            return beanJsonTransformer.transform(request.body("UTF-8"), new TypeToken<Share>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to share", e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String jsonBody() {
        try {
            return beanJsonTransformer.transform(shareCreation);
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming " + shareCreation + " into json", e);
            return null;
        }
    }

}
