package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

/**
 * Rename an item : <code>Item renamedItem = renameItemOperation.execute()</code> The operation uses automatically the {@code beanJsonTransformer}
 * and {@code advHttpRequester} fields to transform the object to json and make the http request. All operations managed by the
 * {@link OperationExecutorService} will have their {@code beanJsonTransformer} and {@code advHttpRequester} fields set automatically when
 * pushing them in the execution queue. If you want to use the operations out of the {@link OperationExecutorService} , don't forget to set
 * the two fields.
 */
public class RenameItemOperation extends PutJsonHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;
    private static String CONTENT_TYPE = "application/vnd.sharebox.rename+json";

    private String newItemName;

    public RenameItemOperation(final String resourceUri, final String newItemName) {
        super(resourceUri);
        this.newItemName = newItemName;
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
    protected Item onSuccessResponse(HttpRequest request) {
        try {
            // The body is decoded as UTF-8 whatever charset the response declares, and a new
            // anonymous TypeToken keeps the generic type Item for the transformer.
            Item renamedItem = beanJsonTransformer.transform(request.body("UTF-8"), new TypeToken<Item>() {
            });
            // Creator details are filled in before the item is returned, so callers receive a
            // complete Item rather than the raw parsed one.
            renamedItem.fillCreator();
            return renamedItem;
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item", e);
            // A body that cannot be parsed gives null, not an exception, so callers must check for
            // null.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String jsonBody() {
        try {
            // The name is sent as the JSON value under the key "name". The map helper is given
            // alternating key and value entries.
            return beanJsonTransformer.transform(map(new String[]{"name", newItemName}));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming" + newItemName + " into json", e);
            return null;
        }
    }

}
