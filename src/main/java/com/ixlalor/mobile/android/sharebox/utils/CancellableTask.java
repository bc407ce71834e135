/*
 * Runnable base holding a volatile cancel flag, visible across threads without locking.
 */
package com.ixlalor.mobile.android.sharebox.utils;

public abstract class CancellableTask implements Runnable
{
    private volatile boolean cancelled;

    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
