/*
 * Sets up and triggers Android framework syncs for one account against a single fixed content
 * authority. It covers plain one-shot requests, manual and expedited ones, and adding or removing
 * a periodic sync. configureGallerySync is the setup step: it marks the account syncable, turns
 * off automatic sync and schedules a daily periodic run, and does nothing on later calls unless
 * forced.
 */
package com.ixlalor.mobile.android.sharebox.gallerysync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

public class GallerySyncUtils {

    public static void askFullSync(Account account) {
        ContentResolver.requestSync(account, "com.ixlalor.picsbox.gallery.stub.provider", new Bundle());
    }

    public static void forceFullSync(Account account) {
        Bundle settingsBundle = new Bundle();
        // MANUAL makes the framework run this sync even though automatic sync is off for the
        // account, and EXPEDITED puts it ahead of queued syncs.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // A custom boolean extra travels in the same bundle, so whatever handles the sync can tell
        // this request apart from the plain one in askFullSync.
        settingsBundle.putBoolean("com.ixlalor.mobile.android.sharebox.gallerysync.EXTRAS_REQUESTED", true);
        ContentResolver.requestSync(account, "com.ixlalor.picsbox.gallery.stub.provider", settingsBundle);
    }

    public static void addPeriodicSync(Account account, int pollFrequency) {
        ContentResolver.addPeriodicSync(account, "com.ixlalor.picsbox.gallery.stub.provider", new Bundle(), pollFrequency);
    }

    public static void removePeriodicSync(Account account) {
        ContentResolver.removePeriodicSync(account, "com.ixlalor.picsbox.gallery.stub.provider", new Bundle());
    }

    public static void configureGallerySync(Account account, boolean force) {
        int isSyncable = ContentResolver.getIsSyncable(account, "com.ixlalor.picsbox.gallery.stub.provider");
        // A negative result means the syncable state was never set, so setup runs once per
        // account; force repeats it and re-adds the periodic sync.
        if (isSyncable < 0 || force) {
            ContentResolver.setIsSyncable(account, "com.ixlalor.picsbox.gallery.stub.provider", 1);
            ContentResolver.setSyncAutomatically(account, "com.ixlalor.picsbox.gallery.stub.provider", false);

            // The interval is in seconds: 24 * 60 * 60 = 86400, one run per day.
            GallerySyncUtils.addPeriodicSync(account, 24 * 60 * 60);
        }
    }

}
