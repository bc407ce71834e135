/*
 * Shows the files and folders of the current directory, or the results of a search, in a two-way
 * grid, along with the options menu, multi-selection and live upload progress. Once the view
 * exists, it waits for the grid's first global layout, because the by-author adapter needs the
 * grid height to work out its row count. Only then are the adapters built and the ready callback
 * fired. Results arrive through onItemLoaded or onSearchLoaded and fill ItemsAdapter.
 * ItemsByAuthorAdapter wraps that adapter and takes its place in the grid while the sort is
 * AUTHOR. An upload listener is registered with the operation service in onViewCreated and removed
 * in onDestroyView, and it posts every UI change onto the handler.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayGridView;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.activity.TabletFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.SearchItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.adapter.TwoWayGridSectionAdapter;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemCreator;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingUtils;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;
import com.ixlalor.mobile.android.sharebox.ui.ext.CheckableFrameLayout;
import com.ixlalor.mobile.android.sharebox.ui.ext.FastImageView;
import com.ixlalor.mobile.android.sharebox.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection, context stack, current directory, sort type and handler state are used here but not
 * declared here; this class reads and updates them alongside the FileFragment superclass.
 */
public class FileTabletFragment extends FileFragment implements TabletFragmentInterface {
    /**
     * Shows either mItemsAdapter or mItemsByAuthorAdapter, picked by
     * switchFilesOrFileByAuthorAdapter; the show and hide helpers below toggle it against
     * linearLayoutEmpty.
     */
    private TwoWayGridView gridViewFiles;

    /**
     * Text inside the empty panel, set to a loading, searching, empty-directory, no-result or
     * no-connection message.
     */
    protected TextView textViewMsg;
    /**
     * Panel shown instead of the grid; each show/hide helper makes exactly one of this panel and
     * the grid visible.
     */
    private LinearLayout linearLayoutEmpty;

    /**
     * Sub text size for a regular list
     */
    private int listItemSubTextSize;

    /**
     * Sub text size for a list into a search mode
     */
    private int listItemSubTextSizeSearchMode;

    /**
     * Together with listItemItemSpacing this gives the height of one grid row, which is the
     * divisor for the author adapter's row count.
     */
    private int listItemItemHeight;

    private int listItemItemSpacing;

    /**
     * Fixed pixel width given to every newly inflated grid cell in ItemsAdapter.getView.
     */
    private int listItemItemWidth;

    /**
     * When non-null, replaces the root directory's own name in the action bar title; other
     * directories always show item.name.
     */
    protected String parentRootName;

    /**
     * String resource id shown when the root directory is empty; null means the generic
     * DIRECTORY_EMPTY message is used everywhere.
     */
    protected Integer directoryEmptyMsg;

    /**
     * Built lazily in the first global-layout callback, so it is null until the grid has been laid
     * out once. It is not cleared in onDestroyView, so a later onViewCreated finds it non-null and
     * skips initializeView.
     */
    private ItemsAdapter mItemsAdapter;

    private ItemsByAuthorAdapter mItemsByAuthorAdapter;

    /**
     * Registered in onViewCreated and removed in onDestroyView; each new view creates and
     * registers a fresh listener.
     */
    private FileTransferService.SimpleOnItemUploadListener itemUploadListener;

    /**
     * Mirrors whether selectedItems is non-empty; recomputed only in onItemSelectionChanged, and
     * read by click handlers, the menu and row binding.
     */
    protected boolean isInSelectionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dimensions come back in pixels, which is why the text sizes are later applied with
        // COMPLEX_UNIT_PX.
        Resources res = getActivity().getResources();
        listItemSubTextSizeSearchMode = res.getDimensionPixelSize(R.dimen.listItemSubTextSizeSearchMode);
        listItemSubTextSize = res.getDimensionPixelSize(R.dimen.listItemSubTextSize);
        listItemItemHeight = res.getDimensionPixelSize(R.dimen.listItemItemHeight);
        listItemItemSpacing = res.getDimensionPixelSize(R.dimen.listItemItemSpacing);
        // The thumbnail size takes the same dimension as the row height.
        thumbnailImageSize = res.getDimensionPixelSize(R.dimen.listItemItemHeight);
        listItemItemWidth = res.getDimensionPixelSize(R.dimen.listItemItemWidth);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
        // be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_file, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound first, because the grid is used right away by
        // initializeGridViewFiles.
        bindViews();
        trackingService.trackFilesScreen();

        // The ready signal is instead fired explicitly by fireOnReady inside the layout callback
        // below, after the adapters exist.
        setFireOnReadyOnResume(false);

        // A sort type is required: onPrepareOptionsMenu switches on it and the adapter choice
        // compares it to AUTHOR.
        if (itemSortType == null) {
            itemSortType = SortType.NAME;
        }

