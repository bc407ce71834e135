/*
 * Fetches the app configuration from the relative "config" resource and parses the JSON body into
 * a Config object.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

public class ConfigOperation extends GetJsonHttpOperation {

    private static final long serialVersionUID = 3443661465892231850L;

    public ConfigOperation() {
        super("config");
    }

    @Override
    protected Object onSuccessResponse(String responseBody) {
        // The raw body is logged at debug level before parsing.
        ShareBoxLogger.d(this, "config // " + responseBody);
        try {
            // A parse failure is logged and yields null, so callers must handle a missing Config.
            return beanJsonTransformer.transform(responseBody, new TypeToken<Config>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to config", e);
        }
        return null;
    }

}
