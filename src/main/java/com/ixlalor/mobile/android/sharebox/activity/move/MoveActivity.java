/*
 * Lets the user browse folders, pick a destination and move a list of items into it. `itemHistory`
 * acts as a stack from the root to the folder on screen. It is rebuilt at start from the ancestors
 * returned by `getParents`. Each folder click pushes onto it through `loadFolders`, and back pops
 * it. Done runs the asynchronous move. On success it may ask, through a dialog whose answer comes
 * back in `onDialogResult`, whether to keep the favorite state. `moveAndFinish` then updates the
 * local model and returns `RESULT_OK`. Browsing state is saved and restored across recreation, and
 * pending operations are cancelled in `onDestroy`.
 */
package com.ixlalor.mobile.android.sharebox.activity.move;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.adapter.SimpleItemsAdapter;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog callback so the keep-favorite answer comes back to this activity as
 * `onDialogResult`.
 */
public class MoveActivity extends BaseShareboxActivity implements BasicDialogFragment.OnDialogResultCallback {

    /* extras */
    public static final String EXTRA_OLD_PARENT_ITEM = "EXTRA_OLD_PARENT_ITEM";
    public static final String EXTRA_ITEMS_TO_MOVE = "EXTRA_ITEMS_TO_MOVE";
    /**
     * Key in the `Intent` handed to the dialog; it carries the destination item back to
     * `onDialogResult`, which cannot reach the listener's local variable.
     */
    public static final String EXTRA_ASK_KEEP_FAVORITE_NEW_PARENT = "EXTRA_ASK_KEEP_FAVORITE_NEW_PARENT";

    /* dialog tag */
    private static final String EXTRA_TAG_KEEP_FAVORITE = "EXTRA_TAG_KEEP_FAVORITE";

    /* bundle extras */
    public static final String BUNDLE_OLD_PARENT_ITEM = "BUNDLE_OLD_PARENT_ITEM";
    /**
     * Keys for `onSaveInstanceState`; `restoreSavedInstanceState` reads the same keys back.
     */
    public static final String BUNDLE_ITEM_HISTORY = "BUNDLE_ITEM_HISTORY";
    public static final String BUNDLE_ITEMS_TO_MOVE = "BUNDLE_ITEMS_TO_MOVE";
    public static final String BUNDLE_ITEMS = "BUNDLE_ITEMS";
    public static final String BUNDLE_DISABLED_ITEMS = "BUNDLE_DISABLED_ITEMS";

    /* services */
    private ModelBeanService beanService;
    private ModelDatabaseService databaseService;
    private OperationService operationService;

    /* extras */
    private Item oldParentItem;
    private ArrayList<Item> itemsToMove;

    /* fields */
    private SimpleItemsAdapter itemsAdapter;
    /**
     * Path from the root to the folder shown; the last element is the current folder, read by
     * `getCurrentParentItem`. `loadFolders` pushes its argument, so callers that re-show a folder
     * already on the stack must remove it first to avoid a duplicate.
     */
    private ArrayList<Item> itemHistory = new ArrayList<Item>();

    /* views */
    private TextView textViewInfos;
    private TextView textViewMsg;
    private TextView textViewCurrent;
    private LinearLayout linearLayoutEmpty;
    private ListView listViewItems;

    /* operations */
    private Operation getParentsOperation;
    private Operation getFoldersOperation;
    private Operation moveItemsOperation;

