/*
 * POSTs the account's security type and pass phrase as one JSON object to "account/security" and
 * returns whether the response was OK.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountSecurityType;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

/**
 * Sends the security type and the pass phrase of the account.
 *
 */
public class CreateAccountSecurityOperation extends PostJsonHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    private AccountSecurityType accountSecurityType;

    /**
     * Sent as the "passPhrase" value in the JSON body.
     */
    private String cryptoKey;

    public CreateAccountSecurityOperation(AccountSecurityType accountSecurityType, String cryptoKey) {
        super("account/security");
        this.accountSecurityType = accountSecurityType;
        this.cryptoKey = cryptoKey;
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        // The result is a Boolean from ok(); the response body is ignored.
        return httpRequest.ok();
    }

    @Override
    protected String jsonBody() {
        try {
            // map gets alternating keys and values, giving an object with "accountSecurityType"
            // set to the enum constant's name and "passPhrase" set to cryptoKey. name() is called
            // on accountSecurityType, so it must not be null.
            return beanJsonTransformer.transform(map(new String[]{"accountSecurityType", accountSecurityType.name(), "passPhrase", cryptoKey}));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming " + accountSecurityType + " into json", e);
        }
        return null;
    }

}