        // Evaluated now, before the layout listener creates the adapter. Checking inside the
        // Runnable would always find it non-null, so initializeView would never run.
        final boolean mustInitializeView = (mItemsAdapter == null);
        initializeGridViewFiles(new Runnable() {
            @Override
            public void run() {
                if (mustInitializeView) {
                    initializeView();
                }
                updateActivityTitle();
                // Passing true rebinds every row and restores the action mode from any selection
                // kept across view recreation.
                onItemSelectionChanged(true);
                fireOnReady();
            }
        });
        // Registered outside the layout callback, so progress events can arrive before the
        // adapters exist; the rows they look up are then simply not found.
        initializeBackgroundOperationServiceListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering keeps the service from holding this fragment's listener after its views
        // are gone.
        mOperationService.removeOnUploadItemListener(itemUploadListener);
    }

    private void bindViews() {
        gridViewFiles = (TwoWayGridView) findView(R.id.gridViewFiles);
        textViewMsg = (TextView) findView(R.id.textViewMsg);
        linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
        swipeRefreshLayout = (HackySwipeRefreshLayout) findView(R.id.swipeRefresh);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // - "Add" only if there is no selection and not in  a search context
        // and not offline
        menu.findItem(R.id.menu_add).setVisible(!isInSelectionMode && !isCurrentContextSearchItem() && isOnline());
        // - "Search" only if not offline
        menu.findItem(R.id.menu_search).setVisible(isOnline());

        // - "Sync me", always hide
        menu.findItem(R.id.menu_launchsync).setVisible(false);
        menu.findItem(R.id.menu_launchsync).setEnabled(false);

        // - Check the current sort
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
            // AUTHOR is the last case, so no break is needed.
            case AUTHOR:
                menu.findItem(R.id.menu_sort_author).setChecked(true);
        }

        // sort by authors only with the right to add options
        menu.findItem(R.id.menu_sort_author).setVisible(configuration.rightToAddOption);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at every menu item; only items it leaves unhandled
        // are matched below.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int idItem = item.getItemId();
        if (idItem == R.id.menu_add_file) {
            addFile();
            return true;
        } else if (idItem == R.id.menu_add_media) {
            addMedia();
            return true;
        } else if (idItem == R.id.menu_create_folder) {
            createDirectory();
            return true;
        } else if (idItem == R.id.menu_sort_name) {
            handleSortMenu(item, SortType.NAME);
            return true;
        } else if (idItem == R.id.menu_sort_modification_date) {
            handleSortMenu(item, SortType.DATE);
            return true;
        } else if (idItem == R.id.menu_sort_type) {
            handleSortMenu(item, SortType.TYPE);
            return true;
        } else if (idItem == R.id.menu_sort_author) {
            handleSortMenu(item, SortType.AUTHOR);
            return true;
        }
        return false;
    }

    /**
     * Toggles the tapped item's check mark, stores the new sort, then reloads. The reload re-runs
     * the search when in a search context, or reads the directory from the local database
     * otherwise; results that reach onItemLoaded or onSearchLoaded are sorted with the new type
     * and get the matching adapter.
     */
    private void handleSortMenu(MenuItem item, SortType itemSortType) {
        item.setChecked(!item.isChecked());
        this.itemSortType = itemSortType;
        if (isCurrentContextSearchItem()) {
            reloadContext(contextStack.current());
        } else {
            loadItemsFromDB(currentParentItem);
        }

        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemSort",
                TrackingUtils.getTrackingLabelForSortType(itemSortType));
    }

    /**
     * Uses a one-shot global layout listener because the grid height is 0 until layout.
     * ItemsByAuthorAdapter divides that height to get its row count, so both adapters are created
     * or refreshed here. Only then is the caller's Runnable run.
     */
    private void initializeGridViewFiles(final Runnable onLayoutFinished) {
        gridViewFiles.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // gets called after layout has been done but before display.
                        // Ensures that height and width are greater than 0.

                        // We first need to remove the listener, preventing this method
                        // to be called again.
                        gridViewFiles.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (mItemsAdapter == null) {
                            mItemsAdapter = new ItemsAdapter();
                        }

                        if (mItemsByAuthorAdapter == null) {
                            mItemsByAuthorAdapter = new ItemsByAuthorAdapter(mItemsAdapter);
                        } else {
                            // update number of rows according to grid size
                            mItemsByAuthorAdapter.updateRowCount();
                        }

                        switchFilesOrFileByAuthorAdapter();

                        if (isCurrentContextSearchItem()) {
                            showHideEmptyViewSearchMode();
                        } else {
                            showHideEmptyViewItemMode();
                        }

                        // Run last, since the Runnable calls onItemSelectionChanged, which
                        // dereferences mItemsAdapter.
                        onLayoutFinished.run();
                    }
                }
        );
    }

    /**
     * Switch between standard and by author adapter. Also makes sure that nothing happens if there's already the
     * correct adapter.
     */
    private void switchFilesOrFileByAuthorAdapter() {
        // Both adapters show the same items because the author adapter wraps mItemsAdapter; only
        // the grouping into creator sections differs.
        if (itemSortType == SortType.AUTHOR) {
            if (gridViewFiles.getAdapter() != mItemsByAuthorAdapter) {
                gridViewFiles.setAdapter(mItemsByAuthorAdapter);
            }
        } else {
            if (gridViewFiles.getAdapter() != mItemsAdapter) {
                gridViewFiles.setAdapter(mItemsAdapter);
            }
        }
    }

    private void initializeBackgroundOperationServiceListener() {
        // Callbacks arrive from the transfer service and post their UI work on the handler.
        // Started and progress events redraw the matching visible row in place. Stopped removes
        // the item from the listing. Finished replaces it and reloads the directory.
        itemUploadListener = new FileTransferService.SimpleOnItemUploadListener() {

            @Override
            public void onItemUploadProgress(final Item item, final Long max, final Long progress) {
                // update on ui thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check this fragment is visible
                        if (getActivity() == null || getView() == null) {
                            return;
                        }

                        // Null when the item belongs to another directory or its row is scrolled
                        // off screen; progress is then dropped, and the row is bound afresh when
                        // it scrolls back in.
                        View uploadingView = getUploadingView(item);
                        if (uploadingView == null) {
                            return;
                        }
                        final ProgressBar progressBarUpload = (ProgressBar) uploadingView
                                .findViewById(R.id.progressBarUpload);

                        progressBarUpload.setVisibility(View.VISIBLE);
                        progressBarUpload.setIndeterminate(false);
                        // Long values are scaled down to fit an int. Max is set before progress,
                        // and both come from the same callback.
                        final long scale = max / Integer.MAX_VALUE + 1;
                        progressBarUpload.setMax((int) (max / scale));
                        progressBarUpload.setProgress((int) (progress / scale));
                    }
                });
            }

            @Override
            public void onItemUploadStarted(final Item item) {
                // update ui
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check this fragment is visible
                        if (getActivity() == null || getView() == null) {
                            return;
                        }

                        updateView(item);
                    }
                });
            }

            @Override
            public void onItemUploadStopped(final Item uploadingItem) {
                // These checks run on the calling thread before posting, reading currentParentItem
                // as it is at callback time.
                if (currentParentItem == null || uploadingItem == null) {
                    return;
                }
                // The adapter only holds the current directory's items, so events for other
                // directories have nothing to update.
                if (!currentParentItem.id.equals(uploadingItem.parentId)) {
                    // not the same dir
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check this fragment is visible
                        if (getActivity() == null || getView() == null) {
                            return;
                        }

                        // remove item
                        mItemsAdapter.removeItem(uploadingItem);
                        // Removing the last item can leave the directory empty, so the empty view
                        // is re-evaluated.
                        showHideEmptyViewItemMode();
                    }
                });
            }

            @Override
            public void onItemUploadFinished(final Item uploadingItem) {
                if (currentParentItem == null || uploadingItem == null) {
                    return;
                }
                if (!currentParentItem.id.equals(uploadingItem.parentId)) {
                    // not the same dir
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check this fragment is visible
                        if (getActivity() == null || getView() == null) {
                            return;
                        }

                        // replace uploading by uploaded
                        mItemsAdapter.replaceItem(uploadingItem);
                        updateView(uploadingItem);

                        reloadItems();
                    }
                });
            }

            // Redraws only a row that is currently on screen, reusing the adapter's normal
            // binding.
            private void updateView(final Item item) {
                View uploadingView = getUploadingView(item);
                if (uploadingView != null) {
                    mItemsAdapter.updateView(uploadingView, item);
                }
            }

            private View getUploadingView(final Item item) {
                if (currentParentItem == null || item == null) {
                    return null;
                }

                if (!currentParentItem.id.equals(item.parentId)) {
                    // not the same dir
                    return null;
                }
                return getItemView(item);
            }
        };

        mOperationService.addOnUploadItemListener(itemUploadListener);
    }

    @Override
    protected boolean itemAlreadyExists(final String fileName) {
        if (isCurrentContextSearchItem()) {
            return false;
        }
        for (final Item item : mItemsAdapter.items) {
            if (item.name.toLowerCase().equals(fileName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean backContext() {
        // The empty view is hidden only when the stack really went back; title, menu and selection
        // action mode are refreshed in both cases.
        boolean back = super.backContext();
        if (back) {
            hideEmptyView();
        }

        updateActivityTitle();
        getActivity().invalidateOptionsMenu();
        invalidateSelectionActionMode();
        return back;
    }

    @Override
    public void loadItems(final Item directoryItem) {
        hideEmptyView();
        // Clearing only when moving to a different directory keeps the current rows on screen
        // while the same directory reloads. The null check covers loads that happen before the
        // first layout has created the adapter.
        if (!directoryItem.equals(currentParentItem) && mItemsAdapter != null) {
            mItemsAdapter.clear();
        }
        // items
        super.loadItems(directoryItem);
        invalidateSelectionActionMode();
        updateActivityTitle();
    }

    @Override
    protected void onItemSelectionChanged(boolean forceUpdateSelectionMode) {
        final boolean wasInSelectionMode = isInSelectionMode;
        isInSelectionMode = !selectedItems.isEmpty();
        if (forceUpdateSelectionMode) {
            mItemsAdapter.notifyDataSetChanged();
        } else if (wasInSelectionMode != isInSelectionMode) {
            // show or hide "go to" button
            showOrHideButtonsGoto();
        }
        if (selectedItems.isEmpty()) {
            if (mSelectionActionMode != null) {
                mSelectionActionMode.finish();
                mSelectionActionMode = null;
            }
        } else {
            if (mSelectionActionMode == null) {
                mSelectionActionMode = ((AppCompatActivity) getActivity())
                        .startSupportActionMode(mSelectionActionModeCallback);
            }
            // Use the number of selected items for the title
            mSelectionActionMode.setTitle(selectedItems != null ? ""
                    + selectedItems.size() : "");

            mSelectionActionMode.invalidate();
        }
    }

    /**
     * Applies the same go-to rule as ItemsAdapter.updateView (visible only for files in search
     * mode outside selection) to rows already on screen. Off-screen rows get it when they are
     * bound.
     */
    private void showOrHideButtonsGoto() {
        final int childCount = gridViewFiles.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View item = gridViewFiles.getChildAt(i);
            final Object holder = item.getTag();
            if (holder instanceof ItemsAdapter.FileViewHolder) {
                final ItemsAdapter.FileViewHolder fileHolder = (ItemsAdapter.FileViewHolder) holder;
                fileHolder.buttonGoTo.setVisibility(isInSelectionMode || !isCurrentContextSearchItem()
                        || fileHolder.item == null || fileHolder.item.isDir ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected void onConnectivityChange(final boolean isOnline) {
        // Connectivity only affects the selection action mode here, which is invalidated so it is
        // prepared again.
        invalidateSelectionActionMode();
    }

    @Override
    protected void onItemLoaded(final List<Item> directories, final List<Item> files, final boolean isComplete) {
        getActivity().invalidateOptionsMenu();
        updateActivityTitle();
        final List<Item> items = ListUtils.join(directories, files);
        sortItems(items);
        mItemsAdapter.populate(items);
        switchFilesOrFileByAuthorAdapter();
        if (isComplete) {
            showHideEmptyViewItemMode();
        } else if (mItemsAdapter.isEmpty()) {
            showItemLoadingView();
        }
        // Runs after populate so that indexOf searches the new items.
        highlightItemIfNecessary();
    }

    @Override
    public void onSearchStart(String query) {
        super.onSearchStart(query);
        updateActivityTitle();
        showSearchLoadingView();
        // Old rows are dropped at once so they are not shown under the "searching" message.
        mItemsAdapter.clear();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    protected void onSearchLoaded(List<Item> items) {
        // Results are split and each group sorted on its own, so every directory comes before
        // every file whatever the sort. For example, sorting by date gives the newest folder, the
        // older folders, then the newest file.
        final List<Item> directories = new ArrayList<>();
        final List<Item> files = new ArrayList<>();

        for (final Item item : items) {
            if (item.isDir) {
                directories.add(item);
            } else {
                files.add(item);
            }
        }
        sortItems(directories);
        sortItems(files);

        mItemsAdapter.populate(ListUtils.join(directories, files));
        switchFilesOrFileByAuthorAdapter();
        showHideEmptyViewSearchMode();
        updateActivityTitle();
    }

    /* Set the title in action bar according to directory/search */
    protected void updateActivityTitle() {
        if (isCurrentContextSearchItem()) {
            // In a search context the current context carries a SearchInfo, whose query goes into
            // the title.
            SearchInfo searchInfo = (SearchInfo) contextStack.current().getUserObject();
            setActionBarTitle(getString(R.string.SEARCH_OF, searchInfo.searchQuery));
        } else if (currentParentItem != null) {
            setActionBarTitle(getParentName(currentParentItem));
        }
    }

    /**
     * Root is shown as parentRootName when one is set, so different hosts can label the root their
     * own way.
     */
    private String getParentName(Item item) {
        if (parentRootName != null && isRoot(item)) {
            return parentRootName;
        }

        return item.name;
    }

    /**
     * The custom message applies only to the root; subdirectories, and the root without a custom
     * id, use DIRECTORY_EMPTY.
     */
    private int getDirectoryEmptyMessage() {
        if (directoryEmptyMsg != null && isRoot(currentParentItem)) {
            return directoryEmptyMsg;
        }

        return R.string.DIRECTORY_EMPTY;
    }

    public void showHideEmptyViewItemMode() {
        if (mItemsAdapter.isEmpty()) {
            showEmptyView(getDirectoryEmptyMessage());
        } else {
            hideEmptyView();
        }
    }

    public void showHideEmptyViewSearchMode() {
        if (mItemsAdapter.isEmpty()) {
            showEmptyView(R.string.SEARCH_NO_RESULT);
        } else {
            hideEmptyView();
        }
    }

    private void showSearchLoadingView() {
        textViewMsg.setText(R.string.SEARCHING);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the grid's size in the layout while the message panel
        // shows.
        gridViewFiles.setVisibility(View.INVISIBLE);
    }

    private void showItemLoadingView() {
        textViewMsg.setText(R.string.LOADING);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        gridViewFiles.setVisibility(View.INVISIBLE);
    }

    private void hideEmptyView() {
        linearLayoutEmpty.setVisibility(View.INVISIBLE);
        gridViewFiles.setVisibility(View.VISIBLE);
    }

    /**
     * When offline, the no-connection text replaces whatever message the caller asked for.
     */
    private void showEmptyView(int msgResId) {
        if (!isOnline()) {
            textViewMsg.setText(R.string.NO_CONNECTION);
        } else {
            textViewMsg.setText(msgResId);
        }
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        gridViewFiles.setVisibility(View.INVISIBLE);
    }

    /**
     * Add a click listener on the item views.
     * If the current item in loop is a directory ( @item.isDir is true ),
     * Add a click event:
     * If the fragment is in selection mode, on click select/deselect the item
     * Else open the directory
     * Else,if the current item in loop is a file
     * Add a click event:
     * If the fragment is in selection mode, on click select/deselect the item
     * Else if the current item is not uploaded do nothing
     * Else open the selected file.
     *
     * @param viewItem this is the view item in loop. This view contain the @item.
     * @param item     this is the current item to bind
     */
    private void bindItemClick(final View viewItem, final Item item) {
        // bound on parent
        viewItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isDir) {
                    if (isInSelectionMode) {
                        selectOrDeselectItem(item, false);
                        updateItemView(viewItem, item);
                    } else {
                        // let the pressed state show for a while before open dir
                        viewItem.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadItems(item);
                            }
                        }, getResources().getInteger(android.R.integer.config_shortAnimTime));
                    }
                } else {
                    if (isInSelectionMode) {
                        selectOrDeselectItem(item, false);
                        updateItemView(viewItem, item);
                    } else if (item.localState == null || item.localState == ItemLocalState.UPLOADED) {
                        // Tried in order: audio playback over all audio items in the listing, then
                        // a slideshow from a search or directory source, then opening the item.
                        // Each later step runs only if the earlier ones reported false.
                        boolean diaporamaPlayed = play(item, ItemUtils.getAudioItems(copyAllItems()));
                        if (!diaporamaPlayed) {
                            if (isCurrentContextSearchItem()) {
                                SearchInfo searchInfo = (SearchInfo) contextStack.current().getUserObject();
                                diaporamaPlayed = showDiaporama(new SearchItemDiaporamaSource(item, itemSortType,
                                        searchInfo.searchId));
                            } else {
                                diaporamaPlayed = showDiaporama(new ItemDiaporamaSource(item, itemSortType));
                            }
                        }
                        if (!diaporamaPlayed) {
                            openItem(item);
                        }
                    }
                }
            }
        });
    }

    /**
     * Add click listener on the icon switcher
     *
     * @param viewItem this is the item in loop. This view contain the @item.
     * @param item     this is the current item to bind
     */
    @Override
    protected void bindItemCheck(final View viewItem, final Item item) {
        // Tapping the icon toggles selection even outside selection mode. The icon and the
        // selected mark cross-fade and scale over 150 ms, then the row's checked state is updated
        // with forceIconRestore false so the animation is not overwritten by snapping the values.
        final View iconSwitcher = viewItem.findViewById(R.id.icon_switcher);
        iconSwitcher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean newSelectionState = selectOrDeselectItem(item, false);

                // ANIMATION start
                final View imageViewIcon = iconSwitcher.findViewById(R.id.imageViewIcon);
                final View selected = iconSwitcher.findViewById(R.id.icon_selected);

                if (newSelectionState) {
                    imageViewIcon.animate().alpha(0).scaleX(0).scaleY(0).setDuration(150).start();
                    selected.animate().alpha(1).scaleX(1).scaleY(1).setDuration(150).start();
                } else {
                    imageViewIcon.animate().alpha(1).scaleX(1).scaleY(1).setDuration(150).start();
                    selected.animate().alpha(0).scaleX(0).scaleY(0).setDuration(150).start();
                }
                // ANIMATION end

                updateItemView(viewItem, item, false);
            }
        });
    }

    private void updateFavoriteIndicator(final ImageView view, final Item item) {
        // Search rows never show the sync indicator; elsewhere the indicator shows only for items
        // that carry a sync state.
        if (isCurrentContextSearchItem() || !item.hasSyncState()) {
            view.setVisibility(View.GONE);
        } else {
            view.setImageResource(ItemUtils.getSyncStateIcon(item));
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add long click listener on item.
     * Returns false only for an item without id, true otherwise.
     *
     * @param viewItem this is the item in loop. This view contain the @item.
     * @param item     this is the current item to bind
     */
    private void bindItemLongClick(final View viewItem, final Item item) {
        // bound on parent
        viewItem.setOnLongClickListener(new OnLongClickListener() {
            // Returning true consumes the long press. In search mode it is consumed with no
            // effect. For an item without id it is not consumed, and nothing is selected.
            @Override
            public boolean onLongClick(View v) {
                // long click on search mode does nothing
                if (isCurrentContextSearchItem()) {
                    return true;
                } else if (item.id == null) {
                    return false;
                } else if (item.isDir) {
                    // cannot select directory when in a search
                    if (!isCurrentContextSearchItem()) {
                        selectOrDeselectItem(item, false);
                        updateItemView(viewItem, item);
                    }
                } else {
                    selectOrDeselectItem(item, false);
                    updateItemView(viewItem, item);
                }
                return true;
            }
        });
    }

    /**
     * A file's go-to button, shown in search results, opens the file's parent directory. If the
     * parent is not in parentsById, the root is used. setupHighlighted marks the item, and
     * highlightItemIfNecessary scrolls to it once the parent's items load. Taps are ignored during
     * selection mode.
     */
    private void bindItemGoToClick(final View buttonGoTo, final Item item) {
        buttonGoTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectionMode) {
                    return;
                }

                // parentsById is looked up by the int value of parentId.
                Item parent = parentsById.get(item.parentId.intValue());
                if (parent == null) {
                    // if can't find parent go to the root item
                    parent = beanService.getRootItem();
                }
                if (parent != null) {
                    // Highlight the item in the directory
                    setupHighlighted(item);

                    loadItems(parent);
                }
            }
        });

    }

    /**
     * Rebound on every bind, since rows are recycled; taps are ignored during selection mode.
     */
    private void bindItemVersionsClick(View buttonVersions, final Item item) {
        buttonVersions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectionMode) {
                    return;
                }
                showVersions(item);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 15 answered with result code 2, and request 11 answered with RESULT_OK, both
        // reload the current context.
        if ((requestCode == 15) && (resultCode == 2)) {
            reloadContext(contextStack.current());
        }

        if ((resultCode == Activity.RESULT_OK) && (requestCode == 11)) {
            reloadContext(contextStack.current());
        }
    }

    /**
     * Scroll to a view matching item referred by highlightedItem. If no view match highlightedItem, no scroll
     * is done and highlightedItem is kept for future use (it will be nullified when match is found)
     */
    private void highlightItemIfNecessary() {
        if (highlightedItem == null) {
            // nothing to do
            return;
        }
        // indexOf relies on Item.equals, so a freshly loaded copy of the highlighted item matches.
        final int indexOfInFiles = mItemsAdapter.items.indexOf(highlightedItem);
        if (indexOfInFiles >= 0) {
            // Cleared only on a match; an unmatched highlight is kept for the next load.
            highlightedItem = null;

            // using post will scroll to the match only after all matching has been done and inflated
            gridViewFiles.post(new Runnable() {
                @Override
                public void run() {
                    gridViewFiles.setSelection(indexOfInFiles);
                    startHighlighAnimation();
                }
            });
        }
    }

    /**
     * @param item Item we are looking for a view representation
     * @return A view representing the given item or null if not present
     */
    private View getItemView(Item item) {
        // Only views currently attached to the grid are scanned, so an item that is scrolled out
        // of view returns null.
        for (int i = 0; i < gridViewFiles.getChildCount(); i++) {
            final View view = gridViewFiles.getChildAt(i);
            final Object tag = view.getTag();
            if (tag instanceof ItemsAdapter.FileViewHolder) {
                if (item.equals(((ItemsAdapter.FileViewHolder) tag).item)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Select/Unselect all
     */
    @Override
    protected void selectOrDeselectAll() {
        // Acts as a toggle on counts. Example: 5 items with 1 uploading give 4 selectable items;
        // if 4 are selected, all are cleared, otherwise the selection becomes exactly those 4.
        ArrayList<Item> allItems = getAllItems();

        if (selectedItems.size() == allItems.size()) {
            // all already selected, unselect all
            selectedItems.clear();
        } else {
            // select all
            selectedItems.clear();
            selectedItems.addAll(allItems);
        }
        // update the menu items
        onItemSelectionChanged(true);
    }

    /**
     * @return true if all are selected
     */
    @Override
    protected boolean isAllSelected() {
        // Compares counts only, against the same non-uploading total that selectOrDeselectAll
        // uses.
        return selectedItems.size() == countAllItems();
    }

    /**
     * Count all the items except the uploading
     *
     * @return Return the number of item not uploading
     */
    protected int countAllItems() {
        // Example: 6 items with 2 uploading gives 6 - 2 = 4.
        int count = mItemsAdapter.items.size();
        for (final Item item : mItemsAdapter.items) {
            if (item.localState == ItemLocalState.UPLOADING) {
                // count only uploaded item
                count--;
            }
        }
        return count;
    }

    /**
     * Return the list of items except the uploading
     *
     * @return Return the list of items not uploading
     */
    private ArrayList<Item> getAllItems() {
        // Loops over one copy while removing from a second, which avoids a
        // ConcurrentModificationException.
        List<Item> allItems = copyAllItems();
        ArrayList<Item> items = new ArrayList<>(allItems);
        for (final Item item : allItems) {
            if (item.localState == ItemLocalState.UPLOADING) {
                // keep only uploaded items
                items.remove(item);
            }
        }
        return items;
    }

    /**
     * A new list, so callers may change it without touching the adapter's backing list.
     */
    protected List<Item> copyAllItems() {
        return new ArrayList<>(mItemsAdapter.items);
    }

    private void updateItemView(final View view, final Item item) {
        updateItemView(view, item, true);
    }

    /**
     * Sets the row's checked state from the selection. With forceIconRestore, it also snaps the
     * type icon and the selected mark to their final scale and alpha. That is needed on bind,
     * because a recycled row may still hold the values of a different item.
     */
    private void updateItemView(final View view, final Item item, boolean forceIconRestore) {
        final ItemsAdapter.FileViewHolder holder = (ItemsAdapter.FileViewHolder) view.getTag();
        if (isItemSelected(item)) {
            ((CheckableFrameLayout) view).setChecked(true);
            if (forceIconRestore) {
                holder.selected.setScaleX(1);
                holder.selected.setScaleY(1);
                holder.selected.setAlpha(1);
                holder.imageViewIcon.setScaleX(0);
                holder.imageViewIcon.setScaleY(0);
                holder.imageViewIcon.setAlpha(0);
            }
        } else {
            ((CheckableFrameLayout) view).setChecked(false);
            if (forceIconRestore) {
                holder.imageViewIcon.setScaleX(1);
                holder.imageViewIcon.setScaleY(1);
                holder.imageViewIcon.setAlpha(1);
                holder.selected.setScaleX(0);
                holder.selected.setScaleY(0);
                holder.selected.setAlpha(0);
            }
        }
    }

    /**
     * Holds the items shown in the grid, in display order. The by-author adapter also reads
     * through this adapter, and other code in this class reads its list directly.
     */
    private class ItemsAdapter extends BaseAdapter {
        private List<Item> items;

        public ItemsAdapter() {
            items = new ArrayList<>();
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Copies the given items into its own list, so later changes to the caller's list do not
         * affect the grid.
         */
        public void populate(List<Item> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Does not call notifyDataSetChanged; callers redraw the affected row themselves.
         */
        public void replaceItem(final Item item) {
            final int itemIndex = items.indexOf(item);
            if (itemIndex < 0) {
                return;
            }
            items.set(itemIndex, item);
        }

        public boolean removeItem(final Item item) {
            // Notifies even when nothing was removed.
            boolean removed = items.remove(item);
            notifyDataSetChanged();
            return removed;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (row == null) {
                row = inflater.inflate(R.layout.griditem_item, parent, false);
                // Only newly inflated rows get the fixed width and the grid's row height; recycled
                // rows keep the params set here earlier.
                TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams(listItemItemWidth,
                        gridViewFiles.getRowHeight());
                row.setLayoutParams(params);
                row.setBackgroundResource(R.drawable.selector_listitem_item);
            }
            updateView(row, items.get(position));
            return row;
        }

        /**
         * The holder is cached in the row tag on first bind. holder.item is set on every bind,
         * which lets getItemView and showOrHideButtonsGoto map on-screen rows back to items. A
         * null item updates only holder.item and leaves the rest of the row as it was.
         */
        public void updateView(final View row, final Item item) {
            FileViewHolder holder = (FileViewHolder) row.getTag();
            if (holder == null) {
                holder = new FileViewHolder();
                holder.textViewName = (TextView) row.findViewById(R.id.textViewName);
                holder.textViewDetail = (TextView) row.findViewById(R.id.textViewDetail);
                holder.imageViewIcon = (FastImageView) row.findViewById(R.id.imageViewIcon);
                holder.progressBarUpload = (ProgressBar) row.findViewById(R.id.progressBarUpload);
                holder.buttonCancel = (ImageButton) row.findViewById(R.id.buttonCancel);
                holder.checkBoxItem = (CheckBox) row.findViewById(R.id.checkBoxItem);
                holder.imageViewVersion = row.findViewById(R.id.imageViewVersion);
                holder.buttonGoTo = row.findViewById(R.id.buttonGoTo);
                holder.imageViewSync = (ImageView) row.findViewById(R.id.imageViewSync);
                holder.selected = row.findViewById(R.id.icon_selected);
                holder.tvCreator = (TextView) row.findViewById(R.id.creator);
                row.setTag(holder);
            }
            // relate item to view
            holder.item = item;

            // Cancelling first stops an image still loading for the row's previous item from
            // landing on this reused row.
            advImageLoader.cancelImageLoading(holder.imageViewIcon);

            if (item != null) {
                // hidden by default
                holder.buttonGoTo.setVisibility(View.GONE);
                holder.textViewName.setText(ItemUtils.colorizeFileName(getActivity(), item));

                if (item.isDir) {
                    holder.progressBarUpload.setVisibility(View.GONE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.imageViewIcon.setImageResource(ItemUtils.getItemIconResource(item));
                    // HERE only for directories
                    if (isCurrentContextSearchItem()) {
                        // do not display details for search
                        holder.textViewDetail.setVisibility(View.GONE);
                    } else {
                        holder.textViewDetail.setText(ItemUtils.directoryDetails(getActivity(), item));
                        holder.textViewDetail.setVisibility(View.VISIBLE);
                    }
                    holder.imageViewVersion.setVisibility(View.GONE);
                } else {
                    if (isCurrentContextSearchItem()) {
                        // In search results, files show the go-to button unless selection mode is
                        // on, and use the search-mode detail text size.
                        holder.buttonGoTo.setVisibility((isInSelectionMode ? View.GONE : View.VISIBLE));
                        holder.textViewDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, listItemSubTextSizeSearchMode);
                    } else {
                        holder.textViewDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, listItemSubTextSize);
                    }

                    // An uploading row starts its bar at 0; the listener's progress callbacks fill
                    // it in later.
                    if (item.localState == ItemLocalState.UPLOADING) {
                        holder.progressBarUpload.setVisibility(View.VISIBLE);
                        holder.progressBarUpload.setProgress(0);
                        holder.buttonCancel.setVisibility(View.VISIBLE);
                        holder.textViewDetail.setVisibility(View.GONE);
                        holder.imageViewVersion.setVisibility(View.GONE);
                    } else {
                        holder.progressBarUpload.setVisibility(View.GONE);
                        holder.buttonCancel.setVisibility(View.GONE);
                        // display details for files
                        holder.textViewDetail.setVisibility(View.VISIBLE);
                        holder.imageViewVersion.setVisibility(View.VISIBLE);
                        holder.textViewDetail.setText(ItemUtils.fileDetails(getActivity(), item, mDateFormat,
                                mTimeFormat));
                        // display versions button if item is versioned
                        if (item.isVersioned) {
                            holder.imageViewVersion.setVisibility(View.VISIBLE);
                            bindItemVersionsClick(holder.imageViewVersion, item);
                        } else {
                            holder.imageViewVersion.setVisibility(View.GONE);
                        }
                    }
                    advImageLoader.displayImage(item.thumbnail, item,
                                                holder.imageViewIcon,
                                                ItemUtils.getItemIconResource(item),
                                                false,
                                                true);

                    // Listeners are set again on each bind, since a recycled row must act on its
                    // new item.
                    bindItemCancelClick(holder.buttonCancel, item);
                    bindItemGoToClick(holder.buttonGoTo, item);
                }

                // The creator badge is hidden for the user's own items, when ownership is unknown,
                // or when there are no initials.
                if (item.creatorIsMe == null || item.creatorIsMe || TextUtils.isEmpty(item.creatorInitials)) {
                    holder.tvCreator.setVisibility(View.GONE);
                } else {
                    holder.tvCreator.setBackgroundColor(ItemUtils.getInitialsColor(item.creatorInitials));
                    holder.tvCreator.setText(item.creatorInitials);
                    holder.tvCreator.setVisibility(View.VISIBLE);
                }

                bindItemClick(row, item);
                bindItemLongClick(row, item);
                bindItemCheck(row, item);
                updateFavoriteIndicator(holder.imageViewSync, item);

                // Run after binding so the checked state and icon scales match the current
                // selection.
                updateItemView(row, item);
                addOrRemoveHighlightedView((ViewGroup) row, item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // An empty list yields -1; otherwise the item's own id() is used.
            if (items.isEmpty()) {
                return -1;
            } else {
                return items.get(position).id();
            }
        }

        /**
         * Cached views of one grid cell plus the item bound to it.
         */
        private class FileViewHolder {
            FastImageView imageViewIcon;
            TextView textViewName;
            TextView textViewDetail;
            ProgressBar progressBarUpload;
            ImageButton buttonCancel;
            CheckBox checkBoxItem;
            View imageViewVersion;
            View buttonGoTo;
            ImageView imageViewSync;
            View selected;
            TextView tvCreator;
            Item item;

            @Override
            public String toString() {
                return "FileViewHolder{" +
                        "item=" + item +
                        '}';
            }
        }
    }

    /**
     * Groups the wrapped adapter's items into sections by ItemCreator. The superclass handles the
     * layout and is given the number of rows that fit in the grid.
     */
    private class ItemsByAuthorAdapter extends TwoWayGridSectionAdapter<Item, ItemCreator> {

        public ItemsByAuthorAdapter(BaseAdapter wrapped) {
            // Rows that fit = grid height / (spacing + item height). For example, a 1000 px grid
            // with 20 px spacing and 180 px items gives 1000 / 200 = 5 rows. A grid not yet laid
            // out gives 0, which is why construction waits for the layout pass.
            super(wrapped, gridViewFiles.getHeight() / (listItemItemSpacing + listItemItemHeight));
        }

        public void updateRowCount() {
            // Recomputed in the layout callback when the view is recreated, since the new grid may
            // have a different height.
            mRowCount = gridViewFiles.getHeight() / (listItemItemSpacing + listItemItemHeight);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            return super.getView(position, row, parent);
        }

        @Override
        protected ItemCreator getSectionForItem(Item item) {
            // Returns null when the creator is missing or not initialized.
            if (item.creator != null && !item.creator.isNotInitialized()) {
                return item.creator;
            } else {
                return null;
            }
        }

        @Override
        protected View getSectionView(ItemCreator section, View row, ViewGroup parent) {
            // Builds an author header showing the creator's initials, a display name and the email
            // address.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            if (row == null) {
                row = inflater.inflate(R.layout.griditem_author, parent, false);
            }

            ViewHolder holder = (ViewHolder) row.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.textViewMain = (TextView) row.findViewById(R.id.textViewMain);
                holder.textViewSecond = (TextView) row.findViewById(R.id.textViewSecond);
                holder.textViewInitials = (TextView) row.findViewById(R.id.textViewInitials);
                row.setTag(holder);
            }

            holder.textViewInitials.setText(section.initials);

            // Without any name, the email becomes the main line and the second line is hidden.
            if (section.firstName == null && section.lastName == null) {
                holder.textViewMain.setText(section.email);
                holder.textViewSecond.setVisibility(View.GONE);
            } else {
                // Uses whichever name parts exist. For example, firstName "Ann" with a null
                // lastName shows "Ann", and both parts show "Ann Lee".
                holder.textViewMain.setText(section.firstName == null ? section.lastName
                        : section.lastName == null ? section.firstName
                        : section.firstName + " " + section.lastName);
                holder.textViewSecond.setText(section.email);
                holder.textViewSecond.setVisibility(View.VISIBLE);
            }

            return row;
        }

        @Override
        protected View getSpaceView(View recycled, ViewGroup parent) {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            return recycled == null ? inflater.inflate(R.layout.griditem_space, parent, false) : recycled;
        }

        private class ViewHolder {
            TextView textViewMain;
            TextView textViewSecond;
            TextView textViewInitials;
        }
    }
}
