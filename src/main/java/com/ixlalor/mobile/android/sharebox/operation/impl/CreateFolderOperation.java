/*
 * Creates a folder under resourceUrl by POSTing a JSON object holding only its name, then parses
 * the response into the Item that describes the new folder.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

public class CreateFolderOperation extends PostJsonHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * The only value sent: the body is an object with the single key "name".
     */
    private String name;

    public CreateFolderOperation(String resourceUrl, String name) {
        super(resourceUrl);
        this.name = name;
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        try {
            // The response is read as UTF-8 and parsed into one Item; a parse failure is logged
            // and returns null.
            return beanJsonTransformer.transform(httpRequest.body("UTF-8"), new TypeToken<Item>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item", e);
        }
        return null;
    }

    @Override
    protected String jsonBody() {
        try {
            // The flat array is a key and its value, giving one "name" entry.
            return beanJsonTransformer.transform(map(new String[]{"name", name}));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming " + name + " into json", e);
        }
        return null;
    }

}
