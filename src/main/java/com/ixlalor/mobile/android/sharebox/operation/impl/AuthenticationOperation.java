/*
 * Checks a login against the server by sending an authenticated GET to the base URL and returning
 * whether the operation was left unaborted.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.operation.AbstractHttpOperation;

import java.io.Serializable;

/**
 * Test the authentication to the Sharebox server.
 */
public class AuthenticationOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = 3443661465892231850L;

    /**
     * Login, password and crypto key are kept as given and handed to configureAuth each time a
     * request is built.
     */
    private final String mLogin;
    private final String mCryptoKey;
    private final String mPassword;

    public AuthenticationOperation(final String baseUrl, final String login, final String password, final String cryptoKey) {
        super(baseUrl);
        this.mLogin = login;
        this.mPassword = password;
        this.mCryptoKey = cryptoKey;
    }

    @Override
    public Serializable execute() {
        // checkAndRepeat receives a builder rather than a finished request, so it can build the
        // request itself; every built request is a GET on resourceUrl with the stored credentials.
        final AdvHttpRequester.HttpRequestBuilder httpRequestBuilder = new AdvHttpRequester.HttpRequestBuilder() {
            @Override
            public HttpRequest build() {
                final HttpRequest httpRequest = advHttpRequester.get(resourceUrl);
                AdvHttpRequester.configureAuth(httpRequest, AuthenticationOperation.this.mLogin, AuthenticationOperation.this.mPassword, AuthenticationOperation.this.mCryptoKey);
                return httpRequest;
            }
        };

        advHttpRequester.checkAndRepeat(httpRequestBuilder);
        // The response is not inspected here; the Boolean result is true unless the operation was
        // aborted during the check.
        return !isAborted();
    }
}
