/*
 * Adds one recipient to a share with a JSON PUT and returns the share's updated recipient list.
 * jsonBody builds the payload from the recipient and getContentType supplies a vendor media type
 * for the request. onSuccessResponse parses the response body into a Share and keeps only its
 * recipients.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AddShareRecipientOperation extends PutJsonHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * The media type getContentType gives for the PUT.
     */
    private static String CONTENT_TYPE = "application/vnd.sharebox.share.recipients+json";

    private final ShareRecipient shareRecipient;

    public AddShareRecipientOperation(String resourceUrl, ShareRecipient shareRecipient) {
        super(resourceUrl);
        this.shareRecipient = shareRecipient;
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        // The body is read before the abort check, so an aborted operation still reads the
        // response but then returns null.
        String body = httpRequest.body("UTF-8");
        if (isAborted()) {
            return null;
        }
        try {
            Share share = beanJsonTransformer.transform(body, new TypeToken<Share>() {
            });
            // Only the parsed share's recipients are returned; a parse failure is logged and gives
            // null.
            return share.recipients;
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item list", e);
        }
        return null;
    }

    @Override
    protected String jsonBody() {
        try {
            // Email is always put, even when null; first and last name are added only when set.
            // The map is wrapped in a one-element list, so the body is a JSON array holding a
            // single recipient object.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("email", shareRecipient.email);
            if (shareRecipient.firstName != null) {
                map.put("firstName", shareRecipient.firstName);
            }
            if (shareRecipient.lastName != null) {
                map.put("lastName", shareRecipient.lastName);
            }
            return beanJsonTransformer.transform(Collections.singletonList(map));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming" + shareRecipient + " into json", e);
        }
        // Reached only when the transform fails, so the body is then null.
        return null;
    }

}
