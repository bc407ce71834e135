package com.ixlalor.mobile.android.sharebox.note.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

public class NotesSyncUtils {

    /**
     * Ask an internal sync without passing any parameter.
     */
    public static void askFullSync(Account account) {
        ContentResolver.requestSync(account, "com.ixlalor.picsbox.notes.provider", new Bundle());
    }

    /**
     * Force an internal sync without other constraints.
     */
    public static void forceFullSync(Account account) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, "com.ixlalor.picsbox.notes.provider", bundle);
    }

    /**
     * Add a periodic sync.
     */
    public static void addPeriodicSync(Account account, int secondesBetweenSyncs) {
        final Bundle bundle = new Bundle();
        ContentResolver.addPeriodicSync(account, "com.ixlalor.picsbox.notes.provider", bundle, secondesBetweenSyncs);
    }

    /**
     * Remove any periodic sync
     */
    public static void removePeriodicSync(Account account) {
        final Bundle bundle = new Bundle();
        ContentResolver.removePeriodicSync(account, "com.ixlalor.picsbox.notes.provider", bundle);
    }

    /**
     * Configure service sync
     */
    public static void configureNotesSync(Account account, boolean forceInit) {
        // start a sync only if not yet syncable
        if (ContentResolver.getIsSyncable(account, "com.ixlalor.picsbox.notes.provider") < 0 || forceInit) {
            ContentResolver.setIsSyncable(account, "com.ixlalor.picsbox.notes.provider", 1);
            ContentResolver.setSyncAutomatically(account, "com.ixlalor.picsbox.notes.provider", true);
            // sync every hour
            addPeriodicSync(account, 3600);
            forceFullSync(account);
        }
    }

}
