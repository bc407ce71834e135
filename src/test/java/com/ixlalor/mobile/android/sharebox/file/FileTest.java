/*
 * Drives the app as a user does against a local test server: log in through AppTestBase, wait for
 * the Files fragment, then tap or long-press rows, pick action-mode entries, answer dialogs and
 * read rows and snackbars through the static helpers. Each test asserts on both the screen and the
 * server's tree. Every wait goes through waitFor or waitForClock, which idle the main looper so
 * background operations can post their results. Library statics (FileProvider roots, the ORMLite
 * helper) are reset around each test so the next application starts fresh. Private members of the
 * app and server are reached by reflection where no public access exists.
 */
package com.ixlalor.mobile.android.sharebox.file;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.AppTestBase;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserMediaActivity;
import com.ixlalor.mobile.android.sharebox.activity.favorite.FavoritePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.FilePropertiesActivity;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.version.VersionsActivity;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryPhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.move.MoveActivity;
import com.ixlalor.mobile.android.sharebox.activity.note.NotePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.fragment.SharePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.share.fragment.ShareTabletFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.service.android.SyncItemsService;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;

import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen (sections, both device families, search, live refresh, start-up checks) and the Files jobs. */
@RunWith(RobolectricTestRunner.class)
public class FileTest extends AppTestBase {

    // ---- helpers: the Files screen as a user sees and touches it ----

