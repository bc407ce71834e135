/*
 * Android service that creates one authenticator when the service starts and returns its binder to
 * every client that binds, so all bindings share it.
 */
package com.ixlalor.mobile.android.sharebox.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ShareBoxAuthenticatorService extends Service {

    private ShareBoxAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new ShareBoxAuthenticator(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return authenticator.getIBinder();
    }
}
