package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.List;

/**
 * Share-by-mail request for items, with write access and optional password.
 */
public class ShareByMailFileCreation extends ShareByMailCreation {

    public static enum ShareByMailCreationType {
        ALBUM, ITEM;
    }

    /**
     * Same value as the parent class; changing it breaks reading of stored objects.
     */
    private static final long serialVersionUID = -3032821277103837246L;

    /** If true, recipients are able to add items. */
    public boolean isWritable;

    /** True if the share is secured by a password. */
    public boolean isSecured;

    /** Password to secure the share. */
    public String password;

    /** List of shared items. */
    public List<Integer> itemIds;

}
