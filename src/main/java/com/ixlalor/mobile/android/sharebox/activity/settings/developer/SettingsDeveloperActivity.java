/*
 * Developer settings screen that hosts SettingsDeveloperFragment through BaseSettingsActivity,
 * titled with APP_NAME unless EXTRA_TITLE overrides it.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.developer;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.settings.BaseSettingsActivity;

/**
 * SettingsDeveloperActivity
 */
public class SettingsDeveloperActivity extends BaseSettingsActivity {

	/**
	 * Constructor
	 */
	public SettingsDeveloperActivity() {
		super(SettingsDeveloperFragment.class, R.string.APP_NAME);
	}

}
