/*
 * Shows a slideshow by hosting a DiaporamaFragment and passing it the DiaporamaSource it should
 * display. The source comes from the launching intent's EXTRA_SOURCE extra, and after recreation
 * the copy kept under BUNDLE_SOURCE replaces it. It reaches the fragment as the
 * "BUNDLE_KEY_SOURCE" argument. A new intent delivered to a running instance swaps in its source
 * and rebuilds the fragment. Touch events are handed to the fragment before normal dispatch.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.ixlalor.mobile.android.sharebox.activity.FragmentWrapperActivity;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;

public class DiaporamaActivity extends FragmentWrapperActivity<DiaporamaFragment> {
    public static final String EXTRA_SOURCE = "EXTRA_SOURCE";

    public static final String BUNDLE_SOURCE = "source";

    private DiaporamaSource source;

    public DiaporamaActivity() {
        super(DiaporamaFragment.class, false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar overlay has to be requested before the superclass builds the window
        // content, so this must stay ahead of super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        injectExtras(getIntent());

        // Runs after injectExtras, so when a saved state exists its source replaces the one read
        // from the intent.
        restoreSavedInstanceState(savedInstanceState);

        Bundle arguments = new Bundle();

        // DiaporamaFragment configuration
        arguments.putParcelable("BUNDLE_KEY_SOURCE", source);

        setupFragment(arguments);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        injectExtras(intent);

        Bundle arguments = new Bundle();
        // DiaporamaFragment configuration
        arguments.putParcelable("BUNDLE_KEY_SOURCE", source);

        // The true flag is what distinguishes this refresh of an already running activity from the
        // first setup done in onCreate.
        setupFragment(arguments, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save source configuration
        outState.putParcelable(BUNDLE_SOURCE, source);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        source = savedInstanceState.getParcelable(BUNDLE_SOURCE);
    }

    private void injectExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        source = extras.getParcelable(EXTRA_SOURCE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment sees every event first, and the activity's own dispatch still decides the
        // returned result.
        mFragment.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
