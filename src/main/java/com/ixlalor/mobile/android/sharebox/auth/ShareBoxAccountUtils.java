/*
 * Looks up, removes and creates the app's single device account, and wires notes and gallery sync
 * onto it. getAccount reconfigures both syncs with false on every successful lookup, while
 * createAccount adds the account and configures both with true. removeAccount finds its target
 * through getAccount, so sync is reconfigured just before the account is removed.
 */
package com.ixlalor.mobile.android.sharebox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.note.sync.NotesSyncUtils;

public class ShareBoxAccountUtils {

    public static Account getAccount(final Context context) {
        final AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        final Account[] accounts = am.getAccountsByType("com.ixlalor.picsbox.acc");
        // Only one account at a time
        final Account acc = accounts.length == 1 ? accounts[0] : null;
        if (null != acc) {
            NotesSyncUtils.configureNotesSync(acc, false);
            GallerySyncUtils.configureGallerySync(acc, false);
        }
        return acc;
    }

    public static void removeAccount(final Context context) {
        final Account acc = getAccount(context);
        if (null == acc) {
            return;
        }
        final AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // No callback or handler is passed, so this method returns without waiting for the removal
        // result.
        am.removeAccount(acc, null, null);
    }

    public static Account createAccount(final Context context, final Config config) {
        final AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // The account is named after the configured user mail, under the same type that getAccount
        // searches for.
        final Account acc = new Account(config.userMail, "com.ixlalor.picsbox.acc");
        am.addAccountExplicitly(acc, null, null);
        NotesSyncUtils.configureNotesSync(acc, true);
        GallerySyncUtils.configureGallerySync(acc, true);
        return acc;
    }
}
