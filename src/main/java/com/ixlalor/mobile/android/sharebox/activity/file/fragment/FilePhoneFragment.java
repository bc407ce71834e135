/*
 * Shows the contents of one folder, or the results of a search, as a phone list, and routes taps,
 * long presses and menu actions to the inherited file operations. Loads started in the base class
 * come back through onItemLoaded and onSearchLoaded. These fill the inner adapter and switch
 * between the list and a message panel for the loading, empty or offline states. A listener
 * registered with the transfer service in onViewCreated, and removed in onDestroyView, updates
 * rows for uploads into the current folder through the handler. Selection lives in the inherited
 * selectedItems set; onItemSelectionChanged starts or ends the action mode and redraws the rows to
 * match.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.PhoneFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.SearchItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingUtils;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;
import com.ixlalor.mobile.android.sharebox.utils.ListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Variant of fragment for list rendering in the main activity for phone screen
 * 
 */
public class FilePhoneFragment extends FileFragment implements PhoneFragmentInterface
{
    /**
     * When non-null, this name is shown instead of the root item's own name, both in the header
     * and through getParentName.
     */
    protected String parentRootName;
    /**
     * Optional string resource that replaces the generic empty-directory message, but only while
     * the root folder is shown.
     */
    protected Integer directoryEmptyMsg;

    /**
     * Created and registered on each onViewCreated and unregistered in onDestroyView, so a
     * destroyed view never receives upload callbacks.
     */
    private FileTransferService.SimpleOnItemUploadListener itemUploadListener;
    private ListView listViewItems;
    /**
     * Never reset to null, so it outlives a destroyed view; onViewCreated uses a null value here
     * to tell a first creation from a view recreation.
     */
    private ItemsAdapter itemsAdapter;
    private TextView textViewCurrentDir;
    private TextView textViewMsg;
    private LinearLayout linearLayoutEmpty;

    public FilePhoneFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_file, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Must run first: every later step in this method dereferences the bound views.
        bindViews();
        swipeRefreshLayout.setView(listViewItems);
        textViewCurrentDir.setBackgroundColor(getDarkCloudColor());

        bindListeners();

        trackingService.trackFilesScreen();

        // Read before initializeListViewItems creates the adapter. It is true only the first time
        // a view is built for this instance; on a recreated view the existing rows are reused and
        // initializeView is skipped.
        boolean viewCreated = itemsAdapter == null;

        // Initialise list
        initializeListViewItems();

        if (viewCreated) {
            initializeView();
        }

        initializeBackgroundServiceListener();

        // Runs after the list is attached, so a selection kept across onDestroyView can restart
        // the action mode on the new view.
        initializeSelectionActionMode();

