package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.SearchItemsResult;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;

/**
 * The operation uses automatically the {@code beanJsonTransformer} and {@code advHttpRequester} fields to transform the object to json and make
 * the http request. All operations managed by the {@link OperationExecutorService} will have their {@code beanJsonTransformer} and
 * {@code advHttpRequester} fields set automatically when pushing them in the execution queue. If you want to use the operations out of the
 * {@link OperationExecutorService} , don't forget to set the two fields.
 */
public class SearchItemsOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;

    public SearchItemsOperation(String resourceUri) {
        super(resourceUri);
    }

    /**
     * The declared return type is Object because a success gives a SearchItemsResult while a
     * failure gives a List. Callers must check the type before casting.
     */
    @Override
    protected Object onSuccessResponse(String jsonBody) {
        try {
            return beanJsonTransformer.transform(jsonBody, new TypeToken<SearchItemsResult>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item list", e);
            // This failure value is an empty List, not an empty SearchItemsResult.
            return Collections.emptyList();
        }
    }

}
