/*
 * Collects a PIN code through a PinCodeView in one of three modes taken from the launching intent:
 * creating a code (enter, then confirm), checking an entry against EXTRA_CODE_TO_MATCH, or
 * changing it (old code, new code, confirmation). onCreate reads services and extras before
 * building the view, because setupView depends on the modal flag and the listener reads the mode,
 * target code and retry limit on every completed entry. A successful flow finishes with RESULT_OK
 * and the code in EXTRA_PINCODE, and cancelling finishes with RESULT_CANCELED unless the screen is
 * modal. In CHECK mode, using up a limited number of tries calls selfBan with the stored
 * credentials, clears the user context and restarts at the login screen.
 */
package com.ixlalor.mobile.android.sharebox.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockActivity;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.PinCodeView;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import org.jetbrains.anko.design.DesignSnackbarKt;

public class EnterPinCodeActivity extends BaseSherlockActivity {

	public static enum InteractionType {
		CREATE, CHECK, CHANGE
	}

	public static final String EXTRA_CODE_TO_MATCH = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_CODE_TO_MATCH";
	public static final String EXTRA_MAX_TRY = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_MAX_TRY";
	public static final String EXTRA_MODAL = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_MODAL";
	public final static String EXTRA_TYPE = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_TYPE";

	public final static String EXTRA_PINCODE = "com.ixlalor.mobile.android.sharebox.activity.EXTRA_PINCODE";

	/**
	 * Number of wrong entries allowed in CHECK mode; when the extra is absent it is -1, which the
	 * listener treats as unlimited.
	 */
	private int maxTry;

	/**
	 * When true, back presses and cancel are ignored and the cancel button is hidden, so the
	 * screen is left only through the code flow itself.
	 */
	private boolean modal;

	private InteractionType type;

	/**
	 * Code the entry must equal in CHECK mode and in the first step of CHANGE mode; those modes
	 * need it supplied, since the listener calls equals on it.
	 */
	private String codeToMatch;

	/**
	 * First entry of a new code in CREATE or CHANGE mode, kept until a matching confirmation
	 * arrives; it is also the value finishWithSuccess returns.
	 */
	private String tempCode;

	private PinCodeView pinCodeView;

	private OperationService operationService;

	private PreferencesService preferenceService;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindServices();
		// Must run before setupView, which reads modal, and before any entry is completed, since
		// the listener switches on type.
		injectExtras();

		// Phones are locked to portrait; other devices keep their orientation.
		if (UIUtils.isPhoneDevice(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_enter_pincode);
		bindViews();
		setupView();
	}

	@Override
	public void onBackPressed() {
		// A modal screen swallows the back key entirely.
		if (!modal) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getShareBoxApplication().notifyActivityResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getShareBoxApplication().notifyActivityPause();
	}

	private void bindViews() {
		pinCodeView = findView(R.id.pinCodeView);
	}

	private void bindServices() {
		ShareBoxApplication application = getShareBoxApplication();
		operationService = application.getOperationService();
		preferenceService = application.getPreferencesService();
	}

	private void injectExtras() {
		Bundle extras = getIntent().getExtras();
		// Without extras every field keeps its default: type stays null, so no mode branch in the
		// listener ever matches.
		if (extras == null) {
			return;
		}
		maxTry = extras.getInt(EXTRA_MAX_TRY, -1);
		modal = extras.getBoolean(EXTRA_MODAL, false);
		// When extras exist, EXTRA_TYPE must be present and name one of the enum constants;
		// valueOf throws on a null or unknown name.
		type = InteractionType.valueOf(extras.getString(EXTRA_TYPE));
		codeToMatch = extras.getString(EXTRA_CODE_TO_MATCH);
	}

