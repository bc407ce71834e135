package com.ixlalor.mobile.android.sharebox.operation.impl;

/**
 * Operation used to retrieve the items having geo information and that can be displayed in a map.
 */
public class GetAlbumItemsWithGeoOperation extends GetItemsOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    public GetAlbumItemsWithGeoOperation() {
        // Fixed path: the geo items are fetched from "/item/geo" and parsed exactly as in
        // GetItemsOperation.
        super("/item/geo");
    }
}
