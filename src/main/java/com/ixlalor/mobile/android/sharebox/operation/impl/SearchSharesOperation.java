package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Search shares. The operation uses automatically the {@code beanJsonTransformer} and {@code advHttpRequester} fields to transform the object
 * to json and make the http request. All operations managed by the {@link OperationExecutorService} will have their
 * {@code beanJsonTransformer} and {@code advHttpRequester} fields set automatically when pushing them in the execution queue. If you want to
 * use the operations out of the {@link OperationExecutorService} , don't forget to set the two fields.
 */
public class SearchSharesOperation extends GetJsonHttpOperation {
    private static final String CONTENT_TYPE = "application/vnd.sharebox.share+json";

    private static final long serialVersionUID = 3443661465892231850L;

    public SearchSharesOperation(String resourceUri) {
        super(resourceUri);
    }

    /**
     * Each element of the JSON array is decoded into a Share bean. The TypeToken keeps the
     * List<Share> type at runtime.
     */
    @Override
    protected List<Share> onSuccessResponse(String jsonBody) {
        try {
            return beanJsonTransformer.transform(jsonBody, new TypeToken<List<Share>>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to sharev2 list", e);
            // Callers receive an empty list instead of null when the body cannot be parsed.
            return Collections.emptyList();
        }
    }

    /**
     * Only the Accept type is overridden, so the server returns the share representation this
     * parser expects.
     */
    @Override
    protected String getAcceptContentType() {
        return CONTENT_TYPE;
    }

}
