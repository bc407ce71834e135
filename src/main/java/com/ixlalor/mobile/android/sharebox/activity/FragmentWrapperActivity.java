/*
 * Hosts a single fragment, of the class given to the constructor, inside R.id.container, and can
 * size the window as a popup on non-phone devices. The fragment is looked up by a tag built from
 * its class name, so a retained instance from an earlier creation is reattached instead of
 * duplicated; only a missing or explicitly recreated one is instantiated. Back presses go to the
 * fragment first and reach the activity only when the fragment returns false.
 */
package com.ixlalor.mobile.android.sharebox.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockFragment;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

@SuppressLint("Registered")
public class FragmentWrapperActivity<F extends BaseSherlockFragment> extends BaseShareboxActivity {

	protected F mFragment;
	/**
	 * Subclasses need a public no-argument constructor that passes their fragment class in,
	 * because Android creates activities through a no-argument constructor.
	 */
	private final Class<F> mClazz;
	private final boolean mResizeOnTablet;
	/**
	 * When false, onCreate leaves setupFragment to the subclass, which must call it before the
	 * first back press since onBackPressed uses mFragment.
	 */
	private final boolean mAutoCallSetup;

	/*
	 * Constructors
	 */
	public FragmentWrapperActivity(Class<F> clazz) {
		// Defaults: popup sizing on tablets and automatic fragment setup in onCreate.
		this(clazz, true, true);
	}

	public FragmentWrapperActivity(Class<F> clazz, boolean resizeOnTablet, boolean autoCallSetup) {
		mClazz = clazz;
		mResizeOnTablet = resizeOnTablet;
		mAutoCallSetup = autoCallSetup;
	}

	/*
	 * Life cycle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_container);

		if (!UIUtils.isPhoneDevice(this) && mResizeOnTablet) {
			UIUtils.resizePopupWindow(getWindow(), getApplicationContext());
		}

		if (mAutoCallSetup) {
			setupFragment();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();

			return true;
		default:
			break;
		}
		return false;
	}

	/*
	 * Set up.
	 */
	private void setupFragment() {
		setupFragment(null, false);
	}

	protected void setupFragment(Bundle bundle) {
		setupFragment(bundle, false);
	}

	protected void setupFragment(Bundle bundle, boolean recreate) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// For example, BrowserFileFragment gives the tag BrowserFileFragment_fragment.
		String fragmentTag = mClazz.getSimpleName() + "_fragment";

		// A fragment under this tag can outlive the activity instance because every fragment
		// created here is marked retained.
		mFragment = (F) fm.findFragmentByTag(fragmentTag);
		if (mFragment == null) {
			mFragment = instantiateFragment(bundle);
			mFragment.setRetainInstance(true);
			ft.add(R.id.container, mFragment, fragmentTag);
		} else {
			// recreate swaps in a new instance built from bundle under the same tag; otherwise the
			// existing fragment and its arguments are kept.
			if (recreate) {
				mFragment = instantiateFragment(bundle);
				mFragment.setRetainInstance(true);
				ft.replace(R.id.container, mFragment, fragmentTag);
			}
			ft.attach(mFragment);
		}
		ft.commit();
	}

	private F instantiateFragment(Bundle bundle) {
		F fragment;
		if (bundle == null) {
			// Fragment.instantiate builds the class by reflection, so it needs a public
			// no-argument constructor; a non-null bundle becomes the fragment's arguments.
			fragment = (F) Fragment.instantiate(this, mClazz.getName());
		} else {
			fragment = (F) Fragment.instantiate(this, mClazz.getName(), bundle);
		}
		return fragment;
	}

	/*
	 * Nav back.
	 */
	@Override
	public void onBackPressed() {
		// mFragment must already have been set by setupFragment.
		if (!mFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

}
