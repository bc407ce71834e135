/*
 * Requests one item with the item media type, parses the body into an Item and calls fillCreator
 * on it before returning it. When parsing fails, the error is logged and null is returned, so
 * callers must check for null.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

/**
 * Operation used to get metadata information o an item/album.
 */
public class GetItemMetadataOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    private static final String CONTENT_TYPE = "application/vnd.sharebox.item+json";

    public GetItemMetadataOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String body) {
        Item item;
        TypeToken<Item> itemTypeToken = new TypeToken<Item>() {
        };
        try {
            item = beanJsonTransformer.transform(body, itemTypeToken);
            // This line runs only when transform did not throw, so every item returned from here
            // has had fillCreator applied.
            item.fillCreator();
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item properties", e);
            // Resetting to null keeps the method's result null on any parse failure.
            item = null;
        }
        return item;
    }

    @Override
    protected String getAcceptContentType() {
        return CONTENT_TYPE;
    }
}
