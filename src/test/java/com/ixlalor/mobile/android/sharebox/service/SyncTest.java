/*
 * Drives the app's offline-favourite download and its Android sync adapters end to end against the
 * test server. The favourite tests log in, mark a file, then run SyncItemsService as the system
 * would, and read its notifications, the started-service state and the cached copy. The adapter
 * tests run GallerySyncService and NotesSyncService through runSync, which rebuilds each adapter
 * singleton and calls onPerformSync off the main thread. Server files are added before login, so
 * the first listing already holds them.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.view.ActionMode;
import android.widget.ListView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncService;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.note.db.NotesService;
import com.ixlalor.mobile.android.sharebox.note.sync.NotesSyncService;
import com.ixlalor.mobile.android.sharebox.server.ServerApiTest;
import com.ixlalor.mobile.android.sharebox.service.android.SyncItemsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites sync (SyncItemsService), the Android account and the gallery and notes sync adapters. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ServiceTestBase {

    /**
     * Authority of the gallery sync adapter; the account test expects it to be registered but not
     * set to sync automatically, unlike the notes authority.
     */
    private static final String GALLERY = "com.ixlalor.picsbox.gallery.stub.provider";

    /** Files: long press on fav.txt, menu "Add to favorites" → analysis → SyncItemsService downloads it. */
    @Test
    public void favouriteIsAnalysedAndDownloaded() throws Exception {
        int id = server.addFile(account, account.rootId, "fav.txt", "offline copy".getBytes());
        wifi(true);
        // Registers 1000 blocks, with 500 free and 500 available, for the data directory, so the
        // shadowed file system reports free space for the download.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500); // free phone storage
        MainActivity main = login();
        FilePhoneFragment files = fragment(main, FilePhoneFragment.class);
        ListView list = files.getView().findViewById(R.id.listViewItems);
        // The adapter fills only after the first listing arrives, and a long press before then
        // would hit an empty list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        waitFor(() -> {
            try {
                // field throws checked exceptions, which the lambda cannot, so they are wrapped;
                // the long press is repeated on each poll while no action mode exists.
                if (field(files, "mSelectionActionMode") == null) list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
                return field(files, "mSelectionActionMode") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ActionMode mode = field(files, "mSelectionActionMode");
        assertEquals(app().getString(R.string.MENU_ADD_FAVORITE), mode.getMenu().findItem(R.id.menu_sync).getTitle());
        // Runs the menu item's handler directly, as a tap on it would; the test then expects a
        // start request for SyncItemsService.
        mode.getMenu().performIdentifierAction(R.id.menu_sync, 0);
        Service sync = runStartedService(SyncItemsService.class); // small enough on Wi-Fi: started without asking
        // The success text must appear under id 25, while id 100, which the cancel test reads as
        // the running notification, must be gone and the service must have stopped itself.
        waitFor(() -> notification(25) != null);
        assertEquals(app().getString(R.string.SYNCHRONYZATION) + " / " + app().getString(R.string.SYNCHRONIZATION_SUCCESS), text(notification(25)));
        assertNull(notification(100));
        assertTrue(shadowOf(sync).isStoppedBySelf());
        Item item = app().getModelDatabaseService().getItemById(id);
        // The bytes must land in the item's private cache file, which is located through the row
        // that the listing stored under the server id.
        assertArrayEquals("offline copy".getBytes(), Files.readAllBytes(app().getPathService().getPrivateCacheItemFile(item).toPath()));
    }

    @Test
    public void favouriteSyncCancelledFromItsNotification() throws Exception {
        server.addFolder(account, account.rootId, "Docs"); // (other ids than the test above: local rows outlive a test)
        int id = server.addFile(account, account.rootId, "fav.txt", "offline copy".getBytes());
        wifi(true);
        login();
        // setItemsToSync needs the local row, which exists only once the listing after login has
        // stored it.
        waitFor(() -> app().getModelDatabaseService().getItemById(id) != null);
        Item item = app().getModelDatabaseService().getItemById(id);
        app().getModelBeanService().setItemsToSync(Collections.singletonList(item)); // marked as favourite
        Intent start = new Intent(app(), SyncItemsService.class).setAction("SyncItemsService.SYNC");
        // a cancel while no sync runs (from a stale notification) leaves the next sync free to start
        Robolectric.buildService(SyncItemsService.class, new Intent(start).setAction("SyncItemsService.CANCEL")).create().startCommand(0, 1);
        // A fresh service with start id 1; the running notification under id 100 must exist right
        // after this call, with no waiting.
        SyncItemsService sync = Robolectric.buildService(SyncItemsService.class, start).create().startCommand(0, 1).get();
        Notification running = notification(100);
        Notification.Action cancel = running.actions[0];
        assertEquals(app().getString(R.string.CANCEL), cancel.title);
        // Delivers the Cancel action's saved intent to the same service instance with the next
        // start id, as the system would on a tap.
        sync.onStartCommand(shadowOf(cancel.actionIntent).getSavedIntent(), 0, 2);
        // Once the sync manager is idle, both notifications must be gone and no cached copy may
        // remain.
        waitFor(() -> !app().getSyncManager().isBusy());
        assertNull(notification(100));
        assertNull(notification(25));
        assertFalse(app().getPathService().getPrivateCacheItemFile(item).exists());
    }

    /** Runs a sync adapter as the sync framework does: creates its service, then calls onPerformSync on a sync thread. */
    private static void runSync(Class<? extends Service> service, String authority, Account account, Bundle extras) throws Exception {
        // sSyncAdapter is read by reflection; getDeclaredField throws NoSuchFieldException if the
        // service class lacks that static field.
        Field adapterField = service.getDeclaredField("sSyncAdapter");
        adapterField.setAccessible(true);
        adapterField.set(null, null); // the adapter is a per-process singleton: a new one for this test's app
        // create() runs the service's onCreate, which the test relies on to fill sSyncAdapter
        // again; a null there fails at onPerformSync.
        Robolectric.buildService(service).create();
        AbstractThreadedSyncAdapter adapter = (AbstractThreadedSyncAdapter) adapterField.get(null);
        // The client can be null when no provider is registered for the authority, hence the
        // guarded close.
        ContentProviderClient provider = app().getContentResolver().acquireContentProviderClient(authority);
        // Each run uses its own thread, like the framework's sync thread, with a fresh SyncResult;
        // the test waits until that thread has ended.
        Thread sync = new Thread(() -> adapter.onPerformSync(account, extras, authority, provider, new SyncResult()));
        sync.start();
        waitFor(() -> !sync.isAlive());
        if (provider != null) provider.close();
    }

    @Test
    public void accountAndGalleryPreload() throws Exception {
        // The photo is placed inside a folder, and after the preload its thumbnail must still be
        // cached.
        int folder = server.addFolder(account, account.rootId, "Trip");
        int photo = server.addFile(account, folder, "beach.jpg", ServerApiTest.jpeg(300, 200));
        login();
        // Login must create exactly one account of the app's type, named by the email, with notes
        // syncable and synced automatically, while gallery sync stays manual.
        Account[] accounts = AccountManager.get(app()).getAccountsByType("com.ixlalor.picsbox.acc");
        assertEquals(1, accounts.length);
        assertEquals(EMAIL, accounts[0].name);
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], NotesContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], NotesContract.AUTHORITY));
        assertFalse(ContentResolver.getSyncAutomatically(accounts[0], GALLERY));

        GallerySyncUtils.forceFullSync(accounts[0]); // Settings › Gallery › preload now
        // forceFullSync goes through ContentResolver, whose shadow records the requested extras;
        // those same extras are handed to the adapter.
        Bundle extras = ShadowContentResolver.getStatus(accounts[0], GALLERY).syncExtras;
        assertTrue(extras.getBoolean("com.ixlalor.mobile.android.sharebox.gallerysync.EXTRAS_REQUESTED"));
        runSync(GallerySyncService.class, GALLERY, accounts[0], extras);
        // The preload reports its end under id 42.
        waitFor(() -> notification(42) != null);
        assertEquals(app().getString(R.string.PRELOAD) + " / " + app().getString(R.string.PRELOAD_ALBUMS_SUCCESS), text(notification(42)));
        Item item = app().getModelDatabaseService().getItemById(photo);
        File thumb = app().getPathService().getPrivateCacheItemThumbnailFile(item);
        assertTrue(thumb.length() > 0);
    }

    @Test
    public void notesAdapterPushesAndPulls() throws Exception {
        login();
        Account acc = AccountManager.get(app()).getAccountsByType("com.ixlalor.picsbox.acc")[0];
        // One note is created only on the server and one only on the phone, so a single sync must
        // move data both ways.
        app().getOperationService().createNoteSynchronous(new SBNote(null, null, 0, "from the web", new Date(), 0, 0));
        NotesService.createNote(app(), "buy milk", 0); // what the note screen does on Back
        // Only the phone's note is local at this point; the server's note is not yet.
        waitFor(() -> count() == 1);
        runSync(NotesSyncService.class, NotesContract.AUTHORITY, acc, new Bundle());
        List<SBNote> onServer = app().getOperationService().getNotesSynchronous();
        // After one sync, both sides hold two notes and every local row carries a server id, so
        // the local note was pushed and the server note pulled.
        assertEquals(2, onServer.size());
        assertEquals(2, count());
        try (Cursor c = app().getContentResolver().query(NotesContract.NotesColumns.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) assertTrue(SBNote.toNote(c).hasServerId());
        }
    }

    /**
     * Counts the rows of the notes provider; try-with-resources closes the cursor.
     */
    private static int count() {
        try (Cursor c = app().getContentResolver().query(NotesContract.NotesColumns.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
