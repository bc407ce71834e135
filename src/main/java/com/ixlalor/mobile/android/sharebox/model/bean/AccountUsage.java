/*
 * Enumerates account usages, with FAVORITES as its single value.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

public enum AccountUsage {
    FAVORITES;
}
