/*
 * Produces Google Cast device authentication info by asking the operation service for an
 * access-token URL asynchronously. On success it wraps the URL in a
 * DeviceAuthenticatorInformation, adds the stored crypto key as passphrase when one exists, and
 * hands it to the callback. On failure it logs the error and signals failure. Either callback runs
 * from the operation listener after the operation ends, not within
 * generateDeviceAuthenticationInfo.
 */
package com.ixlalor.mobile.android.sharebox.cast;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;

public class ShareboxGoogleCastAuthenticator implements GoogleCastManager.GoogleCastAuthenticator {

    private final OperationService operationService;
    private final PreferencesService preferenceService;

    public ShareboxGoogleCastAuthenticator(final OperationService operationService,
            final PreferencesService preferenceService) {
        this.operationService = operationService;
        this.preferenceService = preferenceService;
    }

    @Override
    public void generateDeviceAuthenticationInfo(final GoogleCastManager.DeviceAuthenticationInfoCallback callback) {
        operationService.generateGoogleCastAccessTokenUrl(new BaseOperationResultListener<String>() {

            @Override
            public void operationFinished(final Operation operation, final String result) {
                // The base listener handling runs before the info is built and the callback fires.
                super.operationFinished(operation, result);
                ShareBoxLogger.d(ShareboxGoogleCastAuthenticator.this, "Google Cast access token url generated");
                final GoogleCastManager.DeviceAuthenticatorInformation info =
                        new GoogleCastManager.DeviceAuthenticatorInformation(result);
                // Without a stored crypto key, the info is delivered with no passphrase set.
                if (preferenceService.hasCryptoKey()) {
                    info.setKeyPassphrase(preferenceService.getCryptoKey());
                }
                callback.onDeviceAuthenticationInfoGenerated(info);
            }

            @Override
            public void operationFailed(final Operation operation, final OperationException error) {
                super.operationFailed(operation, error);
                ShareBoxLogger.e(ShareboxGoogleCastAuthenticator.this,
                        "Error while generating access token url for Google Cast", error);
                // The callback receives no error detail; the exception only reaches the log.
                callback.onDeviceAuthenticationInfoGenerationFailed();
            }

        });
    }
}
