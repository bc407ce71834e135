/*
 * Binds the file-upload screen to UploadFileFragment by passing that fragment class to the
 * FragmentWrapperActivity constructor.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.upload;

import com.ixlalor.mobile.android.sharebox.activity.FragmentWrapperActivity;

/**
 * Activity to upload a file.
 */
public class UploadFileActivity extends FragmentWrapperActivity<UploadFileFragment> {

	public UploadFileActivity() {
		super(UploadFileFragment.class);
	}
}
