/*
 * Exercises the notes feature end to end under Robolectric: the notes grid in MainActivity,
 * NoteDetailsActivity for a single note, and the sync adapter against the server notes held in
 * account.notes. Tests seed the local provider with store() and the server with serverNote(), then
 * open the screen with openNotes() and act through menus, tiles and dialogs. They read results
 * back from the provider with stored() and from the grid with shown(). The main field, set by
 * openNotes() or login(), is what the grid, menu and result helpers use, so one of those must run
 * first. Work done off the main thread is awaited with waitFor, idle() runs the main looper two
 * seconds ahead, and runSync binds NotesSyncService as the system would and returns the SyncResult
 * it reports.
 */
package com.ixlalor.mobile.android.sharebox.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.colorpicker.ColorPickerSwatch;
import com.google.gson.JsonObject;
import com.ixlalor.mobile.android.sharebox.AppTestBase;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.note.NoteDetailsActivity;
import com.ixlalor.mobile.android.sharebox.activity.note.NoteFragment;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.model.json.ISO8601Utils;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;
import com.ixlalor.mobile.android.sharebox.note.sync.NotesSyncService;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoteTest.ShadowSyncStatus.class)
public class NoteTest extends AppTestBase {

    /** Robolectric's ContentResolver has no content service to take sync status listeners. */
    @Implements(ContentResolver.class)
    public static class ShadowSyncStatus extends ShadowContentResolver {
        /**
         * The callback itself serves as the handle and is never called, so code that registers for
         * sync status changes gets a non-null handle and no notifications.
         */
        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            return callback;
        }

