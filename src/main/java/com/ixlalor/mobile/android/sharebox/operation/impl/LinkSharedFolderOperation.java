/*
 * POSTs an empty body to the given URL and parses the response into a LinkSharedFolderResult. The
 * method returns null when the operation was aborted after the body was read, and also when
 * parsing fails.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.LinkSharedFolderResult;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

/**
 * Import a folder into the user account.
 */
public class LinkSharedFolderOperation extends PostJsonHttpOperation {

    /**
     * @param url
     *            url
     */
    public LinkSharedFolderOperation(final String url, final String name, final String parentId) {
        super(url);
    }

    @Override
    protected LinkSharedFolderResult onSuccessResponse(HttpRequest request) {
        // Reading the whole body before checking for an abort means an abort during the transfer
        // still discards the result.
        String response = request.body(HttpRequest.CHARSET_UTF8);

        if (isAborted()) {
            return null;
        }

        final LinkSharedFolderResult result;
        try {
            // The TypeToken is created inline, and its anonymous subclass carries the result type
            // to the transformer.
            result = beanJsonTransformer.transform(response, new TypeToken<LinkSharedFolderResult>() {
            });
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to link shared folder result", e);
            // Null covers both a parse failure and the abort case above, so callers cannot tell
            // them apart.
            return null;
        }

        return result;
    }

    @Override
    protected String jsonBody() {
        // Ensure that body http request is empty
        return "";
    }

}
