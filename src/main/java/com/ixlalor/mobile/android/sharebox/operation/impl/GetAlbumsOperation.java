/*
 * Reads a JSON array of albums from the given URL into a List of Album, falling back to an empty
 * list when parsing fails. GetAlbumsWithChildrenOperation reuses this parsing and changes only the
 * requested media type.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Operation used to find all the recursive albums children of a parent album.
 */
public class GetAlbumsOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    /**
     * Public filter tokens for callers; several can be combined with FILTER_SEPARATOR.
     */
    public static final String SMALL_PICS_FILTER = "small";
    public static final String SMALL_ALBUM_FILTER = "album";
    public static final String BYTYPE_FILTER = "bitmap";

    /**
     * Joins filter tokens into one value, e.g. "small" + "," + "album" gives "small,album".
     */
    public static final String FILTER_SEPARATOR = ",";

    public GetAlbumsOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String body) {
        TypeToken<List<Album>> albumTypeToken = new TypeToken<List<Album>>() {
        };
        List<Album> albums;
        try {
            albums = beanJsonTransformer.transform(body, albumTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to album list", e);
            // Parse failures become an immutable empty list, so callers cannot tell them apart
            // from a server that returned no albums.
            albums = Collections.emptyList();
        }
        return albums;
    }

}