	private void setupView() {
		if (modal) {
			pinCodeView.hideCancelButton();
		}
		pinCodeView.setTitle(R.string.TYPE_YOUR_PINCODE);

		pinCodeView.setListener(new PinCodeView.PinCodeViewListener() {

			// Listener state: wrong entries so far in CHECK mode, and whether the old code has
			// been verified in CHANGE mode; both live as long as this listener.
			int tryDone = 0;
			boolean checked = false;

			@Override
			public void onCompletePinCodeView(String code) {
				if (type == InteractionType.CREATE) {
					// A mismatched confirmation keeps tempCode, so the user retries only the
					// confirmation, not the first entry.
					if (tempCode == null) {
						tempCode = code;
						updateViewForConfirmation();
					} else {
						if (tempCode.equals(code)) {
							finishWithSuccess();
						} else {
							setPinCodeViewInError(getString(R.string.PINCODE_ERROR));
						}
					}
				} else if (type == InteractionType.CHECK) {
					if (codeToMatch.equals(code)) {
						finishWithSuccess();
					} else {
						// Example with maxTry 3: the first miss reports 2 tries left, the second
						// 1, and the third reports 0 and ends the screen.
						tryDone++;
						boolean limitedRetries = maxTry != -1;
						if (limitedRetries) {
							setPinCodeViewInError(maxTry - tryDone);
						} else {
							setPinCodeViewInError(getString(R.string.PINCODE_ERROR));
						}
						if (limitedRetries && tryDone >= maxTry) {
							// The canceled result is set before selfBanAndClearUserContext
							// replaces the whole task with the login screen.
							setResult(RESULT_CANCELED);
							finish();
							selfBanAndClearUserContext();
						}
					}
				} else if (type == InteractionType.CHANGE) {
					// Once the old code has matched, checked stays true and the remaining steps
					// follow the CREATE sequence.
					if (checked) {
						if (tempCode == null) {
							tempCode = code;
							updateViewForConfirmation();
						} else {
							if (tempCode.equals(code)) {
								finishWithSuccess();
							} else {
								setPinCodeViewInError(getString(R.string.PINCODE_ERROR));
							}
						}
					} else {
						checked = codeToMatch.equals(code);
						if (checked) {
							updateViewForNewCode();
						} else {
							setPinCodeViewInError(getString(R.string.PINCODE_ERROR));
						}
					}
				}
			}

			@Override
			public void onCancelPinCodeView() {
				// Modal screens ignore cancel just as they ignore back.
				if (!modal) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}

			// Shows the error text formatted with the number of tries left.
			private void setPinCodeViewInError(int remainingTries) {
				setPinCodeViewInError(getString(R.string.PINCODE_ERROR_TRY, remainingTries));
			}

			private void setPinCodeViewInError(String message) {
				// Clearing first lets the user start a fresh entry at once while the snackbar
				// shows the message.
				pinCodeView.clear();

				DesignSnackbarKt.snackbar(findViewById(android.R.id.content), message);
			}
		});
	}

	private void selfBanAndClearUserContext() {
		// The listener overrides nothing, so the outcome of selfBan is not acted on here; clearing
		// the user context and leaving follow straight away.
		operationService.selfBan(preferenceService.getLogin(), preferenceService.getPassword(),
				preferenceService.getCryptoKey(), new BaseOperationResultListener<Boolean>() {
				});
		operationService.clearUserContext();
		Intent intent = ShareBoxApplication.loginActivityIntent(this);
		// NEW_TASK together with CLEAR_TASK drops every activity of the current task, so back
		// cannot lead to the PIN screen or anything behind it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void updateViewForNewCode() {
		pinCodeView.setTitle(R.string.TYPE_YOUR_NEW_PINCODE);
		pinCodeView.clear();
	}

	private void updateViewForConfirmation() {
		pinCodeView.setTitle(R.string.CONFIRM_YOUR_PINCODE);
		pinCodeView.clear();
	}

	private void finishWithSuccess() {
		Intent data = new Intent();
		// In CHECK mode tempCode is never assigned, so this extra carries null there.
		data.putExtra(EXTRA_PINCODE, tempCode);
		setResult(RESULT_OK, data);
		finish();
	}

}
