/*
 * Browses a remote folder tree and lets the user act on its items. loadItems records the folder in
 * a ContextStack, shows the directory and file lists stored in the local database, then fetches
 * the folder from the server, merges the answer into the database and reads the database a second
 * time. The stack keeps every visited folder or search, so back navigation and refresh replay a
 * token through reloadContext. A HashSet of selected items drives a contextual action mode whose
 * menu entries are shown or hidden from checks on that set. Uploads, folder creation, rename, move
 * and search all go through the operation service, and account-modification events set off a
 * delayed, debounced refresh of the shown folder.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.browser.BrowserMediaActivity;
import com.ixlalor.mobile.android.sharebox.activity.file.version.VersionsActivity;
import com.ixlalor.mobile.android.sharebox.activity.move.MoveActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.SearchItemsResult;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.context.ContextStack;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.search.Search;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.CreateDirectoryDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.RenameItemDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.websocket.events.EventsMonitorService;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.AccountModificationEvent;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.design.DesignSnackbarKt;

/**
 * Base class for item lists that keeps the navigation, selection and loading state, while
 * subclasses draw the rows through the empty hooks at the end. A subclass must assign
 * swipeRefreshLayout before onActivityCreated runs, because that method uses it without a null
 * check.
 */
public class FileFragment extends ItemActionFragment {

    /**
     * Argument key for a folder to open first. onCreate treats a missing key or a value of -1
     * alike, leaving mParentId at -1 so that initializeView starts from the root or from the
     * context stack.
     */
    public static final String EXTRA_PARENT_ID = "EXTRA_PARENT_ID";

    /**
     * Shared by the media picker and the file picker, so initializeView's counterpart
     * onActivityResult sends both results through onBrowserFileActivityResult.
     */
    private static final int REQUEST_CODE_FILE_SELECTED = 1;

    /**
     * onRequestPermissionsResult maps this code back to addFile, so a granted request resumes the
     * same action.
     */
    private static final int REQUEST_CODE_PERMISSION_STORAGE_ADD_FILE = 123;

    /**
     * onRequestPermissionsResult maps this code back to addMedia, in the same way as the add-file
     * code.
     */
    private static final int REQUEST_CODE_PERMISSION_STORAGE_ADD_MEDIA = 124;

    /**
     * Given to the too-large-file warning dialog as its target request code; a RESULT_OK carrying
     * it opens the upgrade URL in onAccountUpgrade.
     */
    private static final int REQUEST_CODE_ACCOUNT_UPGRADE = 1448;

    /**
     * Pixel size read in onCreate from the list item height dimension.
     */
    protected int thumbnailImageSize;

    /**
     * Set in onViewCreated from the user's system date settings and read on a background thread
     * when building file detail lines, so the view must exist before any database load starts.
     */
    protected DateFormat mDateFormat;

    protected DateFormat mTimeFormat;

    /**
     * Item whose row should carry the highlight overlay; setupHighlighted sets it, and it is also
     * stored as the overlay's tag.
     */
    protected Item highlightedItem;

    /**
     * Single overlay view, created on first use and moved between rows. Its tag holds the item it
     * belongs to and is cleared when the fade-out ends.
     */
    protected View highlightedView;

    protected HackySwipeRefreshLayout swipeRefreshLayout;

    protected Handler handler = new Handler();

    /**
     * Navigation history. Each loadItems call pushes a folder token, search start pushes a search
     * token, and current() is always the context being shown.
     */
    protected ContextStack contextStack = new ContextStack();

    /**
     * Folder now displayed. loadItems sets it before any data arrives; folder creation, uploads
     * and moves use it as their parent, and account events are matched against its id.
     */
    protected Item currentParentItem;

    /**
     * Background merge of a server listing into the database. When cancelled, AsyncTask calls
     * onCancelled instead of onPostExecute, so the follow-up database reload of a folder the user
     * has left does not run.
     */
    protected AsyncTask<Void, Void, Void> asyncTaskDiffItems;

    /**
     * One-shot folder id from the arguments; initializeView uses it once and then resets it to -1.
     */
    private int mParentId = -1;

    /**
     * Handles kept so that a new search, a new folder load or onDestroyView can cancel the request
     * still in flight.
     */
    private Operation searchItemsOperation;

    private Operation getItemsOperation;

    /**
     * Pending database read. It is set back to null when it completes, so later cancels reach only
     * a task that is still running.
     */
    protected AsyncTask<Void, Void, List<Item>[]> asyncTaskLoadItemsFromDB;

    /**
     * Current selection. Action handlers pass copies of it, because finishing the action mode runs
     * clearSelection and empties this set.
     */
    protected HashSet<Item> selectedItems = new HashSet<>();

    /**
     * Parent items of the current search results keyed by id; saveCurrentSearchItemParents
     * replaces the whole content on each result.
     */
    protected SparseArrayCompat<Item> parentsById = new SparseArrayCompat<>();

    /**
     * Action mode being shown, or null when there is none; invalidateSelectionActionMode only acts
     * when one exists.
     */
    protected ActionMode mSelectionActionMode;

    /**
     * Schedules the account-modification runnables on the looper of the thread that built the
     * fragment. loadItems and onDestroyView remove callbacks from it.
     */
    private Handler mHandler = new Handler();

