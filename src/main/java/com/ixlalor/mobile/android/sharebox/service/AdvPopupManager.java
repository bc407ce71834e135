/*
 * Turns two server error codes into warning dialogs; any other code is left to the caller.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.support.v4.app.FragmentActivity;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;

public class AdvPopupManager {

    private final PreferencesService preferencesService;

    public AdvPopupManager(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    /**
     * Returns true only when a dialog was shown, so the caller can skip its own error handling.
     * Payment-required cites the website string, and over-storage cites the configured secure size
     * in GB. The tags name the dialog in the support fragment manager.
     */
    public boolean warning(FragmentActivity context, ErrorCodeUtils.ErrorCode errorCode) {
        if (errorCode == ErrorCodeUtils.ErrorCode.PAYMENT_REQUIRED) {
            BasicDialogFragment.warning(context.getString(R.string.PAYMENT_REQUIRED_UNAVAILABLE, context.getString(R.string.WEBSITE)))
                    .show(context.getSupportFragmentManager(), "payment_required");
            return true;
        } else if (errorCode == ErrorCodeUtils.ErrorCode.OVERSTORAGE) {
            BasicDialogFragment.warning(context.getString(R.string.OVERSTORAGE_UNAVAILABLE, "" + preferencesService.getConfig().secureSizeInGb()))
                    .show(context.getSupportFragmentManager(), "overstorage");
            return true;

        }
        return false;
    }

}
