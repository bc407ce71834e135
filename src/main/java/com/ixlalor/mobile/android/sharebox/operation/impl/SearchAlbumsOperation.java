package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;
import java.util.List;

/**
 * The operation uses automatically the {@code beanJsonTransformer} and {@code advHttpRequester} fields to transform the object to json and make
 * the http request. All operations managed by the {@link OperationExecutorService} will have their {@code beanJsonTransformer} and
 * {@code advHttpRequester} fields set automatically when pushing them in the execution queue. If you want to use the operations out of the
 * {@link OperationExecutorService} , don't forget to set the two fields.
 */
public class SearchAlbumsOperation extends GetJsonHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;

    public SearchAlbumsOperation(String resourceUri) {
        super(resourceUri);
    }

    /**
     * An anonymous TypeToken subclass keeps the List<Album> element type, which would otherwise be
     * erased at runtime.
     */
    @Override
    protected List<Album> onSuccessResponse(String jsonBody) {
        try {
            return beanJsonTransformer.transform(jsonBody, new TypeToken<List<Album>>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to album list", e);
            // A parse failure gives an empty list rather than null, so callers can iterate over
            // the result without a null check. The error is logged.
            return Collections.emptyList();
        }
    }

}
