/*
 * Hosts the news screen. It sets the action bar title and up arrow, inflates its layout, and
 * places one NewsFragment under the tag "changelogs", keeping a reference in newsFragment. Back
 * presses go to that fragment first, and the up arrow closes the activity.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * News activity
 */
public class SettingsNewsActivity extends BaseShareboxActivity {

    /**
     * Set by setupFragment during onCreate and read by onBackPressed, so it always refers to the
     * fragment being shown.
     */
    private NewsFragment newsFragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initializeActionBar();
        setContentView(R.layout.activity_news);
        setupFragment();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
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
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag("changelogs");

        // A retained fragment from before recreation is found by its tag and reattached, so no
        // duplicate is added.
        if (newsFragment == null) {
            newsFragment = (NewsFragment) Fragment.instantiate(this, NewsFragment.class.getName());
            newsFragment.setRetainInstance(true);
            fragmentTransaction.add(android.R.id.content, newsFragment, "changelogs");
        } else {
            fragmentTransaction.attach(newsFragment);
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {

        // Default back handling runs only when the fragment reports that it did not consume the
        // press.
        if (!newsFragment.onBackPressed()) {
            super.onBackPressed();
        }

    }

    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.NEWS);
    }
}
