/*
 * Hosts VersionsFragment, reading the Item passed in the EXTRA_ITEM intent extra and handing it to
 * the fragment under BUNDLE_KEY_ITEM. The fragment ends this activity with RESULT_ITEM_DELETED
 * once the last version is gone.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.version;

import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.activity.FragmentWrapperActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

public class VersionsActivity extends FragmentWrapperActivity<VersionsFragment> {

	public static final String	EXTRA_ITEM				= "EXTRA_ITEM";

	/**
	 * Offsetting from RESULT_FIRST_USER keeps this code apart from RESULT_OK, RESULT_CANCELED and
	 * RESULT_FIRST_USER itself.
	 */
	public static final int		RESULT_ITEM_DELETED	= RESULT_FIRST_USER + 1;

	private Item					mItem;


	public VersionsActivity() {
		super(VersionsFragment.class, true, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		injectExtras();
		
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putParcelable(VersionsFragment.BUNDLE_KEY_ITEM, mItem);
		
		setupFragment(fragmentArgs);
	}

	private void injectExtras() {
		Bundle extras = getIntent().getExtras();
		// With no extras, mItem stays null and the fragment is given a null item.
		if (extras == null) {
			return;
		}

		mItem = extras.getParcelable(EXTRA_ITEM);
	}
}
