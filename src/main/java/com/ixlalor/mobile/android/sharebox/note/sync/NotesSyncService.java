/*
 * Hosts a single NotesSyncAdapter shared by all instances of this service, created once, and hands
 * its binder to the sync framework.
 */
package com.ixlalor.mobile.android.sharebox.note.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

public class NotesSyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static NotesSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        ShareBoxLogger.d(this, "onCreate, creating NotesSyncAdapter");
        // The lock ensures that only one adapter is ever created.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new NotesSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
