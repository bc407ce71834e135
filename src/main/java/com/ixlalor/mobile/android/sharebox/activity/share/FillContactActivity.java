/*
 * Shows a popup that hosts FillContactFragment to complete contact details for the recipients of a
 * share. onCreate reads the recipient list from the intent extras, resizes the window on non-phone
 * devices, and adds the fragment with the list as an argument. The fragment is retained and looked
 * up by tag, so on recreation the existing one is reattached and the extras are not passed to it
 * again. Back presses go to the fragment first.
 */
package com.ixlalor.mobile.android.sharebox.activity.share;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.fragment.FillContactFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;

/**
 * A popup to fill contact information for recipient of a share.
 */
public class FillContactActivity extends BaseShareboxActivity {

    // Extras
    public static final String EXTRA_RECIPIENTS_TO_FILL = "EXTRA_RECIPIENTS_TO_FILL";

    // Fragments
    private FillContactFragment mFragment;

    // Size constants
    private static final int TABLET_WINDOW_WIDTH = 600;
    private static final int TABLET_WINDOW_HEIGHT = 450;

    // Data
    private ArrayList<ShareRecipient> mRecipientsToFill;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindServices();
        // Must run before setupFragment, which hands mRecipientsToFill to the fragment. Without
        // extras the field stays null, and the fragment receives a null list.
        injectExtras();

        setContentView(R.layout.activity_fill_contact);

        // Only non-phone devices get the popup-sized window.
        if (!UIUtils.isPhoneDevice(this)) {
            UIUtils.resizePopupWindow(getWindow(), getApplicationContext());
        }

        bindViews();
        setupFragment();
    }

    private void bindServices() {
    }

    private void bindViews() {

    }

    private void injectExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        mRecipientsToFill = extras.getParcelableArrayList(EXTRA_RECIPIENTS_TO_FILL);
    }

    // ==============================================================================================
    //
    // OPTION MENU
    //
    // ==============================================================================================

    void onMenuHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Menu items handled by the base class take precedence over the home button.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onMenuHome();
                return true;
            default:
                // NOP
                break;
        }
        return false;
    }

    // ==============================================================================================
    //
    // FRAGMENTS
    //
    // ==============================================================================================

    void setupFragment() {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Finds a fragment kept by setRetainInstance from an earlier instance of this activity.
        // The tag must match the one used in add below.
        mFragment = (FillContactFragment) getSupportFragmentManager().findFragmentByTag("fillcontact");

        if (mFragment == null) {
            Bundle args = new Bundle();
            args.putParcelableArrayList("ARG_RECIPIENTS_TO_FILL", mRecipientsToFill);

            mFragment = (FillContactFragment) Fragment.instantiate(this, FillContactFragment.class.getName(), args);
            mFragment.setRetainInstance(true);
            ft.add(android.R.id.content, mFragment, "fillcontact");
        } else {
            ft.attach(mFragment);
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first, and the default behaviour runs only when the
        // fragment returns false.
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
