/*
 * Tests what happens once a session exists. These are PIN management in settings, the PIN check
 * when returning to the app after an absence, and the two ways the device gets wiped: a session
 * refused by the server and a dissociation from settings. Settings is reached from the last drawer
 * entry. Each PIN screen is opened from the intent another activity started, and its result is
 * passed back by hand with receiveResult. assertLoginAfterWipe checks each wipe the same way:
 * session, account and local data gone, and login opened as a new task.
 */
package com.ixlalor.mobile.android.sharebox.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.EnterPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.onboarding.OnboardingActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.pincode.SettingsPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends LoginTestSupport {

    @Test
    public void pinCodeIsCreatedChangedAndRemovedInSettings() {
        PreferencesService prefs = app().getPreferencesService();
        SettingsActivity settings = openSettings(login());
        settings.findViewById(R.id.buttonPinCode).performClick();
        SettingsPinCodeActivity pinSettings = open(SettingsPinCodeActivity.class, nextStarted(settings));
        waitFor(() -> pinSettings.findViewById(R.id.btn_activate_pincode) != null);
        // Change stays disabled until a code exists.
        assertFalse(pinSettings.findViewById(R.id.btn_change_pincode).isEnabled());

        pinSettings.findViewById(R.id.btn_activate_pincode).performClick();
        // CREATE takes three entries: 1234, the mismatching 1243, then 1234 again.
        enterPin(pinSettings, "CREATE", "1234", "1243", "1234"); // a confirmation that differs is asked again
        assertEquals("1234", prefs.getPinCode());
        assertTrue(pinSettings.findViewById(R.id.btn_change_pincode).isEnabled());

        pinSettings.findViewById(R.id.btn_change_pincode).performClick();
        enterPin(pinSettings, "CHANGE", "0000", "1234", "5678", "5678"); // a wrong current code is asked again
        assertEquals("5678", prefs.getPinCode());

        // Activate pressed while a code is set starts a CHECK of the current code, and passing it
        // removes the code.
        pinSettings.findViewById(R.id.btn_activate_pincode).performClick();
        enterPin(pinSettings, "CHECK", "5678");
        assertFalse(prefs.hasPinCode());
    }

    /** Types the codes on the PIN screen the settings open, and hands its result back. */
    private static void enterPin(Activity from, String type, String... codes) {
        // The intent is kept so its type can be checked and it can be given back as the request in
        // receiveResult.
        Intent intent = nextStarted(from);
        assertEquals(type, intent.getStringExtra(EnterPinCodeActivity.EXTRA_TYPE));
        EnterPinCodeActivity pin = open(EnterPinCodeActivity.class, intent);
        for (String code : codes) {
            // The screen must still be open before each code and finished after the last, so codes
            // must hold exactly the entries the flow consumes.
            assertFalse(pin.isFinishing());
            typePin(pin, code);
        }
        assertTrue(pin.isFinishing());
        shadowOf(from).receiveResult(intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
    }

    private static void typePin(EnterPinCodeActivity pin, String code) {
        // Each digit is pressed by finding the key tagged with that character, e.g. "5" for the
        // digit 5.
        View keyboard = pin.findViewById(R.id.pinCodeView);
        for (char digit : code.toCharArray()) {
            keyboard.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    @Test
    public void pinIsAskedOnReturnAndTheLastWrongTryUnlinksTheDevice() {
        login();
        app().getPreferencesService().setPinCode("1234");
        EnterPinCodeActivity pin = returnToApp();
        // Back is ignored, because the check is started as modal.
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        typePin(pin, "1234");
        assertTrue(pin.isFinishing());
        assertTrue(app().isUserAuthenticated());

        EnterPinCodeActivity again = returnToApp();
        // The check allows five tries: four wrong codes leave the screen open. The fifth wipes the
        // device, starts the login screen, records one banned device on the account and clears the
        // PIN.
        for (int i = 0; i < 4; i++) {
            typePin(again, "0000");
        }
        assertFalse(again.isFinishing());
        typePin(again, "0000");
        assertLoginAfterWipe(nextStarted(again));
        waitFor(() -> account.bannedDevices.size() == 1);
        assertFalse(app().getPreferencesService().hasPinCode());
    }

    /** The user opens the app, leaves it for more than five seconds and comes back. */
    private static EnterPinCodeActivity returnToApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains every activity the first start queued, so nextStarted later returns the one
        // caused by the return.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what this start opened is not the point here
        }
        main.pause().stop();
        try {
            Thread.sleep(5100); // the application reads the wall clock
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Advancing the main looper also runs work posted with a delay, while the sleep above
        // covers the wall-clock comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        main.restart().resume();
        Intent intent = nextStarted(main.get());
        // On resume, MainActivity asks for a modal CHECK with five tries.
        assertEquals("CHECK", intent.getStringExtra(EnterPinCodeActivity.EXTRA_TYPE));
        assertTrue(intent.getBooleanExtra(EnterPinCodeActivity.EXTRA_MODAL, false));
        assertEquals(5, intent.getIntExtra(EnterPinCodeActivity.EXTRA_MAX_TRY, 0));
        return open(EnterPinCodeActivity.class, intent);
    }

    @Test
    public void refusedSessionWipesTheDeviceAndAsksToLogInAgain() {
        MainActivity main = login();
        assertNotNull(app().getModelBeanService().getRootItem());
        // The password is changed on the account behind the app, so the next request fails
        // authentication.
        account.password = "changed-elsewhere";
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        drawer.performItemClick(null, drawer.getCount() - 1, 0);
        SettingsActivity settings = open(SettingsActivity.class, nextStarted(main)); // asks for the account's figures
        // The refusal wipes the session and local data, opens login and shows the
        // authentication-failure toast.
        LoginActivity login = assertLoginAfterWipe(nextStarted(settings));
        assertEquals(text(R.string.MSG_FAILED_AUTHENTICATION), ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextEmail, EMAIL);
        type(login, R.id.editTextPassword, "changed-elsewhere");
        login.findViewById(R.id.buttonValidate).performClick();
        // The wipe also cleared the walkthrough flag, so it shows again.
        open(OnboardingActivity.class, nextStarted(open(MainActivity.class, nextStarted(login))));
    }

    @Test
    public void dissociateUnlinksTheDeviceAndWipesIt() {
        SettingsActivity settings = openSettings(login());
        settings.findViewById(R.id.buttonDissociate).performClick();
        // The first button cancels: the dialog closes and the session remains.
        dialog(settings, "confirm_dissociate", text(R.string.DISSOCIATION_CONFIRM)).getButtonAction1().performClick();
        waitFor(() -> settings.getSupportFragmentManager().findFragmentByTag("confirm_dissociate") == null);
        assertTrue(app().isUserAuthenticated());

        settings.findViewById(R.id.buttonDissociate).performClick();
        // The second button confirms: the device is wiped, login opens and one banned device is
        // recorded.
        dialog(settings, "confirm_dissociate", text(R.string.DISSOCIATION_CONFIRM)).getButtonAction2().performClick();
        assertLoginAfterWipe(nextStarted(settings));
        waitFor(() -> account.bannedDevices.size() == 1);
    }

    /** Checks that the session and the local data are gone and the login screen opens as a new task. */
    private static LoginActivity assertLoginAfterWipe(Intent intent) {
        // The flags must be exactly NEW_TASK and CLEAR_TASK together, so the task holding the
        // signed-in screens is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertFalse(app().isUserAuthenticated());
        // No platform account and no cached root item may remain.
        assertNull(ShareBoxAccountUtils.getAccount(app()));
        assertNull(app().getModelBeanService().getRootItem());
        return open(LoginActivity.class, intent);
    }
}
