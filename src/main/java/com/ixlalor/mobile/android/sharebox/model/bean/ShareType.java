package com.ixlalor.mobile.android.sharebox.model.bean;

import java.io.Serializable;

/** Types of share */
public enum ShareType implements Serializable {
    /** Share by mail. */
    MAIL,
    /** Share by website. */
    WEBSITE,
    /** Share by link. */
    DIRECT_LINK,
    /** Share by referencing one album */
    DIRECT_LINK_ALBUM
}
