package com.ixlalor.mobile.android.sharebox.model.search;

/**
 * A search that was run: its query and what it found.
 */
public class Search {

    public final String searchQuery;

    /** The result, of the type the searching screen stored. */
    public final Object searchData;

    public Search(String searchQuery, Object searchData) {
        this.searchQuery = searchQuery;
        this.searchData = searchData;
    }
}
