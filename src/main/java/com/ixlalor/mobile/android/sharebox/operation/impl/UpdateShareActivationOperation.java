/*
 * Enables or disables an existing share. It puts a one-entry JSON object under "isEnabled" to the
 * share's resource with the activation media type and reports success as request.ok().
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

public class UpdateShareActivationOperation extends PutJsonHttpOperation {

    private static String CONTENT_TYPE = "application/vnd.sharebox.share.activation+json";

    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * Set once in the constructor and read only when the body is built.
     */
    private boolean isEnabled;

    public UpdateShareActivationOperation(String shareResource, boolean isEnabled) {
        super(shareResource);
        this.isEnabled = isEnabled;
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
        try {
            // The flag is turned into text first, so the entry holds the string "true" or "false".
            // For isEnabled = false the pair is {"isEnabled", "false"}, not a JSON boolean.
            return beanJsonTransformer.transform(map(new String[]{"isEnabled", "" + isEnabled}));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming" + isEnabled + " into json", e);
            return null;
        }
    }

}
