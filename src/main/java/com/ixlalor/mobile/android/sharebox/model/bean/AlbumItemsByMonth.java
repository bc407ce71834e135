/*
 * Groups an album's items under a month-and-year label, with a count of hidden items and a flag
 * for whether more exist.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.List;

public class AlbumItemsByMonth {
    /**
     * Month and year string
     */
    public String date;

    public int hiddenItemsCount;
    public boolean hasMore;
    public List<com.ixlalor.mobile.android.sharebox.model.bean.Item> items;
}
