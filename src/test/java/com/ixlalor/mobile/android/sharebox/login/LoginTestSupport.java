package com.ixlalor.mobile.android.sharebox.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.AppTestBase;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsActivity;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Steps a user takes on the start-up, login and account screens. */
abstract class LoginTestSupport extends AppTestBase {

    /** Starts the activity the intent names, after checking it is the expected one. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the launcher, types the credentials on the login screen it opens and validates. */
    static LoginActivity submitLogin(String email, String password) {
        LoginActivity login = open(LoginActivity.class, nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get()));
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword, password);
        login.findViewById(R.id.buttonValidate).performClick();
        return login;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Waits for the dialog shown under the tag, checks its message and returns it. */
    static CustomDialog dialog(FragmentActivity activity, String tag, String message) {
        DialogFragment[] fragment = new DialogFragment[1];
        waitFor(() -> (fragment[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && fragment[0].getDialog() != null);
        CustomDialog dialog = (CustomDialog) fragment[0].getDialog();
        assertEquals(message, dialog.getTextViewMessage().getText().toString());
        return dialog;
    }

    static String text(int id, Object... args) {
        return app().getString(id, args);
    }

    /** Opens Settings from the main screen's drawer and waits for its buttons. */
    static SettingsActivity openSettings(MainActivity main) {
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        drawer.performItemClick(null, drawer.getCount() - 1, 0);
        SettingsActivity settings = open(SettingsActivity.class, nextStarted(main));
        waitFor(() -> settings.findViewById(R.id.buttonDissociate) != null);
        return settings;
    }
}
