/*
 * Reads a JSON array of month groups from the given URL and returns it as a List of
 * AlbumItemsByMonth. When the transformer throws, the error is logged and an empty list is
 * returned, so this method itself never gives back null on a parse failure.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Operation used to get all the items of an album, grouped by month.
 */
public class GetAlbumItemsByMonthOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    public GetAlbumItemsByMonthOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String body) {
        // The anonymous subclass captures List<AlbumItemsByMonth> as a runtime type that the
        // transformer can use.
        TypeToken<List<AlbumItemsByMonth>> albumItemsTypeToken = new TypeToken<List<AlbumItemsByMonth>>() {
        };
        List<AlbumItemsByMonth> albumItems;
        try {
            albumItems = beanJsonTransformer.transform(body, albumItemsTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to items by month list", e);
            // Collections.emptyList() is immutable, so a caller that adds to the result on this
            // path gets an UnsupportedOperationException.
            albumItems = Collections.emptyList();
        }

        return albumItems;
    }
}
