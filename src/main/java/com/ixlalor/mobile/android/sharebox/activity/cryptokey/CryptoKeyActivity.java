/*
 * Registers the chosen key-management type with the server and, on success, records it locally and
 * opens the main screen. onCreate wires the radio group to show or hide the manual fields and the
 * validate button to onButtonValidateClick. That method sends AUTO at once, or checks the manual
 * key before calling createAccountSecurity. createAccountSecurity keeps the request in
 * currentOperation so onDestroy can cancel it; its listener routes a TRUE answer to
 * onAccountSecurityCreated and anything else to the same generic error dialog.
 */
package com.ixlalor.mobile.android.sharebox.activity.cryptokey;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountSecurityType;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.utils.PasswordComplexityCalculator;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.ui.ComplexityView;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

/**
 * First login of an account without security: the user lets the server manage the encryption
 * key (AUTO) or chooses one (MANUAL, typed twice, too weak refused). Once the server has it, the
 * stored config carries the new type, a manual key is stored, and the main screen opens.
 */
public class CryptoKeyActivity extends BaseShareboxActivity {

    private RadioGroup radioGroupType;
    private View linearLayoutManual;
    private EditText editTextCryptoKey;
    private EditText editTextCryptoKeyConfirm;
    private ComplexityView complexityView;

    /**
     * Holds only the latest request started by a validate click; it is what onDestroy hands to
     * cancelOperation.
     */
    private Operation currentOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crypto_key);
        setTitle(R.string.cryptokey_title);

        radioGroupType = findView(R.id.radioGroupCryptoKeyType);
        linearLayoutManual = findView(R.id.linearLayoutManual);
        editTextCryptoKey = findView(R.id.editTextCryptoKey);
        editTextCryptoKeyConfirm = findView(R.id.editTextCryptoKeyConfirm);
        complexityView = findView(R.id.complexityView);

        // The complexity view follows the key field's text and rates it with the password
        // calculator; onButtonValidateClick reads that rating.
        complexityView.bindEditText(editTextCryptoKey);
        complexityView.setComplexityCalculator(new PasswordComplexityCalculator());

        radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                linearLayoutManual.setVisibility(isManual() ? View.VISIBLE : View.GONE);
            }
        });
        // Also applied once here, because the listener only reacts to later changes of the checked
        // button.
        linearLayoutManual.setVisibility(isManual() ? View.VISIBLE : View.GONE);

        findView(R.id.buttonValidate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonValidateClick();
            }
        });
    }

    private boolean isManual() {
        return radioGroupType.getCheckedRadioButtonId() == R.id.radioButtonManual;
    }

    private void onButtonValidateClick() {
        // AUTO needs no input, so no field checks run and no key is sent.
        if (!isManual()) {
            createAccountSecurity(AccountSecurityType.AUTO, null);
            return;
        }
        // Each failing branch sets exactly one message and the checks run in order: "" and ""
        // reports empty, "abc" and "abd" reports not equal, and two equal weak keys report too
        // weak.
        final int error;
        if (UIUtils.isEmpty(editTextCryptoKey)) {
            error = R.string.cryptokey_empty;
        } else if (!UIUtils.getText(editTextCryptoKey).equals(UIUtils.getText(editTextCryptoKeyConfirm))) {
            error = R.string.cryptokey_not_equal;
        } else if (complexityView.getComplexity() == ComplexityView.LOW_COMPLEXITY) {
            error = R.string.cryptokey_too_weak;
        } else {
            createAccountSecurity(AccountSecurityType.MANUAL, UIUtils.getText(editTextCryptoKey));
            return;
        }
        BasicDialogFragment.warning(getString(error)).show(getSupportFragmentManager(), "error_cryptokey");
    }

    private void createAccountSecurity(final AccountSecurityType type, final String cryptoKey) {
        // The waiting popup is hidden in both the finished and the failed callback, so each path
        // closes it.
        PopupUtils.waiting(this, R.string.LOADING);
        currentOperation = getShareBoxApplication().getOperationService().createAccountSecurity(type, cryptoKey,
                new BaseOperationResultListener<Boolean>() {
                    @Override
                    public void operationFinished(Operation operation, Boolean created) {
                        super.operationFinished(operation, created);
                        PopupUtils.hideWaiting(CryptoKeyActivity.this);
                        // A null or FALSE answer counts as a failure, like a failed request.
                        if (Boolean.TRUE.equals(created)) {
                            onAccountSecurityCreated(type, cryptoKey);
                        } else {
                            onFailed();
                        }
                    }

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException exception,
                            ErrorCodeUtils.ErrorCode code) {
                        PopupUtils.hideWaiting(CryptoKeyActivity.this);
                        onFailed();
                    }
                });
    }

    private void onAccountSecurityCreated(AccountSecurityType type, String cryptoKey) {
        final PreferencesService preferencesService = getShareBoxApplication().getPreferencesService();
        // For MANUAL the key is both stored and given to the HTTP requester, so later requests can
        // use it without a restart.
        if (type == AccountSecurityType.MANUAL) {
            preferencesService.setCryptoKey(cryptoKey);
            getShareBoxApplication().getAdvHttpRequester().setPassphrase(cryptoKey);
        }
        // The stored config still says NONE, which would keep the session unauthenticated.
        final Config config = preferencesService.getConfig();
        config.securityType = type;
        preferencesService.setConfig(config);

        // Called only after the new type is saved, then the main screen opens and this one
        // finishes so back does not return to it.
        getShareBoxApplication().notifyUserAuthenticated();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void onFailed() {
        BasicDialogFragment.warning(getString(R.string.ERROR_DEFAULT)).show(getSupportFragmentManager(), "error_cryptokey");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request still pending when the screen is destroyed.
        getShareBoxApplication().getOperationService().cancelOperation(currentOperation);
    }
}