        updateTextViewCurrentDir();
    }

    private void bindListeners()
    {
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The item is taken from the adapter by position, so the click sees the row's
                // current data even when the view has been recycled.
                final Item item = (Item) parent.getAdapter().getItem(position);
                onListViewItemsItemClick(item);
            }
        });

    }

    private void bindViews()
    {
        linearLayoutEmpty = findView(R.id.linearLayoutEmpty);
        textViewMsg = findView(R.id.textViewMsg);
        listViewItems = findView(R.id.listViewItems);
        textViewCurrentDir = findView(R.id.textViewCurrentDir);
        swipeRefreshLayout = findView(R.id.swipeRefresh);
    }

    @Override
    public void onDestroyView()
    {
        // Finishing the action mode can empty the selection through its callback. The copy is
        // restored afterwards, so the selection survives into the next view, where
        // initializeSelectionActionMode restarts the mode.
        if (mSelectionActionMode != null) {
            // copy all items
            final HashSet<Item> previouslySelectedItems = new HashSet<>(selectedItems);
            mSelectionActionMode.finish();
            // put back selected items
            selectedItems.addAll(previouslySelectedItems);
        }

        // Unregisters the upload listener before the views go away, so later upload events cannot
        // post work that touches this view.
        mOperationService.removeOnUploadItemListener(itemUploadListener);
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // The add action appears only when all three hold: no selection mode, not in a search, and
        // online.
        menu.findItem(R.id.menu_add).setVisible(mSelectionActionMode == null && !isCurrentContextSearchItem() && isOnline());
        menu.findItem(R.id.menu_search).setVisible(isOnline());
        // Sync is both hidden and disabled, so it cannot be triggered from this screen even if the
        // menu is shown by another path.
        menu.findItem(R.id.menu_launchsync).setVisible(false);
        menu.findItem(R.id.menu_launchsync).setEnabled(false);

        // Reflects the current sort type as the checked radio entry each time the menu is
        // prepared.
        switch (itemSortType) {
            case NAME:
                menu.findItem(R.id.menu_sort_name).setChecked(true);
                break;
            case DATE:
                menu.findItem(R.id.menu_sort_modification_date).setChecked(true);
                break;
            case TYPE:
                menu.findItem(R.id.menu_sort_type).setChecked(true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 13 reloads the current context; any other code
        // or a cancelled result leaves the list untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 13) {
            reloadContext(contextStack.current());
        }
    }

    /**
     * Creates and initialises the {@link ListView} for this fragment
     */
    private void initializeListViewItems()
    {
        // Only handle list refresh
        if (itemsAdapter == null) {
            // Created once per fragment instance; a later view recreation reattaches the same
            // adapter with its current rows.
            itemsAdapter = new ItemsAdapter();
        }

        listViewItems.setAdapter(itemsAdapter);

        // Handle empty directory
        if (isCurrentContextSearchItem()) {
            // The search variant shows a "no result" message, while the folder variant picks
            // between the root message and the generic empty-directory one.
            showHideSearchEmptyView();
        } else {
            showHideEmptyView();
        }

        // The long-click listener is rebound for every new list view, because the listener is held
        // by the view and not by the adapter.
        bindListViewItemsLongClick();
    }

    private void initializeSelectionActionMode()
    {
        if (selectedItems != null && !selectedItems.isEmpty()) {

            // Posted to the list's message queue, so the action mode starts after the current view
            // setup finishes instead of during onViewCreated.
            listViewItems.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onItemSelectionChanged(true);
                }
            });
        }
    }

    /**
     * Initialises the upload listener that listens to the synchronisation service evolution
     */
    private void initializeBackgroundServiceListener()
    {
        itemUploadListener = new FileTransferService.SimpleOnItemUploadListener()
        {
            @Override
            public void onItemUploadFinished(final Item uploadingItem)
            {
                ShareBoxLogger.d(this, "onItemUploadFinished");

                // Events are ignored unless the uploaded item belongs to the folder now displayed;
                // uploads into other folders have no row here.
                if (currentParentItem == null || uploadingItem == null) {
                    return;

                } else if (!currentParentItem.id.equals(uploadingItem.parentId)) {
                    return;
                }

                // Upload callbacks are not assumed to arrive on the UI thread; all view work is
                // posted to the handler.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Check if fragment not detached or destroyed
                        if (getActivity() == null || getView() == null) {
                            return;
                        }

                        // Set loaded element
                        itemsAdapter.replaceItem(uploadingItem);
                        updateItemView(uploadingItem);
                    }
                });
            }

            @Override
            public void onItemUploadStopped(final Item uploadingItem)
            {
                // Same folder filter as for a finished upload: only items whose parentId matches
                // the current folder are handled.
                if (currentParentItem == null || uploadingItem == null) {
                    return;

                } else if (!currentParentItem.id.equals(uploadingItem.parentId)) {
                    return;
                }

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Check if fragment not detached or destroyed
                        if (getActivity() == null || getView() == null) {
                            return;
                        }

                        // Remove item from list
                        itemsAdapter.removeItem(uploadingItem);
                        showHideEmptyView();
                    }
                });
            }

            private void updateItemView(Item uploadingItem)
            {
                // Returns null when the row is scrolled off screen; the adapter will bind the new
                // state when that row is next drawn.
                final View itemView = getItemView(uploadingItem);
                if (itemView == null) {
                    return;
                }

                itemsAdapter.updateView(itemView, uploadingItem);
            }

            @Override
            public void onItemUploadProgress(final Item item, final Long totalBytes, final Long bytesRead)
            {
                // Progress events outside the current folder are dropped before anything is
                // posted.
                if (currentParentItem == null || item == null) {
                    return;

                } else if (!currentParentItem.id.equals(item.parentId)) {
                    return;
                }

                // The row and its progress bar are looked up inside the runnable, so the bar
                // updated is the one currently bound to this item.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Check if fragment not detached or destroyed
                        if (getActivity() == null || getView() == null) {
                            return;
                        }

                        final View itemView = getItemView(item);
                        if (itemView == null) {
                            return;
                        }

                        final ProgressBar progressBarUpload = (ProgressBar) itemView.findViewById(R.id.progressBarUpload);

                        // Set loaded element
                        if (progressBarUpload != null) {
                            progressBarUpload.setVisibility(View.VISIBLE);
                            progressBarUpload.setIndeterminate(false);
                            // ProgressBar takes int values, so byte counts are divided down to
                            // fit. For example, 5,000,000,000 total bytes gives 5,000,000,000 /
                            // 2,147,483,647 = 2, plus 1, so scale is 3. The max becomes
                            // 1,666,666,666, and 3,000,000,000 bytes read shows as 1,000,000,000.
                            // Any file under Integer.MAX_VALUE bytes gets a scale of 1.
                            final long scale = totalBytes / Integer.MAX_VALUE + 1;
                            progressBarUpload.setMax((int) (totalBytes / scale));
                            progressBarUpload.setProgress((int) (bytesRead / scale));
                        }
                    }
                });
            }
        };

        // Add upload listener to background sync service
        mOperationService.addOnUploadItemListener(itemUploadListener);
    }

    @Override
    protected boolean backContext()
    {
        // Whatever the base class decides is returned unchanged; only the menu refresh is added.
        boolean onback = super.backContext();

        // force menu refresh when back to normal context
        requireActivity().invalidateOptionsMenu();

        return onback;
    }

    /**
     * Load items with the specified parent.
     *
     * @param parentItem the parent item
     */
    @Override
    public void loadItems(Item parentItem)
    {
        // load directory name
        textViewCurrentDir.setText(getParentName(parentItem));

        // hide empty view
        hideEmptyView();

        // clear only if parent changes
        if (!parentItem.equals(currentParentItem)) {
            itemsAdapter.clear();
        }

        // Called last, so currentParentItem still holds the previous folder for the comparison
        // above.
        super.loadItems(parentItem);
    }

    @Override
    protected void onItemLoaded(List<Item> folderItems, List<Item> fileItems, boolean complete)
    {
        // currentParentItem is used here and not a parameter, because the base class has already
        // switched to the folder being loaded.
        textViewCurrentDir.setText(getParentName(currentParentItem));

        // Update user interface
        final List<Item> items = ListUtils.join(folderItems, fileItems);

        sortItems(items);

        itemsAdapter.populate(items);

        // A partial result that is still empty shows "loading" instead of "directory empty", so
        // the empty message appears only once loading is complete.
        if (complete) {
            showHideEmptyView();
        } else if (itemsAdapter.isEmpty()) {
            showItemLoadingView();
        }

        // Runs after populate, so the item to highlight can be found in the adapter's new rows.
        highlightItemIfNecessary();
    }

    @Override
    protected void onItemSelectionChanged(boolean changed)
    {
        // The action mode exists exactly while at least one item is selected. The first selection
        // starts it, and clearing the last selection finishes it and nulls the reference.
        if (selectedItems.isEmpty()) {
            if (mSelectionActionMode != null) {
                mSelectionActionMode.finish();
                mSelectionActionMode = null;
            }

        } else {
            if (mSelectionActionMode == null) {
                mSelectionActionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(mSelectionActionModeCallback);
            }

            // setup selection mode
            mSelectionActionMode.setTitle(selectedItems != null ? "" + selectedItems.size() : "");
            // Invalidating makes the action mode callback prepare its menu again, so it can react
            // to the new selection.
            mSelectionActionMode.invalidate();
        }

        // Redraws every row, so the selected icons and the go-to buttons match the selection.
        // Callers pass false when the rows are already up to date.
        if (changed) {
            itemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSearchLoaded(List<Item> results)
    {
        // Search results replace the whole list and are not passed through sortItems here.
        itemsAdapter.populate(results);
        showHideSearchEmptyView();
    }

    @Override
    public void onSearchStart(String searchQuery)
    {
        // The header shows the query while results load.
        textViewCurrentDir.setText(getString(R.string.SEARCH_OF, searchQuery));

        itemsAdapter.clear();
        showSearchLoadingView();

        // force menu refresh
        requireActivity().invalidateOptionsMenu();

        super.onSearchStart(searchQuery);
    }

    /**
     * Checks if this item already exists on the items list
     */
    @Override
    protected boolean itemAlreadyExists(String name)
    {
        // In a search, name clashes are not checked, because the results may come from many
        // folders.
        if (isCurrentContextSearchItem()) {
            return false;
        }

        for (Item localItem : itemsAdapter.items) {
            // Case-insensitive match, so "Report.pdf" and "report.PDF" count as the same name in
            // this folder.
            if (localItem.name.toLowerCase().equals(name.toLowerCase()))
                return true;
        }

        return false;
    }

    /**
     * Updates the textView text with the name of current searches or of the current directory (depending on the
     * search mode)
     */
    private void updateTextViewCurrentDir()
    {
        if (isCurrentContextSearchItem()) {
            // In a search context, the current stack entry's user object is expected to be a
            // SearchInfo, and the cast relies on that.
            final SearchInfo searchInfo = (SearchInfo) contextStack.current().getUserObject();
            textViewCurrentDir.setText(getString(R.string.SEARCH_OF, searchInfo.searchQuery));
        } else {
            textViewCurrentDir.setText(getParentName(currentParentItem));
        }
    }

    private String getParentName(Item parentItem)
    {
        // A null parentItem yields null, unless isRoot treats it as the root and a root name is
        // set.
        if (parentRootName != null && isRoot(parentItem)) {
            return parentRootName;
        } else {
            return (parentItem != null ? parentItem.name : null);
        }
    }

    private int getDirectoryEmptyMessage()
    {
        // Uses currentParentItem, so the message follows the folder now displayed, not the one
        // being requested.
        if (directoryEmptyMsg != null && isRoot(currentParentItem)) {
            return directoryEmptyMsg;
        } else {
            return R.string.DIRECTORY_EMPTY;
        }
    }

    private void showSearchLoadingView()
    {
        textViewMsg.setText(R.string.SEARCHING);

        // The list and the message panel are toggled together, so only one of them is visible at a
        // time.
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        listViewItems.setVisibility(View.GONE);
    }

    public void showHideSearchEmptyView()
    {
        // Decided only from the adapter's rows, so it must run after populate.
        if (itemsAdapter.isEmpty()) {
            showEmptyView(R.string.SEARCH_NO_RESULT);
        } else {
            hideEmptyView();
        }
    }

    private void showItemLoadingView()
    {
        // Shares the message panel with the empty and search states; only the text differs.
        textViewMsg.setText(R.string.LOADING);

        linearLayoutEmpty.setVisibility(View.VISIBLE);
        listViewItems.setVisibility(View.GONE);
    }

    /**
     * Show or hide the empty view
     */
    public void showHideEmptyView()
    {
        // Handle empty directory
        if (itemsAdapter.isEmpty()) {
            showEmptyView(getDirectoryEmptyMessage());
        } else {
            hideEmptyView();
        }
    }

    private void hideEmptyView()
    {
        linearLayoutEmpty.setVisibility(View.GONE);
        listViewItems.setVisibility(View.VISIBLE);
    }

    private void showEmptyView(int messageResource)
    {
        // Offline, the connection message takes precedence over any empty-folder or no-result
        // message.
        if (!isOnline()) {
            textViewMsg.setText(R.string.NO_CONNECTION);
        } else {
            textViewMsg.setText(messageResource);
        }

        linearLayoutEmpty.setVisibility(View.VISIBLE);
        listViewItems.setVisibility(View.GONE);
    }

    /**
     * Called when the listViewItems content item item has been clicked
     *
     * @param item
     *            the clicked item
     */
    public void onListViewItemsItemClick(final Item item)
    {
        // In selection mode, a tap toggles the item's selection instead of opening it.
        if (mSelectionActionMode == null) {
            // Start usual onItemClick treatment
            if (item.isDir) {
                // Change the current parent item
                listViewItems.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadItems(item);
                    }
                }, getResources().getInteger(android.R.integer.config_shortAnimTime));
            } else {
                // The attempts are tried in order: play with the current list's audio items, then
                // a slideshow, then a generic open. Each next step runs only if the previous one
                // returned false.
                boolean success = play(item, ItemUtils.getAudioItems(getAllItems()));

                if (!success) {
                    if (isCurrentContextSearchItem()) {
                        final SearchInfo info = (SearchInfo) contextStack.current().getUserObject();
                        // In a search, the slideshow source is built from the search id, so it
                        // walks the search results instead of a folder.
                        success = showDiaporama(new SearchItemDiaporamaSource(item, itemSortType, info.searchId));

                    } else {
                        success = showDiaporama(new ItemDiaporamaSource(item, itemSortType));
                    }
                }

                if (!success) {
                    // If item is not an image, a video, an audio, open it
                    openItem(item);
                }
            }
        } else {
            selectOrDeselectItem(item, true);
        }
    }

    public void bindListViewItemsLongClick()
    {
        listViewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Returning true in a search consumes the long press, so results can never be
                // selected.
                if (isCurrentContextSearchItem()) {
                    return true;
                } else {
                    final Item item = itemsAdapter.getItem(position);

                    // Returning false leaves the long press unconsumed, so an item without an id
                    // never enters selection.
                    if (item.id == null) {
                        // items without id are not selectable
                        return false;
                    }

                    selectOrDeselectItem(item, true);
                    return true;
                }

            }
        });
    }

    private void bindItemGoToClick(View view, final Item item)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Go-to taps are ignored during selection mode, and the updateView code also hides
                // the button when any item is selected.
                if (mSelectionActionMode != null) {
                    return;
                }

                // Looks the parent up by the int value of parentId in parentsById and falls back
                // to the root item when it is not found there.
                Item parentItem = parentsById.get(item.parentId.intValue());
                if (parentItem == null) {
                    parentItem = beanService.getRootItem();
                }
                if (parentItem != null) {
                    // The highlight is set before loading, so onItemLoaded for the parent can
                    // scroll to and animate this item.
                    setupHighlighted(item);
                    loadItems(parentItem);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.file_fragment_menu, menu);
        // The menu is inflated before the base call, so the base class sees this fragment's
        // entries.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base class handles its own entries first; only unhandled ids reach the branches
        // below.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        int itemId = item.getItemId();
        if (itemId == R.id.menu_add_file) {
            addFile();
            return true;

        } else if (itemId == R.id.menu_add_media) {
            addMedia();
            return true;

        } else if (itemId == R.id.menu_create_folder) {
            createDirectory();
            return true;

        } else if (itemId == R.id.menu_sort_name) {
            handleSortMenu(item, ItemActionFragment.SortType.NAME);
            return true;

        } else if (itemId == R.id.menu_sort_modification_date) {
            handleSortMenu(item, ItemActionFragment.SortType.DATE);
            return true;

        } else if (itemId == R.id.menu_sort_type) {
            handleSortMenu(item, ItemActionFragment.SortType.TYPE);
            return true;

        } else {
            return false;
        }
    }

    private void handleSortMenu(MenuItem item, ItemActionFragment.SortType sortType)
    {
        // Toggles the menu entry's checked state; onPrepareOptionsMenu sets the checked entry
        // again from itemSortType.
        item.setChecked(!item.isChecked());

        // Stored before the reload, so the reload below sorts with the new type.
        itemSortType = sortType;

        // Refresh list
        if (isCurrentContextSearchItem()) {
            // Search results are requested again through the context; a folder is reloaded through
            // loadItemsFromDB.
            reloadContext(contextStack.current());
        } else {
            loadItemsFromDB(currentParentItem);
        }
        // Manage tracking menu
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemSort",
                TrackingUtils.getTrackingLabelForSortType(sortType));
    }

    protected void onMenuSync()
    {
        // Not called from onOptionsItemSelected, which has no branch for the sync entry.
        startSyncItemsService();
    }

    private boolean highlightItemIfNecessary()
    {
        if (highlightedItem != null) {
            // indexOf uses Item.equals, so the match can be a different instance that compares
            // equal.
            final int indexOf = itemsAdapter.items.indexOf(highlightedItem);
            if (indexOf >= 0) {
                // Cleared as soon as the item is found, so the scroll and animation happen once,
                // not on every later load. If the item is absent, it stays set for the next load.
                highlightedItem = null;
                listViewItems.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Posted, so the selection is applied after the list has processed the
                        // adapter's data change.
                        listViewItems.setSelection(indexOf);
                        startHighlighAnimation();
                    }
                });
                return true;

            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void selectOrDeselectAll()
    {
        final ArrayList<Item> allItems = getAllItems();

        // Compares against the list without uploading rows. When every selectable item is
        // selected, the action clears all; otherwise it replaces the selection with every
        // selectable item.
        if (selectedItems.size() == allItems.size()) {
            // when all is selected, unselect all
            selectedItems.clear();
        } else {
            selectedItems.clear();
            selectedItems.addAll(allItems);
        }
        onItemSelectionChanged(true);
    }

    @Override
    protected boolean isAllSelected()
    {
        // Uses the same count as selectOrDeselectAll, so rows still uploading never stop "all"
        // from being reached.
        return selectedItems.size() == countAllItems();
    }

    /**
     * For example, 10 rows of which 2 are uploading gives 8 selectable items.
     */
    protected int countAllItems()
    {
        int count = itemsAdapter.items.size();
        for (Item item : itemsAdapter.items) {
            if (item.localState == ItemLocalState.UPLOADING) {
                count--;
            }
        }
        return count;
    }

    protected ArrayList<Item> getAllItems()
    {
        // Works on a copy, so removing uploading items does not change the adapter's rows.
        final ArrayList<Item> allItems = new ArrayList<Item>(itemsAdapter.items);
        for (Item item : itemsAdapter.items) {
            if (item.localState == ItemLocalState.UPLOADING) {
                allItems.remove(item);
            }
        }
        return allItems;
    }

    private View getItemView(Item item)
    {
        try {
            // Only rows on screen have child views. The child index is the adapter position minus
            // the first visible position; for example, position 12 with the first visible at 10 is
            // child 2.
            final int start = listViewItems.getFirstVisiblePosition();
            final int end = listViewItems.getLastVisiblePosition();
            for (int i = start; i <= end; i++) {
                if (item.equals(listViewItems.getItemAtPosition(i))) {
                    return listViewItems.getChildAt(i - start);
                }
            }
        } catch (Exception e) {
            // in some case an exception could occurs, return null don't not matter
            ShareBoxLogger.w(this, "error while retrieving view in list", e);
        }
        return null;
    }

    private class ItemsAdapter extends BaseAdapter
    {
        /**
         * The single backing list for the rows. It is read directly by itemAlreadyExists,
         * highlightItemIfNecessary, countAllItems and getAllItems.
         */
        private List<Item> items = new ArrayList<Item>();

        public ItemsAdapter()
        {
        }

        public void clear()
        {
            items.clear();
            notifyDataSetChanged();
        }

        public void replaceItem(Item uploadingItem)
        {
            // The position is found by Item.equals, so the new instance replaces the row for the
            // same item. Nothing happens if the item is no longer listed.
            final int index = items.indexOf(uploadingItem);
            if (index >= 0) {
                Item oldItem = items.get(index);
                if (oldItem.thumbnail != null && oldItem.thumbnail.startsWith("file://") && uploadingItem != null && uploadingItem.thumbnail == null) {
                    uploadingItem.thumbnail = oldItem.thumbnail;
                }
                items.set(index, uploadingItem);
                notifyDataSetChanged();
            }
        }

        public boolean removeItem(Item item)
        {
            // The data-change notice is sent only if something was actually removed.
            boolean isRemoved = items.remove(item);
            if (isRemoved) {
                notifyDataSetChanged();
            }
            return isRemoved;
        }

        public void populate(List<Item> items)
        {
            // The rows are copied into the adapter's own list, so later changes to the caller's
            // list do not affect the adapter.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Init view
            if (convertView == null) {
                // A row is inflated only when there is no recycled view to reuse; otherwise the
                // recycled row is rebound below.
                convertView = requireActivity().getLayoutInflater().inflate(R.layout.listitem_item, parent, false);
            }

            // Update view content
            updateView(convertView, getItem(position));

            return convertView;
        }

        public void updateView(View convertView, final Item item)
        {
            // The holder is cached in the view tag, so each recycled row runs findViewById only
            // once.
            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();

            // Store holder pattern
            if (holder == null) {
                holder = new ItemViewHolder();
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
                holder.progressBarUpload = (ProgressBar) convertView.findViewById(R.id.progressBarUpload);
                holder.buttonCancel = (ImageButton) convertView.findViewById(R.id.buttonCancel);
                holder.checkBoxItem = (CheckBox) convertView.findViewById(R.id.checkBoxItem);
                holder.imageViewMultiple = (ImageView) convertView.findViewById(R.id.imageViewMultiple);
                holder.buttonGoTo = convertView.findViewById(R.id.buttonGoTo);
                holder.imageViewSyncState = (ImageView) convertView.findViewById(R.id.imageViewSyncState);
                holder.tvCreator = (TextView) convertView.findViewById(R.id.creator);
                convertView.setTag(holder);
            }

            // Cancel thumbnail download if any
            advImageLoader.cancelImageLoading(holder.imageViewIcon);
            // Reset first, because recycled rows may have shown it before. Only the file branch in
            // a search turns it back on.
            holder.buttonGoTo.setVisibility(View.GONE);

            // Manage file or directory
            if (item.isDir) {
                // A directory's detail line is hidden in search results and shown when browsing a
                // folder.
                if (isCurrentContextSearchItem())
                    holder.textViewDetail.setVisibility(View.GONE);
                else
                    holder.textViewDetail.setVisibility(View.VISIBLE);

                holder.progressBarUpload.setVisibility(View.GONE);
                holder.buttonCancel.setVisibility(View.GONE);

                // Manage item view
                holder.textViewName.setVisibility(View.VISIBLE);
                holder.imageViewMultiple.setVisibility(View.GONE);

                holder.imageViewIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.imageViewIcon.setImageResource(ItemUtils.getItemIconResource(item));

                holder.textViewDetail.setText(ItemUtils.directoryDetails(getActivity(), item));
            } else {
                holder.textViewDetail.setVisibility(View.VISIBLE);

                if (isCurrentContextSearchItem()) {
                    holder.progressBarUpload.setVisibility(View.GONE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    // The go-to button is offered only while nothing is selected.
                    holder.buttonGoTo.setVisibility(selectedItems.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // Set loading view
                    if (item.localState == ItemLocalState.UPLOADING) {
                        holder.progressBarUpload.setVisibility(View.VISIBLE);
                        holder.progressBarUpload.setProgress(0);
                        holder.buttonCancel.setVisibility(View.VISIBLE);
                        holder.textViewDetail.setVisibility(View.GONE);
                    } else {
                        holder.progressBarUpload.setVisibility(View.GONE);
                        holder.buttonCancel.setVisibility(View.GONE);
                        holder.textViewDetail.setVisibility(View.VISIBLE);
                    }
                    // The cancel listener is rebound on every bind, so a recycled button always
                    // targets the item it now shows.
                    bindItemCancelClick(holder.buttonCancel, item);
                }

                // A versioned file shows the multiple-versions marker.
                holder.imageViewMultiple.setVisibility(item.isVersioned ? View.VISIBLE : View.GONE);

                holder.textViewDetail.setText(ItemUtils.fileDetails(getActivity(), item));

                // Display file thumbnail
                advImageLoader.displayImage(item.thumbnail, item, holder.imageViewIcon, ItemUtils.getItemIconResource(item), false, true);
            }

            // Update text view
            holder.textViewName.setText(ItemUtils.colorizeFileName(getActivity(), item));

            // Update sync view
            if (item.hasSyncState() && !isCurrentContextSearchItem()) {
                holder.imageViewSyncState.setVisibility(View.VISIBLE);

                int icon = ItemUtils.getSyncStateIcon(item);
                Drawable draw = getResources().getDrawable(icon);
                // Only the synced state's icon is tinted with the cloud color. mutate() keeps the
                // tint off other users of the same drawable.
                if (item.syncState == SyncState.SYNCED) {
                    draw = DrawableCompat.wrap(draw).mutate();
                    DrawableCompat.setTint(draw, getResources().getColor(R.color.cloud));
                }
                holder.imageViewSyncState.setImageDrawable(draw);
            } else {
                holder.imageViewSyncState.setVisibility(View.GONE);
            }

            // Update creator
            if ((item.creatorIsMe == null) || (item.creatorIsMe == true) || TextUtils.isEmpty(item.creatorInitials)) {
                holder.tvCreator.setVisibility(View.GONE);
            } else {
                holder.tvCreator.setBackgroundColor(ItemUtils.getInitialsColor(item.creatorInitials));
                holder.tvCreator.setText(item.creatorInitials);
                holder.tvCreator.setVisibility(View.VISIBLE);
            }

            // Calls the fragment's method, which swaps the icon and the selected marker to match
            // the selection.
            updateItemView(convertView, item);

            // Bind item check box View
            bindItemCheck(convertView, item);

            bindItemGoToClick(holder.buttonGoTo, item);

            // Runs last, after all other row state is set.
            addOrRemoveHighlightedView((ViewGroup) convertView, item);
        }

        /**
         * Caches the child views of one row so that rebinding avoids repeated lookups.
         */
        private class ItemViewHolder
        {
            TextView textViewName;
            ImageView imageViewIcon;
            TextView textViewDetail;
            ProgressBar progressBarUpload;
            ImageButton buttonCancel;
            CheckBox checkBoxItem;
            View buttonGoTo;

            ImageView imageViewMultiple;
            ImageView imageViewSyncState;

            TextView tvCreator;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Item getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids come from the item itself and are not based on position.
            return getItem(position).id();
        }
    }

    private void updateItemView(View view, Item item)
    {
        // Both views stay in the layout. Selection is shown by scaling and fading one to full size
        // and the other to zero, not by changing their visibility.
        final View iconSelected = view.findViewById(R.id.icon_selected);
        final View imageViewIcon = view.findViewById(R.id.imageViewIcon);
        if (isItemSelected(item)) {

            iconSelected.setScaleX(1F);
            iconSelected.setScaleY(1F);
            iconSelected.setAlpha(1F);
            imageViewIcon.setScaleX(0);
            imageViewIcon.setScaleY(0);
            imageViewIcon.setAlpha(0);

        } else {

            imageViewIcon.setScaleX(1F);
            imageViewIcon.setScaleY(1F);
            imageViewIcon.setAlpha(1F);
            iconSelected.setScaleX(0);
            iconSelected.setScaleY(0);
            iconSelected.setAlpha(0);
        }
    }

}
