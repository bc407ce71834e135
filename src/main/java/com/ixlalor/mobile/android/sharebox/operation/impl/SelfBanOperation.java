/*
 * Cancels the account from this device with a request to /account/device/ban. The given login,
 * password and crypto key are set on the shared advHttpRequester for that one call and cleared
 * before the response is checked. The result is request.ok(), or null if the operation was aborted
 * meanwhile.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;

/**
 * SelfCancel operation.
 * <ul>
 * <li>Remove all user data.</li>
 * <li>Remove user's identifiers.</li>
 * </ul>
 */
public class SelfBanOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    private final String mLogin;
    private final String mPassword;
    private final String mCryptoKey;

    public SelfBanOperation(String login, String password, String cryptoKey) {
        super("/account/device/ban");
        this.mLogin = login;
        this.mPassword = password;
        this.mCryptoKey = cryptoKey;
    }

    @Override
    public Object execute() throws AdvHttpException {
        // Authentication for SelfCancel ...
        advHttpRequester.setAuthorization(mLogin, mPassword);
        advHttpRequester.setPassphrase(mCryptoKey);

        final HttpRequest request = advHttpRequester.put(resourceUrl);

        // Reset authentication and crypto key.
        advHttpRequester.setAuthorization(null, null);
        // Clearing happens before check, so the requester no longer carries these credentials even
        // if check throws.
        advHttpRequester.setPassphrase(null);

        advHttpRequester.check(request);
        
        if (isAborted()) {
            return null;
        }
        
        return request.ok();
    }

}
