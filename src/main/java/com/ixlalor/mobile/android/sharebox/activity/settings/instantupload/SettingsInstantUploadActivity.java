/*
 * Hosts the instant-upload settings screen. onCreate sets the action bar's up arrow and title,
 * inflates the layout, and then places one SettingsInstantUploadFragment in the content area under
 * the tag "instantupload". Pressing the up arrow closes the activity.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.instantupload;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Activity for the settings of InstantUpload.
 */
public class SettingsInstantUploadActivity extends BaseShareboxActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initializeActionBar();
        setContentView(R.layout.activity_settings_instant_upload);

        setupFragment();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base activity handles the item first; only items it does not consume reach the home
        // check.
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
        SettingsInstantUploadFragment settingsGalleryFragment = (SettingsInstantUploadFragment) getSupportFragmentManager()
                .findFragmentByTag("instantupload");

        // Because of setRetainInstance(true), the fragment survives activity recreation and stays
        // registered under its tag. It is then reattached instead of a second copy being added.
        if (settingsGalleryFragment == null) {
            settingsGalleryFragment = (SettingsInstantUploadFragment) Fragment.instantiate(this,
                    SettingsInstantUploadFragment.class.getName());
            settingsGalleryFragment.setRetainInstance(true);

            fragmentTransaction.add(android.R.id.content, settingsGalleryFragment, "instantupload");
        } else {
            fragmentTransaction.attach(settingsGalleryFragment);
        }

        fragmentTransaction.commit();
    }

    private void initializeActionBar() {
        // With the up arrow enabled, the bar sends android.R.id.home, which onOptionsItemSelected
        // handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.INSTANT_UPLOAD);
    }
}
