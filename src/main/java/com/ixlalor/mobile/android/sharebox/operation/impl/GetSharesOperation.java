/*
 * Reads the current user's shares from the given URL into a List of Share, asking for the share
 * media type through getAcceptContentType. The public filter tokens and separator are for callers
 * that build the URL's filter parameter. A parse failure is logged and returns an immutable empty
 * list.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Operation used to get all current user shares.
 */
public class GetSharesOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    /**
     * Joins filter tokens, e.g. "older" + "," + "disabled" gives "older,disabled" to cover both
     * kinds.
     */
    public static final String FILTER_SEPARATOR = ",";

    /**
     * Constructs parameter <code>filter</code> used to filter old shares.
     */
    public static final String OLD_SHARES_FILTER = "older";

    /**
     * Constructs parameter <code>filter</code> used to filter disabled shares.
     */
    public static final String DISABLED_SHARES_FILTER = "disabled";

    /**
     * This is the same share media type that GenerateLinkOperation requests.
     */
    private static final String CONTENT_TYPE = "application/vnd.sharebox.share+json";

    public GetSharesOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String body) {
        TypeToken<List<Share>> shareTypeToken = new TypeToken<List<Share>>() {
        };

        final List<Share> shares;
        try {
            shares = beanJsonTransformer.transform(body, shareTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to sharev2 list", e);
            // Callers cannot tell a parse failure from a user with no shares, since both give an
            // empty list.
            return Collections.emptyList();
        }
        return shares;
    }

    @Override
    protected String getAcceptContentType() {
        return CONTENT_TYPE;
    }
}
