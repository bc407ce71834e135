/*
 * Reads the user's recent search strings from the given URL as a JSON array into a List of String.
 * A parse failure is logged and returns an immutable empty list.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Operation used to get the list of the last user search request.
 */
public class GetSearchHistoryOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    public GetSearchHistoryOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    protected Object onSuccessResponse(String connection) {
        TypeToken<List<String>> mapTypeToken = new TypeToken<List<String>>() {
        };

        final List<String> lastSearchList;
        try {
            lastSearchList = beanJsonTransformer.transform(connection, mapTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to get search history list", e);
            // Returning early keeps lastSearchList final while still giving callers a non-null
            // list.
            return Collections.emptyList();
        }
        return lastSearchList;
    }
}
