/*
 * Navigation history kept as a list of typed tokens, where the last element is the current
 * context. Push methods add a token, but most skip or reuse the top token when it already has the
 * same type, so repeated pushes don't stack duplicates. back, popuntil and removeLast unwind the
 * list, and getContextTokens returns the tail down to a chosen type, prefixed with the first
 * token.
 */
package com.ixlalor.mobile.android.sharebox.model.context;

import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken.ContextTokenType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContextStack implements Serializable {

    private static final long serialVersionUID = 4484596039534331380L;

    private final ArrayList<ContextToken> contextTokens = new ArrayList<ContextToken>();

    public void pushNoteContext() {
        contextTokens.add(new ContextToken(ContextTokenType.NOTE));
    }

    public void pushSearchNoteContext(String searchId, String searchQuery) {
        pushSearchContext(searchId, searchQuery, ContextTokenType.SEARCH_NOTE);
    }

    public void pushAlbumContext() {
        contextTokens.add(new ContextToken(ContextTokenType.ALBUM));
    }

    public void pushAlbumItemByMonthContext() {
        contextTokens.add(new ContextToken(ContextTokenType.ALBUM_ITEM_BY_MONTH));
    }

    public void pushAlbumItemByGeoContext() {
        contextTokens.add(new ContextToken(ContextTokenType.ALBUM_ITEM_BY_GEO));
    }

    /**
     * Only the top token is compared, using Item.equals. Pushing the item already on top does
     * nothing, but the same item deeper in the stack is pushed again.
     */
    public void pushItemContext(Item item) {
        ContextToken peek = current();
        if (peek != null && peek.getType() == ContextTokenType.ITEM) {
            if (item.equals(peek.getUserObject())) {
                return;
            }
        }
        contextTokens.add(new ContextToken(ContextTokenType.ITEM, item));
    }

    public void pushAlbumItemContext(Album item) {
        ContextToken peek = current();
        if (peek != null && peek.getType() == ContextTokenType.ALBUM_ITEM) {
            if (item.equals(peek.getUserObject())) {
                return;
            }
        }
        contextTokens.add(new ContextToken(ContextTokenType.ALBUM_ITEM, item));
    }

    /**
     * Uses the same top-only check as pushItemContext, comparing month strings.
     */
    public void pushAlbumItemForOneMonthContext(String month) {
        ContextToken peek = current();
        if (peek != null && peek.getType() == ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH) {
            if (month.equals(peek.getUserObject())) {
                return;
            }
        }
        contextTokens.add(new ContextToken(ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH, month));
    }

    public void pushSearchAlbumContext(String searchId, String searchQuery) {
        pushSearchContext(searchId, searchQuery, ContextTokenType.SEARCH_ALBUM);
    }

    public void pushSearchItemContext(String searchId, String searchQuery) {
        pushSearchContext(searchId, searchQuery, ContextTokenType.SEARCH_ITEM);
    }

    /**
     * An existing QUICK_SEARCH_ITEM on top is taken off, given the new item and put back, so
     * consecutive quick searches keep a single token.
     */
    public void pushQuickSearchItemContext(Item item) {
        ContextToken peek;
        if (currentType() == ContextTokenType.QUICK_SEARCH_ITEM) {
            peek = removeLast();
            peek.setUserObject(item);
        } else {
            peek = new ContextToken(ContextTokenType.QUICK_SEARCH_ITEM, item);
        }

        contextTokens.add(peek);
    }

    /**
     * Shared by all search push methods. A new query of the same type as the top token overwrites
     * that token's SearchInfo, while a different type on top gets a new token above it.
     */
    private void pushSearchContext(String searchId, String searchQuery, ContextTokenType contextTokenType) {
        SearchInfo requestObject = new SearchInfo(searchId, searchQuery);

        ContextToken peek;
        if (currentType() == contextTokenType) {
            peek = removeLast();
            peek.setUserObject(requestObject);
        } else {
            peek = new ContextToken(contextTokenType, requestObject);
        }
        contextTokens.add(peek);
    }

    public void pushShareContext() {
        ContextToken peek = current();
        if (peek != null && peek.getType() == ContextTokenType.SHARE) {
            return;
        }
        contextTokens.add(new ContextToken(ContextTokenType.SHARE));
    }

    public void pushSearchShareContext(String searchId, String searchQuery) {
        pushSearchContext(searchId, searchQuery, ContextTokenType.SEARCH_SHARE);
    }

    /**
     * Throws IndexOutOfBoundsException when the stack is empty.
     */
    public ContextToken removeLast() {
        int size = this.contextTokens.size();
        return this.contextTokens.remove(size - 1);
    }

    public ContextToken first() {
        return this.contextTokens.get(0);
    }

    /**
     * Drops the current token and also removes the one beneath it, returning that one; for
     * example, [A, B, C] leaves [A] and returns B. With one token or none, nothing changes and
     * null is returned.
     */
    public ContextToken back() {
        int size = this.contextTokens.size();
        if (size <= 1) {
            return null;
        }

        contextTokens.remove(size - 1);

        // also remove and return the previous token
        return contextTokens.remove(size - 2);
    }

    /**
     * Walks down from the top, prepending each token, until one of type until is found; that token
     * and then first() are prepended. For example, [A, B(until), C, D] gives [A, B, C, D]. If no
     * token matches, all tokens are returned with no extra first token.
     */
    public List<ContextToken> getContextTokens(ContextTokenType until) {
        List<ContextToken> contextTokens = new ArrayList<ContextToken>();

        for (int i = this.contextTokens.size() - 1; i >= 0; i--) {
            ContextToken contextToken = this.contextTokens.get(i);
            if (contextToken.getType() == until) {
                contextTokens.add(0, contextToken);
                contextTokens.add(0, first());
                break;
            }
            contextTokens.add(0, contextToken);
        }
        return contextTokens;
    }

    public void popuntil(ContextToken until) {
        // indexOf matches by ContextToken.equals, that is, the same type and user object.
        // Everything from the match to the top is removed, including the match itself; with no
        // match, Math.max turns -1 into 0 and the whole stack is cleared.
        int index = this.contextTokens.indexOf(until);
        for (int i = this.contextTokens.size() - 1; i >= Math.max(index, 0); i--) {
            this.contextTokens.remove(i);
        }
    }

    public boolean isEmpty() {
        return contextTokens.isEmpty();
    }

    public ContextTokenType currentType() {
        return contextTokens.isEmpty() ? null : current().getType();
    }

    public ContextToken current() {
        return contextTokens.isEmpty() ? null : contextTokens.get(contextTokens.size() - 1);

    }

    public void clear() {
        contextTokens.clear();
    }
}
