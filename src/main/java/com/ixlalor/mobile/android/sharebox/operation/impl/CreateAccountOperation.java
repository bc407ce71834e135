/*
 * Creates an account by POSTing the account as JSON and returns the server's response body as an
 * unparsed UTF-8 string.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Account;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

public class CreateAccountOperation extends PostJsonHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * Serialized whole by jsonBody; its fields decide the request body.
     */
    private Account account;

    public CreateAccountOperation(String resourceUrl, Account account) {
        super(resourceUrl);
        this.account = account;
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        String body = httpRequest.body("UTF-8");
        // The body is passed through untouched; no JSON parsing happens on success.
        return body;
    }

    @Override
    protected String jsonBody() {
        try {
            return beanJsonTransformer.transform(account);
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming " + account + " into json", e);
        }
        // Reached only when transforming the account fails, leaving the body null.
        return null;
    }

}
