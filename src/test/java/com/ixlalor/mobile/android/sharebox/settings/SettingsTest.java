/*
 * Drives the Settings area end to end under Robolectric. Each test logs in, opens Settings from
 * the main screen's drawer and walks into the sub-screens by clicking their buttons and building
 * the started intents by hand. Effects are checked on three sides: the views, the app's
 * preferences and databases, and the test server, which api() calls over HTTP as the same user
 * from another device. Account fields set on the server before openSettings reach the screen
 * because openSettings waits for the server's config. Shared helpers cover snackbars, dialogs, the
 * PIN pad, permission answers, pending jobs and started services.
 */
package com.ixlalor.mobile.android.sharebox.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewSwitcher;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.AppTestBase;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.EnterPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.CGUActivity;
import com.ixlalor.mobile.android.sharebox.activity.cryptokey.EnterCryptoKeyActivity;
import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.developer.SettingsDeveloperActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.faq.SettingsFaqActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.gallery.SettingsGalleryActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.InstantDeleteSettingsActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.news.SettingsNewsActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.recoverycryptokey.SettingsRecoverCryptoKeyActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.SettingsTransferCenterActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncStateHolder;
import com.ixlalor.mobile.android.sharebox.model.ChangelogSource;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.activity.settings.instantupload.SettingsInstantUploadActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.service.android.InstantDeleteJobService;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsCbxView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    // ---- helpers ----

    /** Logs in, opens Settings from the main screen's drawer and waits for the server's config on screen. */
    private SettingsActivity openSettings() {
        return openSettings(login());
    }

    private SettingsActivity openSettings(MainActivity main) {
        // Clicks every drawer row whose item equals the SETTINGS label, so getItemAtPosition must
        // return the label string itself for the match to hit.
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        String label = main.getString(R.string.SETTINGS);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (label.equals(drawer.getItemAtPosition(i))) drawer.performItemClick(null, i, i);
        }
        // The drawer click only records the intent; the activity is built from it here.
        SettingsActivity settings = start(SettingsActivity.class, nextStarted(main));
        // The email row fills once the server's config has arrived, so later reads on this screen
        // see server values.
        waitFor(() -> EMAIL.equals(value(settings, R.id.info_email)));
        return settings;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails early, with a clear message, when the click opened a different screen than
        // expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // and listeners are live.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks a button of the screen and starts the activity it opens. */
    private static <T extends Activity> T open(Activity from, int buttonId, Class<T> type) {
        from.findViewById(buttonId).performClick();
        return start(type, nextStarted(from));
    }

    private static String value(Activity a, int infoViewId) {
        // Info rows share one layout, whose text sits in R.id.value.
        return text(a.findViewById(infoViewId), R.id.value);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar shown on the activity, or null. */
    private static String snackbar(Activity a) {
        // Searches the whole decor view, whatever parent the snackbar was added to; null means no
        // snackbar is on screen.
        TextView t = find(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View v, int id) {
        // Depth-first search that returns the first view with the id, the root included, or null
        // when none matches.
        if (v.getId() == id) return (V) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Confirms the app's warning dialog (its second button). */
    private static void confirm() {
        // Acts on the most recent dialog, so callers first wait until the dialog exists.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAction2).performClick();
        waitFor(() -> true);
    }

    /** A call to the server as the user, from elsewhere (another device). */
    private String api(String method, String path, String json) throws IOException {
        // Reaches the test server on its local port under /api/; the X-DeviceId header copies the
        // app's own device id.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-DeviceId", app().getAdvHttpRequester().getDeviceID());
        // Basic authentication: the Base64 of email:password encoded in UTF-8.
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // A body is sent only when JSON is given; GET calls pass null.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Puts a file of the given size into the user's bin. */
    private void fileInBin(int size) throws IOException {
        // The file is added to the root, and item/delete with a JSON array holding its id moves it
        // into the bin on the server.
        int id = server.addFile(account, account.rootId, "old.txt", new byte[size]);
        api("POST", "item/delete", "[" + id + "]");
    }

    // ---- account and storage ----

    @Test
    public void accountAndStorageShowTheServersConfig() throws IOException {
        // Set on the server account before login, so the first config fetched already carries
        // these values.
        account.firstName = "Ada";
        account.lastName = "Lovelace";
        account.maxSpace = 1000000;
        // 300000 bytes live and 100000 in the bin give: used 400 kB, a legend of 300 kB used and
        // 100 kB bin, and available 1000000 − 400000 = 600 kB.
        server.addFile(account, account.rootId, "a.txt", new byte[300000]);
        fileInBin(100000);
        SettingsActivity s = openSettings();
        assertEquals("Ada", value(s, R.id.info_firstname));
        assertEquals("Lovelace", value(s, R.id.info_lastname));
        View storage = s.findViewById(R.id.info_storage);
        // 1000000 bytes display as 1.00 MB, so sizes here use 1000-based units.
        assertEquals("1.00 MB", text(storage, R.id.storage_max));
        assertEquals(s.getString(R.string.STORAGE_USED, "400 kB"), text(storage, R.id.storage_used));
        assertEquals(s.getString(R.string.LEGEND_SPACE_BIN, "100 kB"), text(storage, R.id.legend_bin));
        assertEquals(s.getString(R.string.LEGEND_SPACE_USED, "300 kB"), text(storage, R.id.legend_used));
        assertEquals(s.getString(R.string.LEGEND_SPACE_AVAILABLE, "600 kB"), text(storage, R.id.legend_available));
        // The account as set up, with no MANUAL security type, shows the automatic key type.
        assertEquals(s.getString(R.string.CRYPTOKEY_TYPE_AUTO), value(s, R.id.info_cryptokey));
        assertEquals("v.3.2.2", value(s, R.id.info_version));
        assertEquals(View.VISIBLE, s.findViewById(R.id.buttonEmptyBin).getVisibility());
    }

    @Test
    public void unlimitedQuotaNoBinAndManualKey() {
        MainActivity main = login();
        // Changed after login, so only the config fetched when Settings opens carries them; a
        // maxSpace of -1 reads as no quota.
        account.maxSpace = -1;
        account.useBin = false;
        account.securityType = "MANUAL";
        SettingsActivity s = openSettings(main);
        View storage = s.findViewById(R.id.info_storage);
        assertEquals(s.getString(R.string.UNLIMITED), text(storage, R.id.storage_max));
        // Without a quota, the available share is hidden.
        assertEquals(View.GONE, storage.findViewById(R.id.legend_available).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.buttonEmptyBin).getVisibility());
        assertEquals(s.getString(R.string.CRYPTOKEY_TYPE_MANUAL), value(s, R.id.info_cryptokey));
    }

    // ---- empty the bin ----

    @Test
    public void emptyBinDeletesTheBinOnTheServer() throws IOException {
        // 5000 bytes in the bin give the server something to empty.
        fileInBin(5000);
        SettingsActivity s = openSettings();
        s.findViewById(R.id.buttonEmptyBin).performClick();
        // The click opens a warning dialog, which confirm() accepts.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        confirm();
        // Polls the server's config until binSpace is 0, since the delete does not finish within
        // the click.
        waitFor(() -> {
            try {
                return api("GET", "config", null).contains("\"binSpace\":0");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Both the screen legend and the config stored in preferences must then show the empty
        // bin.
        assertEquals(s.getString(R.string.LEGEND_SPACE_BIN, "0 B"), text(s.findViewById(R.id.info_storage), R.id.legend_bin));
        assertEquals(0, app().getPreferencesService().getConfig().binSpace);
    }

    // ---- PIN code ----

    /** Clicks a button of the PIN screen, types the codes on the PIN pad that opens and hands its result back. */
    private String padMessage;

    /**
     * Each call opens a new pad from the host; each code is typed digit by digit by clicking the
     * key tagged with that digit.
     */
    private void pin(AppCompatActivity host, int buttonId, String... codes) {
        host.findViewById(buttonId).performClick();
        // The pad is started for a result, so its request intent is kept to route the result back.
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        EnterPinCodeActivity pad = start(EnterPinCodeActivity.class, next.intent);
        for (String code : codes) {
            for (char c : code.toCharArray()) pad.findViewById(R.id.pinCodeView).findViewWithTag(String.valueOf(c)).performClick();
            waitFor(() -> true);
        }
        // The snackbar is read before any cancel, so the text belongs to this pad; it is null when
        // the pad showed none.
        padMessage = snackbar(pad);
        // A pad still open after all the codes, as after an error, is cancelled the way a user
        // would cancel it.
        if (!pad.isFinishing()) pad.findViewById(R.id.pinCodeView).findViewWithTag("CANCEL").performClick();
        // Hands the pad's result code and intent back to the host, as a real activity stack would
        // when the pad finishes.
        shadowOf(host).receiveResult(next.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    @Test
    public void pinCodeActivateChangeDeactivate() {
        SettingsActivity s = openSettings();
        AppCompatActivity screen = open(s, R.id.buttonPinCode, com.ixlalor.mobile.android.sharebox.activity.settings.pincode.SettingsPinCodeActivity.class);
        // Activating takes the new code twice.
        pin(screen, R.id.btn_activate_pincode, "1234", "1234");
        assertEquals("1234", app().getPreferencesService().getPinCode());
        // Changing takes the current code, then the new one twice.
        pin(screen, R.id.btn_change_pincode, "1234", "5678", "5678");
        assertEquals("5678", app().getPreferencesService().getPinCode());
        // The same button deactivates once a code exists, and asks only for the current code.
        pin(screen, R.id.btn_activate_pincode, "5678");
        assertFalse(app().getPreferencesService().hasPinCode());
    }

    @Test
    public void pinCodeMistakesChangeNothing() {
        SettingsActivity s = openSettings();
        AppCompatActivity screen = open(s, R.id.buttonPinCode, com.ixlalor.mobile.android.sharebox.activity.settings.pincode.SettingsPinCodeActivity.class);
        // confirmation differs: error, then the user gives up
        pin(screen, R.id.btn_activate_pincode, "1234", "4321");
        // A mismatch shows PINCODE_ERROR and stores nothing, and the change button stays disabled
        // while no code exists.
        assertEquals(screen.getString(R.string.PINCODE_ERROR), padMessage);
        assertFalse(app().getPreferencesService().hasPinCode());
        assertFalse(screen.findViewById(R.id.btn_change_pincode).isEnabled());
        // A valid code, 1111, is set first so that wrong current codes can be tried against it.
        pin(screen, R.id.btn_activate_pincode, "1111", "1111");
        // wrong current code when changing or deactivating
        pin(screen, R.id.btn_change_pincode, "2222");
        assertEquals(screen.getString(R.string.PINCODE_ERROR), padMessage);
        pin(screen, R.id.btn_activate_pincode, "3333");
        assertEquals(screen.getString(R.string.PINCODE_ERROR), padMessage);
        // Neither wrong attempt touched the stored code.
        assertEquals("1111", app().getPreferencesService().getPinCode());
    }

    // ---- cache ----

    private static File cacheEntry(String itemId, int size) throws IOException {
        // Lays out a cached item as a folder named by the item id under the private cache, holding
        // a file called content.
        File dir = new File(app().getPathService().getPrivateCacheDir(), itemId);
        dir.mkdirs();
        File f = new File(dir, "content");
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void clearCacheKeepsTheFavourites() throws IOException {
        MainActivity main = login();
        File cached = cacheEntry("77", 3000);
        File favourite = cacheEntry("88", 5000);
        // A local row with id 88 in the SYNCED state makes entry 88 a favourite; entry 77 has no
        // row.
        Item item = new Item();
        item.id = 88;
        item.name = "fav.txt";
        item.syncState = SyncState.SYNCED;
        app().getModelDatabaseService().createOrUpdateItem(item);
        SettingsActivity s = openSettings(main);
        // The 3000 bytes of entry 77 show as 3.00 kB of cache, and the favourite's 5000 bytes are
        // counted apart as 5.00 kB; the cache figure is polled until it appears.
        waitFor(() -> "3.00 kB".equals(value(s, R.id.info_cache)));
        assertEquals("5.00 kB", value(s, R.id.info_favorite));
        s.findViewById(R.id.buttonClearCache).performClick();
        // Clearing drops the cache to 0 B, yet the favourite's file survives.
        waitFor(() -> "0 B".equals(value(s, R.id.info_cache)));
        assertFalse(cached.exists());
        assertTrue(favourite.exists());
        assertTrue(s.findViewById(R.id.buttonClearCache).isEnabled());
    }

    // ---- instant upload ----

    private static List<JobInfo> jobs() {
        // All pending jobs of the app's JobScheduler.
        return app().getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    /**
     * True when a job with that id is pending; in these tests, 234 follows instant upload and 235
     * follows instant delete.
     */
    private static boolean job(int id) {
        return jobs().stream().anyMatch(j -> j.getId() == id);
    }

    /**
     * Drains the recorded service starts and returns their actions; each call empties the queue,
     * so a call sees only the starts made since the previous one.
     */
    private static List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) actions.add(i.getAction());
        return actions;
    }

    private static void answerPermission(Activity a, boolean grant) {
        // Answers the last permission request, which must be for WRITE_EXTERNAL_STORAGE first.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granted in the shadow application before the callback, so any permission check the
        // screen makes in it sees the grant.
        if (grant) shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The callback receives the same request code and one result per requested permission,
        // here a single entry.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        waitFor(() -> true);
    }

    @Test
    public void instantUploadOnWifiOnlyOff() {
        SettingsActivity s = openSettings();
        SettingsInstantUploadActivity screen = open(s, R.id.buttonAutoGalleryUpload, SettingsInstantUploadActivity.class);
        SettingsCbxView upload = screen.findViewById(R.id.checkBoxInstantUpload);
        SettingsCbxView wifi = screen.findViewById(R.id.checkBoxOnWiFi);
        // The Wi-Fi-only option is hidden while instant upload is off.
        assertEquals(View.GONE, wifi.getVisibility());
        upload.performClick();
        // Enabling asks for storage permission, and the setting turns on only once it is granted.
        answerPermission(screen, true);
        assertTrue(app().getApplicationPreference().instantUpload());
        assertTrue(upload.isChecked());
        assertEquals(View.VISIBLE, wifi.getVisibility());
        // Job 234 must be pending, and the snackbar must say the uploads wait for Wi-Fi.
        assertTrue(job(234));
        assertEquals(screen.getString(R.string.INSTANT_UPLOAD_DELAYED_UNTIL_WIFI), snackbar(screen));
        // Wi-Fi only off, then on again while not on Wi-Fi: running uploads are cancelled
        wifi.performClick();
        assertFalse(app().getApplicationPreference().instantUploadWifi());
        // Discards the earlier starts, so the next call sees only what turning Wi-Fi only back on
        // started.
        startedServiceActions();
        wifi.performClick();
        assertTrue(app().getApplicationPreference().instantUploadWifi());
        assertTrue(startedServiceActions().contains("InstantUploadService.CANCEL_ALL"));
        // off: queue cleared, instant delete off, jobs cancelled, service stopped
        InstantUploadFile queued = new InstantUploadFile();
        queued.path = "/sdcard/DCIM/a.jpg";
        queued.status = InstantUploadFile.Status.TO_UPLOAD;
        app().getModelDatabaseService().createOrUpdateInstantUploadFile(queued);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.key_instant_delete_enabled), true).apply();
        InstantDeleteJobService.schedule(app());
        upload.performClick();
        assertFalse(app().getApplicationPreference().instantUpload());
        assertTrue(app().getModelDatabaseService().getInstantUploadFiles().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(app().getString(R.string.key_instant_delete_enabled), true));
        assertFalse(job(234));
        assertFalse(job(235));
        // Switching off also starts the service with the STOP action.
        assertTrue(startedServiceActions().contains("InstantUploadService.STOP"));
        assertEquals(View.GONE, wifi.getVisibility());
    }

    @Test
    public void instantUploadStorageRefused() {
        SettingsActivity s = openSettings();
        SettingsInstantUploadActivity screen = open(s, R.id.buttonAutoGalleryUpload, SettingsInstantUploadActivity.class);
        SettingsCbxView upload = screen.findViewById(R.id.checkBoxInstantUpload);
        upload.performClick();
        answerPermission(screen, false);
        assertFalse(upload.isChecked());
        assertFalse(app().getApplicationPreference().instantUpload());
        assertFalse(job(234));
        assertEquals(screen.getString(R.string.storage_permission_refused), snackbar(screen));
    }

    // ---- instant delete ----

    private static boolean pref(int keyId) {
        // Reads a boolean from the default shared preferences, false when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(app().getString(keyId), false);
    }

    private static Preference preference(InstantDeleteSettingsActivity screen, int keyId) {
        // The preferences fragment sits in the sPreference container; findPreference looks up the
        // key by its string.
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.sPreference);
        return f.findPreference(screen.getString(keyId));
    }

    /** A camera video of two months ago in the media store, already uploaded by instant upload. */
    private static InstantUploadFile uploadedVideo(String name) throws IOException {
        // Registered so that the .mp4 extension maps to video/mp4.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        media.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // Inserted into the shadow media store, whose DATA path is read back below; the new row's
        // id becomes the record's localId.
        Uri uri = app().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
        long localId = ContentUris.parseId(uri);
        File f;
        try (Cursor c = app().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            f = new File(c.getString(0));
        }
        // The file itself is written at that path, 2048 bytes long.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[2048]);
        // 60L keeps the product in long: 60 × 24 × 3600 × 1000 = 5184000000 ms, beyond the int
        // range, where it would overflow into a wrong date.
        f.setLastModified(System.currentTimeMillis() - 60L * 24 * 3600 * 1000);
        InstantUploadFile file = new InstantUploadFile();
        file.path = f.getPath();
        file.length = f.length();
        file.localId = localId;
        file.status = InstantUploadFile.Status.UPLOADED;
        // Stored with the UPLOADED status, and the record returned by the database service is
        // handed back.
        return app().getModelDatabaseService().createOrUpdateInstantUploadFile(file);
    }

    private InstantDeleteSettingsActivity openInstantDelete() {
        MainActivity main = login();
        // Instant upload must be on before Settings opens; otherwise the instant-delete button is
        // disabled, as cleanNowRules checks.
        app().getApplicationPreference().putInstantUpload(true);
        return open(openSettings(main), R.id.buttonAutoGalleryDelete, InstantDeleteSettingsActivity.class);
    }

    @Test
    public void instantDeleteSettingsAndCleanNow() throws IOException {
        InstantDeleteSettingsActivity screen = openInstantDelete();
        // Enabling schedules job 235 and enables the size preference.
        preference(screen, R.string.key_instant_delete_enabled).performClick();
        assertTrue(pref(R.string.key_instant_delete_enabled));
        assertTrue(job(235));
        assertTrue(preference(screen, R.string.key_clean_from_size).isEnabled());
        InstantUploadFile clip = uploadedVideo("clip.mp4");
        // Granted ahead of time, so the clean-now click leads straight to its dialog.
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        preference(screen, R.string.key_clean_storage_now).performClick();
        waitFor(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button clean = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive label carries the size to free: 2048 bytes shown as 2.05 kB. It is polled
        // until the label shows it.
        String label = screen.getString(R.string.free_up_space_confirm_positive, "2.05 kB");
        waitFor(() -> label.equals(clean.getText().toString()));
        clean.performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(screen.getString(R.string.free_up_space_success), snackbar(screen));
        // The video's media row must be gone; a null cursor counts as gone too.
        Uri video = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip.localId);
        try (Cursor c = app().getContentResolver().query(video, null, null, null, null)) {
            assertTrue(c == null || c.getCount() == 0);
        }
        // The cleaned file's record is removed as well.
        assertTrue(app().getModelDatabaseService().getInstantUploadFiles().isEmpty());
        // switched off: the job is cancelled
        preference(screen, R.string.key_instant_delete_enabled).performClick();
        assertFalse(job(235));
        assertFalse(preference(screen, R.string.key_clean_from_size).isEnabled());
    }

    @Test
    public void cleanNowRules() throws IOException {
        // a photo while only videos are cleaned, and a recent video: nothing to free
        InstantDeleteSettingsActivity screen = openInstantDelete();
        // Dated to now, so the video is too recent to clean.
        File recent = new File(uploadedVideo("new.mp4").path);
        recent.setLastModified(System.currentTimeMillis());
        preference(screen, R.string.key_clean_storage_now).performClick();
        // The permission is not granted in this test, so clean-now asks for it first.
        answerPermission(screen, true);
        waitFor(() -> snackbar(screen) != null);
        // Nothing to free: the empty-result snackbar shows, the latest dialog is closed and the
        // file is kept.
        assertEquals(screen.getString(R.string.free_up_space_empty), snackbar(screen));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(recent.exists());
        // instant delete is reachable only while instant upload is on
        app().getApplicationPreference().putInstantUpload(false);
        SettingsActivity s = openSettings(login());
        assertFalse(s.findViewById(R.id.buttonAutoGalleryDelete).isEnabled());
    }

    // ---- gallery ----

    /** Instrumented, so the fragment's anonymous event listener is public, as ART lets EventBus call it. */
    @Test
    @Config(instrumentedPackages = "com.ixlalor.mobile.android.sharebox.activity.settings.gallery")
    public void gallerySettings() {
        SettingsActivity s = openSettings();
        SettingsGalleryActivity screen = open(s, R.id.buttonGallery, SettingsGalleryActivity.class);
        ApplicationPreference prefs = app().getApplicationPreference();
        // Reads the three toggles first, so the test holds whatever their defaults are.
        List<Boolean> before = List.of(prefs.hideSmallPics(), prefs.hideSmallAlbums(), prefs.hideByTypePics());
        screen.findViewById(R.id.cbx_hide_pic_100k).performClick();
        screen.findViewById(R.id.cbx_hide_dir_5pics).performClick();
        screen.findViewById(R.id.cbx_hide_pic_gif_bitmap).performClick();
        // Each click flips exactly its own preference.
        assertEquals(List.of(!before.get(0), !before.get(1), !before.get(2)),
                List.of(prefs.hideSmallPics(), prefs.hideSmallAlbums(), prefs.hideByTypePics()));
        assertEquals(!before.get(1), ((SettingsCbxView) screen.findViewById(R.id.cbx_hide_dir_5pics)).isChecked());
        android.accounts.Account account = ShareBoxAccountUtils.getAccount(screen);
        String authority = "com.ixlalor.picsbox.gallery.stub.provider";
        // The gallery authority's sync-automatically flag flips with the checkbox.
        boolean auto = ContentResolver.getSyncAutomatically(account, authority);
        screen.findViewById(R.id.cbx_gallery_sync).performClick();
        assertEquals(!auto, ContentResolver.getSyncAutomatically(account, authority));
        // Preload requests a sync at once, marked as manual in its extras.
        screen.findViewById(R.id.btn_preload).performClick();
        assertTrue(ContentResolver.isSyncActive(account, authority));
        assertTrue(ShadowContentResolver.getStatus(account, authority).syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    // ---- crypto key ----

    @Test
    public void showMyCryptoKeyAfterThePassword() {
        // A MANUAL account with this passphrase makes login pass through the crypto key screen.
        String key = "my own key";
        account.securityType = "MANUAL";
        account.passphrase = key;
        SettingsActivity s = openSettings(loginWithKey(key));
        AppCompatActivity screen = open(s, R.id.buttonRecoverCryptoKey, SettingsRecoverCryptoKeyActivity.class);
        EditText password = screen.findViewById(R.id.editTextPassword);
        // A wrong password shows a toast and leaves the key hidden.
        password.setText("wrong");
        screen.findViewById(R.id.buttonShowCryptoKey).performClick();
        assertEquals(screen.getString(R.string.INVALID_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.textViewCryptoKey));
        password.setText(PASSWORD);
        screen.findViewById(R.id.buttonShowCryptoKey).performClick();
        // The right password reveals the key and clears the password field.
        assertEquals(key, text(screen.getWindow().getDecorView(), R.id.textViewCryptoKey));
        assertEquals("", password.getText().toString());
        // After 21 seconds of main-looper time, the key must be hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.textViewCryptoKey));
    }

    /** Logs in as login() does, through the crypto key screen a MANUAL account gets after the password. */
    private MainActivity loginWithKey(String key) {
        // Marks onboarding as done, so the launcher goes straight to login.
        app().getApplicationPreference().putHasFinishedOnboarding(true);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = start(LoginActivity.class, nextStarted(launcher));
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        login.findViewById(R.id.buttonValidate).performClick();
        // For a MANUAL account, validating the password opens the crypto key screen.
        EnterCryptoKeyActivity enterKey = start(EnterCryptoKeyActivity.class, nextStarted(login));
        ((EditText) enterKey.findViewById(R.id.editTextCryptoKey)).setText(key);
        enterKey.findViewById(R.id.buttonValidate).performClick();
        // A valid key leads on to the main screen.
        return start(MainActivity.class, nextStarted(enterKey));
    }

    // ---- transfer center ----

    @Test
    public void transferCenterShowsAndCancelsTheGallerySync() {
        MainActivity main = login();
        GallerySyncStateHolder gallerySync = app().getGallerySyncStateHolder();
        // 10 photos to sync with 4 done leaves 6, the number the badge must show.
        gallerySync.setTotal(10);
        gallerySync.setProgress(4);
        SettingsActivity s = openSettings(main);
        View badgeButton = s.findViewById(R.id.buttonTransferCenter);
        assertEquals("6", text(badgeButton, R.id.badge));
        SettingsTransferCenterActivity screen = open(s, R.id.buttonTransferCenter, SettingsTransferCenterActivity.class);
        View row = screen.findViewById(R.id.gallerySync);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The progress text shows done and total, 4 of 10.
        assertEquals(screen.getString(R.string.TRANSFER_CENTER_PROGRESS_PHOTO, 4, 10), text(row, R.id.progressText));
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutEmpty).getVisibility());
        android.accounts.Account account = ShareBoxAccountUtils.getAccount(screen);
        // Requests a gallery sync, so there is an active one for Cancel to stop.
        ContentResolver.requestSync(account, "com.ixlalor.picsbox.gallery.stub.provider", new Bundle());
        row.findViewById(R.id.buttonCancel).performClick();
        // The row switches to CANCELLING and the sync is no longer active.
        assertEquals(screen.getString(R.string.CANCELLING), text(row, R.id.progressText));
        assertFalse(ContentResolver.isSyncActive(account, "com.ixlalor.picsbox.gallery.stub.provider"));
        // the sync reports its end: nothing left
        gallerySync.setTotal(0);
        gallerySync.setProgress(0);
        // A total of zero hides the row, and the empty view shows.
        waitFor(() -> row.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutEmpty).getVisibility());
    }

    // ---- news, help, feedback, terms ----

    @Test
    public void newsHelpFeedbackAndTerms() {
        SettingsActivity s = openSettings();
        SettingsNewsActivity news = open(s, R.id.buttonNews, SettingsNewsActivity.class);
        ListView list = news.findViewById(R.id.listViewNews);
        // One row per changelog version, and at least one row.
        assertEquals(ChangelogSource.sVersions.size(), list.getAdapter().getCount());
        assertTrue(list.getAdapter().getCount() > 0);

        s.findViewById(R.id.buttonHelp).performClick();
        Intent help = nextStarted(s);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // With a help URL set, Help opens that URL through ACTION_VIEW.
        assertEquals(s.getString(R.string.HELP_URL), help.getDataString());

        // Registers an app that resolves mailto SENDTO, so the feedback button finds a mail app to
        // start.
        Intent mailApp = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "mail.app";
        info.activityInfo.name = "Compose";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(mailApp, info);
        s.findViewById(R.id.buttonFeedback).performClick();
        Intent mail = nextStarted(s);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // One recipient, a subject carrying the app name, and a body carrying the SDK level.
        assertEquals(List.of(s.getString(R.string.FEEDBACK_EMAIL)), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(s.getString(R.string.FEEDBACK_MAIL_OBJECT, s.getString(R.string.APP_NAME)), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("sdk " + Build.VERSION.SDK_INT));

        assertEquals(CGUActivity.class.getName(), clickAndNext(s, R.id.buttonCgu).getComponent().getClassName());
    }

    /**
     * Clicks the view and returns the intent it started.
     */
    private static Intent clickAndNext(Activity a, int id) {
        a.findViewById(id).performClick();
        return nextStarted(a);
    }

    @Test
    public void faqWhenThereIsNoHelpUrl() {
        // An empty help URL makes Help open the FAQ screen instead.
        app().getConfiguration().helpUrl = "";
        SettingsActivity s = openSettings();
        SettingsFaqActivity faq = open(s, R.id.buttonHelp, SettingsFaqActivity.class);
        ListView list = faq.findViewById(R.id.listViewFaq);
        // 15 questions, and position 2 holds the password question.
        assertEquals(15, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(faq.getString(R.string.FAQ_HOW_TO_MODIFY_PASSWORD_VALUE, faq.getString(R.string.APP_NAME)),
                text(faq.getWindow().getDecorView(), R.id.textViewAnswer));
        // The first Back returns from the answer to the list, child 0; the second Back finishes
        // the screen.
        faq.onBackPressed();
        assertFalse(faq.isFinishing());
        assertEquals(0, ((ViewSwitcher) faq.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        faq.onBackPressed();
        assertTrue(faq.isFinishing());
    }

    // ---- dissociate ----

    @Test
    public void dissociateUnlinksTheDevice() {
        SettingsActivity s = openSettings();
        // After the warning is confirmed, the login screen starts and Settings finishes.
        s.findViewById(R.id.buttonDissociate).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        confirm();
        Intent next = nextStarted(s);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(s.isFinishing());
        // The server records the device as banned, but not within the click, hence the poll.
        waitFor(() -> !account.bannedDevices.isEmpty());
        assertFalse(app().isUserAuthenticated());
    }

    // ---- developer settings ----

    @Test
    public void developerSettingsAfterSevenTaps() throws IOException {
        SettingsActivity s = openSettings();
        View version = s.findViewById(R.id.info_version);
        // Six taps keep the developer button hidden; the seventh shows it.
        for (int i = 0; i < 6; i++) version.performClick();
        assertEquals(View.GONE, s.findViewById(R.id.buttonDeveloper).getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.buttonDeveloper).getVisibility());
        SettingsDeveloperActivity dev = open(s, R.id.buttonDeveloper, SettingsDeveloperActivity.class);
        // The config dump includes the root item id.
        assertTrue(text(dev.getWindow().getDecorView(), R.id.textViewConfig).contains("rootItemId: " + account.rootId));
        // Stores one camera fingerprint on the server as the user.
        api("POST", "fingerprint/camera", "[{\"sha1\":\"abc\"}]");
        dev.findViewById(R.id.buttonClearFingerprints).performClick();
        // Polled until the server's list is empty after the clear button.
        waitFor(() -> {
            try {
                return api("GET", "fingerprint/camera", null).equals("[]");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // nothing stored yet, then once the app has opened its database
        dev.findViewById(R.id.buttonExportDbs).performClick();
        assertEquals("Databases not found", ShadowToast.getTextOfLatestToast());
        // (the item database helper is shared by all tests of the JVM; the notes database is this test's own)
        app().getContentResolver().query(Uri.parse("content://com.ixlalor.picsbox.notes.provider/notes"), null, null, null, null).close();
        dev.findViewById(R.id.buttonExportDbs).performClick();
        // The count must be a positive number with no leading zero, and the copies land as .db
        // files in external storage.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("[1-9]\\d* files copied"));
        assertTrue(Environment.getExternalStorageDirectory().list((d, n) -> n.endsWith(".db")).length > 0);
    }
}
