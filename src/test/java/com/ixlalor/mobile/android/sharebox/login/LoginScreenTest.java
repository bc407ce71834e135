/*
 * Exercises the login screen and the screens reached around it. These are refused logins and their
 * reasons, resending the activation mail, the local empty-password check, links opened in the
 * browser, the OAuth web login, the terms page and account creation. Robolectric shadows stand in
 * for the device: started intents, toasts, the package manager and the WebView's last loaded URL
 * are read from them. Most tests start the launcher MainActivity, which opens LoginActivity while
 * no session exists.
 */
package com.ixlalor.mobile.android.sharebox.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.CGUActivity;
import com.ixlalor.mobile.android.sharebox.activity.CreateAccountActivity;
import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.login.OAuthActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsActivity;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends LoginTestSupport {

    @Test
    public void refusedLoginsTellWhy() {
        // Each refusal flag is set alone and cleared before the next, so each refused call meets
        // exactly one reason.
        account.blocked = true;
        refused(PASSWORD, "warning_blocked_acc", R.string.MSG_BLOCKED_ACCOUNT);
        account.blocked = false;
        account.deviceToValidate = true;
        refused(PASSWORD, "device_must_be_validated", R.string.DEVICE_MUST_BE_VALIDATED);
        account.deviceToValidate = false;
        account.tooManyDevices = true;
        refused(PASSWORD, "too_many_devices", R.string.TOO_MANY_DEVICES_ERROR);
        account.tooManyDevices = false;
        // With every flag cleared, a wrong password gives the generic failure, and the password
        // field is emptied afterwards.
        LoginActivity login = refused("wrong", "fail_authent", R.string.MSG_FAILED_AUTHENTICATION);
        assertEquals("", ((EditText) login.findViewById(R.id.editTextPassword)).getText().toString());
    }

    /**
     * Submits the credentials, checks the tagged dialog's message and dismisses it. It then
     * asserts that no activity started, no session exists and no login was saved in preferences,
     * and returns the screen for further checks.
     */
    private LoginActivity refused(String password, String tag, int message) {
        LoginActivity login = submitLogin(EMAIL, password);
        dialog(login, tag, text(message)).getButtonAction2().performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(app().isUserAuthenticated());
        assertTrue(TextUtils.isEmpty(app().getPreferencesService().getLogin()));
        return login;
    }

    @Test
    public void accountToValidateCanResendTheActivationMail() {
        account.mustValidate = true;
        LoginActivity login = submitLogin(EMAIL, PASSWORD);
        // The must-validate dialog's second button is labelled to resend the mail. Clicking it
        // records one resend on the account and shows a toast, while the user remains signed out.
        CustomDialog dialog = dialog(login, "EXTRA_TAG_MUST_VALIDATE", text(R.string.VALIDATE_YOUR_ACC));
        assertEquals(text(R.string.RESEND_ACTIVATION_MAIL), dialog.getButtonAction2().getText().toString());
        dialog.getButtonAction2().performClick();
        waitFor(() -> text(R.string.VALIDATION_EMAIL_RESENT).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, account.resendCount);
        assertFalse(app().isUserAuthenticated());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        // Reached the same way as at start-up: MainActivity without a session starts
        // LoginActivity.
        LoginActivity login = open(LoginActivity.class, nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get()));
        type(login, R.id.editTextEmail, EMAIL);
        // With only the email typed, the validate button is disabled, yet pressing Done on the
        // password field still reaches the empty-password check, which answers with a dialog.
        assertFalse(login.findViewById(R.id.buttonValidate).isEnabled());
        ((EditText) login.findViewById(R.id.editTextPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog(login, "password_empty", text(R.string.ERROR_PASSWORD_EMPTY));
        type(login, R.id.editTextPassword, PASSWORD);
        // Typing a password enables the button.
        assertTrue(login.findViewById(R.id.buttonValidate).isEnabled());
    }

    @Test
    public void forgottenPasswordAndSignUpOpenTheBrowser() {
        LoginActivity login = open(LoginActivity.class, nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get()));
        login.findViewById(R.id.textViewForgottenPass).performClick();
        // Each link starts an ACTION_VIEW intent carrying its URL; sign-up uses the website URL
        // plus a fixed path.
        assertView(text(R.string.FORGOTTEN_PASSWORD_URL), shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.textViewSignUp).performClick();
        assertView(text(R.string.WEBSITE_URL) + "/comment-lutiliser/", shadowOf(login).getNextStartedActivity());

        // Without a browser, the link leads to the browser's store page.
        String store = "https://play.google.com/store/apps/details?id=com.android.chrome";
        // Only the store URL is made resolvable, and checkActivities(true) makes Robolectric
        // refuse to start intents nothing resolves. The forgotten-password link, with no browser
        // to open it, therefore falls back to the store page.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), info);
        shadowOf(app()).checkActivities(true);
        login.findViewById(R.id.textViewForgottenPass).performClick();
        assertView(store, shadowOf(login).getNextStartedActivity());
    }

    /**
     * Checks that an intent opens the given URL, comparing the action and the data string.
     */
    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void webLoginWhenStarted() {
        app().getApplicationPreference().putHasFinishedOnboarding(true);
        // The first page loaded carries a state that starts with the configured prefix. The final
        // redirect completes the login only when its state matches that value.
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class).setup().get();
        WebView web = oauth.findViewById(R.id.webview_oauth);
        Uri first = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(first.toString().startsWith(text(R.string.oauth_client_url) + "?state=" + text(R.string.oauth_state_prefix)));
        String done = text(R.string.oauth_client_final_url) + "?login=" + EMAIL + "&token=" + PASSWORD + "&state=";
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A redirect with a forged state is still intercepted (true), but it does not
        // authenticate.
        assertTrue(client.shouldOverrideUrlLoading(web, done + "forged"));
        assertFalse(app().isUserAuthenticated());
        // Echoing the state taken from the first URL logs in with the login and token from the
        // query and opens MainActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, done + first.getQueryParameter("state")));
        assertFalse(open(MainActivity.class, nextStarted(oauth)).isFinishing());
        assertTrue(app().isUserAuthenticated());
    }

    @Test
    public void termsOfUseOpenFromSettings() {
        SettingsActivity settings = openSettings(login());
        settings.findViewById(R.id.buttonCgu).performClick();
        WebView web = open(CGUActivity.class, nextStarted(settings)).findViewById(R.id.webViewCGU);
        String cgu = text(R.string.CGU_URL);
        assertEquals(cgu, shadowOf(web).getLastLoadedUrl());
        // Links leading elsewhere stay unopened; pages of the terms open in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
        // The off-site link is consumed without changing the page.
        assertEquals(cgu, shadowOf(web).getLastLoadedUrl());
        // A fragment of the terms URL is loaded into the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, cgu + "#privacy");
        assertEquals(cgu + "#privacy", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void createAccountSendsTheFormAndReturnsToLogin() {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // Tapping the terms label opens CGUActivity. The create button stays disabled, even with
        // the form filled, until the terms box is checked.
        create.findViewById(R.id.textViewCGU).performClick();
        open(CGUActivity.class, nextStarted(create));
        fillAccountForm(create, "new@example.com");
        assertFalse(create.findViewById(R.id.buttonCreate).isEnabled());
        create.findViewById(R.id.checkBoxCGU).performClick();
        create.findViewById(R.id.buttonCreate).performClick();
        // Success shows the must-be-validated toast, and an account with the typed first name is
        // then found for the new email.
        waitFor(() -> text(R.string.ACCOUNT_MUST_BE_VALIDATED).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ada", server.account("new@example.com").firstName);
    }

    @Test
    public void createAccountRefusesUsedEmailAndIncompleteForms() {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // EMAIL already has an account, so creation is refused with a toast formatted with the app
        // name. The existing account keeps its password and the screen stays open.
        create.findViewById(R.id.checkBoxCGU).performClick();
        fillAccountForm(create, EMAIL);
        create.findViewById(R.id.buttonCreate).performClick();
        waitFor(() -> text(R.string.EMAIL_ALREADY_USED, text(R.string.APP_NAME)).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PASSWORD, server.account(EMAIL).password);
        assertFalse(create.isFinishing());

        // Form errors come from the error_form dialog. A confirmation that differs comes first;
        // after restoring it, a professional type with no company is refused next.
        type(create, R.id.editTextConfirmPassword, "Other-Passw0rd!");
        create.findViewById(R.id.buttonCreate).performClick();
        dialog(create, "error_form", text(R.string.ERROR_PASSWORDS_ARE_NOT_EQUALS)).getButtonAction2().performClick();
        type(create, R.id.editTextConfirmPassword, "Str0ng-Passw0rd!");
        ((Spinner) create.findViewById(R.id.spinnerAccountType)).setSelection(1); // professional, without a company
        create.findViewById(R.id.buttonCreate).performClick();
        dialog(create, "error_form", text(R.string.ERROR_COMPANY_EMPTY));
    }

    /**
     * Fills every field but the account type and the terms box, with matching passwords.
     */
    private static void fillAccountForm(CreateAccountActivity create, String email) {
        type(create, R.id.editTextLastName, "Lovelace");
        type(create, R.id.editTextFirstName, "Ada");
        type(create, R.id.editTextEmail, email);
        type(create, R.id.editTextPassword, "Str0ng-Passw0rd!");
        type(create, R.id.editTextConfirmPassword, "Str0ng-Passw0rd!");
    }
}
