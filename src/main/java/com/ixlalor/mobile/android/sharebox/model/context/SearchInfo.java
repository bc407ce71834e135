/*
 * Holds a search id and query pair; ContextStack stores one as the payload of each search token.
 */
package com.ixlalor.mobile.android.sharebox.model.context;

import java.io.Serializable;

public class SearchInfo implements Serializable {
    public SearchInfo(String searchId, String searchQuery) {
        this.searchId = searchId;
        this.searchQuery = searchQuery;
    }

    public String searchId;
    public String searchQuery;
}
