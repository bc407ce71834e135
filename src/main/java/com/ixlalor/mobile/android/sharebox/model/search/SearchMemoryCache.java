package com.ixlalor.mobile.android.sharebox.model.search;

import android.util.LruCache;

/**
 * Keeps the results of the latest searches in memory, by search id, so that a screen coming back
 * to a search (or the slideshow opened from it) finds them again without a new request.
 */
public class SearchMemoryCache {

    private static final int MAX_SEARCHES = 20;

    private final LruCache<String, Search> searches = new LruCache<String, Search>(MAX_SEARCHES);

    public void cache(String searchId, String searchQuery, Object searchData) {
        searches.put(searchId, new Search(searchQuery, searchData));
    }

    /**
     * @return the search, or null when it was never cached or has been dropped
     */
    public Search get(String searchId) {
        return searches.get(searchId);
    }
}
