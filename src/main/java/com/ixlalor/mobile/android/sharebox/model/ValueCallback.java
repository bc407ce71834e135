package com.ixlalor.mobile.android.sharebox.model;

/**
 * A call back that can accept a value
 *
 */
public interface ValueCallback<E> {
    /**
     * Invoked when the value is available.
     *
     * @param value the available value
     */
    void onCallBack(E value);
}
