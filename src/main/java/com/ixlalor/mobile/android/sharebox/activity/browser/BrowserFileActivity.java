package com.ixlalor.mobile.android.sharebox.activity.browser;

import com.ixlalor.mobile.android.sharebox.activity.FragmentWrapperActivity;

/**
 * File picker activity hosting BrowserFileFragment2.
 */
public class BrowserFileActivity extends FragmentWrapperActivity<BrowserFileFragment2> {

	public BrowserFileActivity() {
		super(BrowserFileFragment2.class);
	}

}
