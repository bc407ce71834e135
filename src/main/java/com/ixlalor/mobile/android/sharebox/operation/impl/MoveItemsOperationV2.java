/*
 * Moves items under a new parent by POSTing a JSON object that names the destination id and the
 * items' ids. The server's reply is parsed into a List of Item, and fillCreator is called on each
 * before it is returned. A serialization failure makes jsonBody return null, and a parse failure
 * makes onSuccessResponse return null. Both fields are set once in the constructor and read later,
 * when the parent asks for the body.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

import java.util.Collection;
import java.util.List;

/**
 * Operation used to move items to a new parent server side.
 */
public class MoveItemsOperationV2 extends PostJsonHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * These fields are assigned only in the constructor, although they are not final.
     */
    private long newParentItemId;
    private Collection<Item> items;

    public MoveItemsOperationV2(final String resourceUrl, final Collection<Item> items, final long newParentItemId) {
        super(resourceUrl);
        this.newParentItemId = newParentItemId;
        this.items = items;
    }

    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        // The whole body is read as UTF-8 before parsing, and no abort check is made afterwards.
        String connection = request.body(HttpRequest.CHARSET_UTF8);

        final List<Item> newItems;
        try {
            TypeToken<List<Item>> itemDetailsTypeToken = new TypeToken<List<Item>>() {
            };
            newItems = beanJsonTransformer.transform(connection, itemDetailsTypeToken);

            // This runs only after a successful parse, so each returned item has had fillCreator
            // applied.
            for (final Item item : newItems) {
                item.fillCreator();
            }
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item ids", e);
            // Null marks a parse failure, which lets callers tell it apart from an empty list of
            // moved items.
            return null;
        }

        return newItems;
    }

    @Override
    protected String jsonBody() {
        try {
            // map takes alternating keys and values, e.g. destination 42 and items holding the ids
            // ItemUtils derives from the collection.
            final String jsonBody = beanJsonTransformer.transform(map(
                    "destination", newParentItemId,
                    "items", ItemUtils.toItemIds(items)));
            return jsonBody;
        } catch (final JsonTransformerException e) {
            // The warning embeds the items collection's toString, and null tells the parent that
            // no body could be built.
            ShareBoxLogger.w(this, "error while transforming " + items + " into json", e);
            return null;
        }
    }
}
