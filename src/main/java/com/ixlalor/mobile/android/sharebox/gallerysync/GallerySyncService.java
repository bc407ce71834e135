package com.ixlalor.mobile.android.sharebox.gallerysync;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;

import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

/**
 * The service which allows the sync adapter framework to access the gallery sync adapter.
 */
public class GallerySyncService extends Service {

    /**
     * Intent action sent by the syncing notification to cancel the running gallery sync.
     */
    public static final String ACTION_CANCEL = "CANCEL";

    // ------------------------------------------------------------------------
    // PRIVATE FIELDS
    // ------------------------------------------------------------------------

    // Storage for an instance of the sync adapter
    private static GallerySyncAdapter sSyncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterLock = new Object();

    // ------------------------------------------------------------------------
    // PUBLIC METHODS
    // ------------------------------------------------------------------------

    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            // Only one adapter is created per process, so every bind shares the same instance and
            // its state fields.
            if (sSyncAdapter == null) {
                sSyncAdapter = new GallerySyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /*
     * Get the object that allows external processes to call onPerformSync(). The object is created
     * in the base class code when the SyncAdapter constructors call super()
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter is already set here.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            ShareBoxLogger.d(this, "GallerySyncService.onStartCommand action=" + action);
            if (ACTION_CANCEL.equals(action)) {
                // Must name the same authority the adapter is registered under, or the cancel
                // request has no effect.
                ContentResolver.cancelSync(ShareBoxAccountUtils.getAccount(this),
                        "com.ixlalor.picsbox.gallery.stub.provider");
            }
        }
        // A cancel request is a one-shot action, so the service should not be restarted if it is
        // killed.
        return START_NOT_STICKY;
    }

}
