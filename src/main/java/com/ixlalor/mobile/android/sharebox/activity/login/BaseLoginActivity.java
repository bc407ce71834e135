/*
 * Runs a two-step sign-in: an authentication call with login and password, then a raw config
 * fetch. On success it stores the credentials and config, builds the root item and routes to the
 * next screen by account security type. currentOperation holds whichever operation is in flight.
 * beforeAuthenticate shows a waiting popup that afterAuthenticate hides on each failure path; on
 * success the activity finishes instead. Subclasses can hook handleViewForAuthenticationFailed and
 * the before and after methods.
 */
package com.ixlalor.mobile.android.sharebox.activity.login;

import android.content.Intent;
import android.os.Bundle;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.cryptokey.CryptoKeyActivity;
import com.ixlalor.mobile.android.sharebox.activity.cryptokey.EnterCryptoKeyActivity;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountSecurityType;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FailOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

/**
 * Base class for implementing a login activity handling authentication process
 */
public abstract class BaseLoginActivity extends BaseShareboxActivity {

	/**
	 * The dialog tag for the account validation prompt, and the extra key holding the server's
	 * body for that prompt.
	 */
	protected static final String	EXTRA_TAG_MUST_VALIDATE		= "EXTRA_TAG_MUST_VALIDATE";
	protected static final String	EXTRA_ACTIVATION_BODY		= "EXTRA_ACTIVATION_BODY";

	/**
	 * Current operation in progress
	 */
	protected Operation				currentOperation;

	/**
	 * Reference to OperationService
	 */
	protected OperationService		operationService;

	/**
	 * Reference to PreferenceService
	 */

	protected PreferencesService	preferenceService;

	protected ModelBeanService		beanService;
	protected Configuration			configuration;

	/**
	 * All four services are used by the authentication flow, so this must run before
	 * authentication is called.
	 */
	private void bindServices() {
		preferenceService = getShareBoxApplication().getPreferencesService();
		operationService = getShareBoxApplication().getOperationService();
		configuration = getShareBoxApplication().getConfiguration();
		beanService = getShareBoxApplication().getModelBeanService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindServices();
	}

	/**
	 * Perform login
	 */
	protected final void authentication(final String login, final String password) {
		// The waiting popup is shown before the operation starts and stays up until a failure path
		// or the end of the flow.
		beforeAuthenticate();
		currentOperation = operationService.authentication(login, password, new BaseOperationResultListener<Boolean>() {

			@Override
			public void operationFinished(Operation operation, Boolean authenticated) {
				super.operationFinished(operation, authenticated);
				// authenticated is unboxed here, so the listener relies on a non-null value.
				if (authenticated) {
					// Credentials are saved only after the server accepts them, before the config
					// is fetched.
					preferenceService.setLogin(login);
					preferenceService.setPassword(password);
					config();
				} else {
					handleAuthenticationError(ErrorCodeUtils.ErrorCode.UNKOWN);
					afterAuthenticate();
				}
			}

			@Override
			public void operationFailedDetailed(Operation operation, OperationException e, ErrorCode errorCode) {
				super.operationFailedDetailed(operation, e, errorCode);
				// Only a FailOperationException carries a body; otherwise null reaches the
				// validation intent.
				String content = null;
				if (e instanceof FailOperationException) {
					content = ((FailOperationException) e).getContent();
				}
				handleAuthenticationError(errorCode, content);
				afterAuthenticate();
			}
		});
	}

	private void config() {
		currentOperation = operationService.rawConfig(new BaseOperationResultListener<Config>() {

			@Override
			public void operationFinished(Operation operation, Config config) {
				super.operationFinished(operation, config);
				// A null config is handled as an unknown error, ending in the generic failure
				// dialog.
				if (config != null) {
					initializeUserContext(config);
					handleAccountConfig();
				} else {
					handleAuthenticationError(ErrorCodeUtils.ErrorCode.UNKOWN);
					afterAuthenticate();
				}

			}

			@Override
			public void operationFailedDetailed(Operation operation, OperationException e, ErrorCode error) {
				super.operationFailedDetailed(operation, e, error);
				handleAuthenticationError(error);
				afterAuthenticate();
			}
		});
	}

	private void handleAuthenticationError(ErrorCode error) {
		this.handleAuthenticationError(error, null);
	}

