/*
 * Registers this device's push token with the server. The constructor fixes the resource to
 * /account/device, and jsonBody wraps the token in a one-entry JSON object under "pushIdentifier".
 * getContentType names the push-id media type, and onSuccessResponse reduces the response to
 * request.ok(), which is true only for HTTP 200.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

import java.util.Collections;

public class RegisterForPushNotificationsOperation extends PutJsonHttpOperation {

    private final String fcmToken;
    private static String CONTENT_TYPE = "application/vnd.sharebox.device.pushid+json";

    public RegisterForPushNotificationsOperation(final String fcmToken) {
        super("/account/device");
        this.fcmToken = fcmToken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String jsonBody() {
        try {
            // If the transform fails, a warning is logged and null is returned as the body, so no
            // exception leaves jsonBody.
            return beanJsonTransformer.transform(Collections.singletonMap("pushIdentifier", fcmToken));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming" + fcmToken + " into json", e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        return request.ok();
    }

}