    static FileFragment files(MainActivity main) {
        // Casts whatever fragment fills the content frame; it is null until the fragment is
        // attached, which loginAndWait polls for.
        return (FileFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
    }

    /**
     * The phone layout has listViewItems and the tablet layout gridViewFiles, so a missing list
     * falls back to the grid; callers get one AdapterView type for both families.
     */
    static AdapterView<?> list(MainActivity main) {
        View v = files(main).getView();
        View list = v.findViewById(R.id.listViewItems);
        return (AdapterView<?>) (list != null ? list : v.findViewById(R.id.gridViewFiles));
    }

    static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        AdapterView<?> list = list(main);
        // The adapter is checked on every pass because it is null until the first listing arrives;
        // rows that are not Item beans are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Item) names.add(((Item) o).name);
        }
        return names;
    }

    /**
     * Waits until the name is listed, then returns its first index; with duplicate names the first
     * row wins.
     */
    static int position(MainActivity main, String name) {
        waitFor(() -> names(main).contains(name));
        return names(main).indexOf(name);
    }

    /** Taps a row. */
    static void tap(MainActivity main, String name) {
        AdapterView<?> list = list(main);
        int pos = position(main, name);
        // The shadow's performItemClick invokes the ListView's item-click listener, while grid
        // rows carry their own click handlers, so the grid path clicks the row view itself.
        if (list instanceof ListView) {
            shadowOf((ListView) list).performItemClick(pos);
        } else {
            row(list, pos).performClick();
        }
    }

    /** The grid's row on screen (tablet rows handle their own clicks). */
    static View row(AdapterView<?> grid, int pos) {
        // The child index is the adapter position minus the first visible position: with first
        // visible 0 and pos 3 the grid needs at least 4 laid-out children, so the wait holds until
        // layout has produced them.
        waitFor(() -> pos - grid.getFirstVisiblePosition() < grid.getChildCount());
        return grid.getChildAt(pos - grid.getFirstVisiblePosition());
    }

    /** Long-presses a row: starts the selection. */
    static void select(MainActivity main, String name) {
        AdapterView<?> list = list(main);
        int pos = position(main, name);
        if (list instanceof ListView) {
            // Calls the long-click listener directly with a null view and the position as id, so
            // this path works only while the listener ignores its view argument.
            list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        } else {
            row(list, pos).performLongClick();
        }
        // A condition that is already true makes waitFor skip its loop and just idle the main
        // looper once, which lets the click's posted work run; the same pattern follows most UI
        // actions here.
        waitFor(() -> true);
    }

    /** Picks an entry of the selection's action mode (it must be shown). */
    static void action(MainActivity main, int id) throws Exception {
        // The selection's action mode is private; it is null when no selection is active, and the
        // next lines would then fail with a NullPointerException.
        Field f = FileFragment.class.getDeclaredField("mSelectionActionMode");
        f.setAccessible(true);
        ActionMode mode = (ActionMode) f.get(files(main));
        MenuItem item = mode.getMenu().findItem(id);
        // The item's title is the failure message, so a hidden entry names itself in the report.
        assertTrue(String.valueOf(item.getTitle()), item.isVisible());
        // performIdentifierAction dispatches the id to the action mode's callback, the same path a
        // tap on the entry takes.
        mode.getMenu().performIdentifierAction(id, 0);
        waitFor(() -> true);
    }

    static void menu(Activity activity, int id) {
        // clickMenuItem returns false when the activity's options menu does not handle the id,
        // which fails the test here rather than later.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        waitFor(() -> true);
    }

    static CustomDialog dialog() {
        // Only the most recently created dialog is checked; it must still be showing, and the cast
        // assumes the app's CustomDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return (CustomDialog) d;
    }

    /** Types into the dialog's field and presses its main button. */
    static void answer(String text) {
        CustomDialog d = dialog();
        // Takes the first EditText in a depth-first walk of the dialog's window, so dialogs with
        // several fields always get the top one.
        EditText edit = find(d.getWindow().getDecorView(), EditText.class);
        edit.setText(text);
        // Button action 2 is the dialog's main button; the dialog may stay open if the app rejects
        // the input, which folderNameChecks relies on.
        d.getButtonAction2().performClick();
        waitFor(() -> true);
    }

    /**
     * Pre-order depth-first search: the view itself is checked before its children, and null comes
     * back when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Texts of the snackbars shown in the activity. */
    static List<String> snackbars(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Matches the design library's snackbar_text id anywhere in the decor view, so every
        // snackbar still attached is reported, not just the latest.
        if (v.getId() == R.id.snackbar_text) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static void waitSnackbar(Activity activity, String text) {
        waitFor(() -> snackbars(activity).contains(text));
    }

    /** FileProvider keeps its roots in a static cache; each test has a new storage directory. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The static map caches path roots per authority; clearing it makes the next FileProvider
        // lookup compute roots from this test's storage directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** ORMLite shares one database helper through static fields; the next test's application must open its own. */
    @After
    public void forgetDatabaseHelper() throws Exception {
        // Closes the shared helper if one was opened, then nulls it and zeroes instanceCount, so
        // OpenHelperManager creates a new helper for the next application instead of reusing the
        // closed one.
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) ((OrmLiteSqliteOpenHelper) helper.get(null)).close();
        helper.set(null, null);
        Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.set(null, 0);
    }

    /**
     * login() returns as soon as the main screen is built; this also waits until the Files
     * fragment has a view, which every list helper needs.
     */
    MainActivity loginAndWait() {
        MainActivity main = login();
        waitFor(() -> files(main) != null && files(main).getView() != null);
        return main;
    }

    // ---- jobs ----

    @Test
    public void browseAFolderAndGoBack() {
        // Builds the tree Docs/a.txt plus top.txt at the root before login, so the first listing
        // already holds both.
        int docs = server.addFolder(account, account.rootId, "Docs");
        server.addFile(account, docs, "a.txt", "hello".getBytes());
        server.addFile(account, account.rootId, "top.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        // Without qualifiers Robolectric uses a phone-sized screen, so the phone fragment is
        // expected.
        assertTrue(files(main) instanceof FilePhoneFragment);
        // The expected order lists the folder before the file.
        waitFor(() -> names(main).equals(Arrays.asList("Docs", "top.txt")));

        tap(main, "Docs");
        // Opening a folder goes through a delayed message, so the clock has to advance
        // (waitForClock) rather than just idle.
        waitForClock(() -> names(main).equals(Collections.singletonList("a.txt")));
        // On phones the current folder's name is shown in the fragment's textViewCurrentDir label.
        assertEquals("Docs", ((TextView) files(main).getView().findViewById(R.id.textViewCurrentDir)).getText().toString());

        // Back returns to the parent folder instead of finishing the activity.
        main.onBackPressed();
        waitFor(() -> names(main).contains("top.txt"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void createAFolder() {
        MainActivity main = loginAndWait();
        menu(main, R.id.menu_create_folder);
        answer("Holidays");
        // Both the server tree and the on-screen list must hold the new folder, proving the create
        // reached the server and the list refreshed.
        waitFor(() -> server.child(account.rootId, "Holidays") != -1 && names(main).contains("Holidays"));
        waitSnackbar(main, main.getString(R.string.MSG_SUCCESS_CREATE_FOLDER));
    }

    @Test
    public void folderNameChecks() {
        server.addFolder(account, account.rootId, "Taken");
        MainActivity main = loginAndWait();
        waitFor(() -> names(main).contains("Taken"));
        menu(main, R.id.menu_create_folder);

        // An empty name is refused without closing the dialog.
        answer("");
        assertTrue(dialog().isShowing());

        // The server holds "Taken"; "taken" is still refused with the name-in-use snackbar, so the
        // check ignores case.
        answer("taken");
        waitSnackbar(main, main.getString(R.string.ITEM_NAME_ALREADY_USED));

        // A name with a slash gets a snackbar mentioning the character, the dialog stays, and the
        // server gets no item of that name.
        answer("a/b");
        waitFor(() -> snackbars(main).stream().anyMatch(s -> s.contains("/")));
        assertTrue(dialog().isShowing());
        assertEquals(-1, server.child(account.rootId, "a/b"));
    }

    @Test
    public void renameAFile() throws Exception {
        int id = server.addFile(account, account.rootId, "old.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        select(main, "old.txt");
        action(main, R.id.menu_rename);
        answer("new.txt");
        waitFor(() -> names(main).contains("new.txt"));
        // Renaming keeps the server id: the same id is now found under the new name and nothing
        // remains under the old one.
        assertEquals(id, server.child(account.rootId, "new.txt"));
        assertEquals(-1, server.child(account.rootId, "old.txt"));
        waitSnackbar(main, main.getString(R.string.FILE_RENAMED));
    }

    @Test
    public void moveAFileIntoAFolder() throws Exception {
        int dest = server.addFolder(account, account.rootId, "Dest");
        int id = server.addFile(account, account.rootId, "m.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        select(main, "m.txt");
        action(main, R.id.menu_move);
        // Robolectric only records the MoveActivity intent, so the test builds the picker from it
        // itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MoveActivity.class.getName(), intent.getComponent().getClassName());
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class, intent).setup().get();
        ListView folders = move.findViewById(R.id.listViewItems);
        // The picker lists folders; the wait holds until its first row is Dest.
        waitFor(() -> folders.getAdapter().getCount() > 0 && ((Item) folders.getAdapter().getItem(0)).name.equals("Dest"));
        // the file's own folder is no destination: done there moves nothing
        move.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        waitFor(() -> true);
        assertFalse(move.isFinishing());
        // Selecting Dest as destination, then done, performs the move.
        shadowOf(folders).performItemClick(0);
        waitFor(() -> true);
        move.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // The picker finishes once the move is done; the file's server id is then under Dest.
        waitFor(move::isFinishing);
        assertEquals(id, server.child(dest, "m.txt"));
        // Hands MoveActivity's result back to the main screen as the system would on return; the
        // main list refreshes only after this.
        shadowOf(main).receiveResult(intent, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
        waitFor(() -> !names(main).contains("m.txt") && names(main).contains("Dest"));
    }

    @Test
    public void deleteAFile() throws Exception {
        server.addFile(account, account.rootId, "d.txt", "x".getBytes());
        server.addFile(account, account.rootId, "e.txt", "y".getBytes());
        MainActivity main = loginAndWait();
        select(main, "d.txt");
        action(main, R.id.menu_delete);
        // Delete asks for confirmation first; the main button confirms.
        dialogButtonOk();
        waitFor(() -> server.child(account.rootId, "d.txt") == -1);
        waitFor(() -> !names(main).contains("d.txt"));
        // The first deletion's snackbar is the bin message, formatted with the app name.
        waitSnackbar(main, main.getString(R.string.ELEMENT_IN_TRASH, main.getString(R.string.APP_NAME)));
        // the bin message shows once: the next deletion just says it is done
        select(main, "e.txt");
        action(main, R.id.menu_delete);
        dialogButtonOk();
        waitSnackbar(main, main.getString(R.string.MSG_SUCCESS_DELETE_SELECTION));
    }

    /**
     * Presses the latest dialog's main button and idles the looper once so its action starts.
     */
    static void dialogButtonOk() {
        dialog().getButtonAction2().performClick();
        waitFor(() -> true);
    }

    // ---- more helpers ----

    /** Android binds FileTransferService for OperationService; Robolectric needs the binder named first. */
    static void bindTransferService() throws Exception {
        // Returns early when OperationService already holds the transfer service, so calling this
        // twice is harmless.
        OperationService ops = app().getOperationService();
        if (ops.getFileTransferService() != null) return;
        // Creates the service under Robolectric and registers its binder for the component name,
        // so bindService on the application connects to it.
        FileTransferService service = Robolectric.buildService(FileTransferService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), FileTransferService.class),
                service.onBind(new Intent()));
        // The bind method is private, so it is invoked by reflection; the wait then holds until
        // the service connection has handed the service to OperationService.
        Method bind = OperationService.class.getDeclaredMethod("bindBackgroundOperationService");
        bind.setAccessible(true);
        bind.invoke(ops);
        waitFor(() -> ops.getFileTransferService() != null);
    }

    static void storage() {
        // Grants both storage permissions at the application level, so checks for them pass
        // without a runtime request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes the file under the emulated external storage, creating parent folders first; an
     * existing file is overwritten.
     */
    static File deviceFile(String path, String content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /** Runs the main looper with its clock moving (for delayed messages). */
    static void waitForClock(BooleanSupplier condition) {
        // Each poll advances the main looper's clock by 500 ms, so postDelayed messages due within
        // that time run; plain waitFor only runs messages already due.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** Picks files (or, by its check box, a folder) in BrowserFileActivity and hands its result back. */
    static void pickOnDevice(MainActivity main, boolean checkBox, String... names) {
        // The picker was started by the preceding menu action; Robolectric recorded its intent and
        // the test builds the activity from it.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserFileActivity.class.getName(), pick.getComponent().getClassName());
        BrowserFileActivity browser = Robolectric.buildActivity(BrowserFileActivity.class, pick).setup().get();
        ListView lv = browser.findViewById(R.id.files);
        for (String name : names) {
            // Waits until the picker's listing shows the name, since it loads the directory
            // asynchronously.
            waitFor(() -> indexOfFile(lv, name) >= 0);
            int pos = indexOfFile(lv, name);
            if (checkBox) {
                // Builds the row view for that position and clicks its check box, which marks a
                // folder as picked; a plain item click is used for files.
                lv.getAdapter().getView(pos, null, lv).findViewById(R.id.checkBoxItem).performClick();
            } else {
                shadowOf(lv).performItemClick(pos);
            }
        }
        browser.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertTrue(browser.isFinishing());
        // Returns the picker's result code and intent to the main screen as the system would,
        // which starts the uploads.
        shadowOf(main).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        waitFor(() -> true);
    }

    static int indexOfFile(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // The picker's adapter holds File objects; -1 means the name is not listed yet.
            if (((File) lv.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    static void network(int type) {
        // Replaces the active network with a connected one of the given type; tests use Wi-Fi
        // versus mobile to steer live refresh and sync.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Collects the text of each TextView, including subclasses such as buttons, in depth-first
        // order.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    // ---- main screen ----

    /** The Notes section listens to the sync status, which Robolectric's ContentResolver does not serve. */
    @Implements(ContentResolver.class)
    public static class SyncStatusShadow extends ShadowContentResolver {
        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            return new Object();
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
        }
    }

    @Test
    @Config(shadows = SyncStatusShadow.class)
    public void mainScreenSectionsAndSettings() {
        MainActivity main = loginAndWait();
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        // The drawer's six labels in order: Files, Favourites, Gallery, Shares, Notes, Settings.
        assertEquals(Arrays.asList(main.getString(R.string.ROOT_FOLDER_NAME), main.getString(R.string.MY_DOCUMENTS_FAVORITES),
                main.getString(R.string.GALLERY_ROOT), main.getString(R.string.ROOT_SHARE_NAME),
                main.getString(R.string.NOTE_ROOT), main.getString(R.string.SETTINGS)), drawerLabels(drawer));
        // Phone fragment classes for drawer positions 0 to 4; position 5, Settings, opens an
        // activity instead.
        Class<?>[] phone = {FilePhoneFragment.class, FavoritePhoneFragment.class, GalleryPhoneFragment.class,
                SharePhoneFragment.class, NotePhoneFragment.class};
        // Walks from the last section down, so each click leaves the section currently shown,
        // starting from Files, and the walk ends back on Files.
        for (int i = phone.length - 1; i >= 0; i--) {
            shadowOf(drawer).performItemClick(i);
            settle();
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
            assertEquals(phone[i], f.getClass());
            // The activity title follows the selected drawer label.
            assertEquals(drawer.getItemAtPosition(i), main.getTitle().toString());
        }
        shadowOf(drawer).performItemClick(5);
        // Settings is started as a separate activity, not placed in the content frame.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Gives the section time to load, as a user looks at it before going on. */
    static void settle() {
        // Idles the looper 20 times with 50 ms pauses, about one second, with no condition to wait
        // for.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static List<String> drawerLabels(ListView drawer) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) out.add(drawer.getAdapter().getItem(i).toString());
        return out;
    }

    @Test
    public void hideShareLeavesSharesOut() {
        // The flag is set before login so the drawer is built without the Shares entry.
        app().getConfiguration().hideShare = true;
        MainActivity main = loginAndWait();
        assertFalse(drawerLabels(main.findViewById(R.id.listViewDrawer)).contains(main.getString(R.string.ROOT_SHARE_NAME)));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void tabletFamily() {
        int docs = server.addFolder(account, account.rootId, "Docs");
        server.addFile(account, docs, "a.txt", "hello".getBytes());
        MainActivity main = loginAndWait();
        assertTrue(files(main) instanceof FileTabletFragment);
        tap(main, "Docs");
        waitForClock(() -> names(main).equals(Collections.singletonList("a.txt")));
        // On tablets the current folder's name is the action bar title instead of a label in the
        // fragment.
        assertEquals("Docs", main.getSupportActionBar().getTitle().toString());
        menu(main, R.id.menu_create_folder);
        answer("Sub");
        // The new folder is created in Docs, the folder currently open, not at the root.
        waitFor(() -> server.child(docs, "Sub") != -1 && names(main).contains("Sub"));
        main.onBackPressed();
        // Back from Docs shows the root, which now holds only Docs.
        waitFor(() -> names(main).equals(Collections.singletonList("Docs")));

        section(main, 2);
        assertEquals(GalleryTabletFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());
        section(main, 3);
        assertEquals(ShareTabletFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());

        // A new main screen started with EXTRA_PARENT_ID opens directly on Docs, listing the new
        // subfolder before the file.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra(MainActivity.EXTRA_PARENT_ID, docs)).setup().get();
        waitFor(() -> files(opened) != null && names(opened).equals(Arrays.asList("Sub", "a.txt")));
    }

    @Test
    public void openAFolderGivenById() {
        int a = server.addFolder(account, account.rootId, "A");
        int b = server.addFolder(account, a, "B");
        server.addFile(account, b, "deep.txt", "x".getBytes());
        // login() leaves an authenticated session, so the next MainActivity opens without the
        // login screen.
        login();
        // A notification (upload finished, push) opens the main screen on a folder.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra(MainActivity.EXTRA_PARENT_ID, b)).setup().get();
        // The screen opens on B, three levels down; back then walks up through the parents: B's
        // listing shows deep.txt, A's shows B and the root shows A.
        waitFor(() -> files(main) != null && names(main).equals(Collections.singletonList("deep.txt")));
        main.onBackPressed();
        waitFor(() -> names(main).equals(Collections.singletonList("B")));
        main.onBackPressed();
        waitFor(() -> names(main).equals(Collections.singletonList("A")));
    }

    @Test
    public void sortTheList() throws Exception {
        server.addFile(account, account.rootId, "a.txt", "x".getBytes());
        // Pauses over a second between uploads so the three files get distinct modification times,
        // giving the date sort a strict order.
        Thread.sleep(1100);
        server.addFile(account, account.rootId, "b.mp3", "x".getBytes());
        Thread.sleep(1100);
        server.addFile(account, account.rootId, "c.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        // The default order is by name.
        waitFor(() -> names(main).equals(Arrays.asList("a.txt", "b.mp3", "c.txt")));
        menu(main, R.id.menu_sort_modification_date);
        // Sorting by modification date puts the newest, c.txt, first.
        waitFor(() -> names(main).equals(Arrays.asList("c.txt", "b.mp3", "a.txt")));
        menu(main, R.id.menu_sort_type);
        // Sorting by type places the mp3 before both text files, which keep name order among
        // themselves.
        waitFor(() -> names(main).equals(Arrays.asList("b.mp3", "a.txt", "c.txt")));
        menu(main, R.id.menu_sort_name);
        waitFor(() -> names(main).equals(Arrays.asList("a.txt", "b.mp3", "c.txt")));
    }

    @Test
    public void searchFilesOnTheServer() throws Exception {
        int plans = server.addFolder(account, account.rootId, "Plans");
        server.addFile(account, plans, "plan-b.txt", "x".getBytes());
        server.addFile(account, account.rootId, "other.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        waitFor(() -> names(main).contains("other.txt"));
        // searchItem is private on MainActivity, so it is read by reflection; expanding it creates
        // the SearchView action view.
        Field f = MainActivity.class.getDeclaredField("searchItem");
        f.setAccessible(true);
        MenuItem searchItem = (MenuItem) f.get(main);
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("plan", true);
        // Submitting the query lists the matches from the whole tree, the file in Plans included,
        // and the header shows the search label.
        waitFor(() -> names(main).equals(Arrays.asList("plan-b.txt", "Plans")));
        assertEquals(main.getString(R.string.SEARCH_OF, "plan"),
                ((TextView) files(main).getView().findViewById(R.id.textViewCurrentDir)).getText().toString());

        // Open a folder of the results, come back: the results come from the search memory cache.
        server.addFile(account, account.rootId, "plan-c.txt", "x".getBytes());
        tap(main, "Plans");
        waitForClock(() -> names(main).equals(Collections.singletonList("plan-b.txt")));
        main.onBackPressed();
        waitFor(() -> names(main).equals(Arrays.asList("plan-b.txt", "Plans")));
    }

    @Test
    public void quickSearchSuggestsItemsAndOpensAFolder() throws Exception {
        int plans = server.addFolder(account, account.rootId, "Plans");
        server.addFile(account, plans, "inside.txt", "x".getBytes());
        int planB = server.addFile(account, account.rootId, "plan-b.txt", "x".getBytes());
        server.addFile(account, account.rootId, "planet.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        waitFor(() -> names(main).contains("plan-b.txt"));
        // the local database's search holds the items with a sync state: two favourites
        select(main, "Plans");
        action(main, R.id.menu_sync);
        select(main, "plan-b.txt");
        action(main, R.id.menu_sync);
        // Waits until both items carry a sync state in the local database before typing.
        waitFor(() -> app().getModelDatabaseService().getItemById(plans).hasSyncState()
                && app().getModelDatabaseService().getItemById(planB).hasSyncState());
        Field f = MainActivity.class.getDeclaredField("searchItem");
        f.setAccessible(true);
        MenuItem searchItem = (MenuItem) f.get(main);
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The query is typed without submitting, which only asks for suggestions.
        searchView.setQuery("pla", false);
        List<String> suggested = new ArrayList<>();
        waitFor(() -> {
            suggested.clear();
            for (int i = 0; i < searchView.getSuggestionsAdapter().getCount(); i++) {
                // Each suggestion row is built from the adapter with the Files list as parent
                // view, just to read its name field.
                View row = searchView.getSuggestionsAdapter().getView(i, null, list(main));
                suggested.add(((TextView) row.findViewById(R.id.textViewName)).getText().toString());
            }
            return new HashSet<>(suggested).equals(new HashSet<>(Arrays.asList("Plans", "plan-b.txt")));
        });
        // picking the folder opens it; back returns to where the search started
        android.widget.AutoCompleteTextView field = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // The search field's item-click listener is called directly with the index of Plans among
        // the suggestions.
        field.getOnItemClickListener().onItemClick(null, null, suggested.indexOf("Plans"), 0);
        waitFor(() -> names(main).equals(Collections.singletonList("inside.txt")));
        // Picking a suggestion collapses the search view.
        assertFalse(searchItem.isActionViewExpanded());
        main.onBackPressed();
        // Back returns to the root listing, all three items in name order.
        waitFor(() -> names(main).equals(Arrays.asList("Plans", "plan-b.txt", "planet.txt")));
    }

    @Test
    public void liveRefreshOnWifi() {
        network(ConnectivityManager.TYPE_WIFI);
        MainActivity main = loginAndWait();
        // Waits for the first, empty listing to be loaded before the server changes.
        waitFor(() -> names(main).isEmpty() && list(main).getAdapter() != null);
        waitForClock(() -> {
            // The file is added only while missing, so it goes in once after the screen is up;
            // advancing the clock lets the refresh on Wi-Fi pick it up without user action.
            if (server.child(account.rootId, "live.txt") == -1) server.addFile(account, account.rootId, "live.txt", "x".getBytes());
            return names(main).contains("live.txt");
        });
    }

    @Test
    public void liveRefreshOnMobileAsksFirst() {
        network(ConnectivityManager.TYPE_MOBILE);
        MainActivity main = loginAndWait();
        waitFor(() -> list(main).getAdapter() != null);
        // On a mobile network the change is only announced with this snackbar; the list stays as
        // it was until the user acts.
        String msg = main.getString(R.string.FOLDER_MODIFIED);
        waitForClock(() -> {
            if (server.child(account.rootId, "live.txt") == -1) server.addFile(account, account.rootId, "live.txt", "x".getBytes());
            return snackbars(main).contains(msg);
        });
        assertFalse(names(main).contains("live.txt"));
        // The snackbar's action button triggers the reload that brings in the new file.
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> names(main).contains("live.txt"));
    }

    // ---- files ----

    @Test
    public void uploadFilesFromTheDevice() throws Exception {
        deviceFile("report.txt", "quarterly");
        deviceFile("notes.txt", "remember");
        storage();
        MainActivity main = loginAndWait();
        bindTransferService();
        menu(main, R.id.menu_add_file);
        // Picks both files as items (no check box), which starts one upload each through the
        // transfer service.
        pickOnDevice(main, false, "report.txt", "notes.txt");
        waitFor(() -> server.child(account.rootId, "report.txt") != -1 && server.child(account.rootId, "notes.txt") != -1);
        // The server copy holds the device file's bytes.
        assertArrayEquals("quarterly".getBytes(), server.data(server.child(account.rootId, "report.txt")));
        waitFor(() -> names(main).containsAll(Arrays.asList("report.txt", "notes.txt")));
    }

    @Test
    public void uploadAWholeLocalFolder() throws Exception {
        deviceFile("Trip/day1.txt", "one");
        deviceFile("Trip/day2.txt", "two");
        storage();
        MainActivity main = loginAndWait();
        bindTransferService();
        menu(main, R.id.menu_add_file);
        // Picking the folder by its check box uploads it as a folder: Trip is created on the
        // server with both files inside.
        pickOnDevice(main, true, "Trip");
        waitFor(() -> server.child(account.rootId, "Trip") != -1);
        int trip = server.child(account.rootId, "Trip");
        waitFor(() -> server.child(trip, "day1.txt") != -1 && server.child(trip, "day2.txt") != -1);
        assertArrayEquals("two".getBytes(), server.data(server.child(trip, "day2.txt")));
    }

    @Test
    public void downloadToTheDevice() throws Exception {
        server.addFile(account, account.rootId, "dl.txt", "payload".getBytes());
        storage();
        MainActivity main = loginAndWait();
        bindTransferService();
        select(main, "dl.txt");
        action(main, R.id.menu_download);
        // Downloads land under the app's public download directory with the server name.
        File out = new File(app().getPathService().getPublicDownloadDir(), "dl.txt");
        // readQuietly returns null while the file cannot be read, so the wait simply continues
        // until the full content is there.
        waitFor(() -> out.exists() && Arrays.equals("payload".getBytes(), readQuietly(out)));

        // A second download of the same file asks before overwriting.
        select(main, "dl.txt");
        action(main, R.id.menu_download);
        // The same file already exists on the device, so the second download opens a dialog with
        // the existing-files message instead of writing.
        assertEquals(main.getString(R.string.MSG_EXISTING_FILES), dialog().getTextViewMessage().getText().toString());
    }

    /**
     * Any read failure gives null instead of an exception, which lets callers use it inside wait
     * conditions.
     */
    static byte[] readQuietly(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void openAFile() throws Exception {
        server.addFile(account, account.rootId, "note.txt", "open me".getBytes());
        // Maps the txt extension to text/plain, so the app can resolve the file's type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        MainActivity main = loginAndWait();
        // Without an app for the type: a message.
        tap(main, "note.txt");
        // With no activity registered for the type, tapping the file only shows a snackbar.
        waitSnackbar(main, main.getString(R.string.NO_DEFAULT_APPLICATION));

        // Registers an exported viewer activity with a VIEW filter for text/plain on file and
        // content URIs, so the type now resolves.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ActivityInfo info = pm.addActivityIfNotPresent(viewer);
        info.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        pm.addIntentFilterForActivity(viewer, filter);

        select(main, "note.txt");
        action(main, R.id.menu_openwith);
        Intent[] view = new Intent[1];
        // Waits for a VIEW intent; other started activities are skipped because each read consumes
        // one recorded intent.
        waitFor(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()));
        // The file is handed over as a content URI with the MIME type; reading it through the
        // app's ContentResolver returns the downloaded bytes.
        assertEquals("content", view[0].getData().getScheme());
        assertEquals("text/plain", view[0].getType());
        assertArrayEquals("open me".getBytes(), app().getContentResolver().openInputStream(view[0].getData()).readAllBytes());
    }

    @Test
    public void properties() throws Exception {
        server.addFile(account, account.rootId, "p.txt", "12345".getBytes());
        MainActivity main = loginAndWait();
        select(main, "p.txt");
        action(main, R.id.menu_properties);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FilePropertiesActivity.class.getName(), intent.getComponent().getClassName());
        FilePropertiesActivity props = Robolectric.buildActivity(FilePropertiesActivity.class, intent).setup().get();
        // The properties screen fills linearLayoutCategories asynchronously; the file name must
        // appear among its texts.
        ViewGroup categories = props.findViewById(R.id.linearLayoutCategories);
        waitFor(() -> categories.getChildCount() > 0);
        assertTrue(texts(categories).toString(), texts(categories).contains("p.txt"));
    }

    @Test
    public void versions() throws Exception {
        server.addFile(account, account.rootId, "v.txt", "first".getBytes());
        // A second upload under the same name replaces the content on the server, leaving one
        // former version.
        server.addFile(account, account.rootId, "v.txt", "second".getBytes());
        MainActivity main = loginAndWait();
        select(main, "v.txt");
        action(main, R.id.menu_versions);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VersionsActivity.class.getName(), intent.getComponent().getClassName());
        VersionsActivity versions = Robolectric.buildActivity(VersionsActivity.class, intent).setup().get();
        ListView lv = versions.findViewById(R.id.listViewVersions);
        // The versions list shows exactly that one former version.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // Delete the former version: long press, menu, confirm.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        menu(versions, R.id.menu_delete);
        dialogButtonOk();
        waitFor(() -> lv.getAdapter().getCount() == 0);
        // Deleting the former version leaves the current content untouched.
        assertArrayEquals("second".getBytes(), server.data(server.child(account.rootId, "v.txt")));
    }

    @Test
    public void favouriteMakesAnOfflineCopy() throws Exception {
        // Free space on the device (the sync checks it first).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        network(ConnectivityManager.TYPE_WIFI);
        int id = server.addFile(account, account.rootId, "fav.txt", "keep".getBytes());
        MainActivity main = loginAndWait();
        select(main, "fav.txt");
        action(main, R.id.menu_sync);
        Intent[] started = new Intent[1];
        // The sync starts SyncItemsService; the wait skips other started services and keeps the
        // matching intent.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(SyncItemsService.class.getName()));
        assertTrue(app().getModelDatabaseService().getItemById(id).hasSyncState());
        // Robolectric does not run started services, so the test creates the service with that
        // intent and calls startCommand with flags 0 and start id 1.
        Robolectric.buildService(SyncItemsService.class, started[0]).create().startCommand(0, 1);
        // The offline copy is written to the app's private cache path derived from the item's
        // database record.
        File copy = app().getPathService().getPrivateCacheItemFile(app().getModelDatabaseService().getItemById(id));
        waitFor(() -> copy.exists() && Arrays.equals("keep".getBytes(), readQuietly(copy)));
    }

    // ---- batch: rules, cancel, gallery, start-up checks ----

    @Test
    public void tooLargeFileGetsTheUpgradeDialog() throws Exception {
        // With a 4-byte limit, the 20-byte file is refused before upload: a dialog whose message
        // starts with the too-large text opens and the server gets nothing.
        account.maxFileSize = 4;
        deviceFile("big.txt", "more than four bytes");
        storage();
        MainActivity main = loginAndWait();
        bindTransferService();
        menu(main, R.id.menu_add_file);
        pickOnDevice(main, false, "big.txt");
        assertTrue(dialog().getTextViewMessage().getText().toString().startsWith(main.getString(R.string.TOO_LARGE_FILE)));
        assertEquals(-1, server.child(account.rootId, "big.txt"));
    }

    @Test
    public void uploadPhotosFromTheDeviceGallery() throws Exception {
        // What BrowserMediaActivity returns for one selected album: the album folder and its pictures.
        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The result maps the album folder to its files, the shape the main screen reads from
        // EXTRA_FILES_WITH_PARENTS.
        HashSet<File> pictures = new HashSet<>(Arrays.asList(
                deviceFile("DCIM/Camera/p1.mp4", "video one"), deviceFile("DCIM/Camera/p2.mp4", "video two")));
        HashMap<File, HashSet<File>> selection = new HashMap<>();
        selection.put(album, pictures);
        storage();
        MainActivity main = loginAndWait();
        bindTransferService();
        menu(main, R.id.menu_add_media);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserMediaActivity.class.getName(),
                pick.getComponent().getClassName());
        // The media picker is not built; its result is handed straight to the main screen.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILES_WITH_PARENTS", selection));
        // The upload creates a server folder named after the album's last path segment, Camera,
        // holding both videos.
        waitFor(() -> server.child(account.rootId, "Camera") != -1);
        int camera = server.child(account.rootId, "Camera");
        waitFor(() -> server.child(camera, "p1.mp4") != -1 && server.child(camera, "p2.mp4") != -1);
        assertArrayEquals("video two".getBytes(), server.data(server.child(camera, "p2.mp4")));
    }

    @Test
    public void cancelAWaitingUpload() throws Exception {
        deviceFile("first.txt", "1");
        deviceFile("second.txt", "2");
        storage();
        MainActivity main = loginAndWait();
        bindTransferService();
        menu(main, R.id.menu_add_file);
        // The server is busy (its store locked) while the first upload runs, so the second one waits.
        Field f = StandInServer.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(server);
        // held guarantees the lock is taken before the files are picked; release lets the server
        // go on.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread busy = new Thread(() -> {
            synchronized (store) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        busy.start();
        held.await();
        try {
            pickOnDevice(main, false, "first.txt", "second.txt");
            // Waits until the queued second.txt row shows on screen while the first upload is
            // still running.
            waitFor(() -> names(main).contains("second.txt") && app().getOperationService().getFileTransferService().isUploadRunning());
            ListView lv = (ListView) list(main);
            int pos = names(main).indexOf("second.txt");
            // The cancel button sits in the row of the waiting upload; rows are read as on-screen
            // children, offset by the first visible position.
            View cancel = lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(R.id.buttonCancel);
            cancel.performClick();
            waitFor(() -> !names(main).contains("second.txt"));
        } finally {
            // Released in finally so the server unblocks even when an assertion above fails,
            // letting stopServer run.
            release.countDown();
        }
        // After release, the first upload completes and no upload is left running; the cancelled
        // file never reaches the server.
        waitFor(() -> server.child(account.rootId, "first.txt") != -1 && names(main).contains("first.txt")
                && !app().getOperationService().getFileTransferService().isUploadRunning());
        assertEquals(-1, server.child(account.rootId, "second.txt"));
    }

    @Test
    public void moveOfAFileGoneMeanwhileSaysSo() throws Exception {
        server.addFolder(account, account.rootId, "Dest");
        int id = server.addFile(account, account.rootId, "gone.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        select(main, "gone.txt");
        action(main, R.id.menu_move);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MoveActivity move = Robolectric.buildActivity(MoveActivity.class, intent).setup().get();
        ListView folders = move.findViewById(R.id.listViewItems);
        waitFor(() -> folders.getAdapter().getCount() > 0);
        shadowOf(folders).performItemClick(0);
        waitFor(() -> true);
        // The file disappears on the server after the destination is chosen but before done is
        // pressed.
        serverRemove(id);
        move.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // The move fails with a toast saying the item no longer exists, and the picker stays open.
        waitFor(() -> move.getString(R.string.MOVE_FAILED_ITEM_NOT_EXISTS).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(move.isFinishing());
    }

    /** Another device removes an item (the stand-in's store, under its lock). */
    void serverRemove(int id) throws Exception {
        // Reads the private store, its id-to-node map and its remove method by reflection; the
        // node class is nested in the store class and loaded by name.
        Field f = StandInServer.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(server);
        Field nodes = store.getClass().getDeclaredField("nodes");
        nodes.setAccessible(true);
        Method remove = store.getClass().getDeclaredMethod("remove", Class.forName("standin.server.Store$Node"));
        remove.setAccessible(true);
        // Holds the store's monitor during removal, the same lock the earlier cancel test blocks
        // the server with.
        synchronized (store) {
            remove.invoke(store, ((Map<?, ?>) nodes.get(store)).get(id));
        }
    }

    @Test
    public void deleteWithBinAlreadyUsedSaysDeleted() throws Exception {
        // The account reports the bin as already used, so even the first deletion shows the plain
        // done message instead of the bin message.
        account.binAlreadyUsed = true;
        server.addFile(account, account.rootId, "d.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        select(main, "d.txt");
        action(main, R.id.menu_delete);
        dialogButtonOk();
        waitFor(() -> server.child(account.rootId, "d.txt") == -1 && !names(main).contains("d.txt"));
        waitSnackbar(main, main.getString(R.string.MSG_SUCCESS_DELETE_SELECTION));
    }

    @Test
    public void changedFavouriteIsReportedAtStart() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        int id = server.addFile(account, account.rootId, "fav.txt", "keep".getBytes());
        MainActivity main = loginAndWait();
        select(main, "fav.txt");
        action(main, R.id.menu_sync);
        // Waits until the item is synced and the sync manager is idle, so the offline copy exists
        // before the server copy changes.
        waitFor(() -> app().getModelDatabaseService().getItemById(id).hasSyncState() && !app().getSyncManager().isBusy());
        // Another device changes the file; the next start of the main screen notices.
        server.addFile(account, account.rootId, "fav.txt", "changed".getBytes());
        // A new main screen, as at the next start, compares favourites with the server and reports
        // the change by snackbar.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitSnackbar(again, again.getString(R.string.FAVORITES_NEED_SYNC));
    }

    @Test
    public void storagePermissionAskedForInstantUpload() {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOULD_REQUIRE_STORAGE_PERMISSION, true)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Only the read permission is requested.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        storage();
        // Grants the permission, then delivers the matching result to the activity, which
        // schedules at least one job.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        assertFalse(jobs.getAllPendingJobs().isEmpty());
    }

    /** Submits a query in the action bar's search field, as the user does. */
    static void search(MainActivity main, String query) throws Exception {
        Field f = MainActivity.class.getDeclaredField("searchItem");
        f.setAccessible(true);
        MenuItem searchItem = (MenuItem) f.get(main);
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery(query, true);
    }

    /** Names of the beans (albums, shares, items) an adapter view shows. */
    static List<String> shown(AdapterView<?> view) {
        // Reads each row's public name field by reflection, so albums, shares and items work
        // alike; rows without one are skipped and a null name becomes the text "null".
        List<String> names = new ArrayList<>();
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            try {
                Object o = view.getAdapter().getItem(i);
                names.add(String.valueOf(o.getClass().getField("name").get(o)));
            } catch (ReflectiveOperationException e) {
                // a row that is not a bean (header)
            }
        }
        return names;
    }

    /**
     * Clicks the drawer entry at the position, then gives the new section about a second to load.
     */
    static void section(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.listViewDrawer)).performItemClick(position);
        settle();
    }

    @Test
    public void searchAlbumsSharesAndFavourites() throws Exception {
        int trip = server.addFolder(account, account.rootId, "Trip 2019");
        server.addFile(account, trip, "beach.mp4", "v".getBytes());
        server.addFolder(account, account.rootId, "Work");
        int fav = server.addFile(account, account.rootId, "tripnotes.txt", "x".getBytes());
        MainActivity main = loginAndWait();
        // a link share and a favourite, made as the app makes them
        select(main, "tripnotes.txt");
        // Syncing the file makes it a favourite; the share link is then created through the app's
        // own operation service and the wait holds until its listener reports success.
        action(main, R.id.menu_sync);
        waitFor(() -> app().getModelDatabaseService().getItemById(fav).hasSyncState());
        ShareByLinkCreation link = new ShareByLinkCreation();
        link.itemIds = Collections.singletonList(fav);
        boolean[] shared = new boolean[1];
        app().getOperationService().shareByLink(link, ShareByLinkOperation.ShareLinkType.ITEM,
                new BaseOperationResultListener<ItemLink>() {
                    @Override
                    public void operationFinished(Operation operation,
                            ItemLink result) {
                        shared[0] = true;
                    }
                });
        waitFor(() -> shared[0]);

        // Gallery, position 2: the search finds the album Trip 2019, the folder holding the video.
        section(main, 2);
        search(main, "trip");
        AdapterView<?> gallery = main.findViewById(R.id.gridViewGallery);
        waitFor(() -> shown(gallery).equals(Collections.singletonList("Trip 2019")));

        // Shares, position 3: the search finds the linked file.
        section(main, 3);
        search(main, "trip");
        AdapterView<?> shares = main.findViewById(R.id.gridViewShares);
        waitFor(() -> shown(shares).equals(Collections.singletonList("tripnotes.txt")));

        // Favourites, position 1: the search finds the synced file and the query is stored first
        // in the favourites search history.
        section(main, 1);
        search(main, "trip");
        waitFor(() -> names(main).equals(Collections.singletonList("tripnotes.txt")));
        assertEquals("trip", app().getPreferencesService().getSearchFavoriteHistory().get(0));
    }

    /** A REST call to the stand-in as another user (another person's device). */
    String restAs(String email, String password, String method, String path, String json) throws Exception {
        // Calls the server's REST API directly with HTTP Basic credentials built from email and
        // password.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:" + server.port() + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes()));
        // A JSON body is sent only when given; GET calls pass null.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes());
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes());
    }

    @Test
    public void invitationToASharedFolderIsLinked() throws Exception {
        server.addUser("friend@example.com", "pw");
        int folder = server.addFolder(server.account("friend@example.com"), server.account("friend@example.com").rootId, "Shared stuff");
        // A second user creates a link share for a folder of their own, then lists their shares to
        // get its id.
        restAs("friend@example.com", "pw", "POST", "share/link", "{\"itemIds\":[" + folder + "]}");
        String shareId = new JsonParser().parse(restAs("friend@example.com", "pw", "GET", "share", null))
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        login();
        // The push notification's body opens the main screen with the invitation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_LINK_SHARE_ID, shareId)
                .putExtra(MainActivity.EXTRA_LINK_SHARE_FOLDER_NAME, "Shared stuff")
                .putExtra(MainActivity.EXTRA_LINK_SHARE_KEY, server.shareKey(Integer.parseInt(shareId)))).setup().get();
        // The screen first asks for confirmation with a message naming the folder.
        assertEquals(main.getString(R.string.link_shared_folder_confirm, "Shared stuff"), dialog().getTextViewMessage().getText().toString());
        dialogButtonOk();
        // After confirming, a toast reports the link and the shared folder appears in the user's
        // Files list.
        waitFor(() -> main.getString(R.string.link_shared_folder_done, "Shared stuff").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        waitFor(() -> files(main) != null && names(main).contains("Shared stuff"));
    }
}
