/*
 * Hosts FaqFragment full-screen and routes back and action-bar home presses to it, so an open
 * answer closes back to the question list before the activity itself finishes. The fragment is
 * looked up by its tag before being created, so a retained instance is reattached instead of
 * duplicated.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.faq;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Activity to manage the FAQ fragment.
 *
 */
public class SettingsFaqActivity extends BaseShareboxActivity {

    private FaqFragment faqFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindServices();
        // The action bar is set up before the content view; enabling up navigation shows the home
        // button that onOptionsItemSelected handles.
        initializeActionBar();

        setContentView(R.layout.activity_faq);

        bindViews();

        setupFragment();
    }

    void onMenuHome() {
        if (faqFragment.isAnswerMode()) {
            onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

        // A fragment still registered under this tag, such as one kept across recreation by
        // setRetainInstance, is reattached; otherwise a new one is created and added into the
        // content container.
        faqFragment = (FaqFragment) getSupportFragmentManager().findFragmentByTag("faq");
        if (faqFragment == null) {
            faqFragment = (FaqFragment) Fragment.instantiate(this, FaqFragment.class.getName());
            faqFragment.setRetainInstance(true);
            tx.add(android.R.id.content, faqFragment, "faq");
        } else {
            tx.attach(faqFragment);
        }

        tx.commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance and returns true when it closed an answer; only
        // otherwise does the default back handling run.
        if (!faqFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void initializeActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.FAQ);
    }

    private void bindServices() {}

    private void bindViews() {}
}