    /**
     * Creation accepts an empty menu and inflation is left to onPrepareActionMode. Each invalidate
     * then only recomputes which entries are visible and what they are titled.
     */
    protected final ActionMode.Callback mSelectionActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Inflates only the first time; later invalidations find the items already present and
            // just update them.
            if (menu.size() == 0) {
                requireActivity().getMenuInflater().inflate(R.menu.selection_menu, menu);
            }
            updateSelectionModeMenu(menu);
            return true;
        }

        // Each entry needs its selection check to pass and the device to be online. Download and
        // open-with also work offline when every selected file has a cached local copy. Rename,
        // move and delete stay hidden while search results are shown.
        private void updateSelectionModeMenu(Menu menu) {
            menu.findItem(R.id.menu_download)
                    .setVisible(selectionAcceptDownloadFeature() && (selectionFilesExists() || isOnline()));
            menu.findItem(R.id.menu_share).setVisible(selectionAcceptShareByMailFeature() && isOnline());
            menu.findItem(R.id.menu_sharelink).setVisible(selectionAcceptShareByLinkFeature() && isOnline());
            menu.findItem(R.id.menu_sharelink_social)
                    .setVisible(selectionAcceptShareByLinkSocialFeature() && isOnline());
            menu.findItem(R.id.menu_properties).setVisible(selectionAcceptPropertiesFeature() && isOnline());
            menu.findItem(R.id.menu_rename)
                    .setVisible(selectionAcceptRenameFeature() && isOnline() && !isCurrentContextSearchItem());
            menu.findItem(R.id.menu_move)
                    .setVisible(selectionAcceptMoveFeature() && isOnline() && !isCurrentContextSearchItem());
            menu.findItem(R.id.menu_delete)
                    .setVisible(selectionAcceptDeleteFeature() && isOnline() && !isCurrentContextSearchItem());
            menu.findItem(R.id.menu_openwith)
                    .setVisible(selectionAcceptOpenWithFeature() && (selectionFilesExists() || isOnline()));
            menu.findItem(R.id.menu_versions).setVisible(selectionAcceptVersionsFeature() && isOnline());
            // In this class isAllSelected returns false, so the title reads SELECTALL unless a
            // subclass overrides the check.
            menu.findItem(R.id.menu_selectall)
                    .setTitle(isAllSelected() ? R.string.CLEAR_SELECTION : R.string.SELECTALL);
            // The favourite toggle is hidden in the search context. Its title and icon are set
            // only when it is visible.
            MenuItem syncMenu = menu.findItem(R.id.menu_sync);
            if (!isCurrentContextSearchItem()) {
                boolean visible = selectionAcceptSyncFeature();
                syncMenu.setVisible(visible);
                if (visible) {
                    updateMenuSyncStyle(syncMenu);
                }
            } else {
                syncMenu.setVisible(false);
            }
        }

        // When every selected item is already in sync state the entry offers removal; a mixed
        // selection, such as one synced and one unsynced item, offers adding.
        private void updateMenuSyncStyle(MenuItem syncMenu) {
            if (ItemUtils.hasAllSyncState(selectedItems)) {
                syncMenu.setTitle(R.string.MENU_REMOVE_FAVORITE);
                syncMenu.setIcon(com.ixlalor.mobile.android.sharebox.R.drawable.ic_action_mark_unsync_w);
            } else {
                syncMenu.setTitle(R.string.MENU_ADD_FAVORITE);
                syncMenu.setIcon(com.ixlalor.mobile.android.sharebox.R.drawable.ic_action_marksync_w);
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Multi-item actions receive a copy of the selection and single-item actions receive
            // ItemUtils.first. mode.finish() then closes the mode, and its destroy callback clears
            // the live set, which is why the copies are taken first.
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    delete(ItemUtils.copy(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_download:
                    download(ItemUtils.copy(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_editphoto:
                    editPhoto(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_move:
                    moveItems(ItemUtils.copy(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_rename:
                    renameItem(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_share:
                    shareByMail(ItemUtils.copy(selectedItems), ShareByMailFileCreation.ShareByMailCreationType.ITEM);
                    mode.finish();
                    break;
                case R.id.menu_sharelink:
                    shareByLink(ItemUtils.toItemIds(selectedItems), ShareByLinkOperation.ShareLinkType.ITEM);
                    mode.finish();
                    break;
                case R.id.menu_sharelink_social:
                    shareByLinkSocial(ItemUtils.toItemIds(selectedItems), ShareByLinkOperation.ShareLinkType.ITEM);
                    mode.finish();
                    break;
                case R.id.menu_properties:
                    properties(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_openwith:
                    openItem(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
                case R.id.menu_sync:
                    syncOrUnSyncItems(ItemUtils.copy(selectedItems));
                    mode.finish();
                    break;
                // Select-all does not finish the mode, so the user stays in selection after
                // toggling.
                case R.id.menu_selectall:
                    selectOrDeselectAll();
                    break;
                case R.id.menu_versions:
                    showVersions(ItemUtils.first(selectedItems));
                    mode.finish();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether from the back key, from finish() or from
            // onDestroyView, so the selection never outlives the mode except where onDestroyView
            // restores it.
            clearSelection();
        }
    };

    /**
     * True while the 10 s timer is pending, so a burst of events schedules only one timer.
     */
    private boolean mAccountModificationTimerOn = false;

    /**
     * Reacts only to events whose id equals the shown folder's id. The first event of a burst
     * starts the 10 s timer, and every event pushes the 2 s refresher back. For example, with
     * events at 0 s, 1 s and 2 s followed by silence, the refresher fires at 4 s and cancels the
     * timer that was due at 10 s. During an unbroken stream the timer forces a refresh at 10 s.
     */
    private EventsMonitorService.EventListener<AccountModificationEvent> mAccountModificationListener = new EventsMonitorService.EventListener<AccountModificationEvent>() {
        @Override
        public void onEventReceived(AccountModificationEvent event) {
            if (currentParentItem != null && currentParentItem.id.intValue() == event.id) {
                if (!mAccountModificationTimerOn) {
                    mAccountModificationTimerOn = true;
                    mHandler.postDelayed(mAccountModificationTimer, 10000);
                }
                mHandler.removeCallbacks(mAccountModificationRefresher);
                mHandler.postDelayed(mAccountModificationRefresher, 2000);
            }
        }
    };

    // A explicit refresh is needed after account modification
    private Runnable mAccountModificationTimer = new Runnable() {
        @Override
        public void run() {
            ShareBoxLogger.d(FileFragment.this, "account modification event received for 10s => REFRESH");
            // Clearing the flag before refreshing lets the next event start a new 10 s timer.
            cancelAccountModificationTimer();
            refreshOnAccountModification();
        }
    };

    // We have to refresh after a given silence
    private Runnable mAccountModificationRefresher = new Runnable() {
        @Override
        public void run() {
            ShareBoxLogger.d(FileFragment.this, "nothing happen after account modification during 2s => REFRESH");
            // Cancelling the timer here means a burst that ends early refreshes once, not a second
            // time when the 10 s timer fires.
            cancelAccountModificationTimer();
            refreshOnAccountModification();
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both formats follow the user's locale and system settings, not a fixed pattern.
        mDateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A pull gesture goes to onRefresh and from there to initializeView, which replays the
        // current context.
        swipeRefreshLayout.setColorSchemeResources(R.color.cloud, R.color.share);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FileFragment.this.onRefresh();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In media-only mode the add-file entry is hidden. It must already be in the menu, because
        // findItem's result is used without a null check.
        if (configuration.isMediaOnly) {
            MenuItem menuAddFile = menu.findItem(R.id.menu_add_file);
            menuAddFile.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Makes the mode run onPrepareActionMode again so that visibility reflects a changed selection
     * or a change in connectivity.
     */
    protected void invalidateSelectionActionMode() {
        if (mSelectionActionMode != null) {
            mSelectionActionMode.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the row height, so the size matches one list line.
        thumbnailImageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.listItemItemHeight);

        Bundle args = getArguments();
        if ((args != null) && (args.containsKey(EXTRA_PARENT_ID))) {
            int itemId = args.getInt(EXTRA_PARENT_ID);
            // A stored -1 counts as no target, the same as a missing key.
            if (itemId != -1) {
                mParentId = itemId;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed only in onDestroyView.
        mEventsMonitorService.addAccountModificationListener(mAccountModificationListener);
    }

    /**
     * Does nothing while any item is selected. On Wi-Fi it reloads at once; otherwise it shows a
     * long snackbar whose action leaves the reload to the user.
     */
    private void refreshOnAccountModification() {
        boolean noSelection = selectedItems.isEmpty();
        if (noSelection) {
            boolean wifiEnabled = ContextExtensionKt.isConnectedToWifi(requireContext());
            if (wifiEnabled) {
                onRefresh();
            } else {
                DesignSnackbarKt.longSnackbar(getView(), R.string.FOLDER_MODIFIED, R.string.REFRESH,
                        new Function1<View, Unit>() {

                            @Override
                            public Unit invoke(View v) {
                                onRefresh();
                                return Unit.INSTANCE;
                            }
                        });
            }
        }
    }

    /**
     * Cancels only the 10 s timer and its flag; the 2 s refresher must be removed separately, as
     * onDestroyView does.
     */
    private void cancelAccountModificationTimer() {
        ShareBoxLogger.d(this, "cancel account modification timer");
        mAccountModificationTimerOn = false;
        mHandler.removeCallbacks(mAccountModificationTimer);
    }

    /**
     * Only RESULT_OK results are acted on. Code 14 is the one moveItems uses, code 12 leads to a
     * reload of the current context, and the other codes are the named constants.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_FILE_SELECTED) {
            onBrowserFileActivityResult(data);
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            onDiaporamaActivityResult();
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 14) {
            onMoveActivityResult();
        }

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ACCOUNT_UPGRADE) {
            onAccountUpgrade();
        }
    }

    /**
     * Each branch passes the grant results to handlePermissionRequestResult with a callback that
     * calls addFile or addMedia again, and those methods check the permission once more before
     * opening a picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_STORAGE_ADD_FILE) {
            ContextExtensionKt.handlePermissionRequestResult(getActionBarActivity(), grantResults,
                    Manifest.permission.READ_EXTERNAL_STORAGE, R.string.storage_permission_refused,
                    R.string.go_to_app_settings, new Function0<Unit>() {

                        @Override
                        public Unit invoke() {
                            addFile();
                            return null;
                        }
                    });
        }
        if (requestCode == REQUEST_CODE_PERMISSION_STORAGE_ADD_MEDIA) {
            ContextExtensionKt.handlePermissionRequestResult(getActionBarActivity(), grantResults,
                    Manifest.permission.READ_EXTERNAL_STORAGE, R.string.storage_permission_refused,
                    R.string.go_to_app_settings, new Function0<Unit>() {

                        @Override
                        public Unit invoke() {
                            addMedia();
                            return null;
                        }
                    });
        }
    }

    /**
     * Reloads the current folder so moved items leave the list, then records the move for
     * tracking.
     */
    private void onMoveActivityResult() {
        reloadContext(contextStack.current());
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemMove");
    }

    private void onDiaporamaActivityResult() {
        reloadContext(contextStack.current());
    }

    /**
     * Stops the pending account timers, unregisters the listener and cancels the server requests.
     * The database read is cancelled with interruption, unlike in loadItems.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelAccountModificationTimer();
        mHandler.removeCallbacks(mAccountModificationRefresher);
        mEventsMonitorService.removeAccountModificationListener(mAccountModificationListener);

        mOperationService.cancelOperation(searchItemsOperation);
        mOperationService.cancelOperation(getItemsOperation);
        if (asyncTaskLoadItemsFromDB != null) {
            asyncTaskLoadItemsFromDB.cancel(true);
        }

        // finish() reaches onDestroyActionMode, then clearSelection, which empties the set and
        // calls onItemSelectionChanged(true). Copying first and adding back afterwards keeps the
        // selection for the recreated view.
        if (mSelectionActionMode != null) {
            // hack which restore selectedItems that are destroyed by finishing
            // selection action mode
            HashSet<Item> saveSelectedItems = new HashSet<>(selectedItems);
            mSelectionActionMode.finish();
            selectedItems.addAll(saveSelectedItems);
        }
    }

    /**
     * Returns false when the stack has no earlier context, so the caller can handle the back key
     * itself.
     */
    @Override
    public boolean onBackPressed() {
        return backContext();
    }

    @Override
    public void onRefresh() {
        initializeView();
    }

    @Override
    public void onSearchOpen() {
        clearSelection();
    }

    /**
     * A random UUID keys this search. The token is pushed before searchItems so that the result
     * handler can read the SearchInfo from contextStack.current() and cache the results under that
     * id.
     */
    @Override
    public void onSearchStart(String query) {
        String searchId = UUID.randomUUID().toString();
        contextStack.pushSearchItemContext(searchId, query);
        searchItems(query);
    }

    /**
     * Sends the item as EXTRA_ITEM to the versions screen.
     */
    protected void showVersions(Item item) {
        Intent myIntent = new Intent(getActivity(), VersionsActivity.class);
        myIntent.putExtra("EXTRA_ITEM", item);
        startActivityForResult(myIntent, 15);
    }

    /**
     * Creates the overlay once and retags it for the new item. The overlay appears when that
     * item's row is next bound through addOrRemoveHighlightedView.
     */
    public void setupHighlighted(Item item) {
        this.highlightedItem = item;
        if (highlightedView == null) {
            highlightedView = new View(getActivity());
            highlightedView.setBackgroundResource(R.color.cloud);
        }
        highlightedView.setTag(item);
    }

    /**
     * Fades the overlay's alpha from 1 to 0 over 400 ms. When the fade ends it detaches the view
     * and clears its tag, so rows bound later no longer match it.
     */
    protected void startHighlighAnimation() {

        ObjectAnimator animator = ObjectAnimator.ofFloat(highlightedView, "alpha", 1f, 0f);
        animator.setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup parent = (ViewGroup) highlightedView.getParent();
                if (parent != null) {
                    parent.removeView(highlightedView);
                }
                highlightedView.setTag(null);
            }
        });
        animator.start();
    }

    /**
     * Rows are recycled, so the overlay is first taken from its old parent, because a View can
     * have only one parent and addView would otherwise throw. Rows for other items drop it in case
     * they held it before. The layout params are FrameLayout ones that fill the row.
     */
    protected void addOrRemoveHighlightedView(ViewGroup itemView, Item item) {
        if ((highlightedView != null) && (item.equals(highlightedView.getTag()))) {
            ViewGroup parent = (ViewGroup) highlightedView.getParent();
            if (parent != null) {
                parent.removeView(highlightedView);
            }
            itemView.addView(highlightedView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (highlightedView != null) {
            itemView.removeView(highlightedView);
        }
    }

    // search items
    protected void searchItems(String string) {
        mOperationService.cancelOperation(getItemsOperation);
        mOperationService.cancelOperation(searchItemsOperation);
        searchItemsOperation = mOperationService.searchItems(string, itemSortType,
                new BaseOperationResultListener<SearchItemsResult>() {
                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException serverException,
                            ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, serverException, errorCode);
                        advPopupManager.warning(getActivity(), errorCode);
                    }

                    @Override
                    public void operationFinished(Operation operation, SearchItemsResult result) {
                        super.operationFinished(operation, result);
                        saveCurrentSearchItemParents(result.parents);
                        onSearchLoaded(result.items);
                        // save search items to memory cache
                        SearchInfo currentSearchToken = (SearchInfo) contextStack.current().getUserObject();
                        searchMemoryCache.cache(currentSearchToken.searchId, currentSearchToken.searchQuery, result);

                        // The message string is HTML, hence Html.fromHtml.
                        if (result.isTruncated) {
                            PopupUtils.showToast(getActivity(),
                                    Html.fromHtml(getString(R.string.SEARCH_RESULT_TRUNCATED)));
                        }
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException exception) {
                        super.operationFailed(operation, exception);
                        onSearchLoaded(Collections.<Item>emptyList());
                    }
                });
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemSearch");
    }

    /**
     * Clearing first leaves only the latest result's parents; when two parents share an id, the
     * later one wins.
     */
    protected void saveCurrentSearchItemParents(final List<Item> searchItemParents) {
        parentsById.clear();
        for (Item item : searchItemParents) {
            parentsById.put(item.id, item);
        }
    }

    /**
     * Searches the local database instead of the server and records the query in a history of at
     * most five entries. The results are sorted, their parents are read with sync state, and they
     * are cached exactly as server results are.
     */
    public class FavoriteSearchTask extends AsyncTask<Void, Void, SearchItemsResult> {
        private final static int SEARCH_HISTORY_LIMIT = 5;

        private final String searchQuery;

        public FavoriteSearchTask(String searchQuery) {
            super();
            this.searchQuery = searchQuery;
        }

        @Override
        protected SearchItemsResult doInBackground(Void... params) {
            List<String> history = new ArrayList<>(preferenceService.getSearchFavoriteHistory());
            // Example: with history [a,b,c,d,e] and query x, the list becomes [x,a,b,c,d,e], and
            // removing index 5 drops e. A query equal to the head leaves the history unchanged,
            // while one equal to a later entry is still added at the front.
            if (history.isEmpty() || !searchQuery.equals(history.get(0))) {
                history.add(0, searchQuery);
                if (history.size() > SEARCH_HISTORY_LIMIT) {
                    history.remove(SEARCH_HISTORY_LIMIT);
                }
                preferenceService.setSearchFavoriteHistory(history);
            }

            SearchItemsResult result = new SearchItemsResult();
            result.items = databaseService.searchItems(searchQuery);
            sortItems(result.items);
            result.parents = databaseService.getParentItemsWithSyncState(result.items);
            // A local search is never marked truncated, so the toast below does not show for it.
            result.isTruncated = false;
            return result;
        }

        @Override
        protected void onPostExecute(SearchItemsResult result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }
            saveCurrentSearchItemParents(result.parents);
            onSearchLoaded(result.items);
            // save search items to memory cache
            SearchInfo currentSearchToken = (SearchInfo) contextStack.current().getUserObject();
            searchMemoryCache.cache(currentSearchToken.searchId, currentSearchToken.searchQuery, result);

            if (result.isTruncated) {
                PopupUtils.showToast(getActivity(), Html.fromHtml(getString(R.string.SEARCH_RESULT_TRUNCATED)));
            }
        }

    }

    /**
     * Delete item or selected items
     */
    protected void delete(ArrayList<Item> items) {
        confirmDeletion(items);
    }

    @Override
    protected void onItemDeleted(Collection<Item> items) {
        reloadContext(contextStack.current());
        clearSelection();
    }

    @Override
    protected void onItemPreCreated(final Item parentItem, final List<Pair<Item, File>> itemPairList) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopupUtils.hideWaiting(FileFragment.this);
                if (!isCurrentContextSearchItem()) {
                    if (!parentItem.equals(currentParentItem)) {
                        currentParentItem = parentItem;
                        contextStack.pushItemContext(parentItem);
                    }

                    loadItemsFromDB(parentItem, true, new Runnable() {
                        @Override
                        public void run() {
                            mOperationService.sendFilesInBackground(parentItem.id, itemPairList);
                        }
                    });
                } else {
                    mOperationService.sendFilesInBackground(parentItem.id, itemPairList);
                }
            }
        });
    }

    protected void moveItems(ArrayList<Item> items) {
        // Refused with a snackbar when any item is marked for sync while the sync manager is busy.
        // Otherwise MoveActivity receives the old parent and the items, and request code 14 brings
        // the result back to onMoveActivityResult.
        if (ItemUtils.containsToSync(items) && syncManager.isBusy()) {
            DesignSnackbarKt.longSnackbar(getView(), R.string.CANNOT_PERFORM_ACTION_CAUSE_ITEMSYNC);
        } else {
            Intent intent = new Intent(getActivity(), MoveActivity.class);
            intent.putExtra("EXTRA_OLD_PARENT_ITEM", currentParentItem);
            intent.putParcelableArrayListExtra("EXTRA_ITEMS_TO_MOVE", items);

            startActivityForResult(intent, 14);
        }
    }

    protected void renameItem(final Item item) {
        // The dialog targets this fragment so that it can reach it with the chosen name.
        RenameItemDialogFragment dialog = RenameItemDialogFragment.newInstance(item);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "rename_item");
    }

    /**
     * Shows a waiting popup and renames on the server. On success it shows a snackbar that depends
     * on whether the item is a folder and renames the local copy before the base listener runs. On
     * termination it hides the popup and reloads the current context. On failure it shows
     * advPopupManager's warning when that handles the code, or a generic snackbar otherwise.
     */
    public void renameItem(final Item item, final String itemName) {
        PopupUtils.waiting(this, R.string.RENAMING_ITEM);
        mOperationService.renameItem(item, itemName, new BaseOperationResultListener<Item>() {
            @Override
            public void operationFailedDetailed(Operation operation, OperationException serverException,
                    ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, serverException, errorCode);
                if (!advPopupManager.warning(getActivity(), errorCode)) {
                    DesignSnackbarKt.snackbar(getView(), R.string.FAILED_TO_RENAME_ITEM);
                }
            }

            @Override
            public void operationFinished(Operation operation, Item serverItem) {
                if (serverItem.isDir) {
                    DesignSnackbarKt.snackbar(getView(), R.string.DIRECTORY_RENAMED);
                } else {
                    DesignSnackbarKt.snackbar(getView(), R.string.FILE_RENAMED);
                }
                // update local database
                beanService.renameItem(serverItem, itemName);
                super.operationFinished(operation, serverItem);
            }

            @Override
            public void operationTerminated(Operation operation) {
                super.operationTerminated(operation);
                PopupUtils.hideWaiting(FileFragment.this);
                reloadContext(contextStack.current());
            }
        });
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemRename");
    }

    protected void createDirectory() {
        CreateDirectoryDialogFragment dialog = CreateDirectoryDialogFragment.newInstance();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "create_dir");
    }

    /**
     * Public entry point that refreshes the current folder afterwards and does not run the name
     * check that checkAndCreateDirectory applies.
     */
    public void createDirectory(String dirName, OperationResultListener<Item> onCreated) {
        createDirectory(dirName, onCreated, true);
    }

    /**
     * Creates nothing when checkItemName rejects the name.
     */
    private void checkAndCreateDirectory(String dirName, OperationResultListener<Item> onCreated,
            boolean refreshCurrentDirectory) {
        if (checkItemName(dirName)) {
            createDirectory(dirName, onCreated, refreshCurrentDirectory);
        }
    }

    private void createDirectory(String dirName, OperationResultListener<Item> onCreated,
            final boolean refreshCurrentDirectory) {
        PopupUtils.waiting(this, getString(R.string.CREATING_DIRECTORY, dirName));
        // The parent is captured now, so the local insert goes under the folder where creation
        // began even if the user has moved on. The refresh below, by contrast, reads
        // currentParentItem when the operation finishes. currentParentItem must be non-null here.
        final Item parentItem = currentParentItem;

        mOperationService.createFolder(currentParentItem.id, dirName, new BaseOperationResultListener<Item>() {
            @Override
            public void operationFailedDetailed(Operation operation, OperationException serverException,
                    ErrorCodeUtils.ErrorCode errorCode) {
                super.operationFailedDetailed(operation, serverException, errorCode);
                if (!advPopupManager.warning(getActivity(), errorCode)) {
                    DesignSnackbarKt.snackbar(getView(), R.string.MSG_ERROR_CREATING_FOLDER);
                }
            }

            @Override
            public void operationFinished(Operation operation, Item serverItem) {
                super.operationFinished(operation, serverItem);
                DesignSnackbarKt.snackbar(getView(), R.string.MSG_SUCCESS_CREATE_FOLDER);
                beanService.createFolderItem(parentItem, serverItem);

                // Marks the new folder so its row shows the overlay when it is next bound.
                setupHighlighted(serverItem);

                if (refreshCurrentDirectory) {
                    loadItems(currentParentItem);
                }
                // The caller's listener runs after the local insert and the optional refresh, and
                // receives the server's item.
                if (onCreated != null) {
                    onCreated.operationFinished(operation, serverItem);
                }
            }

            @Override
            public void operationTerminated(Operation operation) {
                super.operationTerminated(operation);
                PopupUtils.hideWaiting(FileFragment.this);
            }
        });
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemCreateFolder");
    }

    /**
     * Without read-storage permission it only requests it, and onRequestPermissionsResult calls
     * back here. With the permission it opens the media picker, whose result arrives under
     * REQUEST_CODE_FILE_SELECTED.
     */
    protected void addMedia() {
        boolean withPermission = ContextExtensionKt.hasPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!withPermission) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                    REQUEST_CODE_PERMISSION_STORAGE_ADD_MEDIA);
        } else {
            Intent intent = new Intent(getActivity(), BrowserMediaActivity.class);
            startActivityForResult(intent, REQUEST_CODE_FILE_SELECTED);
        }
    }

    /**
     * Same flow as addMedia but opens the file picker and uses its own permission code.
     */
    protected void addFile() {
        boolean withPermission = ContextExtensionKt.hasPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!withPermission) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                    REQUEST_CODE_PERMISSION_STORAGE_ADD_FILE);
        } else {
            Intent intent = new Intent(getActivity(), BrowserFileActivity.class);
            startActivityForResult(intent, REQUEST_CODE_FILE_SELECTED);
        }
    }

    /**
     * EXTRA_FILES takes precedence. Plain files upload into the current folder, a single directory
     * becomes a new folder holding its first-level files, and any other mix is rejected. With only
     * EXTRA_FILES_WITH_PARENTS present, just the first key of the map and its children are used.
     */
    private void onBrowserFileActivityResult(Intent data) {
        @SuppressWarnings("unchecked")
        HashMap<File, Collection<File>> filesWithParents = (HashMap<File, Collection<File>>) data
                .getSerializableExtra("EXTRA_FILES_WITH_PARENTS");
        @SuppressWarnings("unchecked")
        HashSet<File> files = (HashSet<File>) data.getSerializableExtra("EXTRA_FILES");
        boolean filesAreEmptyOrNull = (files == null) || files.isEmpty();
        boolean parentsAreEmptyOrNull = (filesWithParents == null) || filesWithParents.isEmpty();
        if (filesAreEmptyOrNull && parentsAreEmptyOrNull) {
            return;
        }
        if (!filesAreEmptyOrNull) {
            switch (FileUtils.getCollectionType(files)) {
            case ONLY_FILES:
                checkAndSendFiles(currentParentItem, files);
                break;
            case ONE_DIR:
                File dir = files.iterator().next();
                Collection<File> children = FileUtils.listFirstLevelFiles(dir);
                createDirectoryAndSendFiles(dir, children);
                break;
            case OTHER:
                DesignSnackbarKt.longSnackbar(getView(), R.string.MSG_ERROR_FILE_SELECTION_NOT_ALLOWED);
                break;
            }
        } else {
            File dir = filesWithParents.keySet().iterator().next();
            Collection<File> children = filesWithParents.get(dir);
            createDirectoryAndSendFiles(dir, children);
        }
    }

    /**
     * Creates the folder without refreshing the current one, then uploads the children into the
     * new server folder. With no children nothing triggers an upload, so it reloads the current
     * context instead.
     */
    private void createDirectoryAndSendFiles(final File dir, final Collection<File> children) {
        if (dir == null) {
            return;
        }

        OperationResultListener<Item> onDirCreated = new BaseOperationResultListener<Item>() {
            @Override
            public void operationFinished(Operation operation, Item serverItem) {
                super.operationFinished(operation, serverItem);

                PopupUtils.hideWaiting(FileFragment.this);

                if (children != null) {
                    checkAndSendFiles(serverItem, children);
                }
                if (children == null || children.isEmpty()) {
                    reloadContext(contextStack.current());
                }
            }
        };
        checkAndCreateDirectory(dir.getName(), onDirCreated, false);
    }

    /**
     * Checks the whole batch. A single file that is too large blocks everything with an upgrade
     * dialog; failing that, a single name that is too long blocks everything with a warning.
     * Otherwise unreadable files are dropped without notice: of three files with one unreadable,
     * two are sent.
     */
    private void checkAndSendFiles(Item parentItem, Collection<File> files) {
        if (files.isEmpty()) {
            return;
        }
        Set<File> tooLargeFiles = getTooLargeFiles(files);
        Set<File> nameTooLongFiles = getNameTooLongFiles(files);
        if (!tooLargeFiles.isEmpty()) {
            String message = getString(R.string.TOO_LARGE_FILE) + " "
                    + getString(R.string.ACCOUNT_UPGRADE_DETAILS, getString(R.string.APP_NAME));
            BasicDialogFragment fragment = BasicDialogFragment.warning(message, R.string.ACCOUNT_UPGRADE, R.string.OK);
            // onActivityResult routes a RESULT_OK with this code to onAccountUpgrade.
            fragment.setTargetFragment(FileFragment.this, REQUEST_CODE_ACCOUNT_UPGRADE);
            fragment.show(getFragmentManager(), "file_toolarge");
        } else if (!nameTooLongFiles.isEmpty()) {
            String message = getString(R.string.FILENAME_TOO_LONG);
            BasicDialogFragment.warning(message).show(getFragmentManager(), "filename_toolong");
        } else {
            Set<File> allowedFiles = checkFilesPermission(files);
            sendFiles(parentItem, allowedFiles);
        }
    }

    private void onAccountUpgrade() {
        // Opens the configured upgrade address with whatever app handles ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(configuration.upgradeURL));
        startActivity(browserIntent);
    }

    /**
     * Keeps only files that File.canRead reports as readable.
     */
    private Set<File> checkFilesPermission(Collection<File> files) {
        Set<File> validFiles = new HashSet<>();
        for (File file : files) {
            if (file.canRead()) {
                validFiles.add(file);
            }
        }
        return validFiles;
    }

    /**
     * Collects files that fail the configured size limit.
     */
    private Set<File> getTooLargeFiles(Collection<File> files) {
        Set<File> tooLargeFiles = new HashSet<>();
        for (File file : files) {
            if (!configDependantService.checkFileSize(file)) {
                tooLargeFiles.add(file);
            }
        }
        return tooLargeFiles;
    }

    /**
     * Collects files that fail the configured name-length limit.
     */
    private Set<File> getNameTooLongFiles(Collection<File> files) {
        Set<File> nameTooLongFiles = new HashSet<>();
        for (File file : files) {
            if (!configDependantService.checkNameLength(file)) {
                nameTooLongFiles.add(file);
            }
        }
        return nameTooLongFiles;
    }

    /**
     * There are three cases in order. A pending target id rebuilds the full path to it and then
     * resets to -1; an empty stack loads the root; otherwise the last token is popped and
     * replayed, and for a folder token loadItems pushes a token for that folder again.
     */
    protected void initializeView() {
        if (mParentId != -1) {
            loadItemsAndRebuildPath(mParentId);
            mParentId = -1;
        } else if (contextStack.isEmpty()) {
            loadItems(beanService.getRootItem());
        } else {
            reloadContext(contextStack.removeLast());
        }
    }

    /**
     * back() yields the previous token, or null at the bottom of the stack. The selection is
     * cleared before the earlier context loads.
     */
    protected boolean backContext() {
        ContextToken token = contextStack.back();
        if (token == null) {
            return false;
        } else {
            clearSelection();
            reloadContext(token);
            return true;
        }
    }

    /**
     * Folder tokens and quick-search tokens both reload as a folder through loadItems, which
     * pushes a plain folder token. Search tokens restore the query text and replay the cached
     * result; on a cache miss nothing is loaded.
     */
    protected void reloadContext(ContextToken token) {
        switch (token.getType()) {
        case ITEM:
        case QUICK_SEARCH_ITEM:
            loadItems((Item) token.getUserObject());
            break;
        default:
            SearchInfo searchToken = (SearchInfo) token.getUserObject();
            setSearchQuery(searchToken.searchQuery);
            Search search = searchMemoryCache.get(searchToken.searchId);
            if (search != null) {
                SearchItemsResult result = (SearchItemsResult) search.searchData;
                saveCurrentSearchItemParents(result.parents);
                onSearchLoaded(result.items);
            }
            break;
        }
    }

    protected boolean isCurrentContextSearchItem() {
        // Quick-search tokens do not count here, so rename, move and delete stay available in that
        // context.
        return contextStack.currentType() == ContextToken.ContextTokenType.SEARCH_ITEM;
    }

    protected boolean isAllSelected() {
        // Subclasses that support select-all override this; the base value only affects the menu
        // title.
        return false;
    }

    protected boolean isRoot(Item item) {
        // Compares against the root id in the stored configuration; a null item is never root.
        return (item != null) && (preferenceService.getConfig().rootItemId == item.id.intValue());
    }

    protected void reloadItems() {
        // Does nothing until a folder has been loaded.
        if (currentParentItem == null) {
            return;
        }
        loadItems(currentParentItem);
    }

    /**
     * Clears the selection, then works out the breadcrumb path off the main thread. A locally
     * known item walks up by parentId; for example 7 with parent 4, and 4 with parent 1, gathers
     * [4,1], reverses it to [1,4] and appends 7 to give [1,4,7]. An unknown item asks the server
     * for the path, and an error leaves the list empty.
     */
    public void loadItemsAndRebuildPath(final int parentItemId) {
        clearSelection();
        PopupUtils.hideWaiting(this);

        new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected void onPreExecute() {
                PopupUtils.waiting(FileFragment.this);
            }

            @Override
            protected List<Item> doInBackground(Void... params) {
                Item item = databaseService.getItemById(parentItemId);
                List<Item> res = new ArrayList<>();
                if (item == null) {
                    try {
                        // get the tree from the server
                        res = mOperationService.getPath(parentItemId);
                    } catch (OperationException ex) {
                        ShareBoxLogger.w(this, "error while getting path", ex);
                    }
                } else {
                    // get the tree from database
                    Integer parentId = item.parentId;
                    while (parentId != null) {
                        Item parentItem = databaseService.getItemById(parentId);
                        res.add(parentItem);
                        parentId = parentItem.parentId;
                    }
                    Collections.reverse(res);
                    res.add(item);
                }
                return res;
            }

            @Override
            protected void onPostExecute(List<Item> path) {
                PopupUtils.hideWaiting(FileFragment.this);
                // An empty path loads the root only when nothing is shown yet, so an existing view
                // stays in place.
                if (path.isEmpty()) {
                    if (currentParentItem == null) {
                        loadItems(beanService.getRootItem());
                    }
                    return;
                }
                // Rebuilds the stack from scratch with the root first, pushes every ancestor, and
                // loads the last item, which loadItems pushes itself.
                contextStack.clear();
                Item rootItem = beanService.getRootItem();
                if (path.get(0).id.intValue() != rootItem.id.intValue()) {
                    path.add(0, rootItem);
                }

                Item item = path.remove(path.size() - 1);
                for (Item parent : path) {
                    contextStack.pushItemContext(parent);
                }
                loadItems(item);
            }
        }.execute();
    }

    public void loadItems(final Item parentItem) {
        // Cancel the previous execution if necessary
        mHandler.removeCallbacks(mAccountModificationRefresher);
        // A manual load replaces any refresh the 2 s account-event refresher would make.
        loadItems(parentItem, false);
    }

    /**
     * A null parent is ignored. Pending searches, loads and database tasks are all cancelled
     * before the switch, so a late result from the old folder cannot overwrite the new one. The
     * tasks are cancelled without interruption. The database pass shows cached rows first, and its
     * completion starts the server fetch.
     */
    public void loadItems(final Item parentItem, boolean quickSearch) {
        // prepare for loading
        if (parentItem == null) {
            return;
        }
        // clear previous search
        collapseSearch();

        mOperationService.cancelOperation(searchItemsOperation);
        mOperationService.cancelOperation(getItemsOperation);
        if (asyncTaskLoadItemsFromDB != null) {
            asyncTaskLoadItemsFromDB.cancel(false);
            asyncTaskLoadItemsFromDB = null;
        }
        if (asyncTaskDiffItems != null) {
            asyncTaskDiffItems.cancel(false);
            asyncTaskDiffItems = null;
        }
        currentParentItem = parentItem;
        if (quickSearch) {
            // The token type records how the folder was reached; reloadContext treats both kinds
            // as folders.
            contextStack.pushQuickSearchItemContext(parentItem);
        } else {
            contextStack.pushItemContext(parentItem);
        }
        // load items
        loadItemsFromDB(parentItem, new Runnable() {

            @Override
            public void run() {
                loadItemsFromServer(parentItem);
            }
        });
    }

    /**
     * First, non-final database pass.
     */
    protected void loadItemsFromDB(final Item parentItem, Runnable onFinished) {
        loadItemsFromDB(parentItem, false, onFinished);
    }

    protected void loadItemsFromDB(final Item parentItem) {
        loadItemsFromDB(parentItem, false, null);
    }

    /**
     * Index 0 holds directories and index 1 holds files, which is the order loadItemsFromDB
     * unpacks.
     */
    protected List<Item>[] getDirectoryAndFileItemsFromDB(Item parentItem) {
        List<Item>[] items = new List[2];
        items[0] = beanService.getDirectoryItems(parentItem);
        items[1] = beanService.getFileItems(parentItem);
        return items;
    }

    /**
     * Reads and formats detail text in the background. Results are dropped if the task was
     * cancelled or the fragment is detached. lastRefresh tells onItemLoaded whether this is the
     * final pass: it is false for the cached first pass and true after a merge, a server failure
     * or a cancelled upload. onFinished runs after the rows are delivered.
     */
    protected void loadItemsFromDB(final Item parentItem, final boolean lastRefresh, final Runnable onFinished) {
        asyncTaskLoadItemsFromDB = new AsyncTask<Void, Void, List<Item>[]>() {
            @Override
            protected List<Item>[] doInBackground(Void... params) {
                List<Item>[] items = getDirectoryAndFileItemsFromDB(parentItem);
                fillDirectoriesDetails(items[0]);
                fillItemsDetails(items[1]);

                return items;
            }

            @Override
            protected void onPostExecute(List<Item>[] result) {
                if (isCancelled() || getActivity() == null) {
                    return;
                }
                List<Item> dirItems = result[0];
                List<Item> fileItems = result[1];
                onItemLoaded(dirItems, fileItems, lastRefresh);
                // continue job
                if (onFinished != null) {
                    onFinished.run();
                }
                asyncTaskLoadItemsFromDB = null;
            }

            private void fillItemsDetails(List<Item> items) {
                for (Item item : items) {
                    item.details = ItemUtils.fileDetails(getActivity(), item, mDateFormat, mTimeFormat);
                }
            }

            private void fillDirectoriesDetails(List<Item> items) {
                for (Item item : items) {
                    item.details = ItemUtils.directoryDetails(getActivity(), item);
                }
            }
        };
        asyncTaskLoadItemsFromDB.execute();
    }

    /**
     * Cancels older requests so that only the newest listing is merged. On success the merge runs
     * in the background, after which the spinner stops and the database is read again as the final
     * pass. On failure the cached data is still delivered as final and the spinner stops.
     */
    protected void loadItemsFromServer(final Item parentItem) {
        mOperationService.cancelOperation(getItemsOperation);
        mOperationService.cancelOperation(searchItemsOperation);
        getItemsOperation = mOperationService.getItems(parentItem.id,
                new BaseOperationResultListener<List<Item>>() {
                    @Override
                    public void operationFinished(Operation operation, final List<Item> items) {
                        super.operationFinished(operation, items);
                        asyncTaskDiffItems = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                beanService.mergeItems(parentItem, items);
                                return null;
                            }

                            @Override
                            @SuppressWarnings("deprecation")
                            protected void onPostExecute(Void result) {
                                // the refresh is finished
                                swipeRefreshLayout.setRefreshing(false);

                                if (isCancelled()) {
                                    return;
                                }
                                loadItemsFromDB(parentItem, true, null);
                            }
                        }.execute();
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException exception) {
                        super.operationFailed(operation, exception);
                        loadItemsFromDB(parentItem, true, null);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Hook for subclasses to display the lists; this class does nothing with them.
     */
    protected void onItemLoaded(List<Item> dirs, List<Item> files, boolean lastRefresh) {

    }

    /**
     * Toggles the item without rebuilding the adapter, then swaps icon and check mark through 150
     * ms alpha and scale animations. An item whose id is null is not selected, so it animates to
     * the unselected state.
     */
    protected void bindItemCheck(View itemView, final Item item) {
        final View checkboxView = itemView.findViewById(R.id.icon_switcher);
        checkboxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = selectOrDeselectItem(item, false);
                View imageView = checkboxView.findViewById(R.id.imageViewIcon);
                View checkBoxView = checkboxView.findViewById(R.id.icon_selected);
                if (selected) {
                    imageView.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(150).start();
                    checkBoxView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
                } else {
                    imageView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
                    checkBoxView.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(150).start();
                }
            }
        });
    }

    /**
     * Cancels the item's pending background upload and reads the current folder from the database
     * again as the final pass.
     */
    protected void bindItemCancelClick(View itemView, final Item item) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOperationService.cancelSendFileInBackground(item);
                loadItemsFromDB(currentParentItem, true, null);
            }
        });
    }

    /**
     * True only when every selected item is a file whose private cache copy exists; a single
     * directory makes it false. An empty selection yields true.
     */
    protected boolean selectionFilesExists() {
        boolean filesExists = true;

        for (Item item : selectedItems) {
            if (!item.isDir) {
                File file = mPathService.getPrivateCacheItemFile(item);
                filesExists = filesExists && file.exists();
            } else {
                filesExists = false;
            }
        }

        return filesExists;
    }

    protected boolean selectionAcceptSyncFeature() {
        return ItemUtils.acceptSyncFeature(selectedItems, currentParentItem);
    }

    protected boolean selectionAcceptOpenWithFeature() {
        return ItemUtils.acceptOpenWithFeature(selectedItems);
    }

    protected boolean selectionAcceptEditPhotoFeature() {
        return ItemUtils.acceptEditPhotoFeature(selectedItems);
    }

    protected boolean selectionAcceptDeleteFeature() {
        return ItemUtils.acceptDeleteFeature(selectedItems);
    }

    protected boolean selectionAcceptDownloadFeature() {
        return ItemUtils.acceptDownloadFeature(selectedItems);
    }

    protected boolean selectionAcceptShareByMailFeature() {
        return ItemUtils.acceptShareByMailFeature(selectedItems);
    }

    protected boolean selectionAcceptShareByLinkFeature() {
        return ItemUtils.acceptShareByLinkFeature(selectedItems);
    }

    /**
     * Social sharing uses the same acceptance check as link sharing.
     */
    protected boolean selectionAcceptShareByLinkSocialFeature() {
        return ItemUtils.acceptShareByLinkFeature(selectedItems);
    }

    protected boolean selectionAcceptPropertiesFeature() {
        return ItemUtils.acceptPropertiesFeature(selectedItems);
    }

    protected boolean selectionAcceptRenameFeature() {
        return ItemUtils.acceptRenameFeature(selectedItems);
    }

    protected boolean selectionAcceptMoveFeature() {
        return ItemUtils.acceptMoveFeature(selectedItems);
    }

    /**
     * Exactly one selected item is required, and it must be versioned.
     */
    protected boolean selectionAcceptVersionsFeature() {
        if (selectedItems.size() == 1) {
            Item item = selectedItems.iterator().next();
            return item.isVersioned;
        } else {
            return false;
        }
    }

    protected boolean isItemSelected(Item item) {
        return selectedItems.contains(item);
    }

    /**
     * Items whose id is null cannot be selected and report false. Each toggle collapses the search
     * view and then notifies subclasses. The return value is the item's new state.
     */
    protected boolean selectOrDeselectItem(Item item, boolean recreateAdapter) {
        if (item.id == null) {
            return false;
        }
        boolean selected;
        collapseSearch();
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
            selected = false;
        } else {
            selectedItems.add(item);
            selected = true;
        }
        onItemSelectionChanged(recreateAdapter);
        return selected;
    }

    /**
     * Notifies with adapter recreation only when something was actually cleared; an empty set
     * triggers no callback.
     */
    protected void clearSelection() {
        if (!selectedItems.isEmpty()) {
            selectedItems.clear();
            onItemSelectionChanged(true);
        }
    }

    @Override
    public void onFavoritesNeedSync() {
        super.onFavoritesNeedSync();
        // After the base handling, the current folder is reloaded so that sync markers update.
        reloadItems();
    }

    /**
     * Records the usage and then lets the superclass toggle sync; when that completes, the current
     * context reloads and the selection clears.
     */
    protected void syncOrUnSyncItems(Collection<Item> items) {
        trackingService.internalTrackFavoritesUsage();
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemToggleFavorite");
        super.syncOrUnSyncItems(items, new Runnable() {
            @Override
            public void run() {
                reloadContext(contextStack.current());
                clearSelection();
            }
        });
    }

    /**
     * Hook for subclasses; the menu entry calls it without closing the mode.
     */
    protected void selectOrDeselectAll() {

    }

    /**
     * Hook that runs after every selection change; recreateAdapter is true when clearSelection
     * calls it, and false for single toggles from the row check.
     */
    protected void onItemSelectionChanged(boolean recreateAdapter) {
    }

    /**
     * Hook that receives search results, or an empty list after a failed server search.
     */
    protected void onSearchLoaded(List<Item> searchItems) {

    }
}
