/*
 * Hosts the pin code lock settings. onCreate configures the action bar, inflates the layout, and
 * places one retained SettingsPinCodeFragment under the tag "settingsgallery", reusing it if it
 * already exists. Pressing the up arrow finishes the activity.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.pincode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

public class SettingsPinCodeActivity extends BaseShareboxActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initializeActionBar();
        setContentView(R.layout.activity_settings_pincode);
        setupFragment();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base activity gets the first chance at any menu item; home is handled here only if
        // the base activity declines it.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            onMenuHome();
            return true;
        }

        return false;
    }

    void onMenuHome() {
        finish();
    }

    void setupFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        SettingsPinCodeFragment settingsGalleryFragment = (SettingsPinCodeFragment) getSupportFragmentManager()
                .findFragmentByTag("settingsgallery");

        // Because the fragment is retained, after recreation it is still registered under its tag.
        // It is reattached rather than added again, which avoids two stacked copies.
        if (settingsGalleryFragment == null) {
            settingsGalleryFragment = (SettingsPinCodeFragment) Fragment.instantiate(this,
                    SettingsPinCodeFragment.class.getName());
            settingsGalleryFragment.setRetainInstance(true);

            fragmentTransaction.add(android.R.id.content, settingsGalleryFragment, "settingsgallery");
        } else {
            fragmentTransaction.attach(settingsGalleryFragment);
        }

        fragmentTransaction.commit();
    }

    private void initializeActionBar() {
        // Enabling the up arrow makes the bar deliver android.R.id.home to onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.PINCODE_LOCK);
    }

}
