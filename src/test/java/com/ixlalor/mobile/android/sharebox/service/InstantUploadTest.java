/*
 * Tests the instant upload flow and the instant delete job on a Robolectric device. A content
 * provider exposes files written under DCIM/Camera as media store rows, and helpers set Wi-Fi,
 * battery level and storage permission. Tests schedule the jobs and check their JobInfo, then run
 * the started service and wait for a notification or for the manager's stop callback, which the
 * stops field counts. Results are checked on the server, in the Camera uploads folder, and in the
 * local instant upload database.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.gallerysync.GalleryStubProvider;
import com.ixlalor.mobile.android.sharebox.manager.InstantUploadManager;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemFingerprint;
import com.ixlalor.mobile.android.sharebox.server.ServerApiTest;
import com.ixlalor.mobile.android.sharebox.service.android.InstantDeleteJobService;
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadJobService;
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Instant upload (job, service, manager) and the instant delete job. */
@RunWith(RobolectricTestRunner.class)
public class InstantUploadTest extends ServiceTestBase {

    /** The device's media store: the pictures (.jpg) and videos (.mp4) under DCIM/Camera. */
    public static class MediaStoreRows extends GalleryStubProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and sort order are ignored, and these five columns are always
            // returned. Rows are rebuilt from the directory on every query, so files written later
            // appear without any change notification.
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data", "mime_type", "date_added", "_size"});
            File[] files = camera().listFiles();
            // listFiles returns null when the directory is missing, which yields an empty cursor.
            for (int i = 0; files != null && i < files.length; i++) {
                boolean video = files[i].getName().endsWith(".mp4");
                // A URI whose path contains video lists only .mp4 files; any other URI lists every
                // other file.
                if (video == uri.getPath().contains("video")) {
                    // Ids start at 1 in listing order. date_added is in seconds, so a lastModified
                    // of 5500 ms becomes 5.
                    c.addRow(new Object[] {i + 1, files[i].getPath(), video ? "video/mp4" : "image/jpeg", files[i].lastModified() / 1000, files[i].length()});
                }
            }
            return c;
        }
    }

    /**
     * Counts onStop callbacks. It is atomic because the tests poll it while the manager runs in
     * the background.
     */
    private final AtomicInteger stops = new AtomicInteger();

    private static File camera() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
    }

    private static File shoot(String name, int size) throws Exception {
        // Creates the directory on first use. The content is a real square JPEG of size by size
        // pixels.
        camera().mkdirs();
        File f = new File(camera(), name);
        Files.write(f.toPath(), ServerApiTest.jpeg(size, size));
        return f;
    }

    /** A device on Wi-Fi with a charged battery, the media store and its type map, and a listener counting the manager's stops. */
    @Before
    public void device() {
        // Registering under the media authority sends queries for media store content URIs to
        // MediaStoreRows.
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        // Without this mapping, Robolectric's MimeTypeMap would not know jpg, so pictures would
        // not be recognised by extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        wifi(true);
        battery(80);
        // Only onStop matters to these tests; the other callbacks do nothing.
        app().getInstantUploadManager().addListener(new InstantUploadManager.Listener() {
            public void onRequireStoragePermission() {
            }

            public void onFinish(int total) {
            }

            public void onStart() {
            }

            public void onStop() {
                stops.incrementAndGet();
            }
        });
    }

    private static void battery(int percent) {
        // The broadcast is sticky, so a receiver registered later still reads the last level. With
        // scale 100, the level is the percentage itself, e.g. 15 of 100 is 15 percent.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private List<String> cameraUploads() throws Exception {
        List<String> names = new ArrayList<>();
        // Looks for the Camera uploads folder under root; if it is absent, the list stays empty.
        for (Item folder : app().getOperationService().getItemsSynchronous(account.rootId)) {
            if (folder.name.equals("Camera uploads")) {
                for (Item i : app().getOperationService().getItemsSynchronous(folder.id)) names.add(i.name);
            }
        }
        return names;
    }

    @Test
    public void newCameraMediaAreUploadedAndNotified() throws Exception {
        login();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File known = shoot("IMG_1.jpg", 40);
        shoot("IMG_2.jpg", 50);
        // IMG_1 is already on the server (sent from another device): its fingerprint is there.
        ItemFingerprint fp = new ItemFingerprint();
        // SHA-1 of the file bytes, Base64-encoded with NO_WRAP so the string carries no trailing
        // newline.
        fp.sha1 = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(known.toPath())), Base64.NO_WRAP);
        app().getOperationService().sendInstantUploadFingerprints(new ArrayList<>(Collections.singletonList(fp)));

        InstantUploadJobService.scheduleAndStart(app()); // what the instant upload setting does when turned on
        // Job 234 is the one scheduleAndStart registers. It needs an unmetered network and a
        // battery that is not low, and it is triggered by two content URIs.
        JobInfo job = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(234);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(job.isRequireBatteryNotLow());
        assertEquals(2, job.getTriggerContentUris().length);
        // Robolectric records service starts without running them, so the test runs the started
        // service itself.
        runStartedService(InstantUploadService.class);
        // The analysis runs in the background, so the test waits until notification 25 appears.
        waitFor(() -> notification(25) != null);
        Notification done = notification(25);
        assertEquals(app().getString(R.string.INSTANT_UPLOAD) + " / " + app().getString(R.string.ONE_NEW_MEDIA_SAVED), text(done));
        // Only IMG_2 reaches the server because IMG_1's fingerprint was already there, yet both
        // files end up recorded as uploaded.
        assertEquals(Collections.singletonList("IMG_2.jpg"), cameraUploads());
        List<InstantUploadFile> uploaded = app().getModelDatabaseService().getInstantUploadFilesByStatus(InstantUploadFile.Status.UPLOADED);
        assertEquals(2, uploaded.size());

        // A new picture: the content trigger runs the job, which finds it pending and starts the service again.
        shoot("IMG_3.jpg", 60);
        // Cleared so that the wait below sees the notification from this run, not the earlier one.
        notifications().cancelAll();
        // The job is called directly with null parameters, standing in for its content trigger.
        Robolectric.buildService(InstantUploadJobService.class).create().get().onStartJob(null);
        runStartedService(InstantUploadService.class);
        waitFor(() -> notification(25) != null);
        assertTrue(cameraUploads().contains("IMG_3.jpg"));
        // Two files, IMG_2 and IMG_3, because the known IMG_1 is still skipped.
        assertEquals(2, cameraUploads().size());
    }

    @Test
    public void storageWifiAndBatteryRulesStopTheAnalysis() throws Exception {
        login();
        shoot("IMG_1.jpg", 40);
        InstantUploadService.Companion.start(app());
        runStartedService(InstantUploadService.class);
        waitFor(() -> notification(26) != null); // no storage permission: ask for it
        assertEquals(app().getString(R.string.storage_permission_refused), notification(26).extras.getCharSequence(Notification.EXTRA_TEXT));
        // The notification's tap intent carries the flag that asks for the permission.
        assertTrue(shadowOf(notification(26).contentIntent).getSavedIntent().getBooleanExtra("EXTRA_SHOULD_REQUIRE_STORAGE_PERMISSION", false));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        InstantUploadFile uploaded = new InstantUploadFile(); // what was uploaded before stays recorded
        // This path does not exist on disk; the record only has to survive the stopped analyses
        // unchanged.
        uploaded.path = "/sdcard/DCIM/Camera/IMG_0.jpg";
        uploaded.sha1 = "x";
        uploaded.status = InstantUploadFile.Status.UPLOADED;
        app().getModelDatabaseService().createOrUpdateInstantUploadFile(uploaded);
        // Each rule breaks one condition in turn: first Wi-Fi off, then Wi-Fi back on with the
        // battery at 15 percent.
        for (Runnable rule : new Runnable[] {() -> wifi(false), () -> {
            wifi(true);
            battery(15);
        }}) {
            rule.run();
            // Stops are counted before the start, so the wait detects only the stop of this run.
            int before = stops.get();
            InstantUploadService.Companion.start(app());
            runStartedService(InstantUploadService.class);
            waitFor(() -> stops.get() > before);
            // A short extra pause gives any late background work time to show up in the checks
            // below.
            Thread.sleep(300);
            assertTrue(cameraUploads().isEmpty());
            // The database still holds only the earlier record, so IMG_1 was not even recorded.
            assertEquals(1, app().getModelDatabaseService().getInstantUploadFiles().size());
        }
        // No run finished, so no summary notification was posted.
        assertNull(notification(25));
        app().getModelDatabaseService().clearInstantUploadFiles(); // the database helper outlives the test
    }

    @Test
    public void instantDeleteJobNotifiesSpaceToFree() throws Exception {
        login();
        InstantDeleteJobService.schedule(app());
        // Job 235 must repeat every two days: 2 * 24 * 3600 * 1000 = 172800000 ms.
        JobInfo job = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(235);
        assertTrue(job.isPeriodic());
        assertEquals(2 * 24 * 3600 * 1000L, job.getIntervalMillis());

        File photo = shoot("IMG_9.jpg", 80);
        // Records the photo as uploaded, with its real path and length, so the job can weigh it as
        // space to free.
        InstantUploadFile f = new InstantUploadFile();
        f.path = photo.getAbsolutePath();
        f.length = photo.length();
        f.sha1 = "x";
        f.status = InstantUploadFile.Status.UPLOADED;
        app().getModelDatabaseService().createOrUpdateInstantUploadFile(f);
        // Cleaning settings for file type and age, stored under the keys the app reads.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.key_type_clean_file), "photos_and_videos")
                .putString(app().getString(R.string.key_age_clean_file), "today").commit();

        // Default minimum (100 MB): nothing to tell.
        Robolectric.buildService(InstantDeleteJobService.class).create().get().onStartJob(null);
        // The job works in the background; the pause gives it time before the check that nothing
        // was posted.
        Thread.sleep(500);
        waitFor(() -> true);
        assertNull(notification(135));

        // A zero minimum size makes even this small photo enough to trigger the notification.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(app().getString(R.string.key_clean_from_size), 0).commit();
        Robolectric.buildService(InstantDeleteJobService.class).create().get().onStartJob(null);
        waitFor(() -> notification(135) != null);
        assertTrue(text(notification(135)).startsWith(app().getString(R.string.free_up_space)));
        // Tapping the notification must open the instant delete settings screen.
        Intent open = shadowOf(notification(135).contentIntent).getSavedIntent();
        assertEquals("com.ixlalor.mobile.android.sharebox.activity.settings.instantdelete.InstantDeleteSettingsActivity",
                open.getComponent().getClassName());
        // The job only notifies: the photo on disk still has its bytes.
        assertFalse(photo.length() == 0);
    }
}
