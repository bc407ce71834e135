package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.DocumentsContract;

/**
 * Facts about the installed application, and notices to the system.
 */
public class AndroidUtils {

    /** Authority of the documents provider whose roots depend on the account and the PIN. */
    private static final String DOCUMENTS_AUTHORITY = "com.ixlalor.picsbox.documents";

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    /**
     * Tells the system that the root folders offered to other applications have changed (login,
     * logout, PIN set or removed).
     */
    public static void notifyDocumentsProvider(Context context) {
        context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri(DOCUMENTS_AUTHORITY), null);
    }
}
