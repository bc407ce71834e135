/*
 * Sends the user's passphrase to the account/security resource as a JSON object with a single
 * "passPhrase" entry. Success is reported as request.ok(), which is true only for HTTP 200.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

/**
 * Sets the passphrase value in the shareBox.
 */
public class SendPassphraseOperation extends PutJsonHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * Held for the whole life of the operation, because jsonBody reads it only when the body is
     * built.
     */
    private String passphrase;

    public SendPassphraseOperation(final String passphrase) {
        super("account/security");
        this.passphrase = passphrase;
    }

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
            return beanJsonTransformer.transform(map(new String[]{"passPhrase", passphrase}));
        } catch (JsonTransformerException e) {
            // The log message leaves the passphrase value out, and null is returned as the body
            // instead of throwing.
            ShareBoxLogger.w(this, "error while transforming passphrase into json", e);
            return null;
        }
    }

}
