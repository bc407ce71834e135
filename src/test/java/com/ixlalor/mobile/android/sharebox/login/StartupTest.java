/*
 * Drives first startup under Robolectric, from a submitted login through the onboarding pager to
 * the main screen, and checks what each path leaves behind. Each step opens the activity that the
 * previous one started, so the chain of login, launcher MainActivity, OnboardingActivity and
 * MainActivity follows the app's own intents. The onboarding answers are read back from
 * ApplicationPreference, the default shared preferences and the JobScheduler's pending jobs. The
 * account is checked to exist only once onboarding has ended. The payment test sets a flag on the
 * base class's account before logging in.
 */
package com.ixlalor.mobile.android.sharebox.login;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.onboarding.OnboardingActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends LoginTestSupport {

    @Test
    public void firstStartGoesThroughLoginAndOnboardingToTheMainScreen() {
        // The first MainActivity, started right after the login, finishes at once, and no account
        // exists yet, so onboarding comes before the account is added.
        MainActivity launcher = open(MainActivity.class, nextStarted(submitLogin(EMAIL, PASSWORD)));
        assertTrue(launcher.isFinishing());
        assertNull(ShareBoxAccountUtils.getAccount(app()));
        OnboardingActivity onboarding = open(OnboardingActivity.class, nextStarted(launcher));

        ViewPager pager = onboarding.findViewById(R.id.viewPager);
        onboarding.findViewById(R.id.buttonPositive).performClick(); // upload my pictures: yes
        ShadowActivity.PermissionsRequest ask = shadowOf(onboarding).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        // A denied result must leave the pager on page 0, so refusing storage access does not
        // advance.
        onboarding.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, pager.getCurrentItem());
        // The grant is set on the application first, so a permission check made while handling the
        // granted result agrees with the result passed in.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        onboarding.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, pager.getCurrentItem());
        onboarding.findViewById(R.id.buttonPositive).performClick(); // Wi-Fi only
        onboarding.findViewById(R.id.buttonNegative).performClick(); // no automatic clean-up
        // Pages run from 0 to 3, and after the two answers the pager stands on the last one.
        assertEquals(3, pager.getCurrentItem());
        // Pressing back on the last page must not close onboarding.
        onboarding.onBackPressed();
        assertFalse(onboarding.isFinishing());
        onboarding.findViewById(R.id.buttonPositive).performClick(); // get started

        ApplicationPreference prefs = app().getApplicationPreference();
        assertTrue(prefs.instantUpload() && prefs.instantUploadWifi() && prefs.hasFinishedOnboarding());
        // The default passed is true, so this passes only if the negative answer wrote false under
        // the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(text(R.string.key_instant_delete_enabled), true));
        // Once upload is on, exactly one job is pending, under id 234.
        assertEquals(List.of(234), pendingJobs());

        // The second MainActivity stays open, and an account named after EMAIL now exists.
        MainActivity main = open(MainActivity.class, nextStarted(onboarding));
        assertFalse(main.isFinishing());
        assertEquals(EMAIL, ShareBoxAccountUtils.getAccount(app()).name);
    }

    @Test
    public void decliningUploadSkipsToTheLastPage() {
        MainActivity launcher = open(MainActivity.class, nextStarted(submitLogin(EMAIL, PASSWORD)));
        OnboardingActivity onboarding = open(OnboardingActivity.class, nextStarted(launcher));
        // Refusing upload on page 0 jumps straight to page 3 and hides the negative button there.
        onboarding.findViewById(R.id.buttonNegative).performClick();
        assertEquals(3, ((ViewPager) onboarding.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(View.GONE, onboarding.findViewById(R.id.buttonNegative).getVisibility());
        onboarding.findViewById(R.id.buttonPositive).performClick();

        assertFalse(app().getApplicationPreference().instantUpload());
        assertTrue(app().getApplicationPreference().hasFinishedOnboarding());
        // With upload off, no job is scheduled.
        assertEquals(List.of(), pendingJobs());
        // Opening the MainActivity that onboarding starts only needs to succeed.
        open(MainActivity.class, nextStarted(onboarding));
    }

    @Test
    public void mainScreenShowsThePaymentNotice() {
        // The flag is set before login so that the main screen opens with it already on the
        // account.
        account.paymentRequired = true;
        MainActivity main = login();
        // The expected message is the payment string formatted with the WEBSITE string, shown
        // under the tag payment_required.
        dialog(main, "payment_required", text(R.string.PAYMENT_REQUIRED_UNAVAILABLE, text(R.string.WEBSITE)));
    }

    private static List<Integer> pendingJobs() {
        // Gives the pending job ids in the order the scheduler lists them, so a comparison with
        // List.of also checks their count.
        return app().getSystemService(JobScheduler.class).getAllPendingJobs().stream().map(JobInfo::getId).collect(Collectors.toList());
    }
}
