package com.ixlalor.mobile.android.sharebox.model.bean;

/** State of the local copy of an item. */
public enum ItemLocalState {
    /** On the server. */
    UPLOADED,
    /** Being sent to the server. */
    UPLOADING;
}
