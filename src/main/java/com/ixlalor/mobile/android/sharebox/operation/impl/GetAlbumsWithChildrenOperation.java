package com.ixlalor.mobile.android.sharebox.operation.impl;

/**
 * Operation used to find all the recursive albums children of a parent album, using the
 * "vnd.sharebox.gallery+json" content type to get the chidren populated field.
 * 
 * @see GetAlbumsOperation
 */
public class GetAlbumsWithChildrenOperation extends GetAlbumsOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    private static final String CONTENT_TYPE = "application/vnd.sharebox.gallery+json";

    public GetAlbumsWithChildrenOperation(final String url) {
        super(url);
    }

    @Override
    protected String getAcceptContentType() {
        return CONTENT_TYPE;
    }
}
