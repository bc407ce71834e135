/*
 * Example start: does the host's part under Robolectric. It starts the stand-in server on the port the app's
 * settings name (with a first user), builds the launcher Activity, follows the screen it opens, prints the
 * texts that screen shows and saves a screenshot to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a JUnit test under RobolectricTestRunner, so the Android classes used below come from
 * Robolectric's runtime; native graphics mode lets the later draw call produce real pixels for the
 * PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(8787);
        // The login comes from the system properties email and password, so -Demail=...
        // -Dpassword=... on the Maven command line replaces the defaults.
        server.addUser(System.getProperty("email", "user@example.com"), System.getProperty("password", "secret"));
        server.start();
        try {
            // setup() drives the activity through create, start and resume and makes it visible,
            // so whatever onCreate decides (show itself, or start another screen and finish) has
            // already happened.
            Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the tasks posted to the main looper during start-up, so posted work is done
            // before the screen is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(shown).getNextStartedActivity();
            // Only a screen that started another one and finished itself is followed, such as a
            // redirect to login or onboarding; an activity opened on top of a screen that stays
            // open is not followed, and only one hop is taken.
            if (next != null && shown.isFinishing()) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The new activity is built with the started intent, so it gets the same extras it
                // would get on a device.
                shown = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
            // Texts are printed from the view tree as it stands, before the explicit measure and
            // layout below.
            printTexts(shown.getWindow().getDecorView());
            View root = shown.getWindow().getDecorView();
            // Both dimensions are EXACTLY 480 by 800, so the root and bitmap sizes match and
            // nothing is drawn outside the image.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk; returning on a non-visible view also skips its whole subtree, so texts
     * inside a GONE container are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty field whose hint is "Email" prints
            // as "[EditText] Email".
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
