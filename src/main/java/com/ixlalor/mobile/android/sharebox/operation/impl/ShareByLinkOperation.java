/*
 * Creates a share link for an item or an album. The ShareByLinkCreation is posted as JSON to the
 * given resource, the media type is picked from the ShareLinkType, and the UTF-8 response body is
 * parsed into an ItemLink. Serialization and parse failures are logged and become a null body or a
 * null result instead of an exception.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

/**
 * Share an item by link.
 */
public class ShareByLinkOperation extends PostJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;
    private static final String CONTENT_TYPE_ITEM = "application/vnd.sharebox.share.link+json";
    private static final String CONTENT_TYPE_ALBUM = "application/vnd.sharebox.share.albumlink+json";

    private final ShareByLinkCreation shareByLinkCreation;
    private final ShareLinkType shareLinkType;

    /**
     * Selects which link media type getContentType sends.
     */
    public enum ShareLinkType {
        ITEM, ALBUM
    };

    public ShareByLinkOperation(final String resourceUri, final ShareByLinkCreation shareByLinkCreation, final ShareLinkType shareLinkType) {
        super(resourceUri);
        this.shareByLinkCreation = shareByLinkCreation;
        this.shareLinkType = shareLinkType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getContentType() {
        // Only ITEM picks the item link type. ALBUM, and also a null shareLinkType, fall through
        // to the album type, so ShareLinkType.ALBUM sends
        // application/vnd.sharebox.share.albumlink+json.
        return shareLinkType == ShareLinkType.ITEM ? CONTENT_TYPE_ITEM : CONTENT_TYPE_ALBUM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        try {
            // The body is decoded explicitly as UTF-8 rather than with a charset taken from the
            // response headers.
            return beanJsonTransformer.transform(request.body("UTF-8"), new TypeToken<ItemLink>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to share", e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String jsonBody() {
        try {
            return beanJsonTransformer.transform(shareByLinkCreation);
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming " + shareByLinkCreation + " into json", e);
            return null;
        }
    }

}
