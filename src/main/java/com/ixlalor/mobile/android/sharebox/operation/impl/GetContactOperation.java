/*
 * Reads a JSON array of contacts from the given URL and returns it as a List of SBContact. The URL
 * decides whether this is a search or a plain listing. A parse failure is logged and turned into
 * an immutable empty list.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Operation used to (via given url):
 * <ol>
 * <li>search a contact on server</li>
 * <li>get list of SerchContact according to the url</li>
 * </ol>
 */
public class GetContactOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    public GetContactOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String connection) {
        TypeToken<List<SBContact>> mapTypeToken = new TypeToken<List<SBContact>>() {
        };
        List<SBContact> SearchContacts;
        try {
            SearchContacts = beanJsonTransformer.transform(connection, mapTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to SearchContact list", e);
            // An empty list is returned for a parse failure, so callers see no contacts instead of
            // an error.
            SearchContacts = Collections.emptyList();
        }

        return SearchContacts;
    }
}
