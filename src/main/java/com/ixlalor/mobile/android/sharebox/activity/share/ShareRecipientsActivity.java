/*
 * Shows the recipients of a share passed in as an intent extra and lets the user add recipients,
 * delete them after confirmation and resend the share mail. Recipients can be added from the
 * address book, from a manual-entry dialog or from an email-choice dialog, and all three routes
 * end in addRecipientIfNotExists. Adds, deletes and resends run through OperationService with a
 * waiting popup that each listener hides in operationTerminated. After a successful add or delete,
 * the adapter is updated, a REFRESH_SHARE event is posted and the options menu is invalidated so
 * the resend item's enabled state is recomputed.
 */
package com.ixlalor.mobile.android.sharebox.activity.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.model.utils.ShareUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.AdvPopupManager;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ChooseEmailDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.PickShareRecipientDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.List;

import org.jetbrains.anko.design.DesignSnackbarKt;

public class ShareRecipientsActivity extends BaseShareboxActivity implements
		ShareRecipientsAdapter.ShareRecipientActionsListener, BasicDialogFragment.OnDialogResultCallback,
		ChooseEmailDialogFragment.OnEmailChoosenDialogCallback,
		PickShareRecipientDialogFragment.OnShareRecipientPickedCallback {

	/** {@link Share} holding this recipient. */
	public static final String EXTRA_SHARE = "EXTRA_SHARE";
	/**
	 * Key under which a recipient travels in the confirmation dialog's data intent; onDialogResult
	 * reads it back under the same key.
	 */
	public static final String EXTRA_SHARE_RECIPIENT = "share_recipient";

	/**
	 * Tag of the delete confirmation dialog; onDialogResult compares against it so results from
	 * other dialogs are ignored.
	 */
	private static final String EXTRA_TAG_DELETE_RECIPIENT = "EXTRA_TAG_DELETE_RECIPIENT";

	/**
	 * Lets onActivityResult recognise the result of the contact picker started in pickContact.
	 */
	private static final int REQUEST_CODE_PICK_CONTACT = 100;
	/**
	 * Sizes in dp for the tablet window; onCreate converts the width to pixels.
	 */
	private static final int TABLET_WINDOW_WIDTH = 600;
	private static final int TABLET_WINDOW_HEIGHT = 450;

	private Share mShare;
	private ListView mListViewRecipients;
	private ShareRecipientsAdapter mRecipientAdapter;
	private OperationService mOperationService;
	/**
	 * Operation handles are kept so they can be cancelled: the add operation in onDestroy, the
	 * resend before a new resend starts.
	 */
	private Operation mAddShareRecipientOperation;
	private Operation mResendShareMailOperation;
	private TrackingService mTrackingService;
	private AdvPopupManager mAdvPopupManager;
	private EventBusService mEventBusService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Services are bound before the early finish below, so the fields onDestroy reads are
		// already set.
		bindServices();
		injectExtras();
		// Without a share there is nothing to list, so the activity finishes before any layout is
		// set.
		if (mShare == null) {
			finish();
			return;
		}
		if (!UIUtils.isPhoneDevice(this)) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = (int) UIUtils.dpToPixel(this, TABLET_WINDOW_WIDTH);
			// On tablets the window is sized from TABLET_WINDOW_WIDTH converted with dpToPixel;
			// if that reaches 90% of the display width, the window fills the whole display instead
			// of showing as a floating box.
			if (width >= (int) (0.9 * display.getWidth())) {
				getWindow().setLayout(display.getWidth(), display.getHeight());
			} else {
				// Worked example: if dpToPixel gives 1200 px and the display is 1600 px wide, 1200
				// < 1440 (90%), so the window is 1200 px wide and 65% of the display height.
				getWindow().setLayout(width, (int) (0.65 * display.getHeight()));
			}

		}
		// The layout must be set before bindViews and setupEmptyView look up views, and
		// setupEmptyView needs the ListView found by bindViews.
		setContentView(R.layout.activity_share_recipients);
		bindViews();
		setupEmptyView();
		// The adapter is created here; onPrepareOptionsMenu reads it to enable or disable resend.
		initializeListViewRecipients();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mOperationService.cancelOperation(mAddShareRecipientOperation);
	}

	private void bindServices() {
		ShareBoxApplication shareboxApplication = getShareBoxApplication();
		mTrackingService = shareboxApplication.getTrackingService();
		mOperationService = shareboxApplication.getOperationService();
		mAdvPopupManager = shareboxApplication.getAdvPopupManager();
		mEventBusService = shareboxApplication.getEventBusService();
	}

	private void bindViews() {
		mListViewRecipients = findView(R.id.listViewRecipients);
	}

	private void initializeListViewRecipients() {
		mRecipientAdapter = new ShareRecipientsAdapter(this);
		mListViewRecipients.setAdapter(mRecipientAdapter);
		mRecipientAdapter.setShareRecipientActionsListener(this);
		// The first list shown comes from the share in the intent; after each add, it is replaced
		// by the list returned from the server.
		mRecipientAdapter.populate(mShare.recipients);
	}

	/**
	 * Replaces the first '+' in the empty-state text with a 28 dp add-recipient icon tinted grey.
	 * For example, in "Tap + to add" the '+' is at index 4, so the span covers 4 to 5. If there is
	 * no '+', the text is shown unchanged.
	 */
	private void setupEmptyView() {
		TextView tv = findView(R.id.empty);
		String text = tv.getText().toString();
		SpannableString ss = new SpannableString(text);

		int plus = text.indexOf("+");
		if (plus >= 0) {
			// mutate() keeps the colour filter from altering other users of the same drawable
			// resource.
			Drawable icon = getResources().getDrawable(R.drawable.ic_action_add_recipient_w).mutate();
			int inPixels = (int) UIUtils.dpToPixel(this, 28f);
			icon.setBounds(0, 0, inPixels, inPixels);
			icon.setColorFilter(Color.parseColor("#737373"), PorterDuff.Mode.MULTIPLY);
			ImageSpan span = new ImageSpan(icon);
			ss.setSpan(span, plus, plus + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(ss);

		mListViewRecipients.setEmptyView(tv);
	}

	private void injectExtras() {
		// mShare stays null when the extras or the key are missing, which onCreate handles by
		// finishing.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(EXTRA_SHARE)) {
			mShare = bundle.getParcelable(EXTRA_SHARE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_recipients_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem resend = menu.findItem(R.id.menuResend);
		// Resend is only possible with at least one recipient; invalidateOptionsMenu after an add
		// or delete makes this run again.
		resend.setEnabled(!mRecipientAdapter.isEmpty());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base activity gets the first chance to handle the item.
		if (super.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
		case R.id.menuResend:
			resendShare(mShare);
			return true;
		case R.id.menu_add_from_addressbook:
			pickContact();
			return true;
		case R.id.menu_add_manually:
			addManually();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	private void addManually() {
		PickShareRecipientDialogFragment.newInstance().show(getSupportFragmentManager(), "add_recipient_manually");
	}

	@Override
	public void onShareRecipientPicked(ShareRecipient sr) {
		addRecipientIfNotExists(sr);
	}

	private void pickContact() {
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(pickContactIntent, REQUEST_CODE_PICK_CONTACT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled contact pick is ignored.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CODE_PICK_CONTACT:
			ShareRecipient sr = ShareUtils.onPickPhoneContactResult(this, data);
			addRecipientIfNotExists(sr);
		}
	}

	@Override
	public void onEmailChosen(ShareRecipient sr) {
		addRecipientIfNotExists(sr);
	}

	/**
	 * Rejects a recipient whose email is already listed, with a toast and no server call.
	 * Otherwise it starts the add operation, whose result is the share's full recipient list;
	 * populate replaces the adapter contents with it. A null result shows an error toast instead.
	 * The tracking event is sent as soon as the operation starts, whatever its outcome.
	 */
	private void addRecipientIfNotExists(ShareRecipient sr) {
		if (mRecipientAdapter.containsEmail(sr)) {
			PopupUtils.showToast(this, R.string.RECIPIENT_ALREADY_ADDED);
			return;
		}
		PopupUtils.waiting(this);
		mAddShareRecipientOperation = mOperationService.addShareRecipient(mShare.id, sr,
				new BaseOperationResultListener<List<ShareRecipient>>() {
					@Override
					public void operationTerminated(Operation operation) {
						super.operationTerminated(operation);
						PopupUtils.hideWaiting(ShareRecipientsActivity.this);
					}

					@Override
					public void operationFinished(Operation operation, List<ShareRecipient> result) {
						super.operationFinished(operation, result);
						if (result != null) {
							mRecipientAdapter.populate(result);
							mEventBusService.post(EventBusService.EventType.REFRESH_SHARE);
							invalidateOptionsMenu();
						} else {
							PopupUtils.showToast(ShareRecipientsActivity.this, R.string.ERROR_ADD_SHARE_RECIPIENTS);
						}
					}
				});
		getShareBoxApplication().getTrackingService().trackEvent("SharesAction", "ShareAddRecipient");
	}

	protected void resendShare(Share share) {
		// Any resend still running is cancelled before a new one starts.
		mTrackingService.trackSharesResendMail();
		mOperationService.cancelOperation(mResendShareMailOperation);
		PopupUtils.waiting(this);
		mResendShareMailOperation = mOperationService.resendShareMail(share.id,
				new BaseOperationResultListener<Boolean>() {

					@Override
					public void operationFinished(Operation operation, Boolean result) {
						super.operationFinished(operation, result);
						PopupUtils.showToast(ShareRecipientsActivity.this, R.string.SHARE_BY_MAIL_RESEND_SUCCESS);
					}

					@Override
					public void operationFailedDetailed(Operation operation, OperationException e,
							ErrorCodeUtils.ErrorCode errorCode) {
						super.operationFailedDetailed(operation, e, errorCode);
						// AdvPopupManager gets the first chance to show a popup for the error
						// code; the generic failure toast appears only when it returns false.
						if (!mAdvPopupManager.warning(ShareRecipientsActivity.this, errorCode)) {
							PopupUtils.showToast(ShareRecipientsActivity.this, R.string.SHARE_BY_MAIL_FAILED);
						}
					}

					@Override
					public void operationTerminated(Operation operation) {
						PopupUtils.hideWaiting(ShareRecipientsActivity.this);
					}

				});
	}

	@Override
	public void onDeleteShareRecipient(ShareRecipient sr) {
		// The recipient rides in the dialog's data intent, because only that intent is handed back
		// to onDialogResult once the user confirms.
		Intent data = new Intent();
		data.putExtra(EXTRA_SHARE_RECIPIENT, sr);
		BasicDialogFragment.confirmWarning(
				getString(R.string.CONFIRM_DELETE_SHARE_RECIPIENT_FORMAT, ShareUtils.getRecipientName(sr)),
				R.string.REMOVE, data).show(getSupportFragmentManager(), EXTRA_TAG_DELETE_RECIPIENT);
	}

	@Override
	public void onDialogResult(String tag, int resultCode, Intent data) {
		// Only a confirmed delete dialog triggers the server call; dismissals and other dialog
		// tags do nothing.
		if ((tag.equals(EXTRA_TAG_DELETE_RECIPIENT)) && resultCode == RESULT_OK) {
			final ShareRecipient shareRecipient = data.getParcelableExtra(EXTRA_SHARE_RECIPIENT);
			PopupUtils.waiting(this);
			mOperationService.deleteShareRecipient(mShare.id, shareRecipient,
					new BaseOperationResultListener<Boolean>() {

					@Override
					public void operationTerminated(Operation operation) {
						PopupUtils.hideWaiting(ShareRecipientsActivity.this);
					}

					@Override
					public void operationFinished(Operation operation, Boolean result) {
						super.operationFinished(operation, result);
						// On success, the row is removed locally rather than reloading the list; a
						// false result shows a generic error snackbar on the content view.
						if (result) {
							mRecipientAdapter.remove(shareRecipient);
							mEventBusService.post(EventBusService.EventType.REFRESH_SHARE);
							invalidateOptionsMenu();
						} else
							DesignSnackbarKt.snackbar(findViewById(android.R.id.content), R.string.ERROR_DEFAULT);
					}
				});
		}
	}
}
