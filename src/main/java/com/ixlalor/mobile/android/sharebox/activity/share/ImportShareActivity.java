/*
 * Handles an incoming share link by taking everything after the URI scheme as a share key and
 * asking the operation service to import it. A user with no stored credentials gets a toast and
 * the activity closes. The activity never sets a layout and finishes at the end of onCreate, while
 * the import result arrives later as a toast.
 */
package com.ixlalor.mobile.android.sharebox.activity.share;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockActivity;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

public class ImportShareActivity extends BaseSherlockActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ShareBoxApplication shareBoxApplication = getShareBoxApplication();
		final OperationService operationService = shareBoxApplication.getOperationService();

		// Verify if the user is logged
		if (!shareBoxApplication.getPreferencesService().containsCredentials()) {
			// The user is not logged, show a warning
			ShareBoxLogger.d(this, "never logged, redirect to login");
			PopupUtils.showToast(this, R.string.YOU_MUST_CONNECT);
			finish();
			return;
		}

		final Uri uri = getIntent().getData();
		ShareBoxLogger.i(this, "intent received: " + uri);
		if (uri != null) {
			final String prefix = uri.toString().startsWith(uri.getScheme() + "://") ? uri.getScheme() + "://" : uri.getScheme() + ":";
			final String shareKey = uri.toString().substring(prefix.length());

			if (TextUtils.isEmpty(shareKey)) {
				// An empty key closes this activity without importing.
				finish();
				return;
			}

			// Add a share to the user
			operationService.importShare(shareKey, new BaseOperationResultListener<Boolean>() {
				@Override
				public void operationFailed(Operation operation, OperationException exception) {
					super.operationFailed(operation, exception);
					PopupUtils.showToast(ImportShareActivity.this, R.string.IMPORT_FAILED);
				};

				@Override
				public void operationFinished(Operation operation, Boolean success) {
					super.operationFinished(operation, success);
					PopupUtils.showToast(ImportShareActivity.this, R.string.IMPORTING_SHARE);
				}
			});
		}
		// Runs right after the import is queued, without waiting for the result. It is also
		// reached when the URI is null, which closes the activity with no import.
		finish();
	}
}
