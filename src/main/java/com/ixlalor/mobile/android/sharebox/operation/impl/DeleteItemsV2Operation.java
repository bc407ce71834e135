/*
 * Deletes several items in one POST that sends their ids as JSON, and returns the list of integer
 * ids parsed from the response.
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

public class DeleteItemsV2Operation extends PostJsonHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * Only the items' ids are sent, as converted by ItemUtils.toItemIds.
     */
    private Collection<Item> items;

    public DeleteItemsV2Operation(String resourceUrl, final Collection<Item> items) {
        super(resourceUrl);
        this.items = items;
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        try {
            // The response is read as UTF-8 and parsed as a JSON list of integers; a parse failure
            // is logged and yields null.
            return beanJsonTransformer.transform(httpRequest.body("UTF-8"), new TypeToken<List<Integer>>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item ids", e);
        }
        return null;
    }

    @Override
    protected String jsonBody() {
        try {
            // A transform failure is logged with the items and leaves the body null.
            return beanJsonTransformer.transform(ItemUtils.toItemIds(items));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming " + items + " into json", e);
        }
        return null;
    }
}
