/*
 * Posts a list of item fingerprints as JSON to the given resource. On success it hands back the
 * same list it sent, not anything read from the response.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemFingerprint;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

import java.util.List;

public class SendInstantUploadFingerprintsOperation extends PostJsonHttpOperation {
    private final List<ItemFingerprint> itemFingerprints;

    public SendInstantUploadFingerprintsOperation(final String resourceUri, final List<ItemFingerprint> itemFingerprints) {
        super(resourceUri);
        this.itemFingerprints = itemFingerprints;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String jsonBody() {
        try {
            // A transform failure is logged as a warning and yields a null body instead of an
            // exception.
            return this.beanJsonTransformer.transform(this.itemFingerprints);
        } catch (JsonTransformerException e) {
            ShareBoxLogger.w(this, "error while transforming item's fingerprints into json", e);
            return null;
        }
    }

    /**
     * The response body is never read; the returned value is the same list object that was passed
     * to the constructor.
     */
    @Override
    protected Object onSuccessResponse(HttpRequest request) {
        return this.itemFingerprints;
    }
}