    /***********************************************************/
    /********************* LIFECYCLE METHODS *******************/
    /***********************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring runs after `injectExtras`, so saved values override the intent extras on
        // recreation. It also runs before the adapter is created in `initializeListViewItems`,
        // which then reuses the restored adapter.
        bindServices();
        injectExtras();
        restoreSavedInstanceState(savedInstanceState);
        if (!UIUtils.isPhoneDevice(this)) {
            UIUtils.resizePopupWindow(getWindow(), getApplicationContext());
        }
        setContentView(R.layout.activity_move);
        bindViews();
        bindListeners();

        // Nothing to move, so the activity closes at once with a cancelled result and never builds
        // the action bar or loads folders.
        if (itemsToMove == null || itemsToMove.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setCustomActionBar();
            initializeListViewItems();
        }
    }

    /**
     * Browse the clicked folder.
     */
    private void bindListeners() {
        ListView listViewItems = (ListView) findViewById(R.id.listViewItems);
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                Item item = (Item) parent.getAdapter().getItem(position);
                // Clicking a folder descends into it: `loadFolders` pushes it onto `itemHistory`
                // and lists its sub-folders.
                listViewItems(item);
            }
        });
    }

    /**
     * Store view references.
     */
    private void bindViews() {
        textViewInfos = (TextView) findView(R.id.textViewInfos);
        textViewMsg = (TextView) findView(R.id.textViewMsg);
        textViewCurrent = (TextView) findView(R.id.current_dir);
        linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
        listViewItems = (ListView) findView(R.id.listViewItems);
    }

    /**
     * Store service references.
     */
    private void bindServices() {
        beanService = getShareBoxApplication().getModelBeanService();
        databaseService = getShareBoxApplication().getModelDatabaseService();
        operationService = getShareBoxApplication().getOperationService();
    }

    /**
     * Store extras in fields.
     */
    @SuppressWarnings("unchecked")
    private void injectExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        oldParentItem = (Item) extras.getParcelable(EXTRA_OLD_PARENT_ITEM);
        itemsToMove = extras.getParcelableArrayList(EXTRA_ITEMS_TO_MOVE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter's items and disabled items are saved so the restored adapter keeps the
        // disabled state of the moved items.
        outState.putParcelable(BUNDLE_OLD_PARENT_ITEM, oldParentItem);
        outState.putParcelableArrayList(BUNDLE_ITEM_HISTORY, itemHistory);
        outState.putParcelableArrayList(BUNDLE_ITEMS_TO_MOVE, itemsToMove);
        outState.putParcelableArrayList(BUNDLE_ITEMS, itemsAdapter.getItems());
        outState.putParcelableArrayList(BUNDLE_DISABLED_ITEMS, itemsAdapter.getDisabledItems());
    }

    /**
     * Restore fields and adapter content from the saved state.
     */
    @SuppressWarnings("unchecked")
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        oldParentItem = savedInstanceState.getParcelable(BUNDLE_OLD_PARENT_ITEM);
        itemHistory = savedInstanceState.getParcelableArrayList(BUNDLE_ITEM_HISTORY);
        itemsToMove = savedInstanceState.getParcelableArrayList(BUNDLE_ITEMS_TO_MOVE);

        // On a fresh start the adapter is null here and is created later in
        // `initializeListViewItems`. Creating it now makes that method skip `disableItems`,
        // because the restored disabled list already covers it.
        if (itemsAdapter == null) {
            itemsAdapter = new SimpleItemsAdapter(this);
        }
        itemsAdapter.setItems(savedInstanceState.getParcelableArrayList(BUNDLE_ITEMS));
        itemsAdapter.setDisabledItems(savedInstanceState.<Item> getParcelableArrayList(BUNDLE_DISABLED_ITEMS));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any pending operation when the activity is destroyed.
        operationService.cancelOperation(moveItemsOperation);
        operationService.cancelOperation(getFoldersOperation);
        operationService.cancelOperation(getParentsOperation);
    }

    /***********************************************************/
    /********************* PRIVATE METHODS *********************/
    /***********************************************************/

    /**
     * Set adapter on listView.
     * Disable selected items.
     * Load parent folders if history is empty.
     */
    private void initializeListViewItems() {
        // Only a newly created adapter gets the moved items disabled, so the user cannot pick an
        // item being moved as its own destination.
        if (itemsAdapter == null) {
            itemsAdapter = new SimpleItemsAdapter(this);

            /* disable moved items */
            itemsAdapter.disableItems(itemsToMove);
        }
        listViewItems.setAdapter(itemsAdapter);

        // An empty history means a fresh start, so the path is rebuilt from the server. Otherwise
        // the last folder is popped and reloaded, because `loadFolders` pushes it back; e.g.
        // `[root, A]` becomes `[root]`, then `[root, A]` again.
        if (itemHistory.isEmpty()) {
            loadParents();
        } else {
            loadFolders(itemHistory.remove(itemHistory.size() - 1));
        }
    }

    /**
     * Replace default actionbar by custom view.
     */
    private void setCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_ab_move_discard, null);

        /* done button */
        View done = v.findViewById(R.id.actionbar_done);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveItems();
            }
        });
        /* discard button */
        View discard = v.findViewById(R.id.actionbar_discard);
        discard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /* show only custom view */
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        // Back navigates up the folder stack first, and only closes the activity when there is no
        // folder above the current one.
        if (back()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Load parent folder.
     * @return true if back is done
     */
    private boolean back() {
        // Pops the current folder, then pops the one above it and lets `loadFolders` push it
        // again. E.g. `[root, A, B]` becomes `[root, A]`, then `[root]`, and `loadFolders(A)`
        // gives `[root, A]`. With one entry it returns false.
        if (itemHistory.size() >= 2) {
            itemHistory.remove(itemHistory.size() - 1);
            loadFolders(itemHistory.remove(itemHistory.size() - 1));
            return true;
        }
        return false;
    }

    /***********************************************************/
    /********************* MENU, CLICK METHODS *****************/
    /***********************************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onMenuHome();
            return true;
        }
        return false;
    }

    /**
     * Cancel move.
     */
    void onMenuHome() {
        // Finishes without calling `setResult`, so the caller gets the default cancelled result.
        finish();
    }

    /**
     * Call {@link #loadFolders(Item)}.
     */
    protected void listViewItems(Item item) {
        loadFolders(item);
    }

    /***********************************************************/
    /********************* ASYNCHRONOUS TASK *******************/
    /***********************************************************/

    /***********
     * Parents *
     ***********/

    /**
     * Retrieve all parents to the root item and browse them. Set field 'itemHistory'.
     */
    private void loadParents() {
        // Only called while `itemHistory` is empty, so the stack is built from scratch below.
        operationService.cancelOperation(getParentsOperation);
        PopupUtils.waiting(this);

        getParentsOperation = operationService.getParents(oldParentItem.id,
                new BaseOperationResultListener<List<Item>>() {

                    @Override
                    public void operationFinished(Operation operation, List<Item> result) {
                        super.operationFinished(operation, result);
                        // The stack becomes root followed by the returned list. The last entry is
                        // then dropped and the next one popped and loaded. E.g. a result `[A, B]`
                        // gives `[root, A, B]`; `B` is dropped, `A` is popped, and
                        // `loadFolders(A)` leaves `[root, A]`. An empty result leaves only root,
                        // which is then both `current` and `parent`.
                        itemHistory.add(beanService.getRootItem());
                        itemHistory.addAll(result);

                        Item current = itemHistory.remove(itemHistory.size() - 1);
                        Item parent;
                        if (!itemHistory.isEmpty()) {
                            parent = itemHistory.remove(itemHistory.size() - 1);
                        } else {
                            parent = current;
                        }
                        loadFolders(parent);
                    }

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException exception,
                            ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, exception, errorCode);
                        // On failure browsing starts from the root, so the stack holds just root.
                        loadFolders(beanService.getRootItem());
                    }

                    @Override
                    public void operationTerminated(Operation operation) {
                        super.operationTerminated(operation);
                        // The waiting popup is hidden here rather than in the two branches above.
                        PopupUtils.hideWaiting(MoveActivity.this);
                    }

                });
    }

    private void moveItems() {
        // Done does nothing while the current folder is the items' own parent; the info text
        // already shows the move is forbidden.
        if (!isMoveAllowed()) {
            return;
        }
        operationService.cancelOperation(moveItemsOperation);
        PopupUtils.waiting(this, R.string.MOVING);

        // The destination is the folder on screen. The full item is read from the local database
        // so its sync state can be compared after the move.
        Integer newParentItemId = getCurrentParentItem().id;
        final Item newParentItem = databaseService.getItemById(newParentItemId);

        moveItemsOperation = operationService.moveItemsV2(itemsToMove, newParentItemId,
                new BaseOperationResultListener<List<Item>>() {

                    @Override
                    public void operationFinished(Operation operation, List<Item> result) {
                        super.operationFinished(operation, result);
                        // This listener hides the waiting popup in both the success and the
                        // failure branch.
                        PopupUtils.hideWaiting(MoveActivity.this);
                        PopupUtils.showToast(MoveActivity.this, R.string.MOVE_SUCCESS);

                        /* ask user for keeping offline state */
                        if (oldParentItem.hasSyncState() && !newParentItem.hasSyncState()) {

                            /* keep intent */
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_ASK_KEEP_FAVORITE_NEW_PARENT, newParentItem);

                            BasicDialogFragment.ask(R.string.WARNING, getString(R.string.KEEP_FAVORITE),
                                    intent).show(getSupportFragmentManager(), EXTRA_TAG_KEEP_FAVORITE);
                        } else {
                            moveAndFinish(true, newParentItem);
                        }
                    }

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException exception,
                            ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, exception, errorCode);
                        PopupUtils.hideWaiting(MoveActivity.this);
                        // A missing item gets its own message; any other error code shows the
                        // generic failure toast.
                        if (errorCode == ErrorCodeUtils.ErrorCode.ITEM_NOT_EXISTS) {
                            PopupUtils.showToast(MoveActivity.this, R.string.MOVE_FAILED_ITEM_NOT_EXISTS);
                        } else {
                            PopupUtils.showToast(MoveActivity.this, R.string.MOVE_FAILED);
                        }
                    }
                });
    }

    /***********
     * Results *
     ***********/

    @Override
    public void onDialogResult(String tag, int result, Intent intent) {
        if (tag.equals(EXTRA_TAG_KEEP_FAVORITE)) {
            // Only an OK answer keeps the favorite state; any other result code drops it.
            boolean keepFavorite = (result == RESULT_OK);
            Item newParentItem = intent.getParcelableExtra(EXTRA_ASK_KEEP_FAVORITE_NEW_PARENT);
            moveAndFinish(keepFavorite, newParentItem);
        }
    }

    private void moveAndFinish(boolean keepFavorite, Item newParentItem) {
        // After the server move succeeds, the local model is updated with the same items and both
        // parents, then the caller is told the move succeeded.
        beanService.moveItems(itemsToMove, oldParentItem, newParentItem, keepFavorite);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Retrieve sub-folders and display them.
     * @param parent folder
     */
    private void loadFolders(Item parent) {
        // The folder is pushed before the text views are updated, because both read the current
        // folder from the top of the stack.
        itemHistory.add(parent);
        updateCurrentDir();
        updateTextViewInfos();

        /* execute operation */
        operationService.cancelOperation(getFoldersOperation);
        itemsAdapter.clear();
        showLoadingView();
        getFoldersOperation = operationService.getFolders(parent.id, new BaseOperationResultListener<List<Item>>() {

            @Override
            public void operationFinished(Operation operation, List<Item> result) {
                // Sub-folders are sorted by name before they reach the adapter.
                ItemUtils.sortByName(result);
                itemsAdapter.populate(result);
                super.operationFinished(operation, result);
            }

            @Override
            public void operationTerminated(Operation operation) {
                super.operationTerminated(operation);
                // Once the listing ends, `updateEmptyView` replaces the loading view with either
                // the list or a message.
                updateEmptyView();
            }
        });
    }

    private Item getCurrentParentItem() {
        // Requires a non-empty `itemHistory`; every caller runs after `loadFolders` has pushed at
        // least one folder.
        return itemHistory.get(itemHistory.size() - 1);
    }

    private void updateCurrentDir() {
        Item parent = getCurrentParentItem();
        textViewCurrent.setText(parent.name);
    }

    private void updateTextViewInfos() {
        Item parent = getCurrentParentItem();

        if (isMoveAllowed()) {
            textViewInfos.setText(getString(R.string.MOVE_TO_X, parent.name));
        } else {
            textViewInfos.setText(R.string.MOVE_FORBIDDEN);
        }
    }

    private boolean isMoveAllowed() {
        // Compares the current folder with the parent of the first item only. E.g. items whose
        // `parentId` is 7 cannot be moved while folder 7 is shown, so `false` gives the forbidden
        // text.
        return !getCurrentParentItem().id.equals(itemsToMove.get(0).parentId);
    }

    private void showLoadingView() {
        // The empty layout is reused to show the loading text, with the list and info line hidden
        // until `updateEmptyView` runs.
        textViewMsg.setText(R.string.LOADING);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        textViewInfos.setVisibility(View.GONE);
        listViewItems.setVisibility(View.GONE);
    }

    private void updateEmptyView() {
        Item parent = getCurrentParentItem();
        // With no sub-folders the info line is hidden, so its move-to or forbidden text is shown
        // in the empty layout instead. When offline, a no-connection message takes its place.
        if (itemsAdapter.isEmpty()) {
            if (isOnline()) {
                if (isMoveAllowed()) {
                    textViewMsg.setText(getString(R.string.MOVE_TO_X, parent.name));
                } else {
                    textViewMsg.setText(getString(R.string.MOVE_FORBIDDEN));
                }
            } else {
                textViewMsg.setText(R.string.NO_CONNECTION);
            }
            linearLayoutEmpty.setVisibility(View.VISIBLE);
            textViewInfos.setVisibility(View.GONE);
            listViewItems.setVisibility(View.GONE);
        } else {
            // With sub-folders the list and the info line set by `updateTextViewInfos` become
            // visible again.
            linearLayoutEmpty.setVisibility(View.GONE);
            textViewInfos.setVisibility(View.VISIBLE);
            listViewItems.setVisibility(View.VISIBLE);
        }
    }
}
