/*
 * Hosts SettingsGalleryFragment full-screen under the gallery settings title and closes when the
 * action-bar home button is pressed. As on the FAQ screen, the fragment is looked up by tag first,
 * and it is created, retained and added only when absent.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Activity to manage the Images/Gallery fragment.
 *
 */
public class SettingsGalleryActivity extends BaseShareboxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindServices();
        initializeActionBar();

        setContentView(R.layout.activity_settings_gallery);

        bindViews();

        setupFragment();
    }

    /**
     * This screen has no inner navigation state, so home just closes the activity.
     */
    void onMenuHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent's handling wins; only the home item is handled here, and anything else is
        // reported as unhandled.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            onMenuHome();
        } else {
            return false;
        }
        return true;
    }

    void setupFragment() {
        final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

        // Reuses the fragment the manager still holds under "settingsgallery"; creating one on
        // every pass would add a second copy into android.R.id.content.
        SettingsGalleryFragment gallerySettingsFragment = (SettingsGalleryFragment) getSupportFragmentManager().findFragmentByTag(
                "settingsgallery");
        if (gallerySettingsFragment == null) {
            gallerySettingsFragment = (SettingsGalleryFragment) Fragment.instantiate(this,
                    SettingsGalleryFragment.class.getName());
            gallerySettingsFragment.setRetainInstance(true);
            tx.add(android.R.id.content, gallerySettingsFragment, "settingsgallery");
        } else {
            tx.attach(gallerySettingsFragment);
        }

        tx.commit();
    }

    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.SETTINGS_GALLERY);
    }

    private void bindServices() {}

    private void bindViews() {}
}
