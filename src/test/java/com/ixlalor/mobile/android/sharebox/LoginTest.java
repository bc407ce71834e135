/*
 * Logs in through AppTestBase's helper, which types the account into the login screen, and checks
 * the result: the application is authenticated, stores the login, and leaves the main screen
 * running.
 */
package com.ixlalor.mobile.android.sharebox;

import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensTheMainScreen() {
        // login() asserts that the login screen's next intent targets MainActivity before building
        // it, so only app state is checked here.
        MainActivity main = login();
        assertTrue(app().isUserAuthenticated());
        assertEquals(EMAIL, app().getPreferencesService().getLogin());
        assertFalse(main.isFinishing());
    }
}
