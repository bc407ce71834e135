/*
 * Exercises the upload and download paths of the transfer services against the test server, from
 * picking or sharing files through to the notifications and the stored bytes. Uploads enter
 * through FileFragment.onActivityResult or through the share sheet's UploadFileActivity and
 * PrepareUploadService, while the download starts from the file list's action mode. Results are
 * read back from the server as name:size pairs and checked through the upload notification under
 * id 103 and the download notification under id 104.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ActionMode;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.upload.UploadFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.SettingsTransferCenterActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.SettingsTransferCenterServiceActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileTransferService (upload and download threads) and PrepareUploadService. */
@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest extends ServiceTestBase {

    /**
     * Creates the folder if needed and writes the bytes, replacing any existing file of that name.
     */
    private static File write(File dir, String name, byte[] data) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Unchecked wrapper around field, so that lambdas passed to waitFor can read private fields.
     */
    private <T> T get(Object target, String name) {
        try {
            return field(target, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists a server folder as name:size strings, in the order the server returns them; for
     * example, a.txt holding "alpha" gives "a.txt:5".
     */
    private List<String> serverNames(int folderId) throws Exception {
        List<String> names = new ArrayList<>();
        for (Item i : app().getOperationService().getItemsSynchronous(folderId)) names.add(i.name + ":" + i.size);
        return names;
    }

    /** Files › add files: the picked files go to the upload thread, which notifies when the queue is done. */
    private FileFragment pickFiles(File... files) {
        MainActivity main = login();
        FileFragment files0 = fragment(main, FileFragment.class);
        // Waits for the resumed state, as a fragment receiving a picker result would be in.
        waitFor(() -> files0.isResumed());
        // Request code 1 with RESULT_OK and a set of files under EXTRA_FILES is the picker result
        // as the fragment receives it; the set gives the files no order.
        Intent picked = new Intent().putExtra("EXTRA_FILES", new HashSet<>(Arrays.asList(files)));
        files0.onActivityResult(1, Activity.RESULT_OK, picked);
        return files0;
    }

    @Test
    public void uploadThreadSendsPickedFilesAndNotifies() throws Exception {
        File dir = app().getExternalCacheDir();
        pickFiles(write(dir, "a.txt", "alpha".getBytes()), write(dir, "b.txt", "beta!!".getBytes()));
        // Polls until the title reads UPLOAD_SUCCEEDED, because other texts can sit under the same
        // id before the end-of-queue summary.
        waitFor(() -> notification(103) != null && notification(103).extras.getCharSequence(Notification.EXTRA_TITLE)
                .toString().equals(app().getString(R.string.UPLOAD_SUCCEEDED)));
        // Two files of 5 and 6 bytes, both in the root folder.
        assertEquals("Upload complete / 2 files uploaded", text(notification(103)));
        assertEquals(Arrays.asList("a.txt:5", "b.txt:6"), serverNames(account.rootId));
    }

    @Test
    public void transferCenterListsTheWaitingUploads() throws Exception {
        File dir = app().getExternalCacheDir();
        FileFragment files = fragment(login(), FileFragment.class);
        waitFor(() -> files.isResumed());
        // While the stand-in server's store is held, the first upload hangs and the second one waits in the queue.
        java.lang.reflect.Field store = server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object lock = store.get(server);
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        // A helper thread holds that monitor until release is counted down; waiting on held makes
        // sure it owns the lock before any upload starts.
        new Thread(() -> {
            synchronized (lock) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
        // The finally block frees the lock even when an assertion fails, so neither the upload
        // thread nor the server stays blocked.
        try {
            files.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILES",
                    new HashSet<>(Arrays.asList(write(dir, "a.txt", "alpha".getBytes()), write(dir, "b.txt", "beta!!".getBytes())))));
            // setup() takes the activity through create, start and resume.
            SettingsTransferCenterActivity center = Robolectric.buildActivity(SettingsTransferCenterActivity.class).setup().get();
            waitFor(() -> center.findViewById(R.id.backgroundTransfer).getVisibility() == android.view.View.VISIBLE);
            center.findViewById(R.id.backgroundTransfer).performClick();
            // The click only records the start intent; the upload list screen is built from it
            // here.
            Activity uploads = Robolectric.buildActivity(SettingsTransferCenterServiceActivity.class,
                    shadowOf(center).getNextStartedActivity()).setup().get();
            ListView list = uploads.findViewById(R.id.list);
            // Two rows: the upload that hangs and the one that waits in the queue behind it.
            waitFor(() -> list.getAdapter().getCount() == 2);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                names.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewName)).getText().toString());
            }
            // Sorted because the queue order follows the HashSet, whose order is unspecified.
            names.sort(null);
            assertEquals(Arrays.asList("a.txt", "b.txt"), names);
        } finally {
            release.countDown();
        }
        // After the release, both uploads finish and the summary appears.
        waitFor(() -> notification(103) != null && text(notification(103)).equals("Upload complete / 2 files uploaded"));
    }

    @Test
    public void quotaErrorCancelsTheWholeQueue() throws Exception {
        // A quota of 8 bytes: big.txt holds 10, so its upload must fail on quota.
        account.maxSpace = 8;
        File dir = app().getExternalCacheDir();
        pickFiles(write(dir, "big.txt", "0123456789".getBytes()), write(dir, "small.txt", "1".getBytes()));
        waitFor(() -> notification(103) != null && text(notification(103)).startsWith(app().getString(R.string.UPLOAD_FAILED)));
        // The quota notice (title NOT_ENOUGH_STORAGE, opening the upgrade page) was built; under the same id
        // 103 the thread's end-of-queue summary "Upload failed" then replaces it.
        Intent upgrade = new Intent(Intent.ACTION_VIEW, Uri.parse(app().getConfiguration().upgradeURL));
        // With FLAG_NO_CREATE, getActivity returns null unless a matching PendingIntent already
        // exists, so a non-null result proves the upgrade notice was built even though it is no
        // longer shown.
        assertNotNull(PendingIntent.getActivity(app(), 0, upgrade, PendingIntent.FLAG_NO_CREATE));
        assertEquals("Upload failed / Upload of big.txt failed", text(notification(103)));
        assertTrue(serverNames(account.rootId).isEmpty()); // small.txt was dropped from the queue, never sent
    }

    @Test
    public void downloadThreadSavesSelectedFileAndNotifies() throws Exception {
        server.addFile(account, account.rootId, "report.txt", "quarterly".getBytes());
        // The file is saved to the public Download folder, for which the app holds this permission
        // here.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without this mapping, the shadow MimeTypeMap knows no type for txt, and the open
        // intent's type could not be text/plain.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        MainActivity main = login();
        FilePhoneFragment files = fragment(main, FilePhoneFragment.class);
        ListView list = files.getView().findViewById(R.id.listViewItems);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        waitFor(() -> { // long press on the file (again if a late list refresh dropped the selection)
            if (this.<ActionMode>get(files, "mSelectionActionMode") == null) list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            return get(files, "mSelectionActionMode") != null;
        });
        ActionMode mode = field(files, "mSelectionActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_download, 0);
        // The saved copy is expected directly in the path service's public download folder, under
        // the server name.
        File saved = new File(app().getPathService().getPublicDownloadDir(), "report.txt");
        waitFor(() -> notification(104) != null && text(notification(104)).startsWith(app().getString(R.string.DOWNLOAD_SUCCEEDED)));
        assertEquals("Download complete / report.txt downloaded", text(notification(104)));
        assertArrayEquals("quarterly".getBytes(), Files.readAllBytes(saved.toPath()));
        Intent open = shadowOf(notification(104).contentIntent).getSavedIntent(); // tapping it opens the file
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
    }

    /** Share sheet → UploadFileActivity → PrepareUploadService: a file: URI, a content image and other content. */
    @Test
    public void prepareUploadServiceHandlesThreeSourceKinds() throws Exception {
        login();
        // getUriForFile below throws IllegalArgumentException for a file outside the provider's
        // configured roots, so the files are written under this external storage folder.
        File shared = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app().getPackageName() + "/cache");
        File plain = write(shared, "plain.txt", "by path".getBytes());
        File photo = write(shared, "photo.jpg", com.ixlalor.mobile.android.sharebox.server.ServerApiTest.jpeg(32, 24));
        File doc = write(shared, "doc.pdf", "%PDF-1.4 stand-in".getBytes());
        // Three source kinds: a file: URI and two content: URIs from the app's own FileProvider,
        // one an image and one of another type.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(plain),
                FileProvider.getUriForFile(app(), "com.ixlalor.picsbox.FileProvider", photo),
                FileProvider.getUriForFile(app(), "com.ixlalor.picsbox.FileProvider", doc)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        UploadFileActivity upload = Robolectric.buildActivity(UploadFileActivity.class, send).setup().get();
        waitFor(() -> upload.getSupportActionBar().getCustomView() != null);
        upload.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // The activity only hands the work over: it shows a toast and finishes at once.
        assertEquals(app().getString(R.string.PREPARING_UPLOAD), ShadowToast.getTextOfLatestToast());
        assertTrue(upload.isFinishing());
        // Runs the service from the start intent the activity recorded, as the system would.
        runStartedService(PrepareUploadService.class);
        // Polled, because the files reach the server only after the service has prepared them and
        // the transfer thread has sent them.
        waitFor(() -> {
            try {
                return serverNames(account.rootId).size() == 3;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<String> names = serverNames(account.rootId);
        // containsAll ignores order. The sizes are "by path" at 7 bytes, the PDF text at 17 and
        // the photo at its own file length; names.toString() is the failure message.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("plain.txt:7", "photo.jpg:" + photo.length(), "doc.pdf:17")));
    }
}
