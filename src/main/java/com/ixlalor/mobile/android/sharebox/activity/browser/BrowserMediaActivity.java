package com.ixlalor.mobile.android.sharebox.activity.browser;

import com.ixlalor.mobile.android.sharebox.activity.FragmentWrapperActivity;

/**
 * Media picker activity hosting BrowserMediaFragment.
 */
public class BrowserMediaActivity extends FragmentWrapperActivity<BrowserMediaFragment> {

	public BrowserMediaActivity() {
		super(BrowserMediaFragment.class);
	}

}
