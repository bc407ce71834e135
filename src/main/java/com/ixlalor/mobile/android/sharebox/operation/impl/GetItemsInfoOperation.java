/*
 * POSTs the ids of the given items as a JSON array and receives their full details back. jsonBody
 * builds the request body from the held collection. onSuccessResponse reads the response, stops if
 * the operation was aborted, then parses a List of Item and calls fillCreator on each one. The
 * result is null when aborted and an empty list when parsing fails.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Operation that get details about a list of items.
 */
public class GetItemsInfoOperation extends PostJsonHttpOperation {
    private static final long serialVersionUID = 694906291378600480L;

    /**
     * Only each item's id is read from this collection, and only inside jsonBody.
     */
    private final Collection<Item> items;

    public GetItemsInfoOperation(final String resourceUrl, final Collection<Item> items) {
        super(resourceUrl);
        this.items = items;
    }

    @Override
    protected String jsonBody() {
        try {
            // Sized to the collection, e.g. three items give three ids in the collection's
            // iteration order, serialized as a three-element array.
            final ArrayList<Object> itemsIds = new ArrayList<Object>(items.size());

            for (final Item item : items) {
                itemsIds.add(item.id);
            }

            final String jsonBody = beanJsonTransformer.transform(itemsIds);
            return jsonBody;
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming items list into json", e);
            // Null signals that no body could be built for the POST.
            return null;
        }
    }

    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        // The body is read fully before the abort check, so an operation aborted during the
        // transfer is discarded here instead of being parsed.
        String response = request.body(HttpRequest.CHARSET_UTF8);

        if (isAborted()) {
            return null;
        }

        final List<Item> detailedItems;
        try {
            final TypeToken<List<Item>> typeToken = new TypeToken<List<Item>>() {
            };
            detailedItems = beanJsonTransformer.transform(response, typeToken);

            for (final Item item : detailedItems) {
                item.fillCreator();
            }
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item list", e);
            // An empty list marks a parse failure and null marks an abort, so callers can tell the
            // two cases apart.
            return Collections.emptyList();
        }

        return detailedItems;
    }

}
