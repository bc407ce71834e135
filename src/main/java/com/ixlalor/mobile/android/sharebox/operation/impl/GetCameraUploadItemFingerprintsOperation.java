/*
 * Reads a JSON array of item fingerprints from the given URL into a List of ItemFingerprint.
 * Unlike most list operations in this package, a parse failure here returns null instead of an
 * empty list.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemFingerprint;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.List;

/**
 * Operation used to find the fingerprints of the user's camera upload items.
 */
public class GetCameraUploadItemFingerprintsOperation extends GetJsonHttpOperation {

    public GetCameraUploadItemFingerprintsOperation(final String url) {
        super(url);
    }

    @Override
    protected Object onSuccessResponse(String body) {
        // The anonymous TypeToken keeps List<ItemFingerprint> available at runtime for the
        // transformer.
        TypeToken<List<ItemFingerprint>> mapTypeToken = new TypeToken<List<ItemFingerprint>>() {
        };
        List<ItemFingerprint> itemFingerprints;
        try {
            itemFingerprints = beanJsonTransformer.transform(body, mapTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to item fingerprints", e);
            // Returning null, not an empty list, lets a parse failure be told apart from an empty
            // JSON array.
            itemFingerprints = null;
        }

        return itemFingerprints;
    }
}
