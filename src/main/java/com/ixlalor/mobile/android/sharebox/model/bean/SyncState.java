package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * For items synchronization
 *
 */
public enum SyncState {
    /** no sync */
    NO_SYNC,

    /** To sync */
    TO_SYNC,
    /** synced */
    SYNCED;
}
