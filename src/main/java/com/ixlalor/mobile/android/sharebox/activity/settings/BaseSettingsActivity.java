/*
 * Hosts one settings fragment, whose class the subclass passes to the constructor, in the window
 * content under an action bar with up navigation. onCreate reads optional fragment arguments and a
 * title resource id from the intent extras. A title in the extras replaces the one from the
 * constructor. It then sets up the action bar, inflates the layout and calls setupFragment, which
 * reuses a fragment already registered under the class's simple name or creates, retains and adds
 * a new one. Selecting home finishes the activity.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockFragment;

/**
 * Base settings activity
 */
@SuppressLint("Registered")
public class BaseSettingsActivity extends BaseShareboxActivity {
	/**
	 * Arguments to be transmitted to the fragment See {@link BaseSherlockFragment#setArguments(Bundle)}.
	 */
	public static final String EXTRA_FRAGMENT_ARGS = "EXTRA_FRAGMENT_ARGS";
	/** Put a title id (int) into the intent extras (related to the resource id). */
	public static final String EXTRA_TITLE = "EXTRA_TITLE";

	/**
	 * Bundle from EXTRA_FRAGMENT_ARGS. It stays null when the extra is absent, and setupFragment
	 * then instantiates the fragment without arguments.
	 */
	private Bundle mArgs;
	/**
	 * Starts as the constructor's title id and is replaced by EXTRA_TITLE when that extra is
	 * present. initializeActionBar applies it only when it is greater than zero.
	 */
	private int mTitle;
	private final Class<? extends BaseSherlockFragment> mFragmentClazz;
	private BaseSherlockFragment mBaseSettingsFragment;

	/**
	 * Constructor.
	 *
	 * @param clazz
	 *            the content fragment clazz.
	 * @param titleId
	 *            the title resource id.
	 */
	public BaseSettingsActivity(final Class<? extends BaseSherlockFragment> clazz, final int titleId) {
		super();
		mFragmentClazz = clazz;
		mTitle = titleId;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA_FRAGMENT_ARGS)) {
				mArgs = extras.getBundle(EXTRA_FRAGMENT_ARGS);
			}
			if (extras.containsKey(EXTRA_TITLE)) {
				mTitle = extras.getInt(EXTRA_TITLE);
			}
		}

		// Runs after the extras are read, so an EXTRA_TITLE override is already in mTitle.
		initializeActionBar();

		setContentView(R.layout.activity_base_settings);

		setupFragment();
	}

	void onMenuHome() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items the superclass handles are not handled again here.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		// application icon
		if (item.getItemId() == android.R.id.home) {
			onMenuHome();
			return true;
		}

		return false;
	}

	void setupFragment() {
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		final String fragmentTag = mFragmentClazz.getSimpleName();

		// Because the tag is the class's simple name, a fragment kept by the fragment manager from
		// an earlier instance is found again instead of being added a second time.
		mBaseSettingsFragment = (BaseSherlockFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

		if (mBaseSettingsFragment == null) {
			if (mArgs == null) {
				mBaseSettingsFragment = (BaseSherlockFragment) Fragment.instantiate(this, mFragmentClazz.getName());
			} else {
				mBaseSettingsFragment = (BaseSherlockFragment) Fragment.instantiate(this, mFragmentClazz.getName(),
						mArgs);
			}
			// Retaining the instance lets the same fragment survive activity recreation, so the
			// tag lookup above can find it again.
			mBaseSettingsFragment.setRetainInstance(true);
			transaction.add(android.R.id.content, mBaseSettingsFragment, fragmentTag);
		} else {
			transaction.attach(mBaseSettingsFragment);
		}
		// Commit the fragments
		transaction.commit();
	}

	private void initializeActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A title id of zero or less leaves the action bar's existing title unchanged.
		if (mTitle > 0) {
			getSupportActionBar().setTitle(mTitle);
		}
	}

}