        /**
         * Nothing was registered, so there is nothing to remove.
         */
        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
        }
    }

    /**
     * This is set by openNotes() or login() and read by the grid, menu and result helpers.
     */
    private MainActivity main;

    // ---- jobs ----

    @Test
    public void listNotesByDateOrColour() {
        // The same scenario runs here on the default screen and, in the next test, on a
        // tablet-sized configuration.
        listByDateOrColour();
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void listNotesByDateOrColourOnTablet() {
        listByDateOrColour();
    }

    private void listByDateOrColour() {
        // Date order is newest first, so the tiles are expected as "new red", "mid white", "old
        // blue"; "gone" has flag 1, a deletion waiting for the sync, and is not listed.
        store("old blue", null, 0, date(1), NoteColors.COLOR6);
        store("new red", null, 0, date(3), NoteColors.COLOR3);
        store("mid white", null, 0, date(2), NoteColors.COLOR1);
        store("gone", "s1", 1, date(4), NoteColors.COLOR0);
        openNotes();
        assertEquals(Arrays.asList("new red", "mid white", "old blue"), shown());

        // Sorting by colour reloads the grid, hence the wait for its first tile to change; the
        // expected order puts COLOR1, COLOR3 and COLOR6 in that sequence.
        shadowOf(main).clickMenuItem(R.id.menu_sort_color);
        waitFor(() -> shown().get(0).equals("mid white"));
        assertEquals(Arrays.asList("mid white", "new red", "old blue"), shown());
    }

    @Test
    public void createNoteWithColour() {
        openNotes();
        // With no notes stored, the empty message reads NO_NOTE.
        assertEquals(main.getString(R.string.NO_NOTE), text(R.id.emptyMsg));
        shadowOf(main).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult started = nextForResult();
        NoteDetailsActivity details = Robolectric.buildActivity(NoteDetailsActivity.class, started.intent).setup().get();
        idle();
        // Swatches are indexed in layout order, and index 4 is expected to give COLOR4.
        pickColour(details, 4);
        ((EditText) details.findViewById(R.id.editTextContent)).setText("  Buy milk\nand bread ");
        details.onBackPressed();
        idle();
        assertTrue(details.isFinishing());
        // The save happens away from the main thread, so the test waits for the row.
        waitFor(() -> stored().size() == 1);
        SBNote note = stored().get(0);
        // Surrounding spaces are trimmed, but the inner newline is kept in the stored text.
        assertEquals("Buy milk\nand bread", note.mContent);
        assertEquals(NoteColors.COLOR4, note.mColor);
        assertNull(note.mServerId);

        // Handing the result back to MainActivity adds exactly one sync request.
        int requests = syncRequests();
        returnResult(started, details);
        assertEquals(requests + 1, syncRequests());
        // On the tile, the newline shows as a space.
        waitFor(() -> shown().equals(Arrays.asList("Buy milk and bread")));
    }

    @Test
    public void editRecolourAndDeleteOneNote() {
        int id = store("first text", "s7", 0, date(1), NoteColors.COLOR0);
        openNotes();
        NoteDetailsActivity details = openTile(0);
        // A colour change is saved at once, before leaving the screen, and marks the row with flag
        // 2 as an update for the sync.
        pickColour(details, 7);
        waitFor(() -> stored().get(0).mColor == NoteColors.COLOR7);
        assertEquals(2, stored().get(0).mFlag);

        EditText editor = details.findViewById(R.id.editTextContent);
        assertEquals("first text", editor.getText().toString());
        editor.setText("second text");
        details.onBackPressed();
        idle();
        assertTrue(details.isFinishing());
        waitFor(() -> stored().get(0).mContent.equals("second text"));
        // Saving the edit moves the modification date past date(1).
        assertTrue(stored().get(0).mModificationDate.after(date(1)));
        assertTrue(NoteDetailsActivity.isCreationOrEdition(shadowOf(details).getResultIntent()));

        details = openTile(0);
        // Deleting from the toolbar asks for confirmation before anything happens.
        toolbarAction(details, R.id.menu_delete);
        confirm();
        idle();
        assertTrue(details.isFinishing());
        // it is on the server: kept, flagged for the sync to delete there, and no longer listed
        waitFor(() -> stored().get(0).mFlag == 1);
        // The row keeps its local id rather than being replaced.
        assertEquals(id, (int) stored().get(0).mId);
        waitFor(() -> shown().isEmpty());
    }

    @Test
    public void tooBigEmptiedAndUnchangedNotes() {
        // Tiles list newest first, so tile 1 is "older".
        store("older", null, 0, date(1), 0);
        store("newer", null, 0, date(2), 0);
        openNotes();
        // over 76 800 bytes (2-byte characters): a message, nothing saved, the screen stays
        NoteDetailsActivity details = openTile(1);
        // Each 'é' takes two bytes in UTF-8, so 38401 of them make 76802 bytes, two over the
        // limit, while 38400 make exactly 76800.
        char[] big = new char[38401];
        Arrays.fill(big, 'é');
        ((EditText) details.findViewById(R.id.editTextContent)).setText(new String(big));
        details.onBackPressed();
        idle();
        assertFalse(details.isFinishing());
        assertEquals(main.getString(R.string.NOTE_TOO_BIG), snackbarText(details));
        // exactly the limit is accepted
        ((EditText) details.findViewById(R.id.editTextContent)).setText(new String(big, 0, 38400));
        details.onBackPressed();
        idle();
        assertTrue(details.isFinishing());
        // stored() lists by local id, so index 0 is "older" whatever its new date.
        waitFor(() -> stored().get(0).mContent.length() == 38400);

        // unchanged (only surrounding spaces): no write, no result ("older", now saved, is first)
        details = openTile(1);
        ((EditText) details.findViewById(R.id.editTextContent)).append("  ");
        // Tile 1 is now "newer"; trimming removes the added spaces, so nothing has changed and the
        // screen ends with RESULT_CANCELED.
        details.onBackPressed();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
        // emptied: deleted (never on the server, so removed at once)
        details = openTile(0);
        ((EditText) details.findViewById(R.id.editTextContent)).setText(" ");
        // A text of one space trims to empty, which deletes "older"; its null server id lets the
        // row go at once.
        details.onBackPressed();
        idle();
        waitFor(() -> stored().size() == 1);
        assertEquals("newer", stored().get(0).mContent);
        // a new note left empty is not created
        shadowOf(main).clickMenuItem(R.id.menu_add);
        // A new note's screen is opened and left without any text.
        details = Robolectric.buildActivity(NoteDetailsActivity.class, nextForResult().intent).setup().get();
        idle();
        details.onBackPressed();
        idle();
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
        // Only "newer" is still stored.
        assertEquals(1, stored().size());
    }

    @Test
    public void deleteSeveralNotes() {
        // Newest first, the tiles read "a", "b", "c", so pressing tiles 0 and 1 selects "a" and
        // "b".
        store("a", null, 0, date(3), 0);
        store("b", "s2", 0, date(2), 0);
        store("c", null, 0, date(1), 0);
        openNotes();
        longPress(0);
        longPress(1);
        // The count is taken after selecting so that only the deletion's request is counted.
        int requests = syncRequests();
        selectionAction(R.id.menu_delete);
        confirm();
        // "a" never reached the server: removed; "b" is flagged for the sync
        waitFor(() -> stored().size() == 2);
        assertEquals("b", stored().get(0).mContent);
        assertEquals(1, stored().get(0).mFlag);
        // The whole deletion makes one sync request.
        assertEquals(requests + 1, syncRequests());
        waitFor(() -> shown().equals(Arrays.asList("c")));
    }

    @Test
    public void shareNotes() {
        // The tiles read "first", "second", and the selection shares both texts in tile order,
        // separated by a blank line.
        store("first", null, 0, date(2), 0);
        store("second", null, 0, date(1), 0);
        openNotes();
        longPress(0);
        longPress(1);
        selectionAction(R.id.menu_sharelink_social);
        assertEquals("first\n\nsecond", sharedText(shadowOf(main).getNextStartedActivity()));

        // Tile 1 is "second".
        NoteDetailsActivity details = openTile(1);
        toolbarAction(details, R.id.menu_share);
        assertEquals("second", sharedText(shadowOf(details).getNextStartedActivity()));
        // an emptied text is not shared
        ((EditText) details.findViewById(R.id.editTextContent)).setText("");
        toolbarAction(details, R.id.menu_share);
        // No chooser is started for empty text.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void syncByPullToRefreshAndAccount() throws Exception {
        // On the server, s-pull is new, s-upd is older than the local edit, and s-del was deleted
        // here. Locally, "made here" is not yet on the server, "newer here" has flag 2, "deleted
        // here" has flag 1, and "deleted on server" has an id, s-gone, that the server lacks.
        serverNote("s-pull", "from the web", date(5));
        serverNote("s-upd", "old on server", date(1));
        serverNote("s-del", "deleted here", date(1));
        store("made here", null, 0, date(2), NoteColors.COLOR2);
        store("newer here", "s-upd", 2, date(3), 0);
        store("deleted here", "s-del", 1, date(1), 0);
        store("deleted on server", "s-gone", 0, date(1), 0);
        NoteFragment fragment = openNotes();

        // the account is set up for automatic and hourly syncs of the notes
        android.accounts.Account acc = ShareBoxAccountUtils.getAccount(main);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(acc, NotesContract.AUTHORITY);
        // Robolectric keeps the isSyncable value in state, and 1 marks the account syncable for
        // the notes authority.
        assertEquals(1, status.state);
        assertTrue(status.syncAutomatically);
        // The period is in seconds, so 3600 is one hour.
        assertEquals(3600, status.syncs.get(0).period);

        // pull to refresh (the layout shows its spinner and calls the fragment) asks for an expedited manual sync
        int requests = status.syncRequests;
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        // Turning the spinner on by hand lets the end of the test check that the sync turned it
        // off.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        assertEquals(requests + 1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));

        SyncResult result = runSync(acc);
        assertFalse(result.hasError());
        // The server now holds s-pull, s-upd and the note created from "made here", while s-del is
        // gone there.
        assertEquals(3, account.notes.size());
        assertEquals("newer here", account.notes.get("s-upd").get("content").getAsString());
        assertFalse(account.notes.containsKey("s-del"));
        String created = null;
        // The server assigns the new note's id, so the note is found by its content.
        for (JsonObject n : account.notes.values()) {
            if (n.get("content").getAsString().equals("made here")) {
                created = n.get("id").getAsString();
                assertEquals(NoteColors.COLOR2, n.get("color").getAsInt());
            }
        }
        List<String> local = new ArrayList<>();
        for (SBNote n : stored()) {
            local.add(n.mServerId + ":" + n.mContent);
        }
        // Listed by local id, "made here" and "newer here" keep their rows and the pulled note is
        // added after them, while "deleted here" and "deleted on server" are removed.
        assertEquals(Arrays.asList(created + ":made here", "s-upd:newer here", "s-pull:from the web"), local);
        // On screen, the notes are ordered by date: date(5), date(3), date(2).
        waitFor(() -> shown().equals(Arrays.asList("from the web", "newer here", "made here")));
        assertFalse(swipe.isRefreshing());
    }

    // ---- rules of the sync ----

    @Test
    public void syncConflictsAndFailures() throws Exception {
        // s1 on the server is newer than the local edit at date(4), s2 is older than the local
        // edit at date(6), and s9, deleted here, is unknown to the server.
        serverNote("s1", "server is newer", date(5));
        serverNote("s2", "server is older", date(1));
        store("edited here before", "s1", 2, date(4), 0);
        store("edited here after", "s2", 2, date(6), 0);
        store("deleted here, gone there", "s9", 1, date(1), 0);
        main = login();
        android.accounts.Account acc = ShareBoxAccountUtils.getAccount(main);

        // the newer side wins; a note deleted here that the server no longer knows goes
        runSync(acc);
        // Row 0 is s1: the server text replaced the local edit, and the flag was cleared.
        assertEquals("server is newer", stored().get(0).mContent);
        assertEquals(0, stored().get(0).mFlag);
        assertEquals("edited here after", account.notes.get("s2").get("content").getAsString());
        // Two rows are left, s1 and s2, with s9 removed.
        assertEquals(2, stored().size());

        // the server is down: counted as an I/O error, nothing changes here
        store("not on server yet", null, 0, date(2), 0);
        // With the server stopped, the sync fails on the network.
        server.stop();
        SyncResult down = runSync(acc);
        assertEquals(1, down.stats.numIoExceptions);
        assertEquals(3, stored().size());
        // The new note, last by local id, still has no server id.
        assertNull(stored().get(2).mServerId);
    }

    // ---- helpers ----

    /** Logs in and opens the Notes section from the drawer. */
    private NoteFragment openNotes() {
        main = login();
        // Walks every drawer entry and clicks the one whose item equals the NOTE_ROOT string.
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (main.getString(R.string.NOTE_ROOT).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        // The grid is ready once it exists, has an adapter, and its empty message no longer reads
        // NOTE_LOADING.
        waitFor(() -> grid() != null && grid().getAdapter() != null
                && !main.getString(R.string.NOTE_LOADING).equals(text(R.id.emptyMsg)));
        idle();
        // The fragment in frameLayoutContent is expected to be the NoteFragment.
        return (NoteFragment) fragment();
    }

    private Fragment fragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
    }

    private GridView grid() {
        return main.findViewById(R.id.gridViewNotes);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The texts of the tiles, in the grid's order. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid().getCount(); i++) {
            texts.add(((TextView) tile(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    private View tile(int position) {
        // A visible tile is taken from the grid, and one scrolled out of view is built by the
        // adapter, so shown() covers every position.
        View child = grid().getChildAt(position - grid().getFirstVisiblePosition());
        return child != null ? child : grid().getAdapter().getView(position, null, grid());
    }

    private void longPress(int position) {
        // The long-click listener is called directly, with the tile's view and an id of 0.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), tile(position), position, 0);
    }

    /** Taps a tile and opens the details screen it starts. */
    private NoteDetailsActivity openTile(int position) {
        // Clicking the tile starts NoteDetailsActivity for a result; the recorded intent then
        // builds the details screen, which is idled.
        grid().performItemClick(tile(position), position, 0);
        ShadowActivity.IntentForResult started = nextForResult();
        NoteDetailsActivity details = Robolectric.buildActivity(NoteDetailsActivity.class, started.intent).setup().get();
        idle();
        return details;
    }

    private ShadowActivity.IntentForResult nextForResult() {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NoteDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        // A start for a result is also recorded in the plain started list; popping it there keeps
        // later getNextStartedActivity calls, as in shareNotes, from seeing it.
        shadowOf(main).getNextStartedActivity();
        return started;
    }

    /** Hands the details screen's result back to the main screen. */
    private void returnResult(ShadowActivity.IntentForResult started, Activity details) {
        // Passes the details screen's result code and intent to MainActivity, as when that screen
        // finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        idle();
    }

    /** Clicks an item of the selection bar. */
    private void selectionAction(int id) {
        try {
            // The fragment keeps its action mode in the private field mSelectionActionMode, so it
            // is read by reflection; every test that calls this long-presses first.
            java.lang.reflect.Field field = fragment().getClass().getDeclaredField("mSelectionActionMode");
            field.setAccessible(true);
            ((android.support.v7.view.ActionMode) field.get(fragment())).getMenu().performIdentifierAction(id, 0);
        } catch (ReflectiveOperationException e) {
            // A field that cannot be read fails the test.
            throw new AssertionError(e);
        }
        idle();
    }

    private static void toolbarAction(NoteDetailsActivity details, int id) {
        ((android.support.v7.widget.Toolbar) details.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Chooses the colour at that index of the picker opened from the toolbar. */
    private static void pickColour(NoteDetailsActivity details, int index) {
        // The toolbar's colour item opens the picker, which is then the latest dialog.
        toolbarAction(details, R.id.menu_color);
        List<View> swatches = new ArrayList<>();
        // Swatches are gathered depth first, so their indexes follow the layout order.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), swatches);
        swatches.get(index).performClick();
        idle();
    }

    private static void collect(View view, List<View> swatches) {
        // A swatch is not searched further, while other view groups are walked child by child.
        if (view instanceof ColorPickerSwatch) {
            swatches.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), swatches);
            }
        }
    }

    /** Presses the positive button of the confirmation shown last. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CustomDialog) dialog).getButtonAction2().performClick();
        idle();
    }

    private static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser that wraps the ACTION_SEND intent carrying the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the main looper with its clock, so that delayed posts and animations end. */
    private static void idle() {
        // Two seconds of main-looper time lets delayed posts and animations run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int syncRequests() {
        // Robolectric counts requestSync calls per account and authority, and tests compare the
        // count before and after an action.
        return ShadowContentResolver.getStatus(ShareBoxAccountUtils.getAccount(main), NotesContract.AUTHORITY).syncRequests;
    }

    /** Runs the notes sync as the system does for the account: binds the sync service and starts a sync. */
    private static SyncResult runSync(android.accounts.Account acc) throws Exception {
        NotesSyncService service = Robolectric.setupService(NotesSyncService.class);
        // A one-element array lets the anonymous callback hand the result out.
        SyncResult[] result = new SyncResult[1];
        // only the system may start a sync
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        // The service's binder for the sync adapter action is wrapped as ISyncAdapter and told to
        // start a notes sync for the account with no extras.
        ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")))
                .startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult syncResult) {
                        result[0] = syncResult;
                    }
                }, NotesContract.AUTHORITY, acc, new Bundle());
        // The calling uid goes back to its default once the sync has started.
        ShadowBinder.reset();
        // The sync runs off the calling thread, so the test waits for it to finish.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private static Date date(int day) {
        // day * 86400000L is computed as a long, one day per step, so date(3) is two days after
        // date(1).
        return new Date(1700000000000L + day * 86400000L);
    }

    /** Stores a note in the local provider, as the app's writes and syncs leave it; returns its local id. */
    private static int store(String content, String serverId, int flag, Date modified, int color) {
        // The note has no local id and version 1, with the flag and colour as given.
        ContentValues values = new SBNote(null, serverId, 1, content, modified, flag, color).toContentValues();
        // The URI the provider returns ends with the new row's id.
        return Integer.parseInt(app().getContentResolver().insert(NotesColumns.CONTENT_URI, values).getLastPathSegment());
    }

    /** The local notes, in local id order. */
    private static List<SBNote> stored() {
        List<SBNote> notes = new ArrayList<>();
        // Sorting by _id makes the order match the order of insertion.
        try (Cursor c = app().getContentResolver().query(NotesColumns.CONTENT_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                notes.add(SBNote.toNote(c));
            }
        }
        return notes;
    }

    private void serverNote(String id, String content, Date modified) {
        // The field names match SBNote's JSON; each note gets version 1 and colour 0 and replaces
        // any note already stored under the same id.
        JsonObject note = new JsonObject();
        note.addProperty("id", id);
        note.addProperty("content", content);
        note.addProperty("version", 1);
        note.addProperty("modificationDate", ISO8601Utils.format(modified));
        note.addProperty("color", 0);
        account.notes.put(id, note);
    }
}
