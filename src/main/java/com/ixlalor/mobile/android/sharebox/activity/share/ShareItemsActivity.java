/*
 * Displays the items of a share, passed as a Parcelable extra, in a read-only list sorted by name.
 * With no share in the extras it finishes at once. Otherwise it sizes the window on non-phone
 * devices, enables the up button in the action bar, and fills a SimpleItemsAdapter. It also
 * reports its resume and pause to the application.
 */
package com.ixlalor.mobile.android.sharebox.activity.share;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockActivity;
import com.ixlalor.mobile.android.sharebox.adapter.SimpleItemsAdapter;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

/**
 * Activity listing the items of a share.
 */
public class ShareItemsActivity extends BaseSherlockActivity {

	// Extras
	public static final String EXTRA_SHARE = "EXTRA_SHARE";

	// Size constants
	private static final int TABLET_WINDOW_WIDTH = 600;
	private static final int TABLET_WINDOW_HEIGHT = 450;

	// Data
	private Share mShare;

	// Views
	private ListView mListViewItems;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		injectExtras();

		// Checked before setContentView, so a missing EXTRA_SHARE closes the activity without
		// inflating any layout.
		if (mShare == null) {
			finish();
			return;
		}

		if (!UIUtils.isPhoneDevice(this)) {
			UIUtils.resizePopupWindow(getWindow(), getApplicationContext());
		}

		setContentView(R.layout.activity_share_items);

		// bindViews must run before initializeListViewItems, which uses mListViewItems.
		bindViews();
		initializeActionBar();
		initializeListViewItems();
	}

	private void bindViews() {
		mListViewItems = (ListView) findView(R.id.listViewItems);
	}

	private void initializeListViewItems() {
		final SimpleItemsAdapter adapter = new SimpleItemsAdapter(this) {
			@Override
			public boolean isEnabled(int position) {
				return false;
			}
		};
		mListViewItems.setAdapter(adapter);

		// The share's item list is sorted before populate, so the adapter receives the items in
		// name order.
		ItemUtils.sortByName(mShare.items);
		adapter.populate(mShare.items);
	}

	private void initializeActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(R.string.SHARE_ELEMENTS);
	}

	private void injectExtras() {
		final Bundle extras = getIntent().getExtras();
		// Needs both the extras and the key. Otherwise mShare stays null and onCreate finishes.
		if (extras != null && extras.containsKey(EXTRA_SHARE)) {
			mShare = (Share) extras.getParcelable(EXTRA_SHARE);
		}
	}

	// ==============================================================================================
	//
	// OPTION MENU
	//
	// ==============================================================================================

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		// The up button simply finishes this activity rather than starting a parent one.
		case android.R.id.home:
			finish();
			return true;
		default:
			// NOP
			break;
		}
		return false;
	}

	/**
	 * Paired with the notifyActivityPause call in onPause, so the application is told of each
	 * resume and each pause of this activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((ShareBoxApplication) getApplication()).notifyActivityResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ShareBoxApplication) getApplication()).notifyActivityPause();
	}
}
