/*
 * Single navigation entry pairing a ContextTokenType with an optional payload such as an item, a
 * month string or a SearchInfo. Only code in the same package can change the payload, which
 * ContextStack does when it reuses a search token. Equality and hashing combine type and payload,
 * and popuntil relies on this.
 */
package com.ixlalor.mobile.android.sharebox.model.context;

import java.io.Serializable;

public class ContextToken implements Serializable {

    public enum ContextTokenType {
        SEARCH_ITEM, ITEM, QUICK_SEARCH_ITEM, ALBUM, ALBUM_ITEM_BY_MONTH, ALBUM_ITEM, ALBUM_ITEM_FOR_ONE_MONTH, SEARCH_SHARE, SHARE, SEARCH_ALBUM, NOTE, ALBUM_ITEM_BY_GEO, SEARCH_NOTE
    }

    private static final long serialVersionUID = -5695840704495669506L;

    private ContextTokenType type;

    private Object userObject;

    public ContextToken(ContextTokenType type, Object userObject) {
        super();
        this.type = type;
        this.userObject = userObject;
    }

    public ContextToken(ContextTokenType type) {
        this(type, null);
    }

    public ContextTokenType getType() {
        return type;
    }

    public Object getUserObject() {
        return userObject;
    }

    void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContextToken)) return false;

        ContextToken that = (ContextToken) o;

        // A null payload equals only another null payload of the same type.
        return type == that.type && (userObject != null ? userObject.equals(that.userObject) : that.userObject == null);

    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (userObject != null ? userObject.hashCode() : 0);
        return result;
    }
}
