/*
 * Drives the crypto-key screens that follow a successful login, using Robolectric. It covers the
 * choice made on first login when the account's securityType is NONE, and the entry of an existing
 * key when it is MANUAL. Each test submits credentials, opens the activity the login started, and
 * acts on its views. It then checks the account's securityType and passphrase, the locally stored
 * key and whether the app counts the user as authenticated. The user stays unauthenticated until
 * the key step succeeds and MainActivity opens.
 */
package com.ixlalor.mobile.android.sharebox.login;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.cryptokey.CryptoKeyActivity;
import com.ixlalor.mobile.android.sharebox.activity.cryptokey.EnterCryptoKeyActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CryptoKeyTest extends LoginTestSupport {

    private static final String KEY = "Correct-Horse-42";

    /**
     * Runs before each test and sets the finished-onboarding preference, so the flows here start
     * with the walkthrough already marked as seen.
     */
    @Before
    public void walkthroughSeen() {
        app().getApplicationPreference().putHasFinishedOnboarding(true);
    }

    @Test
    public void firstLoginLetsTheServerKeepTheKey() {
        account.securityType = "NONE";
        // open asserts that the intent the login started names CryptoKeyActivity, so a NONE
        // account is routed to the key choice rather than straight to MainActivity.
        CryptoKeyActivity cryptoKey = open(CryptoKeyActivity.class, nextStarted(submitLogin(EMAIL, PASSWORD)));
        assertFalse(app().isUserAuthenticated());
        cryptoKey.findViewById(R.id.buttonValidate).performClick(); // "managed by the server" is checked
        // Validating with the default choice moves the account to AUTO with no passphrase, and the
        // user becomes authenticated only after that.
        assertFalse(open(MainActivity.class, nextStarted(cryptoKey)).isFinishing());
        assertEquals("AUTO", account.securityType);
        assertNull(account.passphrase);
        assertTrue(app().isUserAuthenticated());
    }

    @Test
    public void firstLoginWithAnOwnKeyChecksItBeforeSending() {
        account.securityType = "NONE";
        CryptoKeyActivity cryptoKey = open(CryptoKeyActivity.class, nextStarted(submitLogin(EMAIL, PASSWORD)));
        cryptoKey.findViewById(R.id.radioButtonManual).performClick();
        // Three rejections in turn: an empty pair, a confirmation differing by a trailing '!', and
        // a matching key judged too weak. securityType still being NONE afterwards shows none of
        // them changed the account.
        validateKey(cryptoKey, "", "", R.string.cryptokey_empty);
        validateKey(cryptoKey, KEY, KEY + "!", R.string.cryptokey_not_equal);
        validateKey(cryptoKey, "secret", "secret", R.string.cryptokey_too_weak);
        assertEquals("NONE", account.securityType);

        // KEY passes all three checks, and it ends up both on the account as the passphrase and in
        // local preferences.
        type(cryptoKey, R.id.editTextCryptoKey, KEY);
        type(cryptoKey, R.id.editTextCryptoKeyConfirm, KEY);
        cryptoKey.findViewById(R.id.buttonValidate).performClick();
        assertFalse(open(MainActivity.class, nextStarted(cryptoKey)).isFinishing());
        assertEquals("MANUAL", account.securityType);
        assertEquals(KEY, account.passphrase);
        assertEquals(KEY, app().getPreferencesService().getCryptoKey());
        assertTrue(app().isUserAuthenticated());
    }

    /**
     * Types a key and its confirmation, validates, and checks that the dialog tagged
     * error_cryptokey shows the expected message. It then dismisses the dialog with its second
     * button and waits until the fragment is removed, so the next call cannot find the previous
     * dialog still attached under the same tag.
     */
    private static void validateKey(CryptoKeyActivity cryptoKey, String key, String confirm, int error) {
        type(cryptoKey, R.id.editTextCryptoKey, key);
        type(cryptoKey, R.id.editTextCryptoKeyConfirm, confirm);
        cryptoKey.findViewById(R.id.buttonValidate).performClick();
        dialog(cryptoKey, "error_cryptokey", text(error)).getButtonAction2().performClick();
        waitFor(() -> cryptoKey.getSupportFragmentManager().findFragmentByTag("error_cryptokey") == null);
    }

    @Test
    public void newDeviceAsksForTheExistingKey() {
        account.securityType = "MANUAL";
        account.passphrase = KEY;
        // A MANUAL account with a passphrase is sent to EnterCryptoKeyActivity instead, which asks
        // for the key already chosen.
        EnterCryptoKeyActivity enter = open(EnterCryptoKeyActivity.class, nextStarted(submitLogin(EMAIL, PASSWORD)));
        assertFalse(app().isUserAuthenticated());

        // Validating an empty field is refused first with cryptokey_empty.
        enter.findViewById(R.id.buttonValidate).performClick();
        dialog(enter, "error_cryptokey", text(R.string.cryptokey_empty)).getButtonAction2().performClick();
        // A key that differs from the stored passphrase raises the same dialog tag with the
        // cryptokey_wrong message and leaves the user signed out.
        type(enter, R.id.editTextCryptoKey, "Wrong-Horse-41");
        enter.findViewById(R.id.buttonValidate).performClick();
        waitFor(() -> enter.getSupportFragmentManager().findFragmentByTag("error_cryptokey") != null);
        dialog(enter, "error_cryptokey", text(R.string.cryptokey_wrong)).getButtonAction2().performClick();
        assertFalse(app().isUserAuthenticated());

        // Only the exact passphrase is accepted; it is saved locally and the session starts.
        type(enter, R.id.editTextCryptoKey, KEY);
        enter.findViewById(R.id.buttonValidate).performClick();
        assertFalse(open(MainActivity.class, nextStarted(enter)).isFinishing());
        assertEquals(KEY, app().getPreferencesService().getCryptoKey());
        assertTrue(app().isUserAuthenticated());
    }
}
