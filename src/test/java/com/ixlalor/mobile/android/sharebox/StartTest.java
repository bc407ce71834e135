/*
 * Starts the launcher with no stored session and checks that it hands off to the login screen. It
 * does not extend AppTestBase, so no server runs and no onboarding flag is set; the test relies on
 * the launcher deciding before any network call.
 */
package com.ixlalor.mobile.android.sharebox;

import android.content.Intent;
import android.widget.EditText;

import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNothingStoredEndsOnLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started activities instead of running them; the next started intent
        // is read at once, with no looper wait, so the launcher must start the login screen during
        // setup.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the launcher's own intent, as the system would do, and
        // only needs its two input fields present.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.editTextEmail));
        assertNotNull((EditText) login.findViewById(R.id.editTextPassword));
    }
}
