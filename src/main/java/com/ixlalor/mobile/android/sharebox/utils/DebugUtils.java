/*
 * Debug and crash-reporting helpers; crashOrLogOnCrashlytics reports a throwable to Crashlytics as
 * a non-fatal and also logs it locally as a warning.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import com.crashlytics.android.Crashlytics;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

public class DebugUtils
{
    public static void crashIfInDebug(final Throwable e)
    {
    }

    public static void crashOrLogOnCrashlytics(final Throwable e)
    {
        Crashlytics.logException(e);
        ShareBoxLogger.w(DebugUtils.class, "Exception logged on Crashlytics", e);
    }
}
