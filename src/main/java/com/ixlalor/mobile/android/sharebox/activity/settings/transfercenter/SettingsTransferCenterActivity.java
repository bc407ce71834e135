/*
 * Declares the transfer center screen, handing SettingsTransferCenterFragment and the transfer
 * center title to BaseSettingsActivity's constructor.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.settings.BaseSettingsActivity;

public class SettingsTransferCenterActivity extends BaseSettingsActivity {
    public SettingsTransferCenterActivity() {
        super(SettingsTransferCenterFragment.class, R.string.TRANSFER_CENTER);
    }
}
