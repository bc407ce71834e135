/*
 * Drives the email-and-password sign-in screen. In onCreate the views are bound, listeners
 * attached, the email field prefilled and its dropdown filled, and the validate button then hands
 * the typed credentials to the inherited authentication flow. The button's enabled state is shared
 * by several paths: the text watcher, connectivity changes and the before/after authentication
 * hooks all toggle it. A dialog result tagged EXTRA_TAG_MUST_VALIDATE carries a JSON body whose
 * resendPath is requested to resend an activation mail.
 */
package com.ixlalor.mobile.android.sharebox.activity.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.CreateAccountActivity;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.AndroidUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginActivity extends BaseLoginActivity implements BasicDialogFragment.OnDialogResultCallback {

    /**
     * Dialog tag that onDialogResult matches; only a result under this tag with RESULT_OK triggers
     * the activation-mail resend.
     */
    private static final String EXTRA_TAG_MUST_VALIDATE = "EXTRA_TAG_MUST_VALIDATE";
    /**
     * Intent extra key holding the JSON body from which onResendActivationMail reads resendPath.
     */
    private static final String EXTRA_ACTIVATION_BODY = "EXTRA_ACTIVATION_BODY";

    Operation currentOperation;

    private AutoCompleteTextView editTextEmail;
    private EditText editTextPassword;
    private CheckBox checkBoxShowPassword;
    private Button buttonValidate;
    private ImageView imageViewLogo;
    private View debug;
    private Button buttonDebugLoginNormal;
    private Button buttonDebugLoginWithCryptoKey;

    @Override
    public void onDialogResult(final String tag, final int resultCode, Intent data) {
        // The tag is checked first, so a dialog shown under another tag never reads data; a
        // cancelled or failed result is ignored.
        if (tag.equals(EXTRA_TAG_MUST_VALIDATE) && resultCode == Activity.RESULT_OK) {
            String body = data.getStringExtra(EXTRA_ACTIVATION_BODY);
            onResendActivationMail(body);
        }
    }

    private void onResendActivationMail(String body) {
        try {
            // The body is parsed as a flat string-to-string map; a parse failure is only printed
            // and no request is sent.
            Map<String, String> map = getShareBoxApplication().getJsonTransformer().transform(body, new TypeToken<HashMap<String, String>>() {
            });
            String pathToResend = map.get("resendPath");
            // A missing key gives null here, which resendActivationMail treats as empty and
            // returns without a request.
            resendActivationMail(pathToResend);
            ShareBoxLogger.d(this, "resendPath:" + pathToResend);
        } catch (JsonTransformerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login2);

        // Views must be bound first, because the listener, debug and form setup that follow all
        // dereference these fields.
        bindViews();
        bindListeners();

        initializeDebug();
        // The email is prefilled before initViews attaches the text watcher, so this setText does
        // not touch the button; initViews then disables it explicitly.
        fillFormFields();
        initViews();

        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void bindListeners() {
        findViewById(R.id.textViewForgottenPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLinkInBrowser(configuration.forgottenPasswordURL);
            }
        });

        findViewById(R.id.buttonValidate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonValidateClick();
            }
        });
    }

    private void bindViews() {
        checkBoxShowPassword = findView(R.id.checkBoxShowPassword);
        buttonValidate = findView(R.id.buttonValidate);
        editTextPassword = findView(R.id.editTextPassword);
        editTextEmail = findView(R.id.editTextEmail);
        debug = findView(R.id.debug);
        buttonDebugLoginNormal = findView(R.id.buttonDebugLoginNormal);
        buttonDebugLoginWithCryptoKey = findView(R.id.buttonDebugLoginWithCryptoKey);
        imageViewLogo = findView(R.id.imageViewLogo);
    }

    /**
     * Wires the logo long-press info toast and reveals the sign-up link only when
     * configuration.signUpLink is non-null; otherwise the link keeps its layout visibility.
     */
    private void initializeDebug() {
        imageViewLogo.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                onImageViewLogoLongClick();
                return true;
            }
        });

        if (configuration.signUpLink != null) {
            TextView tvSignUp = findViewById(R.id.textViewSignUp);
            tvSignUp.setVisibility(View.VISIBLE);
            tvSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLinkInBrowser(configuration.signUpLink);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onConnectivityChange(boolean connected) {
        super.onConnectivityChange(connected);
        // Going offline disables validation at once; coming back online enables it even if a field
        // is empty, until the next edit reruns the watcher's check.
        buttonValidate.setEnabled(connected);
    }

    private void initViews() {
        onCheckBoxShowPasswordChange();
        UIUtils.bindIMEActionDone(editTextPassword, buttonValidate);
        editTextEmail.addTextChangedListener(mTextWatcher);
        editTextPassword.addTextChangedListener(mTextWatcher);
        initEditTextEmail();
        // Starts disabled; the watcher enables it once both fields have text and the device is
        // online.
        buttonValidate.setEnabled(false);
    }

    /**
     * Suggests device account names that match an email pattern; the HashSet drops duplicate names
     * across account types, so suggestion order is not defined.
     */
    private void initEditTextEmail() {
        Set<String> emailSet = new HashSet<String>();
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet));
        editTextEmail.setAdapter(adapter);
    }

    /**
     * Long-press on the logo shows the configured server URL followed by the app's version name
     * and version code, separated by spaces.
     */
    private void onImageViewLogoLongClick() {
        String url = configuration.url;
        String versionName = AndroidUtils.getVersionName(this);
        int versionCode = AndroidUtils.getVersionCode(this);
        PopupUtils.showToast(this, url + " " + versionName + " " + versionCode);
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-evaluated on every edit to either field, so typing an email while the password is
            // blank keeps the button disabled.
            buttonValidate.setEnabled(!UIUtils.isEmpty(editTextEmail) && !UIUtils.isEmpty(editTextPassword) && isOnline());
        }
    };

    /**
     * Only installs the checkbox listener; the password input type stays as laid out until the box
     * is first toggled.
     */
    private void onCheckBoxShowPasswordChange() {
        checkBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });
    }

    private void fillFormFields() {
        // Prefills the email with the login stored in preferences.
        editTextEmail.setText(preferenceService.getLogin());
    }

    @SuppressWarnings("unused")
    private void onLinearLayoutNoAccountClick() {
        operationService.cancelOperation(currentOperation);
        Intent intent = new Intent(this, CreateAccountActivity.class);
        startActivity(intent);
    }

    /**
     * If no activity can handle the link, the error is logged and a fixed fallback page is opened
     * instead; that second startActivity is not wrapped in the try.
     */
    private void openLinkInBrowser(String uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            ShareBoxLogger.e(this, "openLinkInBrowser: " + e.getMessage());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
        }
    }

    void onButtonValidateClick() {
        // Only password emptiness is checked here; an empty email is kept out by the watcher
        // leaving the button disabled.
        if (checkForm()) {
            final String login = UIUtils.getText(editTextEmail);
            final String password = UIUtils.getText(editTextPassword);
            authentication(login, password);
        }
    }

    @Override
    protected void afterAuthenticate() {
        super.afterAuthenticate();
        // Pairs with beforeAuthenticate, which disables the button while authentication runs, so
        // the button is usable again once it ends.
        buttonValidate.setEnabled(true);
    }

    private boolean checkForm() {
        if (UIUtils.isEmpty(editTextPassword)) {
            BasicDialogFragment.warning(getString(R.string.ERROR_PASSWORD_EMPTY)).show(getSupportFragmentManager(), "password_empty");
            return false;
        }
        return true;
    }

    private void resendActivationMail(final String resendPathResponse) {
        // A null or empty path means there is nothing to resend: no request and no toast.
        if (TextUtils.isEmpty(resendPathResponse))
            return;

        // The toast is shown from operationFinished after the superclass handling; the Boolean
        // result itself is not inspected.
        operationService.rawGet(resendPathResponse, new BaseOperationResultListener<Boolean>() {

            @Override
            public void operationFinished(Operation operation, Boolean result) {
                super.operationFinished(operation, result);
                PopupUtils.showToast(LoginActivity.this, R.string.VALIDATION_EMAIL_RESENT);
            }
        });
    }

    @Override
    protected void beforeAuthenticate() {
        super.beforeAuthenticate();
        buttonValidate.setEnabled(false);
    }

    @Override
    protected void handleViewForAuthenticationFailed() {
        // Only the password is cleared on failure, so the email stays for a retry; the watcher
        // then disables the button because the password is empty.
        editTextPassword.setText("");
    }
}
