package com.ixlalor.mobile.android.sharebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import standin.server.Account;
import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the stand-in server on the port the app's settings name, a user on it, the main looper run while
 * background operations answer, and the login as a user does it.
 */
public abstract class AppTestBase {
    protected static final String EMAIL = "user@example.com";
    protected static final String PASSWORD = "secret";

    protected StandInServer server;
    protected Account account;

    @Before
    public void startServer() throws Exception {
        ShareBoxApplication app = app();
        server = new StandInServer(Integer.parseInt(app.getString(R.string.SERVER_PORT)));
        account = server.addUser(EMAIL, PASSWORD);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    protected static ShareBoxApplication app() {
        return (ShareBoxApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity starts another one, and returns its intent. */
    protected static Intent nextStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the launcher, logs in on the login screen it opens and returns the main screen that follows. */
    protected MainActivity login() {
        app().getApplicationPreference().putHasFinishedOnboarding(true);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(launcher)).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        login.findViewById(R.id.buttonValidate).performClick();
        Intent main = nextStarted(login);
        assertTrue(main.getComponent().getClassName(), main.getComponent().getClassName().equals(MainActivity.class.getName()));
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}
