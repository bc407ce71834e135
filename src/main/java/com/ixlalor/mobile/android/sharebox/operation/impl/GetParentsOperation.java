/*
 * Reads the parents of an item as a JSON array into a List of Item, or an immutable empty list
 * when parsing fails. Unlike GetItemsOperation, fillCreator is not called on the parsed items.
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
 * Operation used to find the parents of an item.
 */
public class GetParentsOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    public GetParentsOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    protected Object onSuccessResponse(String connection) {
        TypeToken<List<Item>> mapTypeToken = new TypeToken<List<Item>>() {
        };
        List<Item> parents;
        try {
            parents = beanJsonTransformer.transform(connection, mapTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item list", e);
            // An empty result here means a parse failure, but callers see it the same way as an
            // item with no parents.
            parents = Collections.emptyList();
        }

        return parents;
    }
}
