package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.Collection;

/**
 * Request body listing the ids of items to share by link.
 */
public class ShareByLinkCreation {

    /** List of shared items. */
    public Collection<Integer> itemIds;
}
