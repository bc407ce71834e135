/*
 * Checks session and onboarding first and leaves for the matching screen when either is missing.
 * Otherwise it builds the drawer, whose sections list and label list are filled in step, and keeps
 * the shown section in currentSection, which showSection, markSection, onSectionClick,
 * onSaveInstanceState and onPrepareOptionsMenu read or set. A fresh start shows Files, handles the
 * launch intent and runs the start-up requests; a restore keeps the restored fragment unless it
 * belongs to the other device family. Fragments reach back through MainActivityFragmentListener,
 * set in onAttachFragment, while search, back and invitation results are routed to the current
 * fragment or the operation service.
 */
package com.ixlalor.mobile.android.sharebox.activity.main;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.BuildConfig;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.PhoneFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.TabletFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.favorite.FavoritePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.favorite.FavoriteTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryPhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.note.NotePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.note.NoteTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.onboarding.OnboardingActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.news.SettingsNewsActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.fragment.SharePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.share.fragment.ShareTabletFragment;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.manager.SyncManager;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.LinkSharedFolderResult;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadJobService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.ext.SearchItemCursorAdapter;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Entry point and main screen. Sends a user without a session to login and a user who has not
 * seen the walkthrough to onboarding; otherwise hosts one section fragment (phone or tablet
 * variant) chosen from a drawer, with a search field in the action bar, and handles the extras of
 * the notifications that open it.
 */
