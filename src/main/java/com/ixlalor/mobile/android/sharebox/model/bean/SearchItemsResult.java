package com.ixlalor.mobile.android.sharebox.model.bean;

import java.io.Serializable;
import java.util.List;

/** Items search result, contains items and parents */
public class SearchItemsResult implements Serializable {

    /**
     * Changing this value makes previously serialized results unreadable.
     */
    private static final long serialVersionUID = -3682713145054681316L;
    /** Result items. */
    public List<Item> items;

    /** Parents of items. */
    public List<Item> parents;

    /**
     * Set when the result lists hold only part of the matches.
     */
    public boolean isTruncated;
}
