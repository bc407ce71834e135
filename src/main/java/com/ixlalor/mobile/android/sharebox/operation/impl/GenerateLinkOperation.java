/*
 * Fetches a share link for an item and parses the JSON body into a single ItemLink. The overridden
 * getAcceptContentType hook supplies the share media type instead of the parent's default. When
 * parsing fails, the error is logged and null is returned.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

/**
 * Operation used to generate a link vnd.sharebox.share+json for an item.
 * 
 */
public class GenerateLinkOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    /**
     * This is the same media type string that GetSharesOperation returns from its hook.
     */
    private static final String CONTENT_TYPE = "application/vnd.sharebox.share+json";

    public GenerateLinkOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String body) {
        // The anonymous TypeToken subclass keeps the generic type at runtime, so the transformer
        // knows to build an ItemLink.
        TypeToken<ItemLink> albumItemsTypeToken = new TypeToken<ItemLink>() {
        };
        ItemLink link;
        try {
            link = beanJsonTransformer.transform(body, albumItemsTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item link", e);
            // A failed parse yields null, never a partial object, so callers must handle null.
            return null;
        }
        return link;
    }

    @Override
    protected String getAcceptContentType() {
        return CONTENT_TYPE;
    }
}
