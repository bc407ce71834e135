package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * Search contacts. The operation uses automatically the {@code beanJsonTransformer} and {@code advHttpRequester} fields to transform the object
 * to json and make the http request. All operations managed by the {@link OperationExecutorService} will have their
 * {@code beanJsonTransformer} and {@code advHttpRequester} fields set automatically when pushing them in the execution queue. If you want to
 * use the operations out of the {@link OperationExecutorService} , don't forget to set the two fields.
 */
public class SearchContactOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 3443661465892231850L;

    public SearchContactOperation(String resourceUri) {
        super(resourceUri);
    }

    /**
     * The JSON array is decoded into SBContact beans. The TypeToken keeps the generic element type
     * at runtime.
     */
    @Override
    protected List<SBContact> onSuccessResponse(String jsonBody) {
        try {
            return beanJsonTransformer.transform(jsonBody, new TypeToken<List<SBContact>>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to SearchContact list", e);
            // On a parse failure this returns an empty immutable list, which callers cannot add
            // to; the error is logged.
            return Collections.emptyList();
        }
    }

}
