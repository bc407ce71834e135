/*
 * Fetches an item's properties grouped into categories by asking for the categorized-properties
 * media type. The body is parsed into an ItemPropertiesCategory array. Callers receive that array
 * as an Object, or null when parsing fails.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemPropertiesCategory;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

/**
 * Operation used to get metadata information on an item/album, in sub-classified categories.
 */
public class GetItemPropertiesOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    /**
     * Returned by getAcceptContentType, so the server answers with categories instead of a flat
     * item.
     */
    private static final String CONTENT_TYPE = "application/vnd.sharebox.categorized-properties+json";

    public GetItemPropertiesOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String body) {
        ItemPropertiesCategory[] propertiesCategories;
        // An array token, not a List, is used here, so callers must cast the result to
        // ItemPropertiesCategory[] and not to a List.
        TypeToken<ItemPropertiesCategory[]> propsTypeToken = new TypeToken<ItemPropertiesCategory[]>() {
        };
        try {
            propertiesCategories = beanJsonTransformer.transform(body, propsTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item properties categories", e);
            // A parse failure yields null, which callers must handle before iterating.
            propertiesCategories = null;
        }
        return propertiesCategories;
    }

    @Override
    protected String getAcceptContentType() {
        return CONTENT_TYPE;
    }
}