	private void handleAuthenticationError(ErrorCode error, String body) {
		// Four codes get their own dialog; any other code, such as the unknown error sent when the
		// config comes back null, calls handleViewForAuthenticationFailed and then shows the
		// generic failure dialog.
		switch (error) {
		case BLOCKED_ACCOUNT:
			BasicDialogFragment.warning(getString(R.string.MSG_BLOCKED_ACCOUNT))
					.show(getSupportFragmentManager(), "warning_blocked_acc");
			break;
		case DEVICE_MUST_BE_VALIDATED:
			BasicDialogFragment.warning(getString(R.string.DEVICE_MUST_BE_VALIDATED))
					.show(getSupportFragmentManager(), "device_must_be_validated");
			break;
		case ACCOUNT_MUST_BE_VALIDATED:
			final Intent intent = new Intent();
			intent.putExtra(EXTRA_ACTIVATION_BODY, body);
			// The prompt carries an Intent holding the server body under EXTRA_ACTIVATION_BODY and
			// is shown with the EXTRA_TAG_MUST_VALIDATE tag.
			BasicDialogFragment
					.confirmWarning(getString(R.string.VALIDATE_YOUR_ACC), R.string.RESEND_ACTIVATION_MAIL,
							R.string.OK, intent).show(getSupportFragmentManager(), EXTRA_TAG_MUST_VALIDATE);
			break;
		case TOO_MANY_DEVICES:
			BasicDialogFragment.warning(getString(R.string.TOO_MANY_DEVICES_ERROR))
					.show(getSupportFragmentManager(), "too_many_devices");
			break;
		default:
			handleViewForAuthenticationFailed();

			BasicDialogFragment.warning(getString(R.string.MSG_FAILED_AUTHENTICATION))
					.show(getSupportFragmentManager(), "fail_authent");
			break;
		}
	}

	private void initializeUserContext(Config config) {
		// Initialize preference
		preferenceService.setConfig(config);

		// Build root item
		if (config.rootItem == null) {
			// Without a full root item in the config, one is built from its id with the localized
			// folder name.
			beanService.createRootItem(config.rootItemId, getString(R.string.ROOT_FOLDER_NAME));
		} else {
			beanService.createRootItem(config.rootItem);
		}
	}

	private void handleAccountConfig() {
		// Reads back the config stored by initializeUserContext, so this must run after it.
		final AccountSecurityType securityType = preferenceService.getConfig().securityType;
		// && binds tighter than ||, so this is (MANUAL with a stored key) or AUTO; MANUAL without
		// a key falls through to the third branch.
		if (securityType == AccountSecurityType.MANUAL && preferenceService.hasCryptoKey()
				|| securityType == AccountSecurityType.AUTO) {
			ShareBoxLogger.d(this,
					"securityType == MANUAL && hasCryptoKey or securityType == AUTO, redirect to MainActivity");
			// Only the paths to MainActivity notify the application of a signed-in user; the
			// crypto key screens do not.
			getShareBoxApplication().notifyUserAuthenticated();
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else if (securityType == AccountSecurityType.NONE) {
			ShareBoxLogger.d(this, "securityType == NONE, redirect to CryptoKeyActivity");
			// No secret key define but user have to
			startActivity(new Intent(this, CryptoKeyActivity.class));
			finish();
		} else if (securityType == AccountSecurityType.MANUAL) {
			ShareBoxLogger.d(this, "securityType == MANUAL && !hasCryptoKey, redirect to EnterCryptoKeyActivity");
			startActivity(new Intent(this, EnterCryptoKeyActivity.class));
			finish();
		} else {
			ShareBoxLogger.d(this, "last else case, redirect to MainActivity");
			getShareBoxApplication().notifyUserAuthenticated();
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	/**
	 * Overrides that skip super leave the waiting popup on screen.
	 */
	protected void afterAuthenticate() {
		PopupUtils.hideWaiting(this);
	}

	/**
	 * Overrides that skip super show no waiting popup.
	 */
	protected void beforeAuthenticate() {
		PopupUtils.waiting(BaseLoginActivity.this, R.string.MSG_AUTHENTICATING);
	}

	/**
	 * Empty by default; called only from the generic failure branch, before its dialog is shown.
	 */
	protected void handleViewForAuthenticationFailed() {
	}
}
