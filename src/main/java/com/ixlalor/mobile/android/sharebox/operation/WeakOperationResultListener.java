/*
 * Result listener that holds an Activity reference, which setActivity can swap or clear. The
 * setter, the usability check and the getter are synchronized on the listener, so a result thread
 * and the UI thread see the same reference.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import android.app.Activity;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

public class WeakOperationResultListener<T, A extends Activity> extends BaseOperationResultListener<T> {

    private A activity;

    public WeakOperationResultListener() {
        super();
    }

    public WeakOperationResultListener(A activity) {
        this.activity = activity;
    }

    public synchronized void setActivity(A activity) {
        if (activity == null) {
            ShareBoxLogger.d(this, "setActivity null on listener @" + this.hashCode());
        } else {
            ShareBoxLogger.d(this, "setActivity @" + activity.hashCode() + " on listener @" + this.hashCode());
        }
        this.activity = activity;
    }

    /**
     * Usable means only that an activity is currently set; nothing else about it is checked.
     */
    public synchronized boolean isActivityUsable() {
        ShareBoxLogger.d(this, "activity " + activity);
        if (activity != null) {
            return true;
        }
        return false;
    }

    public synchronized A getActivity() {
        ShareBoxLogger.d(this, "getActivity @" + (activity == null ? "null" : activity.hashCode()));
        return activity;
    }
}
