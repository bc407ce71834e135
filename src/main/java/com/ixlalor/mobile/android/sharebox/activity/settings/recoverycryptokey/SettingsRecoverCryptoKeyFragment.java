/*
 * Shows the stored crypto key only after the user re-enters the current password, and hides it
 * again after a delay. onViewCreated binds the views, attaches the button listener and starts the
 * key panel fully transparent. A click compares the typed text with preferenceService's password.
 * On a match it fills the text view, fades the panel in and schedules resetTextViewCryptoKey on
 * mHandler. That handler is shared with onDestroyView, which cancels any pending hide when the
 * view is torn down.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.recoverycryptokey;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class SettingsRecoverCryptoKeyFragment extends ItemActionFragment {

    /**
     * Milliseconds the key stays visible after a successful check: 20000 ms is 20 seconds.
     */
    private static final long RESET_CRYPTOKEY_DELAY = 20000;
    private Button buttonShowCryptoKey;
    private EditText editTextPassword;
    private TextView textViewCryptoKey;
    private View linearLayoutCryptoKey;
    private Handler mHandler = new Handler();
    /**
     * Blanks the key text and fades the panel from alpha 1 back to 0; it only runs when posted
     * through mHandler after a correct password.
     */
    private final Runnable resetTextViewCryptoKey = new Runnable() {

        @Override
        public void run() {
            textViewCryptoKey.setText("");
            ObjectAnimator.ofFloat(linearLayoutCryptoKey, "alpha", 1, 0).start();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_recover_cryptokey, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        bindListeners();
        setupViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending hide so the runnable cannot run against the views of a destroyed layout.
        mHandler.removeCallbacks(resetTextViewCryptoKey);
    }

    private void bindViews() {
        this.editTextPassword = (EditText) findView(R.id.editTextPassword);
        this.buttonShowCryptoKey = (Button) findView(R.id.buttonShowCryptoKey);
        this.textViewCryptoKey = (TextView) findView(R.id.textViewCryptoKey);
        this.linearLayoutCryptoKey = findView(R.id.linearLayoutCryptoKey);
    }

    private void setupViews() {
        // Starts transparent, so the key panel stays invisible until a correct password fades it
        // in.
        this.linearLayoutCryptoKey.setAlpha(0);
        this.editTextPassword.setText("");
    }

    private void bindListeners() {
        this.buttonShowCryptoKey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final String password = UIUtils.getText(SettingsRecoverCryptoKeyFragment.this.editTextPassword);
                final String currentPassword = preferenceService.getPassword();
                // The field is cleared before the comparison, so the typed password is wiped
                // whether or not it matched.
                editTextPassword.setText("");
                if (!password.equals(currentPassword)) {
                    Toast.makeText(getActivity(), R.string.INVALID_PASSWORD, Toast.LENGTH_SHORT).show();
                } else {
                    textViewCryptoKey.setText(preferenceService.getCryptoKey());
                    ObjectAnimator.ofFloat(linearLayoutCryptoKey, "alpha", 0, 1).start();

                    // Cancelling first restarts the timer: two correct entries 5 seconds apart
                    // hide the key 20 seconds after the second one, not the first.
                    mHandler.removeCallbacks(resetTextViewCryptoKey);
                    mHandler.postDelayed(resetTextViewCryptoKey, RESET_CRYPTOKEY_DELAY);
                }
            }
        });
    }
}
