/*
 * Asks the given URL for the camera upload gallery using its own media type and parses the answer
 * into a single Item. A parse failure is logged and returns null, and so can an empty answer,
 * depending on how the transformer treats it.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

/**
 * Operation used to find a camera upload gallery or return an empty result, and get informations
 * about this "special" children album.
 */
public class GetItemSpecialGalleryUploadOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    /**
     * Returned by getAcceptContentType to select the camera upload representation of the item.
     */
    private static final String CONTENT_TYPE = "application/vnd.sharebox.item.camera.upload+json";

    public GetItemSpecialGalleryUploadOperation(final String url) {
        super(url);
    }

    /**
     * The parameter named connection actually holds the response body string.
     */
    @Override
    protected Object onSuccessResponse(String connection) {
        TypeToken<Item> mapTypeToken = new TypeToken<Item>() {
        };
        Item item;
        try {
            item = beanJsonTransformer.transform(connection, mapTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item", e);
            // Null here means the body could not be parsed into an Item.
            item = null;
        }
        return item;
    }

    @Override
    protected String getAcceptContentType() {
        return CONTENT_TYPE;
    }
}
