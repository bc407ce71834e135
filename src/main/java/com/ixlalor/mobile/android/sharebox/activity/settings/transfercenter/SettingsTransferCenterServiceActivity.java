/*
 * Hosts SettingsTransferCenterServiceFragment for the per-item list, passing 0 instead of a string
 * resource as the title to BaseSettingsActivity.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import com.ixlalor.mobile.android.sharebox.activity.settings.BaseSettingsActivity;

/**
 * Lists item of a transfercenter service.
 */
public class SettingsTransferCenterServiceActivity extends BaseSettingsActivity {

    public SettingsTransferCenterServiceActivity() {
        super(SettingsTransferCenterServiceFragment.class, 0);
    }
}
