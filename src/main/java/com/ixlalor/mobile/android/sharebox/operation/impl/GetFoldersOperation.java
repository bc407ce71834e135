package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Operation used to find all the recursive folders children of a parent folder, whatever the level
 * of sub-folder, ensuring that tree hierarchy is done server-side.
 */
public class GetFoldersOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    public GetFoldersOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String connection) {
        TypeToken<List<Item>> mapTypeToken = new TypeToken<List<Item>>() {
        };
        List<Item> folders;
        try {
            folders = beanJsonTransformer.transform(connection, mapTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item list", e);
            folders = Collections.emptyList();
        }

        return folders;
    }
}