public class MainActivity extends BaseShareboxActivity implements MainActivityFragmentListener,
        BasicDialogFragment.OnDialogResultCallback {

    /**
     * An int folder id; -1 stands for no folder throughout this class.
     */
    public static final String EXTRA_PARENT_ID = "EXTRA_PARENT_ID";
    public static final String EXTRA_LINK_SHARE_ID = "EXTRA_LINK_SHARE_ID";
    public static final String EXTRA_LINK_SHARE_FOLDER_NAME = "EXTRA_LINK_SHARE_FOLDER_NAME";
    public static final String EXTRA_LINK_SHARE_KEY = "EXTRA_LINK_SHARE_KEY";
    public static final String EXTRA_LINK_SHARE_AUTO_LINK = "EXTRA_LINK_SHARE_AUTO_LINK";
    public static final String EXTRA_LINK_SHARE_NOTIF_ID = "EXTRA_LINK_SHARE_NOTIF_ID";
    public static final String EXTRA_SHOULD_REQUIRE_STORAGE_PERMISSION = "EXTRA_SHOULD_REQUIRE_STORAGE_PERMISSION";

    /**
     * Section ids as stored in sections and in saved state, not drawer positions: with Shares
     * hidden, Notes sits at position 3 while its id stays 4.
     */
    private static final int SECTION_FILES = 0;
    private static final int SECTION_FAVORITES = 1;
    private static final int SECTION_GALLERY = 2;
    private static final int SECTION_SHARES = 3;
    private static final int SECTION_NOTES = 4;
    private static final int SECTION_SETTINGS = 5;

    private static final String STATE_SECTION = "STATE_SECTION";
    /**
     * The dialog tag lets onDialogResult tell the invitation answer apart from other dialogs.
     */
    private static final String TAG_LINK_SHARE = "link_share";
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 1;

    private PreferencesService preferencesService;

    private DrawerLayout drawerLayout;
    private ListView listViewDrawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null until the first onPrepareOptionsMenu, which is why setSearchQuery and collapseSearch
     * check it.
     */
    private MenuItem searchItem;

    /**
     * Sections shown in the drawer, in order; Shares is left out when the edition hides it.
     */
    private final List<Integer> sections = new ArrayList<>();
    private int currentSection = SECTION_FILES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ShareBoxApplication application = getShareBoxApplication();
        preferencesService = application.getPreferencesService();

        // Each redirect finishes and returns before setContentView, so the drawer is never built
        // in that case; onPostCreate checks drawerToggle for null because of this.
        if (!application.isUserAuthenticated()) {
            startActivity(ShareBoxApplication.loginActivityIntent(this));
            finish();
            return;
        }
        if (!application.getApplicationPreference().hasFinishedOnboarding()) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }
        // The sync adapters of notes and gallery run only for an Android account.
        if (ShareBoxAccountUtils.getAccount(this) == null) {
            ShareBoxAccountUtils.createAccount(this, preferencesService.getConfig());
        }

        setContentView(R.layout.activity_main);
        initializeDrawer();

        // Start-up requests only run on a fresh start, so a rotation or a restore does not repeat
        // them.
        if (savedInstanceState == null) {
            showSection(SECTION_FILES, getIntent().getIntExtra(EXTRA_PARENT_ID, -1));
            handleIntent(getIntent());
            refreshConfig();
            checkFavorites();
            registerPushTokenIfNeeded();
            showNewsAfterUpdate();
        } else {
            // The section comes back from the saved state; Files is used when the key is missing.
            currentSection = savedInstanceState.getInt(STATE_SECTION, SECTION_FILES);
            // A restored fragment of the other device family would not find its views.
            final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
            final boolean phone = UIUtils.isPhoneDevice(this);
            // The replacement opens with no folder (-1), so the folder shown before the restore is
            // not reopened in that case.
            if (fragment == null || (phone ? !(fragment instanceof PhoneFragmentInterface) : !(fragment instanceof TabletFragmentInterface))) {
                showSection(currentSection, -1);
            }
        }
        // Needed on the restore path that keeps the fragment, where showSection is not called, to
        // check the drawer row and set the title.
        markSection(currentSection);
    }

    private void initializeDrawer() {
        drawerLayout = findView(R.id.drawerLayout);
        listViewDrawer = findView(R.id.listViewDrawer);

        // labels and sections grow together through addSection, so drawer position i always maps
        // to sections.get(i).
        final List<String> labels = new ArrayList<>();
        addSection(labels, SECTION_FILES, R.string.ROOT_FOLDER_NAME);
        addSection(labels, SECTION_FAVORITES, R.string.MY_DOCUMENTS_FAVORITES);
        addSection(labels, SECTION_GALLERY, R.string.GALLERY_ROOT);
        if (!getShareBoxApplication().getConfiguration().hideShare) {
            addSection(labels, SECTION_SHARES, R.string.ROOT_SHARE_NAME);
        }
        addSection(labels, SECTION_NOTES, R.string.NOTE_ROOT);
        addSection(labels, SECTION_SETTINGS, R.string.SETTINGS);

        listViewDrawer.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, labels));
        listViewDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSectionClick(sections.get(position));
            }
        });

        // The toggle listens to the drawer to keep the home icon in step, and home-as-up makes
        // that icon show in the action bar.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.main_drawer_open, R.string.main_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void addSection(List<String> labels, int section, int labelResId) {
        sections.add(section);
        labels.add(getString(labelResId));
    }

    private void onSectionClick(int section) {
        drawerLayout.closeDrawer(listViewDrawer);
        if (section == SECTION_SETTINGS) {
            // Settings is a screen of its own; the current section stays checked.
            listViewDrawer.setItemChecked(sections.indexOf(currentSection), true);
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (section != currentSection) {
            showSection(section, -1);
        }
    }

    /**
     * Replaces the content with the fragment of the section; parentId (-1 for none) is the folder
     * the Files section opens on.
     */
    private void showSection(int section, int parentId) {
        // The device family is checked on each call, so the fragment always matches the current
        // layout.
        final boolean phone = UIUtils.isPhoneDevice(this);
        final MainActivityFragment fragment;
        switch (section) {
            case SECTION_FAVORITES:
                fragment = phone ? new FavoritePhoneFragment() : new FavoriteTabletFragment();
                break;
            case SECTION_GALLERY:
                fragment = phone ? new GalleryPhoneFragment() : new GalleryTabletFragment();
                break;
            case SECTION_SHARES:
                fragment = phone ? new SharePhoneFragment() : new ShareTabletFragment();
                break;
            case SECTION_NOTES:
                fragment = phone ? new NotePhoneFragment() : new NoteTabletFragment();
                break;
            // Covers SECTION_FILES and any id not listed above, so an unknown section falls back
            // to Files.
            default:
                fragment = phone ? new FilePhoneFragment() : new FileTabletFragment();
                if (parentId != -1) {
                    // Only the Files section uses parentId; the other sections ignore it.
                    openFolderWhenReady((FileFragment) fragment, parentId);
                }
                break;
        }
        // State and drawer mark are updated before the replace, and an expanded search is
        // collapsed so its query does not carry over to the new section.
        currentSection = section;
        markSection(section);
        collapseSearch();
        // commit() is asynchronous, so getCurrentFragment may still return the old fragment, or
        // null, until the transaction runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutContent, fragment).commit();
    }

    /**
     * The folder is opened once the fragment has shown its first folder, and from a posted task:
     * rebuilding the path shows a waiting dialog, which cannot be committed while the fragment
     * manager is bringing the fragment up (as it is during onViewCreated and onResume).
     */
    private void openFolderWhenReady(final FileFragment fragment, final int parentId) {
        fragment.setOnReadyRunnable(new Runnable() {
            @Override
            public void run() {
                // Cleared on the first call, so the folder opens only once even if the fragment
                // reports ready again.
                fragment.setOnReadyRunnable(null);
                listViewDrawer.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted task can run after the user has switched section; a fragment
                        // no longer added is skipped.
                        if (fragment.isAdded()) {
                            fragment.loadItemsAndRebuildPath(parentId);
                        }
                    }
                });
            }
        });
    }

    private void markSection(int section) {
        // indexOf turns the section id into its drawer position, and the title is that row's
        // label, so drawer and title always show the same name.
        listViewDrawer.setItemChecked(sections.indexOf(section), true);
        setTitle(listViewDrawer.getItemAtPosition(sections.indexOf(section)).toString());
    }

    /**
     * The listener is a plain field of the fragment, so it is set again on every attach, including
     * fragments the manager restores.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only MainActivityFragment instances get the listener; other fragments, such as dialogs,
        // are left alone.
        if (fragment instanceof MainActivityFragment) {
            ((MainActivityFragment) fragment).setListener(this);
        }
    }

    private MainActivityFragment getCurrentFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
        // Returns null when the content holds a fragment of another type or one not yet added, so
        // every caller checks for null.
        return fragment instanceof MainActivityFragment && fragment.isAdded() ? (MainActivityFragment) fragment : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see these extras rather than the
        // launch ones.
        setIntent(intent);
        final int parentId = intent.getIntExtra(EXTRA_PARENT_ID, -1);
        // Only an intent that names a folder switches to Files; an invitation-only intent keeps
        // the current section.
        if (parentId != -1) {
            showSection(SECTION_FILES, parentId);
        }
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_LINK_SHARE_ID)) {
            onLinkShareIntent(intent);
        }
        // The permission request is made only when the intent asks for it with this flag.
        if (intent.getBooleanExtra(EXTRA_SHOULD_REQUIRE_STORAGE_PERMISSION, false)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE_PERMISSION);
        }
    }

    // ---------------------------------
    // Shared folder invitation
    // ---------------------------------

    /**
     * The notification action links at once (and is not cancelled by the tap, so it is cancelled
     * here); a tap on the notification body asks first.
     */
    private void onLinkShareIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_LINK_SHARE_NOTIF_ID)) {
            // The id is read only when the extra is present, so the default of 0 is never used to
            // cancel.
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra(EXTRA_LINK_SHARE_NOTIF_ID, 0));
        }
        // Only the three invitation extras are copied; this intent travels as the dialog's data
        // and comes back in onDialogResult.
        final Intent data = new Intent();
        data.putExtra(EXTRA_LINK_SHARE_ID, intent.getStringExtra(EXTRA_LINK_SHARE_ID));
        data.putExtra(EXTRA_LINK_SHARE_FOLDER_NAME, intent.getStringExtra(EXTRA_LINK_SHARE_FOLDER_NAME));
        data.putExtra(EXTRA_LINK_SHARE_KEY, intent.getStringExtra(EXTRA_LINK_SHARE_KEY));
        if (intent.getBooleanExtra(EXTRA_LINK_SHARE_AUTO_LINK, false)) {
            linkSharedFolder(data);
        } else {
            BasicDialogFragment.ask(R.string.SHARED_FOLDER,
                    getString(R.string.link_shared_folder_confirm, data.getStringExtra(EXTRA_LINK_SHARE_FOLDER_NAME)), data)
                    .show(getSupportFragmentManager(), TAG_LINK_SHARE);
        }
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Intent data) {
        // A refused or dismissed dialog links nothing.
        if (TAG_LINK_SHARE.equals(tag) && resultCode == Activity.RESULT_OK) {
            linkSharedFolder(data);
        }
    }

    /**
     * The operation takes the share id (not the folder name its parameter is called after).
     */
    private void linkSharedFolder(Intent data) {
        // Read before the request starts, so the success toast can name the folder.
        final String folderName = data.getStringExtra(EXTRA_LINK_SHARE_FOLDER_NAME);
        getShareBoxApplication().getOperationService().linkSharedFolder(data.getStringExtra(EXTRA_LINK_SHARE_ID),
                data.getStringExtra(EXTRA_LINK_SHARE_KEY), new BaseOperationResultListener<LinkSharedFolderResult>() {
                    @Override
                    public void operationFinished(Operation operation, LinkSharedFolderResult result) {
                        super.operationFinished(operation, result);
                        PopupUtils.showToast(MainActivity.this, getString(R.string.link_shared_folder_done, folderName));
                        // The linked folder shows up in the tree: the sections reload.
                        getShareBoxApplication().getEventBusService().post(EventBusService.EventType.REFRESH);
                    }

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException exception,
                            ErrorCodeUtils.ErrorCode code) {
                        // warning returns false when it shows nothing for the code; the generic
                        // toast covers that case.
                        if (!getShareBoxApplication().getAdvPopupManager().warning(MainActivity.this, code)) {
                            PopupUtils.showToast(MainActivity.this, R.string.ERROR_DEFAULT);
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // The grant results go to handlePermissionRequestResult with the refusal message and
            // the settings label; the function it may invoke schedules and starts the
            // instant-upload job.
            ContextExtensionKt.handlePermissionRequestResult(this, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE,
                    R.string.storage_permission_refused, R.string.go_to_app_settings, new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            InstantUploadJobService.scheduleAndStart(MainActivity.this);
                            return Unit.INSTANCE;
                        }
                    });
        }
    }

    // ---------------------------------
    // Start-up checks
    // ---------------------------------

    /**
     * Reloads the account configuration and shows the payment notice when the account (or the
     * developer flag) asks for it.
     */
    private void refreshConfig() {
        getShareBoxApplication().getOperationService().config(new BaseOperationResultListener<Config>() {
            @Override
            public void operationFinished(Operation operation, Config config) {
                super.operationFinished(operation, config);
                // A null answer leaves the stored config as it is.
                if (config == null) {
                    return;
                }
                // The config is saved even when the screen is no longer in front; only the dialog
                // depends on that.
                preferencesService.setConfig(config);
                // A dialog can only be committed while the screen is in front.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && (config.paymentRequired
                        || getShareBoxApplication().getConfiguration().mDebugShowPaymentRequired)) {
                    getShareBoxApplication().getAdvPopupManager().warning(MainActivity.this, ErrorCodeUtils.ErrorCode.PAYMENT_REQUIRED);
                }
            }
        });
    }

    private void checkFavorites() {
        // The start callback has nothing to do; only the finished callback acts.
        getShareBoxApplication().getSyncManager().performQuickAnalyze(new SyncManager.QuickAnalyzeListener() {
            @Override
            public void onQuickAnalyzeStart() {
            }

            @Override
            public void onQuickAnalyzeFinished(boolean hasDetectChanges) {
                final MainActivityFragment fragment = getCurrentFragment();
                // The fragment must still have its view, so a section that has not created its
                // views yet is not told.
                if (hasDetectChanges && fragment != null && fragment.getView() != null) {
                    fragment.onFavoritesNeedSync();
                }
            }
        });
    }

    /**
     * Sends again a push token that the server has not acknowledged yet.
     */
    private void registerPushTokenIfNeeded() {
        final String token = preferencesService.getFCMToken();
        // Only a non-empty token not yet marked as pushed is sent.
        if (!preferencesService.isFCMTokenPushed() && !TextUtils.isEmpty(token)) {
            getShareBoxApplication().getOperationService().registerForPushNotification(token,
                    new BaseOperationResultListener<Boolean>() {
                        @Override
                        public void operationFinished(Operation operation, Boolean result) {
                            super.operationFinished(operation, result);
                            // A null result leaves the flag unset, so the next fresh start tries
                            // again.
                            if (result != null) {
                                preferencesService.setFCMTokenPushed(result);
                            }
                        }
                    });
        }
    }

    /**
     * Opens the news once after an update; a first install only records the version.
     */
    private void showNewsAfterUpdate() {
        // On a first install hasVersionCode is false, so only the version is recorded; with 41
        // stored and 42 built, the news opens once; partner builds never open it.
        if (preferencesService.hasVersionCode() && preferencesService.getVersionCode() < BuildConfig.VERSION_CODE
                && !getShareBoxApplication().getConfiguration().isPartner) {
            startActivity(new Intent(this, SettingsNewsActivity.class));
        }
        // Written after the check on every fresh start, so the same version does not open the news
        // twice.
        preferencesService.putVersionCode(BuildConfig.VERSION_CODE);
    }

    // ---------------------------------
    // Action bar, drawer and search
    // ---------------------------------

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to pick the section to restore.
        outState.putInt(STATE_SECTION, currentSection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    /**
     * Runs after the fragment has added its items. A section menu that brings its own search item
     * (Files) replaces the host's one, which comes first. Notes have no search; the Files fragments
     * prepare their menu after this and set the item's visibility themselves.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Counts the search items: when Files brings its own, there are 2, and removeItem removes
        // the first one found, which is the host's.
        int searchItemCount = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_search) {
                searchItemCount++;
            }
        }
        if (searchItemCount > 1) {
            menu.removeItem(R.id.menu_search);
        }
        // Looked up on every prepare, because the previous removal or a rebuilt menu can make an
        // older reference stale.
        searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(currentSection != SECTION_NOTES);
        // The action view is the SearchView declared for this item in the menu resource.
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Suggestions are bound only when a FileFragment is shown; other sections get plain
        // search.
        if (getCurrentFragment() instanceof FileFragment) {
            bindQuickSearch(searchView, (FileFragment) getCurrentFragment());
        }
        // Set on every prepare, replacing the previous listener, so submits always reach the
        // fragment current at that moment.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                final MainActivityFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onSearchStart(query);
                }
                // Clearing focus hides the keyboard; the query stays in the field.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves the change to the SearchView's own handling, which
                // filters the suggestions.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                final MainActivityFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onSearchOpen();
                }
                // Returning true lets the action view expand after the fragment has been told.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the action view collapse.
                return true;
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Files and Favorites: while the user types, the items of the local database whose name holds
     * the text show as suggestions. A folder opens as a quick search, a file as a tap on its row.
     */
    private void bindQuickSearch(final SearchView searchView, final FileFragment fragment) {
        final JsonTransformer jsonTransformer = getShareBoxApplication().getJsonTransformer();
        final SearchItemCursorAdapter adapter = new SearchItemCursorAdapter(this, null);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // CursorAdapter needs an _id column; json holds each serialized Item, which
                // onSuggestionClick decodes.
                final MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "json"});
                // A null constraint yields an empty cursor, so no suggestions show.
                final List<Item> items = constraint == null ? null
                        : getShareBoxApplication().getModelDatabaseService().searchItems(constraint.toString());
                for (int i = 0; items != null && i < items.size(); i++) {
                    try {
                        // The row index serves as _id; an item that cannot be serialized leaves a
                        // gap in the ids.
                        cursor.addRow(new Object[] {i, jsonTransformer.transform(items.get(i))});
                    } catch (JsonTransformerException e) {
                        // left out of the suggestions
                    }
                }
                return cursor;
            }
        });
        searchView.setSuggestionsAdapter(adapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true consumes a keyboard selection, so only a click opens a
                // suggestion.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // getItem returns the adapter's cursor moved to that row, so the json column is
                // read from the clicked suggestion.
                final Cursor cursor = (Cursor) adapter.getItem(position);
                try {
                    final Item item = jsonTransformer.transform(cursor.getString(cursor.getColumnIndex("json")),
                            new TypeToken<Item>() {
                            });
                    // A folder opens in place and the search field stays expanded.
                    if (item.isDir) {
                        fragment.loadItems(item, true);
                    } else {
                        // Search is collapsed before the file opens, so its query does not stay
                        // behind the new screen.
                        collapseSearch();
                        // Tried in order: play as media, then as a slideshow, and only when both
                        // return false is the file opened directly.
                        if (!fragment.play(item, Collections.singletonList(item))
                                && !fragment.showDiaporama(new ItemDiaporamaSource(item, ItemActionFragment.SortType.NAME))) {
                            fragment.openItem(item);
                        }
                    }
                } catch (JsonTransformerException e) {
                    // an unreadable row opens nothing
                }
                // Returning true in every case, including a decode failure, stops the SearchView's
                // default action for the click.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home icon first; other items go to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then lets the fragment navigate up, and only when the
        // fragment returns false (or there is none) runs the default, which finishes the activity.
        if (drawerLayout.isDrawerOpen(listViewDrawer)) {
            drawerLayout.closeDrawer(listViewDrawer);
            return;
        }
        final MainActivityFragment fragment = getCurrentFragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setSearchQuery(String query) {
        if (searchItem != null) {
            // Expanding first gives the SearchView its field; the false argument sets the text
            // without submitting a search.
            searchItem.expandActionView();
            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }
    }

    @Override
    public void collapseSearch() {
        if (searchItem != null) {
            searchItem.collapseActionView();
        }
    }

    @Override
    public void collapseMenuDrawer() {
        // Closes the drawer whether or not it is open.
        drawerLayout.closeDrawer(listViewDrawer);
    }

    @Override
    public int getDarkCloudColor() {
        return ContextCompat.getColor(this, R.color.cloud_darker);
    }
}
