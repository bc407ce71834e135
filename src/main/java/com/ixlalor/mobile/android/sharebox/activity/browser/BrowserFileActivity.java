/*
 * Uses the wrapper defaults, so the picker window is resized on tablets and its fragment set up in
 * onCreate.
 */
package com.ixlalor.mobile.android.sharebox.activity.browser;

import com.ixlalor.mobile.android.sharebox.activity.FragmentWrapperActivity;

/**
 * File picker activity hosting BrowserFileFragment.
 */
public class BrowserFileActivity extends FragmentWrapperActivity<BrowserFileFragment> {

	public BrowserFileActivity() {
		super(BrowserFileFragment.class);
	}

}
