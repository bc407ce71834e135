/*
 * Sends the typed key to the server with sendPassphrase and, once the server accepts it, stores it
 * and opens the main screen. onButtonValidateClick refuses an empty field locally, shows a waiting
 * popup and keeps the request so onDestroy can cancel it. A TRUE answer leads to
 * onCryptoKeyAccepted; FALSE, null and a failed request all show the same wrong-key warning.
 */
package com.ixlalor.mobile.android.sharebox.activity.cryptokey;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

/**
 * Account with a personal (MANUAL) key on a device that does not hold it yet: the key the user
 * types is checked by the server, then stored, and the main screen opens.
 */
public class EnterCryptoKeyActivity extends BaseShareboxActivity {

    private EditText editTextCryptoKey;

    private Operation currentOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_crypto_key);
        setTitle(R.string.cryptokey_title);

        editTextCryptoKey = findView(R.id.editTextCryptoKey);
        final View buttonValidate = findView(R.id.buttonValidate);
        buttonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonValidateClick();
            }
        });
        // The keyboard's done action on the key field triggers the validate button, so the same
        // checks run.
        UIUtils.bindIMEActionDone(editTextCryptoKey, buttonValidate);
    }

    private void onButtonValidateClick() {
        if (UIUtils.isEmpty(editTextCryptoKey)) {
            showError(R.string.cryptokey_empty);
            return;
        }
        // Kept in a final local, so the callback stores exactly the key that was sent even if the
        // field changes meanwhile.
        final String cryptoKey = UIUtils.getText(editTextCryptoKey);
        PopupUtils.waiting(this, R.string.LOADING);
        currentOperation = getShareBoxApplication().getOperationService().sendPassphrase(cryptoKey,
                new BaseOperationResultListener<Boolean>() {
                    @Override
                    public void operationFinished(Operation operation, Boolean accepted) {
                        super.operationFinished(operation, accepted);
                        PopupUtils.hideWaiting(EnterCryptoKeyActivity.this);
                        if (Boolean.TRUE.equals(accepted)) {
                            onCryptoKeyAccepted(cryptoKey);
                        } else {
                            showError(R.string.cryptokey_wrong);
                        }
                    }

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException exception,
                            ErrorCodeUtils.ErrorCode code) {
                        PopupUtils.hideWaiting(EnterCryptoKeyActivity.this);
                        // A request that fails is shown with the same message as a refused key, so
                        // the user cannot tell the two apart.
                        showError(R.string.cryptokey_wrong);
                    }
                });
    }

    private void onCryptoKeyAccepted(String cryptoKey) {
        // The key is stored before notifyUserAuthenticated, then the main screen opens and this
        // screen finishes so back does not return here.
        getShareBoxApplication().getPreferencesService().setCryptoKey(cryptoKey);
        getShareBoxApplication().notifyUserAuthenticated();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showError(int messageResId) {
        BasicDialogFragment.warning(getString(messageResId)).show(getSupportFragmentManager(), "error_cryptokey");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the check still pending when the screen is destroyed.
        getShareBoxApplication().getOperationService().cancelOperation(currentOperation);
    }
}
