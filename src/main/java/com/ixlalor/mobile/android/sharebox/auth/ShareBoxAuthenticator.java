/*
 * Answers account-manager requests for the app's account. addAccount sends the caller's response
 * object along with the login-screen intent. hasFeatures reports no features, confirmCredentials
 * returns null, and the other credential and token requests throw UnsupportedOperationException.
 */
package com.ixlalor.mobile.android.sharebox.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;

/**
 * Authenticator of the account type com.ixlalor.picsbox.acc. The account only carries the sync
 * adapters (it is created after login, without password or token), so adding one from the system
 * settings opens the login screen and the other requests have nothing to do.
 */
public class ShareBoxAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Kept from the constructor so that addAccount can build the login intent.
     */
    private final Context context;

    public ShareBoxAuthenticator(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
            final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        final Intent intent = ShareBoxApplication.loginActivityIntent(context);
        // The activity started from this intent reads this extra to answer the account manager
        // through the same response.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // A result holding KEY_INTENT tells AccountManager to launch that activity rather than
        // treat the request as finished.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
            final Bundle options) {
        // Under the AbstractAccountAuthenticator contract, null means the result is to come later
        // through the response.
        return null;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
            final String[] features) {
        final Bundle result = new Bundle();
        // Every feature list gets false, so a caller asking for accounts with given features finds
        // this account does not match.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
