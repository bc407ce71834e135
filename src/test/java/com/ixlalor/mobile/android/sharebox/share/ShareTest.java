/*
 * Runs the app's sharing features end to end under Robolectric against a local HTTP server. Each
 * test seeds users, folders, files and shares on that server, logs in, then drives activities,
 * fragments, menus, dialogs, notifications and services the way a user or the system would.
 * Results are checked twice: in what the screens show and in what the server's REST API returns
 * afterwards. The private helpers split into server access (rest, shares, seedShare, rootNames,
 * recipientEmail) and UI driving (selectionAction, options and tapOption, openShares, cell,
 * tapPopup, pickPhoneContact). Much of the app's work finishes on later looper turns or other
 * threads, so tests poll with waitFor or drain the main looper before asserting.
 */
package com.ixlalor.mobile.android.sharebox.share;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlalor.mobile.android.sharebox.AppTestBase;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.file.upload.UploadFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.FillContactActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.ImportShareActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.ShareItemsActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.ShareMailFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.ShareRecipientsActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.fragment.ShareFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.push.FcmListenerService;
import com.ixlalor.mobile.android.sharebox.service.PrepareUploadService;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;
import com.ixlalor.mobile.android.sharebox.ui.token.TokenEditText;
import com.ixlalor.mobile.android.sharebox.websocket.events.ShareImportStateHolder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import standin.server.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests share server, account and login state inherited from AppTestBase, and most begin with
 * login() before touching any screen; the import and upload tests that skip it rely on that to
 * check the logged-out path.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {

    /** OperationService binds FileTransferService when the app starts: let Robolectric create the real one. */
    @BeforeClass
    public static void bindRealServices() {
        // A JVM-wide system property, set before any test builds the application, so it holds for
        // every test of this class until the AfterClass hook removes it.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void bindStandInServices() {
        // Cleared so that test classes run later in the same JVM get Robolectric's default service
        // binding again.
        System.clearProperty("robolectric.bindRealServices");
    }

    // ---- helpers ----

    /** Calls the stand-in server's REST API as that user; returns the JSON answer (null when empty). */
    private JsonElement rest(Account a, String method, String path, String type, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/" + path).openConnection();
            c.setRequestMethod(method);
            // Basic authentication with "email:password" in UTF-8, then Base64, sent on each call,
            // so every request acts as the given account; this is how tests act as a second user
            // as well as the logged-in one.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (a.email + ":" + a.password).getBytes(StandardCharsets.UTF_8)));
            // A body is only written when one is given, so GET and DELETE calls send no
            // Content-Type and open no output stream.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // For status 400 and above, getInputStream throws, so the error stream is read instead
            // and error answers come back as JSON rather than as exceptions; try-with-resources
            // accepts the null that getErrorStream can return.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                String s = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // An empty answer gives null, so callers that chain straight onto the result
                // expect the endpoint to answer with a body.
                return s.isEmpty() ? null : new JsonParser().parse(s);
            }
        } catch (java.io.IOException e) {
            // The checked IOException is rethrown unchecked so tests and the polling lambdas
            // passed to waitFor can call this helper without a throws clause.
            throw new RuntimeException(e);
        }
    }

    /** The shares of that user as the server holds them, newest first. */
    private JsonArray shares(Account a) {
        // Tests read get(0) as the most recently created share, for example right after seedShare
        // or after a share is sent from the app.
        return rest(a, "GET", "share", null, null).getAsJsonArray();
    }

    /**
     * Reads a field by name through reflection, starting at the object's own class and walking up
     * the superclasses; a field declared on a parent class is found on a later pass, and the first
     * match wins, so a subclass field hides a parent field of the same name. Throws
     * NoSuchFieldException when no class up to Object declares it.
     */
    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The fragment currently shown in the main content frame; after login the tests treat it as
     * the Files list, and after openShares as the Shares section.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
    }

    /** Waits until the list shows an item of that name and returns its position. */
    private static int position(ListView list, String name) {
        // A one-element array, because the lambda can only capture effectively final locals; the
        // lambda writes the index and this method reads it once waiting ends.
        int[] pos = {-1};
        waitFor(() -> {
            // The adapter is checked on every poll because the list may get its adapter only after
            // loading; only Item rows are compared, by exact name, and the first match wins when
            // two rows share a name.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object o = list.getAdapter().getItem(i);
                if (o instanceof Item && name.equals(((Item) o).name)) {
                    pos[0] = i;
                    return true;
                }
            }
            return false;
        });
        return pos[0];
    }

    /** Long-presses the item in the Files list, then taps the selection menu entry. */
    private static void selectionAction(MainActivity main, String name, int menuId) throws Exception {
        Fragment files = content(main);
        ListView list = files.getView().findViewById(R.id.listViewItems);
        int pos = position(list, name);
        // Calls the long-click listener directly with a null view and the position as id, which
        // puts the fragment into selection mode with that row selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        // The action mode is read from the fragment's private field, then its menu entry is
        // triggered with performItemAction, the same dispatch a tap on the toolbar entry uses.
        ActionMode mode = (ActionMode) field(files, "mSelectionActionMode");
        MenuBuilder menu = (MenuBuilder) mode.getMenu();
        menu.performItemAction(menu.findItem(menuId), 0);
        // Drains posted work so the activity start, dialog or chooser the action triggers is
        // recorded before the caller looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** True when a TextView under root shows that text. */
    private static boolean shows(View root, String text) {
        // Depth-first search of the view tree; the whole text must match exactly, so a TextView
        // holding the text inside a longer sentence does not count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean shows(Activity a, int resId) {
        // Resolves the string resource, then searches from the window's decor view, which covers
        // the activity's whole view tree including a snackbar shown in it.
        return shows(a.getWindow().getDecorView(), a.getString(resId));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails the test when the app started a different screen than expected; the intent must
        // carry an explicit component, as intents recorded by the shadows do here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate and resume, so its views
        // and listeners exist when the test continues.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(EditText field, String text) {
        // Gives the field focus first, as a user tapping into it would, before replacing its whole
        // text.
        field.requestFocus();
        field.setText(text);
    }

    /** The phone's contacts app: contact 7 is Carol Jones <carol@example.com>. */
    public static class PhoneContacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever projection the app asks for; each row supplies four values
            // by position, so the app's query must request exactly four columns in the order these
            // rows fill them.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            // The first selection argument is taken as the contact id; only "7" yields rows, one
            // of the email kind and one of the structured-name kind, and any other id gives an
            // empty cursor.
            if ("7".equals(args[0])) {
                c.addRow(new Object[] {Email.CONTENT_ITEM_TYPE, "carol@example.com", null, null});
                c.addRow(new Object[] {StructuredName.CONTENT_ITEM_TYPE, null, "Carol", "Jones"});
            }
            return c;
        }

        /**
         * Returning true marks the provider as loaded so Robolectric can hand it queries.
         */
        public boolean onCreate() { return true; }
        public String getType(android.net.Uri uri) { return null; }
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The user picks contact 7 in the phone's contact picker the activity opened (granting READ_CONTACTS when asked). */
    private static void pickPhoneContact(Activity activity, View button) {
        // The click either asks for READ_CONTACTS or, when it is already granted, starts the
        // picker straight away.
        button.performClick();
        // getLastRequestedPermission reports the latest request ever made, so on a second pick it
        // is still non-null; the permission check that follows is what keeps the grant and
        // callback to the first pick only.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && app().checkSelfPermission(Manifest.permission.READ_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
            // Grants in the shadow application first, then hands the activity the same request
            // code and permissions with a granted result, as the system dialog would, so the
            // activity goes on to open the picker.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        }
        // The picker must have been started for a result with ACTION_PICK; the recorded intent is
        // reused so the result reaches the same request code.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns the content URI of contact 7 ending in ".../contacts/7", the id the app passes
        // on to its lookup, which PhoneContacts answers with one address and a name.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
    }

    private static EditText tokenField(ShareMailFileActivity mail) {
        // The token widget wraps an inner EditText; typing and item clicks go to that inner field,
        // while the widget's own adapter holds the accepted recipients.
        return ((TokenEditText) mail.findViewById(R.id.editTextToken)).getEditText();
    }

    /** Creates a share on the server as that user, as another client would; returns its id. */
    private int seedShare(Account a, String kind, int itemId, String title, String... recipients) {
        // Builds recipient objects in the lenient single-quoted JSON the tests send; for
        // recipients "a" and "b" this gives {email:'a'},{email:'b'}, and no recipients give an
        // empty array.
        StringBuilder to = new StringBuilder();
        for (String r : recipients) to.append(to.length() == 0 ? "" : ",").append("{email:'").append(r).append("'}");
        JsonElement answer = rest(a, "POST", "share/" + kind, "application/json",
                "{itemIds:[" + itemId + "],msgTitle:'" + title + "',shareRecipients:[" + to + "]}");
        // A mail share's answer carries its id; for a link share the id is read back from the
        // newest share the server lists instead.
        return "link".equals(kind) ? shares(a).get(0).getAsJsonObject().get("id").getAsInt()
                : answer.getAsJsonObject().get("id").getAsInt();
    }

    /** The options menu as the framework builds it (host and fragment items), for reading and tapping. */
    private static Menu options(Activity a) {
        // A fresh menu is built on each call and passed through the create and prepare panel
        // callbacks, so visibility and checked states reflect the activity's current state and
        // include items its fragments add.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static void tapOption(Activity a, int id) {
        // Selects an item from a freshly built menu through the activity's normal dispatch, so
        // fragments receive it as well, then drains the looper.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options(a).findItem(id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the Shares section from the drawer and waits for its list. */
    private static Fragment openShares(MainActivity main) {
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        // Compares every drawer entry with the Shares section name and clicks the matching
        // position; if none matches nothing is clicked and the current content stays.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (main.getString(R.string.ROOT_SHARE_NAME).equals(drawer.getItemAtPosition(i))) drawer.performItemClick(null, i, i);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment f = content(main);
        // The fragment is read after the looper drains, since the drawer click replaces the
        // content fragment through a transaction.
        waitForShares(f);
        return f;
    }

    private static void waitForShares(Fragment f) {
        // The loading layout being gone is taken as the end of a load; tests call this after every
        // refresh, filter change or search.
        waitFor(() -> f.getView().findViewById(R.id.linearLayoutLoading).getVisibility() == View.GONE);
    }

    /** Names of the shares the grid shows. */
    private static List<String> shown(Fragment f) {
        GridView grid = f.getView().findViewById(R.id.gridViewShares);
        List<String> names = new ArrayList<>();
        // While the grid is not visible the result is empty, which is how a test checks that no
        // share is left on screen.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getAdapter().getCount(); i++) {
            names.add(((Share) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** The grid cell of the share of that name, as the grid builds it. */
    private static View cell(Fragment f, String name) {
        GridView grid = f.getView().findViewById(R.id.gridViewShares);
        // Builds a new cell for that position with no recycled view, so it reflects current data
        // and the listeners the adapter sets; the test clicks views inside this detached cell.
        return grid.getAdapter().getView(shown(f).indexOf(name), null, grid);
    }

    private static void tapPopup(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the listener directly would bypass menu visibility, so the entry is first
        // asserted to be visible in the latest popup.
        assertTrue(popup.getMenu().findItem(id).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    // ---- share by mail ----

    @Test
    public void shareByMailThenNameTheRecipient() throws Exception {
        // A folder holding one file to share, plus a contact in the server's address book so the
        // recipient field has a suggestion to offer.
        int folder = server.addFolder(account, account.rootId, "Holidays");
        server.addFile(account, folder, "beach.txt", "sand".getBytes());
        rest(account, "POST", "contact", "application/json", "[{email:'dave@example.com',firstName:'Dave',lastName:'Smith'}]");
        MainActivity main = login();

        selectionAction(main, "Holidays", R.id.menu_share);
        // The intent is kept because the mail screen's result is fed back to the main activity
        // with it further down.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShareMailFileActivity mail = start(ShareMailFileActivity.class, intent);
        // one typed address, one from the server's address book
        EditText to = tokenField(mail);
        type(to, "bob@example.com");
        // The trailing space ends the typed token, the point where the address is checked, as the
        // invalid address in mailRecipientRules shows.
        to.append(" ");
        AutoCompleteTextView auto = (AutoCompleteTextView) to;
        // Waits until the inner field's adapter holds one entry before typing the next prefix.
        waitFor(() -> auto.getAdapter() != null && auto.getAdapter().getCount() == 1);
        type(to, "dav");
        // Picks the entry at position 0 with null parent and view; the recipient order asserted
        // below shows it resolved to the address-book contact, after the typed one.
        auto.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((CompoundButton) mail.findViewById(R.id.switchSecured)).setChecked(true);
        type(mail.findViewById(R.id.editTextSharePassword), "pw1");
        ((CompoundButton) mail.findViewById(R.id.switchRightToAdd)).setChecked(true);
        shadowOf(mail).clickMenuItem(R.id.menuSend);
        // The activity finishing is the sign that the send reached the server, so the server is
        // only read afterwards.
        waitFor(mail::isFinishing);

        // The newest share must be a mail share of the folder with both recipients in the order
        // they were entered, secured and writable as the two switches were set.
        JsonObject share = shares(account).get(0).getAsJsonObject();
        assertEquals("MAIL", share.get("type").getAsString());
        assertEquals(folder, share.getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsInt());
        JsonArray recipients = share.getAsJsonArray("recipients");
        assertEquals("bob@example.com", recipients.get(0).getAsJsonObject().get("email").getAsString());
        assertEquals("dave@example.com", recipients.get(1).getAsJsonObject().get("email").getAsString());
        assertTrue(share.get("isSecured").getAsBoolean());
        assertTrue(share.get("isWritable").getAsBoolean());

        // back on the Files screen the snackbar offers to name the recipient who has no name yet
        shadowOf(main).receiveResult(intent, shadowOf(mail).getResultCode(), shadowOf(mail).getResultIntent());
        waitFor(() -> shows(main, R.string.SHARE_BY_MAIL_SUCCESS));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        FillContactActivity fill = start(FillContactActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> fill.findViewById(R.id.editTextFirstName) != null);
        // Only the recipient that has no name yet is offered for naming; the address-book contact
        // already has one.
        assertTrue(shows(fill.getWindow().getDecorView(), "bob@example.com"));
        assertFalse(shows(fill.getWindow().getDecorView(), "dave@example.com"));
        type(fill.findViewById(R.id.editTextFirstName), "Bob");
        type(fill.findViewById(R.id.editTextLastName), "Builder");
        shadowOf(fill).clickMenuItem(R.id.menuValidate);
        waitFor(fill::isFinishing);
        // The names typed on the fill screen end up on the first recipient of the share on the
        // server.
        JsonObject bob = shares(account).get(0).getAsJsonObject().getAsJsonArray("recipients").get(0).getAsJsonObject();
        assertEquals("Bob", bob.get("firstName").getAsString());
        assertEquals("Builder", bob.get("lastName").getAsString());
    }

    @Test
    public void mailRecipientRules() throws Exception {
        server.addFile(account, account.rootId, "a.txt", "a".getBytes());
        // Registers PhoneContacts under the contacts authority so the app's contact lookups in
        // this test reach it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = login();
        selectionAction(main, "a.txt", R.id.menu_share);
        ShareMailFileActivity mail = start(ShareMailFileActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        // For a single file the add-right switch is hidden, while the folder share in the test
        // above sets it.
        assertEquals(View.GONE, mail.findViewById(R.id.switchRightToAdd).getVisibility());
        shadowOf(mail).clickMenuItem(R.id.menuSend);
        // Sending with no recipient is refused with a message and the screen stays open.
        waitFor(() -> shows(mail, R.string.SHARE_BY_MAIL_NO_RECIPIENT));

        EditText to = tokenField(mail);
        type(to, "not-an-email");
        to.append(" ");
        // The invalid token is refused when the space ends it, with a toast that quotes the text.
        assertEquals(mail.getString(R.string.RECIPIENT_EMAIL_INVALID, "not-an-email"), ShadowToast.getTextOfLatestToast());

        // from the phone's contacts (READ_CONTACTS asked for at the first pick); the same contact again is refused
        pickPhoneContact(mail, mail.findViewById(R.id.buttonPickContact));
        // The second pick returns the same contact, which is refused, so the widget still holds
        // one recipient.
        pickPhoneContact(mail, mail.findViewById(R.id.buttonPickContact));
        waitFor(() -> shows(mail, R.string.RECIPIENT_ALREADY_ADDED));
        assertEquals(1, ((TokenEditText) mail.findViewById(R.id.editTextToken)).getAdapter().getCount());

        ((CompoundButton) mail.findViewById(R.id.switchSecured)).setChecked(true);
        shadowOf(mail).clickMenuItem(R.id.menuSend);
        // Secured without a password is refused on the device: the server still has no share
        // afterwards.
        waitFor(() -> shows(mail, R.string.SHARE_BY_MAIL_NO_PASSWORD));
        assertEquals(0, shares(account).size());

        type(mail.findViewById(R.id.editTextSharePassword), "pw");
        shadowOf(mail).clickMenuItem(R.id.menuSend);
        waitFor(mail::isFinishing);
        // The picked contact's address and last name come from the two rows PhoneContacts answers
        // with.
        JsonObject carol = shares(account).get(0).getAsJsonObject().getAsJsonArray("recipients").get(0).getAsJsonObject();
        assertEquals("carol@example.com", carol.get("email").getAsString());
        assertEquals("Jones", carol.get("lastName").getAsString());
    }

    // ---- my shares ----

    @Test
    public void listSharesWithFiltersAndExplanationRow() throws Exception {
        int a = server.addFile(account, account.rootId, "a.txt", "a".getBytes());
        MainActivity main = login();
        Fragment shares = openShares(main);
        // no share yet: the explanation row
        View fake = shares.getView().findViewById(R.id.includeFakeShare);
        // With no share yet the section shows a sample explanation row; its texts are fixed values
        // checked literally.
        assertEquals(View.VISIBLE, shares.getView().findViewById(R.id.fakeView).getVisibility());
        assertTrue(shows(fake, main.getString(R.string.CONTACT_ACCESS_COUNT, "2", "3")));
        assertEquals("3", ((TextView) fake.findViewById(R.id.textViewFileCount)).getText().toString());

        seedShare(account, "mail", a, "Old one", "bob@example.com");
        // Reaches into the server's share store by reflection to move one share's creation date
        // back, which no REST call offers.
        Object store = field(server, "store");
        int old = shares(account).get(0).getAsJsonObject().get("id").getAsInt();
        ((java.util.Date) field(((Map<?, ?>) field(store, "shares")).get(old), "created")).setTime(System.currentTimeMillis() - 60L * 86400000);
        seedShare(account, "mail", a, "Off", "bob@example.com");
        int off = shares(account).get(0).getAsJsonObject().get("id").getAsInt();
        // The activation media type makes this PUT turn the share off.
        rest(account, "PUT", "share/" + off, "application/vnd.sharebox.share.activation+json", "{isEnabled:false}");
        seedShare(account, "mail", a, "Fresh", "carol@example.com");

        // pull to refresh: old shares are hidden by default, disabled ones shown
        ((ShareFragment) shares).onRefresh();
        waitForShares(shares);
        // By default old shares are hidden and disabled ones are shown; the order is newest first.
        assertEquals(Arrays.asList("Fresh", "Off"), shown(shares));
        assertTrue(options(main).findItem(R.id.menu_filter_old).isChecked());
        // Each filter tap toggles one option and reloads; turning off "hide old" brings back the
        // backdated share.
        tapOption(main, R.id.menu_filter_old);
        waitForShares(shares);
        assertEquals(Arrays.asList("Fresh", "Off", "Old one"), shown(shares));
        tapOption(main, R.id.menu_filter_disabled);
        waitForShares(shares);
        assertEquals(Arrays.asList("Fresh", "Old one"), shown(shares));
        // The two filter choices are stored in the application preferences, not only on screen.
        assertFalse(app().getApplicationPreference().hideOldShares());
        assertTrue(app().getApplicationPreference().hideDisabledShares());

        // search (by name or recipient), then back to the list
        ((SearchView) options(main).findItem(R.id.menu_search).getActionView()).setQuery("carol", true);
        waitForShares(shares);
        assertEquals(Arrays.asList("Fresh"), shown(shares));
        assertTrue(shows(shares.getView(), main.getString(R.string.SEARCH_OF, "carol")));
        // The filter menu is hidden while search results are shown.
        assertFalse(options(main).findItem(R.id.menu_filter).isVisible());
        ((SearchView) options(main).findItem(R.id.menu_search).getActionView()).setQuery("nothing like it", true);
        waitFor(() -> shows(shares.getView(), main.getString(R.string.SEARCH_NO_RESULT)));
        // Two back presses leave the search and return to the list, which keeps the filters chosen
        // above.
        main.onBackPressed();
        main.onBackPressed();
        waitForShares(shares);
        assertEquals(Arrays.asList("Fresh", "Old one"), shown(shares));
    }

    @Test
    public void turnShareOffAndOnThenDeleteIt() throws Exception {
        int a = server.addFile(account, account.rootId, "a.txt", "a".getBytes());
        int id = seedShare(account, "link", a, null);
        MainActivity main = login();
        Fragment shares = openShares(main);
        assertEquals(Arrays.asList("a.txt"), shown(shares));

        // The settings button of a cell opens a popup; the enable entry is hidden while the share
        // is on.
        cell(shares, "a.txt").findViewById(R.id.buttonSettings).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_enable).isVisible());
        tapPopup(R.id.menu_disable);
        waitFor(() -> shows(main, R.string.SHARE_ACTIVATION_UPDATED));
        assertFalse(shares(account).get(0).getAsJsonObject().get("isEnabled").getAsBoolean());
        // A rebuilt cell of a disabled share shows the overlay.
        assertEquals(View.VISIBLE, cell(shares, "a.txt").findViewById(R.id.viewDisabledOverlay).getVisibility());

        cell(shares, "a.txt").findViewById(R.id.buttonSettings).performClick();
        tapPopup(R.id.menu_enable);
        // Turning back on is checked on the server, by polling until it reports the share enabled.
        waitFor(() -> shares(account).get(0).getAsJsonObject().get("isEnabled").getAsBoolean());

        cell(shares, "a.txt").findViewById(R.id.buttonSettings).performClick();
        tapPopup(R.id.menu_delete);
        waitFor(() -> shows(main, R.string.SHARE_DELETION_SUCCESS));
        // After deletion the server has no share and the grid is hidden, so shown() gives an empty
        // list.
        assertEquals(0, shares(account).size());
        assertEquals(Arrays.asList(), shown(shares));

        // a share that is gone on the server (deleted elsewhere) cannot be turned off
        int other = seedShare(account, "link", a, null);
        ((ShareFragment) shares).onRefresh();
        waitForShares(shares);
        // The share is deleted behind the app's back after the refresh, so the list still shows it
        // and the disable call from the popup must fail with the failure message.
        rest(account, "DELETE", "share/" + other, null, null);
        cell(shares, "a.txt").findViewById(R.id.buttonSettings).performClick();
        tapPopup(R.id.menu_disable);
        waitFor(() -> shows(main, R.string.SHARE_ACTIVATION_FAILED_TO_UPDATE));
    }

    @Test
    public void seeTheItemsOfAShare() throws Exception {
        int folder = server.addFolder(account, account.rootId, "Docs");
        int a = server.addFile(account, account.rootId, "a.txt", "a".getBytes());
        // Posted directly because seedShare sends a single item; this share holds a file and a
        // folder.
        rest(account, "POST", "share/mail", "application/json", "{itemIds:[" + a + "," + folder + "],msgTitle:'Two',shareRecipients:[{email:'bob@example.com'}]}");
        MainActivity main = login();
        Fragment shares = openShares(main);
        cell(shares, "Two").findViewById(R.id.imageViewIcon).performClick();
        Activity items = start(ShareItemsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = items.findViewById(R.id.listViewItems);
        // Both items are listed with the folder first, although the file came first in the
        // request.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Docs", ((Item) list.getAdapter().getItem(0)).name);
        assertEquals("a.txt", ((Item) list.getAdapter().getItem(1)).name);
    }

    // ---- recipients ----

    @Test
    public void manageTheRecipientsOfAShare() throws Exception {
        int a = server.addFile(account, account.rootId, "a.txt", "a".getBytes());
        seedShare(account, "mail", a, "Mine", "bob@example.com");
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = login();
        Fragment shares = openShares(main);
        // The contacts area of a cell opens the recipients screen for that share.
        cell(shares, "Mine").findViewById(R.id.linearLayoutContacts).performClick();
        ShareRecipientsActivity recipients = start(ShareRecipientsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = recipients.findViewById(R.id.listViewRecipients);
        assertEquals(1, list.getAdapter().getCount());

        // add by hand (the server's address book is searched for suggestions)
        tapOption(recipients, R.id.menu_add_manually);
        CustomDialog add = (CustomDialog) ShadowDialog.getLatestDialog();
        // The address field of the add dialog is the first child of the dialog's content layout.
        AutoCompleteTextView field = (AutoCompleteTextView) ((ViewGroup) add.findViewById(R.id.linearLayoutView)).getChildAt(0);
        field.setText("dave@example.com");
        // The second dialog button confirms; the new address is appended on the server after the
        // existing recipient.
        add.getButtonAction2().performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("dave@example.com", recipientEmail(0, 1));
        // from the phone's contacts
        tapOption(recipients, R.id.menu_add_from_addressbook);
        ShadowActivity.IntentForResult pick = shadowOf(recipients).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The address-book path is fed contact 7 directly, as pickPhoneContact does after its
        // click.
        shadowOf(recipients).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("carol@example.com", recipientEmail(0, 2));
        // the same address twice is refused here
        tapOption(recipients, R.id.menu_add_manually);
        add = (CustomDialog) ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) ((ViewGroup) add.findViewById(R.id.linearLayoutView)).getChildAt(0)).setText("bob@example.com");
        // Adding an address the share already has shows a toast and adds nobody.
        add.getButtonAction2().performClick();
        assertEquals(recipients.getString(R.string.RECIPIENT_ALREADY_ADDED), ShadowToast.getTextOfLatestToast());
        // an empty or wrong address adds nobody, even after a valid one was entered in the same dialog
        tapOption(recipients, R.id.menu_add_manually);
        CustomDialog bad = (CustomDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView badField = (AutoCompleteTextView) ((ViewGroup) bad.findViewById(R.id.linearLayoutView)).getChildAt(0);
        // An empty field is refused with the invalid-address toast quoting an empty string.
        bad.getButtonAction2().performClick();
        assertEquals(recipients.getString(R.string.RECIPIENT_EMAIL_INVALID, ""), ShadowToast.getTextOfLatestToast());
        badField.setText("erin@example.com");
        // The valid address is confirmed with the keyboard's done action, then replaced with an
        // invalid one; the confirm button judges the field's current text, and the dialog stays
        // open on refusal.
        badField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        badField.setText("not an address");
        bad.getButtonAction2().performClick();
        assertEquals(recipients.getString(R.string.RECIPIENT_EMAIL_INVALID, "not an address"), ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isShowing());
        bad.dismiss();

        // remove Bob after confirming
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonDelete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButtonAction2().performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The server keeps two recipients, and the first is now the one added by hand.
        assertEquals(2, shares(account).get(0).getAsJsonObject().getAsJsonArray("recipients").size());
        assertEquals("dave@example.com", recipientEmail(0, 0));

        // send the mail again
        tapOption(recipients, R.id.menuResend);
        // The resend toast may arrive after a later looper turn, hence the wait.
        waitFor(() -> recipients.getString(R.string.SHARE_BY_MAIL_RESEND_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String recipientEmail(int share, int recipient) {
        // Reads from the server's list, where share index 0 is the newest share.
        return shares(account).get(share).getAsJsonObject().getAsJsonArray("recipients").get(recipient).getAsJsonObject().get("email").getAsString();
    }

    // ---- import, invitation, files from other apps ----

    /** Names in the user's root folder on the server. */
    private List<String> rootNames(Account a) {
        List<String> names = new ArrayList<>();
        // Lists the children of the account's root folder through GET item/<rootId>/item.
        for (JsonElement e : rest(a, "GET", "item/" + a.rootId + "/item", null, null).getAsJsonArray()) {
            names.add(e.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    @Test
    public void importAShareFromALink() {
        // A second user owns the shared folder, so the import copies someone else's share into the
        // logged-in account.
        Account ann = server.addUser("ann@example.com", "pw");
        int trip = server.addFolder(ann, ann.rootId, "Trip");
        server.addFile(ann, trip, "1.txt", "one".getBytes());
        server.addFile(ann, trip, "2.txt", "two".getBytes());
        int id = seedShare(ann, "link", trip, null);
        MainActivity main = login();
        // the websocket reports the progress to the Transfer Center's holder (its listener comes first)
        ShareImportStateHolder holder = app().getShareImportStateHolder();
        List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Registered after the app's own listener, so the holder is already updated when this one
        // reads it.
        app().getEventsMonitorService().addShareImportProgressListener(
                e -> seen.add(holder.progress() + "/" + holder.total() + (e.isFinished ? " done" : "")));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.IMPORT_SCHEME) + "://" + server.shareKey(id)));
        ImportShareActivity importer = Robolectric.buildActivity(ImportShareActivity.class, link).setup().get();
        // The import screen finishes straight away; the work goes on without it and is announced
        // with a toast.
        assertTrue(importer.isFinishing());
        waitFor(() -> importer.getString(R.string.IMPORTING_SHARE).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rootNames(account).contains("Trip"));
        waitFor(() -> seen.size() == 4);
        // The total is 3 for a folder holding two files, progress counts up by one per event, and
        // on the finishing event the holder already reads 0/0.
        assertEquals(Arrays.asList("0/3", "1/3", "2/3", "0/0 done"), seen);

        // the link's short form, without "//"
        int photos = server.addFolder(ann, ann.rootId, "Photos");
        int second = seedShare(ann, "link", photos, null);
        // The short form joins scheme and key with only a colon.
        Robolectric.buildActivity(ImportShareActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(main.getString(R.string.IMPORT_SCHEME) + ":" + server.shareKey(second)))).setup();
        waitFor(() -> rootNames(account).contains("Photos"));

        // a link whose share is gone
        Robolectric.buildActivity(ImportShareActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("picsbox://nosuchkey"))).setup();
        waitFor(() -> main.getString(R.string.IMPORT_FAILED).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void importNeedsALogin() {
        // No login() here, so the link is refused and the screen closes with the connect message.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("picsbox://somekey"));
        ImportShareActivity importer = Robolectric.buildActivity(ImportShareActivity.class, link).setup().get();
        assertTrue(importer.isFinishing());
        assertEquals(importer.getString(R.string.YOU_MUST_CONNECT), ShadowToast.getTextOfLatestToast());
    }

    /** Delivers the push of a shared-folder invitation; returns the notification it raises. */
    private android.app.Notification invitation(int shareId, String key) {
        // The push payload as string key-value pairs, as Firebase Cloud Messaging delivers data
        // messages, addressed to the logged-in user's id.
        Map<String, String> data = new java.util.HashMap<>();
        data.put("userId", String.valueOf(account.userId));
        data.put("type", "3");
        data.put("shareId", String.valueOf(shareId));
        data.put("sharedFolder", "Team");
        data.put("shareCreator", "Ann");
        data.put("shareKey", key);
        // The service is built and handed the message directly, the way the messaging library
        // would call it on a push.
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The notification id is the hash of the share id's text; for share 12 it is
        // "12".hashCode() = 49*31 + 50 = 1569.
        return shadowOf(notifications()).getNotification(String.valueOf(shareId).hashCode());
    }

    private static android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void acceptASharedFolderInvitation() {
        Account ann = server.addUser("ann@example.com", "pw");
        int team = server.addFolder(ann, ann.rootId, "Team");
        server.addFile(ann, team, "plan.txt", "plan".getBytes());
        // The share invites the logged-in account's address, which is what the invitation then
        // links.
        int id = seedShare(ann, "mail", team, "Team", EMAIL);
        MainActivity main = login();

        // tapping the notification asks first
        android.app.Notification n = invitation(id, server.shareKey(id));
        // Starts the main activity with the intent saved in the notification's content
        // PendingIntent, as a tap would; it asks before linking.
        MainActivity asked = start(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CustomDialog confirm = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(confirm.getWindow().getDecorView(), main.getString(R.string.link_shared_folder_confirm, "Team")));
        confirm.getButtonAction2().performClick();
        waitFor(() -> main.getString(R.string.link_shared_folder_done, "Team").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rootNames(account).contains("Team"));
        // Accepting links the folder into the user's root and marks that recipient as linked on
        // the server.
        assertTrue(shares(ann).get(0).getAsJsonObject().getAsJsonArray("recipients").get(0).getAsJsonObject().get("linked").getAsBoolean());
    }

    @Test
    public void invitationActionLinksAtOnceAndAWrongKeyFails() {
        Account ann = server.addUser("ann@example.com", "pw");
        int team = server.addFolder(ann, ann.rootId, "Team");
        int id = seedShare(ann, "mail", team, "Team", EMAIL);
        login();

        // "Link to my account" with a key that is not the share's
        android.app.Notification n = invitation(id, "wrongkey");
        // The notification's first action links without asking; with a key that is not the
        // share's, the notification is removed anyway, an error toast appears and nothing is
        // linked.
        start(MainActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertNull(shadowOf(notifications()).getNotification(String.valueOf(id).hashCode()));
        waitFor(() -> app().getString(R.string.ERROR_DEFAULT).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rootNames(account).contains("Team"));

        // A new push with the share's real key makes the same action link the folder.
        n = invitation(id, server.shareKey(id));
        start(MainActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        waitFor(() -> rootNames(account).contains("Team"));
    }

    @Test
    public void receiveFilesFromAnotherApp() throws Exception {
        server.addFolder(account, account.rootId, "Inbox");
        login();
        // The shared file lives in the app's cache directory and is sent as a file URI in
        // EXTRA_STREAM.
        java.io.File sent = new java.io.File(app().getCacheDir(), "notes.txt");
        java.nio.file.Files.write(sent.toPath(), "from another app".getBytes());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent))
                .setClass(app(), UploadFileActivity.class);
        UploadFileActivity upload = Robolectric.buildActivity(UploadFileActivity.class, send).setup().get();
        ListView folders = upload.findViewById(R.id.listViewItems);
        // Tapping the folder opens it; the empty view then names the folder the file will be added
        // to.
        int pos = position(folders, "Inbox");
        folders.performItemClick(null, pos, pos);
        waitFor(() -> upload.findViewById(R.id.linearLayoutEmpty).getVisibility() == View.VISIBLE
                && shows(upload.findViewById(R.id.linearLayoutEmpty), upload.getString(R.string.ADD_INTO, "Inbox")));
        // The done button sits in the action bar's custom view; pressing it closes the screen and
        // announces the upload preparation.
        upload.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertTrue(upload.isFinishing());
        assertEquals(upload.getString(R.string.PREPARING_UPLOAD), ShadowToast.getTextOfLatestToast());

        Intent prepare;
        // Robolectric records started services without running them, so the recorded starts are
        // scanned until the preparation service is found.
        do {
            prepare = shadowOf(app()).getNextStartedService();
        } while (!prepare.getComponent().getClassName().equals(PrepareUploadService.class.getName()));
        // The service is created and given one start command here so the upload actually runs.
        Robolectric.buildService(PrepareUploadService.class, prepare).create().startCommand(0, 1);
        // Inbox is the only item in the root, so the first child is taken as its id.
        int inbox = rest(account, "GET", "item/" + account.rootId + "/item", null, null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
        waitFor(() -> rest(account, "GET", "item/" + inbox + "/item", null, null).getAsJsonArray().size() == 1);
        assertEquals("notes.txt", rest(account, "GET", "item/" + inbox + "/item", null, null).getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void receivingFilesNeedsALoginAndAFile() {
        // Without a login the screen closes, shows the connect message and sends the user to the
        // login screen.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///nothing.txt"));
        UploadFileActivity upload = Robolectric.buildActivity(UploadFileActivity.class, send).setup().get();
        assertTrue(upload.isFinishing());
        assertEquals(upload.getString(R.string.YOU_MUST_CONNECT), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());

        login();
        // Logged in, a send intent with no stream is refused as a failed import.
        upload = Robolectric.buildActivity(UploadFileActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();
        assertTrue(upload.isFinishing());
        assertEquals(upload.getString(R.string.IMPORT_FAILED), ShadowToast.getTextOfLatestToast());
    }

    // ---- share link ----

    @Test
    public void shareLinkIsShownAndCopied() throws Exception {
        server.addFile(account, account.rootId, "a.txt", "a".getBytes());
        MainActivity main = login();
        // The share-link entry opens a dialog whose link text is filled once the server answers.
        selectionAction(main, "a.txt", R.id.menu_sharelink);
        com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog dialog =
                (com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView link = dialog.findViewById(R.id.textViewLink);
        waitFor(() -> link.getText().toString().startsWith("http"));
        JsonObject share = shares(account).get(0).getAsJsonObject();
        assertEquals("DIRECT_LINK", share.get("type").getAsString());
        // A direct-link share is created, and the shown link ends with link/ followed by its key.
        assertTrue(link.getText().toString().endsWith("link/" + server.shareKey(share.get("id").getAsInt())));

        // The first dialog button copies the link to the clipboard and confirms with a message.
        dialog.getButtonAction1().performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(link.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(() -> shows(main, R.string.SHARE_LINK_INTO_CLIPBOARD));

        // the same items give the same link again
        selectionAction(main, "a.txt", R.id.menu_sharelink);
        TextView again = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.textViewLink);
        waitFor(() -> again.getText().toString().startsWith("http"));
        assertEquals(link.getText().toString(), again.getText().toString());
        assertEquals(1, shares(account).size());
    }

    @Test
    public void shareLinkGoesToAnotherApp() throws Exception {
        server.addFile(account, account.rootId, "a.txt", "a".getBytes());
        // Registers an activity that answers plain-text ACTION_SEND, so the app finds an app to
        // offer.
        android.content.pm.ResolveInfo chat = new android.content.pm.ResolveInfo();
        chat.activityInfo = new android.content.pm.ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.Send";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(send, chat);
        MainActivity main = login();

        selectionAction(main, "a.txt", R.id.menu_sharelink_social);
        // The social entry starts a chooser whose wrapped intent targets the registered package.
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.chat", target.getPackage());
        String key = server.shareKey(shares(account).get(0).getAsJsonObject().get("id").getAsInt());
        // The text sent to the other app ends with the new share's link; the text itself is the
        // failure message.
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT), target.getStringExtra(Intent.EXTRA_TEXT).endsWith("link/" + key));
    }
}
