/*
 * Reads a JSON array of items from the given URL into a List of Item and calls fillCreator on each
 * item. A parse failure is logged and returns an immutable empty list.
 * GetAlbumItemsWithGeoOperation reuses this logic with a fixed path.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Operation used to get all the items of an album.
 * 
 * @see GetAlbumItemsByMonthOperation
 */
public class GetItemsOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    public GetItemsOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    protected Object onSuccessResponse(String body) {
        final List<Item> items;
        try {
            final TypeToken<List<Item>> typeToken = new TypeToken<List<Item>>() {
            };
            items = beanJsonTransformer.transform(body, typeToken);

            // This loop runs only after a successful parse, so either every returned item has had
            // fillCreator applied or the empty fallback is returned.
            for (final Item item : items) {
                item.fillCreator();
            }
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item list", e);
            // Returning early skips the loop, since no items were built.
            return Collections.emptyList();
        }

        return items;
    }
}
