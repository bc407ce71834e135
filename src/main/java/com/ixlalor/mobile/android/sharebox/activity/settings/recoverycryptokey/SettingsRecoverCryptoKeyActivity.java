/*
 * Declares the settings screen that hosts SettingsRecoverCryptoKeyFragment, handing that fragment
 * class and the recover-crypto-key title to BaseSettingsActivity's constructor.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.recoverycryptokey;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.settings.BaseSettingsActivity;

public class SettingsRecoverCryptoKeyActivity extends BaseSettingsActivity {

    public SettingsRecoverCryptoKeyActivity() {
        super(SettingsRecoverCryptoKeyFragment.class, R.string.SETTINGS_RECOVER_CRYPTOKEY);
    }
}
