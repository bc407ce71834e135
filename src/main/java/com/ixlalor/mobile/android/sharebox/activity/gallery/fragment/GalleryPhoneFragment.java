/*
 * Shows the phone gallery in one GridView and one MapView held by a ViewSwitcher, and swaps the
 * grid's layout and adapter to match the current context on contextStack: album list or search
 * results, items of one album, items grouped by month, items of a single month, or the map for geo
 * sorting. Loads are started through the superclass load methods. Each one first switches the
 * view, then results come back through the onXxxLoaded callbacks, which fill one of three adapters
 * and choose between the grid, a loading message and an empty message. Selection lives in the
 * inherited selectedAlbumItems, selectedAlbums and isInSelectionMode. A support ActionMode is
 * started whenever a selection becomes non-empty and finished when it empties, and finishing it
 * clears the selection. The three adapters are fields that outlive the view, so onViewCreated can
 * reuse their data instead of reloading.
 */
package com.ixlalor.mobile.android.sharebox.activity.gallery.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.activity.PhoneFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemForOneMonthDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken.ContextTokenType;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.ui.layout.AdvFlowLayout;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class GalleryPhoneFragment extends GalleryFragment implements OnMapReadyCallback, PhoneFragmentInterface {

    // Saved instance
    public static final String MAP_STATE_BUNDLE_KEY = "mapState";
    /**
     * Null until the first selection starts a mode. The selection-changed methods set it back to
     * null after finishing the mode.
     */
    protected ActionMode selectionActionMode;
    private GridView gridViewGallery;
    private TextView textViewMsg;
    private TextView textViewCurrentDir;
    private ViewSwitcher mViewSwitcher;
    /**
     * Pixel and count values in these fields are read from resources in initValues, so they can
     * differ per device configuration; switchView and the adapters rely on them being set first.
     */
    private int monthSpacing;
    private int albumnItemSpacing;
    private int albumColumnCount, albumItemColumnCount;
    private int albumItemByMonthColumnCount;
    private LinearLayout linearLayoutEmpty;
    private AlbumsAdapter albumsAdapter;
    private AlbumItemsAdapter albumItemsAdapter;
    private AlbumItemsByMonthAdapter albumItemsByMonthAdapter;
    /**
     * Drives the contextual action bar for both album and item selection. Its menu is rebuilt on
     * every invalidate() from the selection-changed methods.
     */
    private final ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // onPrepareActionMode runs again on every invalidate(). Inflating only into an empty
            // menu keeps the entries from being added twice.
            if (menu.size() == 0) {
                getActivity().getMenuInflater().inflate(R.menu.selection_menu, menu);
            }
            filterMenu(menu);
            return true;
        }

        // Most actions need the device online as well as a selection that accepts the feature.
        // Delete is offered only for album items while in selection mode. Open-with ignores
        // connectivity, and rename, select all, move, versions and sync are always hidden here.
        private void filterMenu(Menu menu) {
            menu.findItem(R.id.menu_download).setVisible(selectionAcceptDownloadFeature() && isOnline());
            menu.findItem(R.id.menu_share).setVisible(selectionAcceptShareByMailFeature() && isOnline());
            menu.findItem(R.id.menu_sharelink).setVisible(selectionAcceptShareByLinkFeature() && isOnline());
            menu.findItem(R.id.menu_sharelink_social).setVisible(selectionAcceptShareByLinkSocialFeature() && isOnline());
            menu.findItem(R.id.menu_properties).setVisible(selectionAcceptPropertiesFeature() && isOnline());
            menu.findItem(R.id.menu_delete).setVisible(isCurrentContextAlbumItem() && isInSelectionMode && isOnline());
            menu.findItem(R.id.menu_rename).setVisible(false);
            menu.findItem(R.id.menu_selectall).setVisible(false);
            menu.findItem(R.id.menu_move).setVisible(false);
            menu.findItem(R.id.menu_versions).setVisible(false);
            menu.findItem(R.id.menu_openwith).setVisible(selectionAcceptOpenWithFeature());
            menu.findItem(R.id.menu_sync).setVisible(false);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // In album or search-album context, download and properties act only on the first
            // selected album. Item lists go through ItemUtils.copy because mode.finish() below
            // runs onDestroyActionMode, which calls clearSelection on these same collections.
            switch (item.getItemId()) {
                case R.id.menu_download:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        downloadAlbum(ItemUtils.firstAlbum(selectedAlbums));
                    } else {
                        download(ItemUtils.copy(selectedAlbumItems));
                    }
                    break;
                case R.id.menu_openwith:
                    openItem(ItemUtils.first(selectedAlbumItems));
                    break;
                case R.id.menu_delete:
                    delete(ItemUtils.copy(selectedAlbumItems));
                    break;
                case R.id.menu_editphoto:
                    editPhoto(ItemUtils.first(selectedAlbumItems));
                    break;
                case R.id.menu_properties:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        properties(ItemUtils.firstAlbum(selectedAlbums));
                    } else {
                        properties(ItemUtils.first(selectedAlbumItems));
                    }
                    break;
                case R.id.menu_share:
                    // share item or album by id
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByMailIds(ItemUtils.toAlbumIds(selectedAlbums),
                                ShareByMailFileCreation.ShareByMailCreationType.ALBUM, false);
                    } else {
                        shareByMail(ItemUtils.copy(selectedAlbumItems),
                                ShareByMailFileCreation.ShareByMailCreationType.ITEM);
                    }
                    break;
                case R.id.menu_sharelink:
                    // share item or album by id
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByLink(ItemUtils.toAlbumIds(selectedAlbums), ShareByLinkOperation.ShareLinkType.ALBUM);
                    } else {
                        shareByLink(ItemUtils.toItemIds(selectedAlbumItems), ShareByLinkOperation.ShareLinkType.ITEM);
                    }
                    break;
                case R.id.menu_sharelink_social:
                    // share item or album by id
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByLinkSocial(ItemUtils.toAlbumIds(selectedAlbums), ShareByLinkOperation.ShareLinkType.ALBUM);
                    } else {
                        shareByLinkSocial(ItemUtils.toItemIds(selectedAlbumItems), ShareByLinkOperation.ShareLinkType.ITEM);
                    }
                    break;
            }
            // Close menu after selection
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reached on every path that ends the mode: after an action here, from the
            // selection-changed methods when a selection empties, from onDestroyView, and when the
            // user dismisses the bar.
            clearSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start with an empty menu; the entries are inflated
            // later in onPrepareActionMode.
            return true;
        }
    };

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onViewCreated(final @NonNull View view, Bundle savedInstanceState) {
        // Views must be bound before anything below touches them, and initValues must run before
        // switchView, which reads the column counts and spacings it sets.
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        textViewCurrentDir.setBackgroundColor(getDarkCloudColor());
        //track gallery screen
        trackingService.trackGalleryScreen();
        initValues();

        // The stored album sort decides the item sort. DATE maps to DATE and every other value
        // maps to NAME, so a stored GEO opens items sorted by name.
        albumSortType = SortType.valueOf(appPreference.albumSortType());
        itemSortType = (albumSortType == SortType.DATE) ? SortType.DATE : SortType.NAME;
        // Skip first onReady cause we fire it manually when context
        // is initialized
        setFireOnReadyOnResume(false);
        // determine data to load
        boolean needData = !isCurrentContextAlbum() ?
                // not in album list: reload unless the by-month adapter is already there
                !(isCurrentContextAlbumItemByMonth() && albumItemsByMonthAdapter != null) :
                // in album list: reload only if there is no previous adapter
                !(albumsAdapter != null);
        // Each adapter is created only once per fragment instance and kept across view
        // destruction. That is why needData, computed above, can test them for null: on a first
        // creation all three are null and data is loaded.
        if (albumsAdapter == null) {
            albumsAdapter = new AlbumsAdapter();
        }
        if (albumItemsAdapter == null) {
            albumItemsAdapter = new AlbumItemsAdapter();
        }
        if (albumItemsByMonthAdapter == null) {
            albumItemsByMonthAdapter = new AlbumItemsByMonthAdapter();
        }
        // The grid must have its adapter and column layout before the listeners and loads below
        // use it.
        switchView();
        // Only album grids react to taps here. Item cells install their own click listeners in
        // updateAlbumItemView, and month rows are disabled by isEnabled.
        gridViewGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
                // handle action on item or album when in selection mode or not
                if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                    Album album = albumsAdapter.getItem(position);
                    if (isInSelectionMode) {
                        selectOrDeselectAlbumWithViewUpdate(convertView, album);
                    } else {
                        loadAlbumItems(album);
                    }
                }
            }
        });
        // Returns true in every context, so the long press is consumed even when no album is
        // toggled.
        gridViewGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View convertView, int position, long id) {
                if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                    Album album = albumsAdapter.getItem(position);
                    selectOrDeselectAlbumWithViewUpdate(convertView, album);
                }
                return true;
            }
        });
        // The Universal Image Loader listener is built with pauseOnScroll false and pauseOnFling
        // true, so thumbnail loading pauses only while the grid is flung.
        gridViewGallery.setOnScrollListener(new PauseOnScrollListener(advImageLoader.getNative(), false, true));
        // GEO and DATE each start their own load. Any other sort goes through initializeView from
        // the superclass.
        if (needData) {
            if (albumSortType == SortType.DATE) {
                loadAlbumItemsByMonth();
            } else if (albumSortType == SortType.GEO) {
                loadAlbumItemsByGeo();
            } else {
                initializeView();
            }
        } else {
            // Data is kept, so only the empty or normal state is restored for the context that is
            // current.
            if (isCurrentContextAlbum()) {
                showHideAlbumsEmptyView();
            } else if (isCurrentContextSearchAlbum()) {
                showHideSearchEmptyView();
            } else if (isCurrentContextAlbumItemByMonth()) {
                showHideAlbumItemsByMonthEmptyView();
            } else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
                showHideAlbumItemsEmptyView();
            }
        }
        // Brings the action mode in line with the current selection. With nothing selected it
        // finishes any open mode, and it always refreshes the visible adapter.
        onAlbumItemSelectionChanged(false);
        // Fired by hand here because setFireOnReadyOnResume(false) above suppressed the automatic
        // call.
        fireOnReady();

        // Called after fireOnReady so that a selection kept across view recreation reopens its
        // action mode.
        initializeSelectionActionMode();
        updateTextViewCurrentAlbum();

        // MapView needs its lifecycle forwarded by hand. Its state is nested in its own bundle
        // under MAP_STATE_BUNDLE_KEY, and on a first creation null is passed.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle(MAP_STATE_BUNDLE_KEY) : null;
        mMapView.onCreate(mapViewSavedInstanceState);
        // onMapReady below receives the map once it is available and hands it to setupMap.
        mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        setupMap(googleMap);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMapView != null) {
            // The nested bundle starts as a copy of the fragment's outState before the map writes
            // its own state into it. It is then stored under MAP_STATE_BUNDLE_KEY for
            // onViewCreated to read back.
            Bundle mapViewSaveState = new Bundle(outState);
            mMapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle(MAP_STATE_BUNDLE_KEY, mapViewSaveState);
        }
        super.onSaveInstanceState(outState);
    }

    private void initValues() {
        Resources resources = getResources();
        this.monthSpacing = resources.getDimensionPixelSize(R.dimen.month_spacing);
        this.albumnItemSpacing = resources.getDimensionPixelSize(R.dimen.album_n_item_spacing);
        this.albumItemColumnCount = resources.getInteger(R.integer.album_item_column_count);
        this.albumColumnCount = resources.getInteger(R.integer.album_column_count);
        this.albumItemByMonthColumnCount = resources.getInteger(R.integer.album_item_bymonth_column_count);
    }

    private void bindViews() {
        linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
        textViewCurrentDir = (TextView) findView(R.id.textViewCurrentDir);
        textViewMsg = (TextView) findView(R.id.textViewMsg);
        gridViewGallery = (GridView) findView(R.id.gridViewGallery);
        mViewSwitcher = (ViewSwitcher) findView(R.id.viewSwitcher);
        mMapView = (MapView) findView(R.id.mapView);
        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipeRefresh);
    }

    /**
     * Both checks run independently, so when items and albums are both selected two runnables are
     * posted, and each starts or updates the same action mode. Posting to the grid defers them
     * until after onViewCreated has returned.
     */
    private void initializeSelectionActionMode() {
        // There are local album items or albums selected
        // Start selection mode
        if (selectedAlbumItems != null && !selectedAlbumItems.isEmpty()) {
            gridViewGallery.post(new Runnable() {
                @Override
                public void run() {
                    onAlbumItemSelectionChanged(true);
                }
            });
        }
        if (selectedAlbums != null && !selectedAlbums.isEmpty()) {
            gridViewGallery.post(new Runnable() {
                @Override
                public void run() {
                    onAlbumSelectionChanged(true);
                }
            });
        }
    }

    /**
     * An empty context stack is treated like the album list. A context matching none of the
     * branches leaves the current view unchanged.
     */
    private void switchView() {
        if ((contextStack.isEmpty() || isCurrentContextAlbum() || isCurrentContextSearchAlbum())) {
            switchToAlbums();
        } else if (isCurrentContextAlbumItemByMonth()) {
            switchToAlbumItemsByMonth();
        } else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
            switchToAlbumItems();
        } else if (isCurrentContextAlbumItemByGeo()) {
            switchToAlbumItemsByGeo();
        }
    }

    private void switchToAlbumItemsByGeo() {
        // Child 1 of the switcher is the map and child 0 is the grid; every grid mode sets 0.
        mViewSwitcher.setDisplayedChild(1);
    }

    private void switchToAlbumItems() {
        mViewSwitcher.setDisplayedChild(0);
        // When the grid currently shows another adapter, this one may still hold items from an
        // earlier album. Clearing it first keeps those items from flashing before the new load
        // arrives.
        if (gridViewGallery.getAdapter() != null && gridViewGallery.getAdapter() != albumItemsAdapter) {
            albumItemsAdapter.clear();
        }
        gridViewGallery.setNumColumns(albumItemColumnCount);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewGallery.setHorizontalSpacing(albumnItemSpacing);
        gridViewGallery.setVerticalSpacing(albumnItemSpacing);
        // setAdapter is skipped when the adapter is already set, because re-setting it would
        // rebuild every cell and reset the scroll position.
        if (gridViewGallery.getAdapter() != albumItemsAdapter) {
            gridViewGallery.setAdapter(albumItemsAdapter);
        }
    }

    private void switchToAlbums() {
        mViewSwitcher.setDisplayedChild(0);
        // Albums use albumColumnCount columns with the same spacing as album items.
        gridViewGallery.setNumColumns(albumColumnCount);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewGallery.setHorizontalSpacing(albumnItemSpacing);
        gridViewGallery.setVerticalSpacing(albumnItemSpacing);
        if (gridViewGallery.getAdapter() != albumsAdapter) {
            gridViewGallery.setAdapter(albumsAdapter);
        }
    }

    private void switchToAlbumItemsByMonth() {
        mViewSwitcher.setDisplayedChild(0);
        // The by-month grid is a single full-width column. Each row is one month holding its own
        // flow of thumbnails, so rows are separated only vertically by monthSpacing.
        gridViewGallery.setColumnWidth(GridView.AUTO_FIT);
        gridViewGallery.setNumColumns(1);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewGallery.setHorizontalSpacing(0);
        gridViewGallery.setVerticalSpacing(monthSpacing);
        if (gridViewGallery.getAdapter() != albumItemsByMonthAdapter) {
            gridViewGallery.setAdapter(albumItemsByMonthAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Finish SelectionActionMode to destroy it correctly
        // Backup away selected elements, finish mode and
        // restore selected elements
        if (selectionActionMode != null) {
            // The sets are copied before finish() because finishing runs onDestroyActionMode,
            // which clears the live selection.
            HashSet<Item> backupAlbumItems = new HashSet<>(selectedAlbumItems);
            HashSet<Album> backupAlbums = new HashSet<>(selectedAlbums);
            // selection will be cleared in onDestroyActionMode
            selectionActionMode.finish();
            selectedAlbumItems.addAll(backupAlbumItems);
            selectedAlbums.addAll(backupAlbums);
            // Recomputed from the restored sets, so the next onViewCreated can reopen selection
            // mode through initializeSelectionActionMode.
            isInSelectionMode = !selectedAlbumItems.isEmpty() || !selectedAlbums.isEmpty();
        }
    }

    @Override
    protected void onAlbumItemLoaded(List<Item> items, boolean done) {
        // Items arrive in batches. The loading message is shown only while nothing is displayable,
        // and once done is true the empty view decides. A partial batch that still leaves the
        // adapter non-empty changes no visibility.
        super.onAlbumItemLoaded(items, done);
        // Sorted by the current itemSortType before populate, which replaces the adapter contents
        // with this list.
        sortItems(items);
        albumItemsAdapter.populate(items);
        if (done) {
            showHideAlbumItemsEmptyView();
        } else if (albumItemsAdapter.isEmpty()) {
            showLoadingView(R.string.LOADING);
        }
    }

    @Override
    protected void onAlbumItemsByMonthLoaded(List<AlbumItemsByMonth> byMonths, boolean done) {
        super.onAlbumItemsByMonthLoaded(byMonths, done);
        // populate replaces all months and drops the cached MonthAdapter objects, so each month
        // row is rebuilt from the new data.
        albumItemsByMonthAdapter.populate(byMonths);
        if (done) {
            showHideAlbumItemsByMonthEmptyView();
        } else if (albumItemsByMonthAdapter.isEmpty()) {
            showLoadingView(R.string.LOADING);
        }
    }

    @Override
    protected void onAlbumItemSelectionChanged(boolean updateOnly) {
        // The updateOnly flag is only passed on; this override always finishes or updates the mode
        // from the current selection size.
        super.onAlbumItemSelectionChanged(updateOnly);
        if (selectedAlbumItems.isEmpty()) {
            // finish selection
            if (selectionActionMode != null) {
                selectionActionMode.finish();
                selectionActionMode = null;
            }
        } else {
            // Initialize action mode
            if (selectionActionMode == null) {
                selectionActionMode = getActionBarActivity().startSupportActionMode(selectionActionModeCallback);
            }
            // The title is the selection count as text, for example "3" for three selected items.
            selectionActionMode.setTitle(selectedAlbumItems != null ? "" + selectedAlbumItems.size() : "");
            // update list of after selection change
            selectionActionMode.invalidate();
        }
        // Only the adapter on screen is refreshed so the check marks redraw. In by-month mode that
        // is the outer adapter, whose rows rebind their cached month adapters.
        if (isCurrentContextAlbumItemByMonth()) {
            albumItemsByMonthAdapter.notifyDataSetChanged();
        } else {
            albumItemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onAlbumSelectionChanged(boolean initial) {
        // Same logic as the item version above, driven by selectedAlbums and refreshing only the
        // albums grid.
        if (selectedAlbums.isEmpty()) {
            // finish selection
            if (selectionActionMode != null) {
                selectionActionMode.finish();
                selectionActionMode = null;
            }
        } else {
            // Initialize action mode
            if (selectionActionMode == null) {
                selectionActionMode = getActionBarActivity().startSupportActionMode(selectionActionModeCallback);
            }
            selectionActionMode.setTitle(selectedAlbums != null ? "" + selectedAlbums.size() : "");
            // update list after selection change
            selectionActionMode.invalidate();
        }
        albumsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchStart(String query) {
        // The old albums are cleared and the loading message shown before super starts the search,
        // so stale results never appear under the new query. The title is updated last, once super
        // has returned, because it reads the current context.
        getActivity().invalidateOptionsMenu();
        albumsAdapter.clear();
        switchToAlbums();
        showLoadingView(R.string.SEARCHING);
        super.onSearchStart(query);
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void onSearchLoaded(List<Album> albums) {
        // Search results arrive in one call without a done flag, so the empty check runs right
        // after populate.
        getActivity().invalidateOptionsMenu();
        switchToAlbums();
        albumsAdapter.populate(albums);
        showHideSearchEmptyView();
    }

    @Override
    protected void onAlbumLoaded(List<Album> data, boolean done) {
        // Albums are sorted before populate. As with items, only a finished load may show the "no
        // album" message.
        super.onAlbumLoaded(data, done);
        // sort data
        sortAlbums(data);
        albumsAdapter.populate(data);
        if (done) {
            showHideEmptyView();
        } else if (albumsAdapter.isEmpty()) {
            showLoadingView(R.string.LOADING);
        }
    }

    /*
     * Menus
     * 
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     * android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Sorting is hidden for search results, and the filter submenu appears only in the plain
        // album context.
        menu.findItem(R.id.menu_sort).setVisible(!isCurrentContextSearchAlbum());
        // hide filter
        menu.findItem(R.id.menu_filter).setVisible(isCurrentContextAlbum());

        // Only the ALBUM_ITEM context counts as "in item". The by-month and one-month contexts get
        // the album sort entries, so in by-month mode the photo-date entry is the one shown and
        // checked.
        boolean isInItem = isCurrentContextAlbumItem();
        // sort
        // albums
        menu.findItem(R.id.menu_sort_album_name).setVisible(!isInItem);
        menu.findItem(R.id.menu_sort_photo_date).setVisible(!isInItem);
        // album item
        menu.findItem(R.id.menu_sort_name).setVisible(isInItem);
        menu.findItem(R.id.menu_sort_modification_date).setVisible(isInItem);
        menu.findItem(R.id.menu_sort_type).setVisible(isInItem);

        if (isInItem) {
            // Initialize sort properly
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
                default:
                    break;
            }
        } else {
            // Initialize sort properly
            switch (albumSortType) {
                case NAME:
                    menu.findItem(R.id.menu_sort_album_name).setChecked(true);
                    break;
                case DATE:
                    menu.findItem(R.id.menu_sort_photo_date).setChecked(true);
                    break;
                case GEO:
                    menu.findItem(R.id.menu_sort_geo).setChecked(true);
                    break;
                default:
                    break;
            }
            // Init filters
            menu.findItem(R.id.menu_filter_smallpics).setChecked(appPreference.hideSmallPics());
            menu.findItem(R.id.menu_filter_smallalbum).setChecked(appPreference.hideSmallAlbums());
            menu.findItem(R.id.menu_filter_bytypepics).setChecked(appPreference.hideByTypePics());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // First check super
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle gallery specific menu items
        int itemId = item.getItemId();
        if (itemId == R.id.menu_sort_name) {
            handleItemSortMenu(item, SortType.NAME);
            return true;
        } else if (itemId == R.id.menu_sort_modification_date) {
            handleItemSortMenu(item, SortType.DATE);
            return true;
        } else if (itemId == R.id.menu_sort_type) {
            handleItemSortMenu(item, SortType.TYPE);
            return true;
        } else if (itemId == R.id.menu_sort_album_name) {
            handleAlbumSortMenu(item, SortType.NAME);
            return true;
        } else if (itemId == R.id.menu_sort_photo_date) {
            handleAlbumSortMenu(item, SortType.DATE);
            return true;
        } else if (itemId == R.id.menu_sort_geo) {
            handleAlbumSortMenu(item, SortType.GEO);
            return true;
        } else if (itemId == R.id.menu_filter_smallalbum) {
            // The preference receives the negation of the current check state, and
            // handleAlbumFilterMenu then flips the check. Both end at the same value: a checked
            // item stores false and becomes unchecked.
            appPreference.putHideSmallAlbums(!item.isChecked());
            handleAlbumFilterMenu(item);
            return true;
        } else if (itemId == R.id.menu_filter_smallpics) {
            appPreference.putHideSmallPics(!item.isChecked());
            handleAlbumFilterMenu(item);
            return true;
        } else if (itemId == R.id.menu_filter_bytypepics) {
            appPreference.putHideByTypePics(!item.isChecked());
            handleAlbumFilterMenu(item);
            return true;
        }
        return false;
    }

    /**
     * Cached albums are cleared so the reload applies the new filter. In the album-item context
     * the current token is reloaded in place. Otherwise it is taken off the stack with removeLast
     * and handed to loadContext.
     */
    private void handleAlbumFilterMenu(MenuItem item) {
        // Clear beans
        beanService.clearAlbums();
        // update selected menu
        item.setChecked(!item.isChecked());
        // reload
        if (isCurrentContextAlbumItem()) {
            loadContext(contextStack.current());
        } else {
            loadContext(contextStack.removeLast());
        }
    }

    /**
     * The item sort is kept only in memory, unlike the album sort. Only ALBUM_ITEM and
     * ALBUM_ITEM_FOR_ONE_MONTH contexts reload; in others the new value takes effect on the next
     * item load.
     */
    private void handleItemSortMenu(MenuItem item, SortType sortType) {
        // update selected menu
        item.setChecked(!item.isChecked());
        // handle sort
        itemSortType = sortType;
        ContextTokenType currentType = contextStack.currentType();
        if (currentType == ContextTokenType.ALBUM_ITEM) {
            // The user object of an ALBUM_ITEM token is its Album. A one-month token holds the
            // month date string used below.
            loadAlbumItemsFromDB((Album) contextStack.current().getUserObject(), true, null);
        } else if (currentType == ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH) {
            // reload album item with the new sort
            loadAlbumItemsForOneMonth((String) contextStack.current().getUserObject());
        }
    }

    /**
     * The album sort is stored by enum name, so SortType.valueOf in onViewCreated can read it back
     * on the next view creation.
     */
    private void handleAlbumSortMenu(MenuItem item, SortType sortType) {
        // update selected menu
        item.setChecked(!item.isChecked());
        // handle sort
        albumSortType = sortType;
        appPreference.putAlbumSortType(albumSortType.name());
        // A search keeps its results context and is simply reloaded with the new sort.
        if (isCurrentContextSearchAlbum()) {
            loadContext(contextStack.current());
        } else {
            // NAME, TYPE and AUTHOR all show the album grid. DATE also forces the item sort to
            // DATE, matching how onViewCreated derives itemSortType, and GEO switches to the map.
            switch (albumSortType) {
                case NAME:
                case TYPE:
                case AUTHOR:
                    loadAlbums();
                    break;
                case DATE:
                    itemSortType = SortType.DATE;
                    loadAlbumItemsByMonth();
                    break;
                case GEO:
                    loadAlbumItemsByGeo();
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * LOADING METHODS
     */

    @Override
    protected void loadAlbums() {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the sort and filter
        // entries match the new context.
        getActivity().invalidateOptionsMenu();
        switchToAlbums();
        // do not display no albums until loading had finished
        hideEmptyView();
        super.loadAlbums();
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void loadAlbumItems(Album album) {
        // The grid is switched to items before super starts the load, so results reach an adapter
        // that is already on screen.
        getActivity().invalidateOptionsMenu();
        switchToAlbumItems();
        // do not display no albums until loading had finished
        hideEmptyView();
        super.loadAlbumItems(album);
        // update title
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void loadAlbumItemsForOneMonth(String date) {
        getActivity().invalidateOptionsMenu();
        switchToAlbumItems();
        // Unlike loadAlbumItems, this shows the loading message at once instead of just hiding the
        // empty view.
        showLoadingView(R.string.LOADING);
        super.loadAlbumItemsForOneMonth(date);
        // update title
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void loadAlbumItemsByMonth() {
        getActivity().invalidateOptionsMenu();
        switchToAlbumItemsByMonth();
        // Clearing first keeps the adapter empty, so onAlbumItemsByMonthLoaded keeps the loading
        // message until months arrive.
        albumItemsByMonthAdapter.clear();
        showLoadingView(R.string.LOADING);
        super.loadAlbumItemsByMonth();
        updateTextViewCurrentAlbum();
    }

    @Override
    protected void loadAlbumItemsByGeo() {
        // Only the map is shown for geo mode; the options menu and the empty view are left as they
        // are.
        switchToAlbumItemsByGeo();
        super.loadAlbumItemsByGeo();
        updateTextViewCurrentAlbum();
    }

    private void updateTextViewCurrentAlbum() {
        // Search is checked first, and each branch casts the token's user object by context:
        // SearchInfo for search, Album for album items, a month date String for a single month.
        // The by-month, album, empty and geo contexts all show the gallery root title.
        if (isCurrentContextSearchAlbum()) {
            SearchInfo searchInfo = (SearchInfo) contextStack.current().getUserObject();
            textViewCurrentDir.setText(getString(R.string.SEARCH_OF, searchInfo.searchQuery));
        } else if (isCurrentContextAlbumItemByMonth() || isCurrentContextAlbum() || contextStack.isEmpty() || isCurrentContextAlbumItemByGeo()) {
            textViewCurrentDir.setText(R.string.GALLERY_ROOT);
        } else if (isCurrentContextAlbumItem()) {
            textViewCurrentDir.setText(((Album) contextStack.current().getUserObject()).name);
        } else if (isCurrentContextAlbumItemForOneMonth()) {
            String date = (String) contextStack.current().getUserObject();
            textViewCurrentDir.setText(FormatUtils.formatMonthYear(date));
        }
    }

    /**
     * Each showHide method checks the adapter behind its context and picks a message. The by-month
     * case also reports NO_ALBUM rather than ALBUM_EMPTY.
     */
    private void showHideSearchEmptyView() {
        if (albumsAdapter.isEmpty()) {
            showEmptyView(R.string.SEARCH_NO_RESULT);
        } else {
            hideEmptyView();
        }
    }

    private void showHideEmptyView() {
        if (albumsAdapter.isEmpty()) {
            showEmptyView(R.string.NO_ALBUM);
        } else {
            hideEmptyView();
        }
    }

    private void showHideAlbumsEmptyView() {
        if (albumsAdapter.isEmpty()) {
            showEmptyView(R.string.NO_ALBUM);
        } else {
            hideEmptyView();
        }
    }

    private void showHideAlbumItemsEmptyView() {
        if (albumItemsAdapter.isEmpty()) {
            showEmptyView(R.string.ALBUM_EMPTY);
        } else {
            hideEmptyView();
        }
    }

    private void showHideAlbumItemsByMonthEmptyView() {
        if (albumItemsByMonthAdapter.isEmpty()) {
            showEmptyView(R.string.NO_ALBUM);
        } else {
            hideEmptyView();
        }
    }

    /**
     * The grid and the empty message share the same space, so one is always hidden when the other
     * is shown.
     */
    private void hideEmptyView() {
        linearLayoutEmpty.setVisibility(View.GONE);
        gridViewGallery.setVisibility(View.VISIBLE);
    }

    private void showEmptyView(int message) {
        // When offline, the no-connection text replaces whatever message was asked for. The
        // loading view below does not check connectivity.
        if (!isOnline()) {
            textViewMsg.setText(R.string.NO_CONNECTION);
        } else {
            textViewMsg.setText(message);
        }
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        gridViewGallery.setVisibility(View.GONE);
    }

    private void showLoadingView(int message) {
        textViewMsg.setText(message);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        gridViewGallery.setVisibility(View.GONE);
    }

    /**
     * 
     * @return list of loaded items in album by month, empty list if none.
     */
    private List<Item> getAllAlbumItemsByMonth() {
        // Items are joined in month order, so months holding three and two items give a list of
        // five.
        ArrayList<Item> allItems = new ArrayList<>();
        for (AlbumItemsByMonth byMonth : albumItemsByMonthAdapter.albumItemsByMonths) {
            allItems.addAll(byMonth.items);
        }
        return allItems;
    }

    private List<Item> getAllAlbumItems() {
        // Returns the adapter's own list rather than a copy; a later populate or clear changes
        // what callers hold. The one-month diaporama source is built from it.
        return albumItemsAdapter.albumItems;
    }

    private List<Album> getAllAlbums() {
        return albumsAdapter.albums;
    }

    /**
     * Binds one thumbnail cell for both AlbumItemsAdapter, which passes a null month, and
     * MonthAdapter, which passes its month. Views are recycled, so every call rebinds the
     * selection state, background, image and listeners for the current item.
     */
    private void updateAlbumItemView(final Item albumItem, final View convertView, final AlbumItemsByMonth albumItemsByMonth) {
        // Fetch from tag
        AlbumItemViewHolder viewHolder = (AlbumItemViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new AlbumItemViewHolder();
            viewHolder.imageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
            viewHolder.textViewIsVideo = convertView.findViewById(R.id.textViewIsVideo);
            convertView.setTag(viewHolder);
        }
        // Cancelling first keeps a load started for a previous item from landing in this recycled
        // cell.
        advImageLoader.cancelImageLoading(viewHolder.imageViewThumbnail);
        if (albumItem != null) {
            // The video badge shows only for items whose type resolves to VIDEO.
            viewHolder.textViewIsVideo.setVisibility(ItemUtils.getItemType(albumItem) == ItemUtils.ItemMimeType.VIDEO ? View.VISIBLE : View.GONE);
            boolean isSelected = isAlbumItemSelected(albumItem);
            ((Checkable) convertView).setChecked(isSelected);
            // The old drawable is dropped and the predominant color, or grey, fills the cell until
            // the new thumbnail loads.
            viewHolder.imageViewThumbnail.setImageDrawable(null);
            if (albumItem.predominantColor != null) {
                convertView.setBackgroundColor(ItemUtils.getPredominantColor(albumItem));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.grey));
            }
            advImageLoader.displayImage(albumItem.mediumThumbnail, albumItem, viewHolder.imageViewThumbnail,
                    0, true, true);
            // Handle selection
            convertView.setOnClickListener(new View.OnClickListener() {

                // The listener captures this item, so it is replaced on every bind to stay tied to
                // the item shown. Outside selection mode the diaporama source depends on the
                // context. The by-month branch needs the month, so a cell bound with a null month
                // does nothing on tap in that context.
                @Override
                public void onClick(View v) {
                    // check if we are in selection mode or not
                    if (isInSelectionMode) {
                        // handle selection by item album
                        selectOrDeselectAlbumItemWithViewUpdate(convertView, albumItem);
                    }
                    // handle navigation by item album
                    else {
                        // open Item in diaporama
                        if (isCurrentContextAlbumItem()) {
                            showDiaporama(new ItemDiaporamaSource(albumItem, itemSortType));
                        } else if (isCurrentContextAlbumItemForOneMonth()) {
                            showDiaporama(new StaticItemDiaporamaSource(albumItem, getAllAlbumItems(), itemSortType));
                        } else if (isCurrentContextAlbumItemByMonth() && albumItemsByMonth != null) {
                            showDiaporama(new ItemForOneMonthDiaporamaSource(albumItem, albumItemsByMonth.date,
                                    albumItemsByMonth.items,
                                    albumItemsByMonth.hasMore));
                        }
                    }
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                // A long press toggles selection even outside selection mode, which is how
                // selection starts on items.
                @Override
                public boolean onLongClick(View v) {
                    // handle selection when long click
                    selectOrDeselectAlbumItemWithViewUpdate(convertView, albumItem);
                    return true;
                }
            });
        }
    }

    /**
     * Adapts one month's items for that month's flow layout. When the month has more items than
     * were loaded, a trailing "more" cell is appended. For eight items with hasMore, getCount is 9
     * and position 8 is the more cell.
     */
    private class MonthAdapter extends BaseAdapter {

        private final AlbumItemsByMonth albumItemsByMonth;
        private static final int ALBUMITEM = 0;
        private static final int ALBUMITEM_MORE = 1;

        public MonthAdapter(AlbumItemsByMonth albumItemsByMonth) {
            this.albumItemsByMonth = albumItemsByMonth;
        }

        @Override
        public int getCount() {
            return this.albumItemsByMonth.items.size() + (albumItemsByMonth.hasMore ? 1 : 0);
        }

        @Override
        public Item getItem(int position) {
            // The more cell has no real item, so a blank Item is returned for it. getView needs a
            // non-null item to reach its switch. At position 8 of nine cells, 8 + 1 >= 9 selects
            // the blank item.
            if (!albumItemsByMonth.hasMore) {
                return albumItemsByMonth.items.get(position);
            } else if (position + 1 >= getCount()) {
                return new Item();
            }
            return albumItemsByMonth.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id();
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same last-position test as getItem, so the blank item and the more type
            // always fall on the same cell.
            if (albumItemsByMonth.hasMore && position + 1 >= getCount()) {
                return ALBUMITEM_MORE;
            }
            return ALBUMITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            int type = getItemViewType(position);
            // init view
            if (convertView == null) {
                // A recycled convertView is used as is, so this relies on it having been inflated
                // for the same type.
                switch (type) {
                    case ALBUMITEM:
                        convertView = inflater.inflate(R.layout.griditem_albumitem2, parent, false);
                        break;
                    case ALBUMITEM_MORE:
                        convertView = inflater.inflate(R.layout.griditem_albumitem_more, parent, false);
                        break;
                }
            }
            Item item = getItem(position);
            if (item != null) {
                switch (type) {
                    case ALBUMITEM:
                        updateAlbumItemView(item, convertView, albumItemsByMonth);
                        break;
                    case ALBUMITEM_MORE:
                        // Fetch from tag
                        ViewHolder holder = (ViewHolder) convertView.getTag();
                        if (holder == null) {
                            holder = new ViewHolder();
                            holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
                            convertView.setTag(holder);
                        }
                        // Shows the hidden count with a plus sign; twelve hidden items read "+12".
                        holder.textViewCount.setText("+" + albumItemsByMonth.hiddenItemsCount);
                        convertView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Tapping the more cell opens the single-month view for this
                                // month's date.
                                loadAlbumItemsForOneMonth(albumItemsByMonth.date);
                            }
                        });
                        break;
                }
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Reports two types, ALBUMITEM and ALBUMITEM_MORE.
            return 2;
        }

        private class ViewHolder {

            TextView textViewCount;
        }
    }

    /**
     * Outer adapter of the by-month grid, one row per month. It keeps one MonthAdapter per
     * position in monthAdapters, so a row shown again reuses its inner adapter instead of building
     * a new one.
     */
    private class AlbumItemsByMonthAdapter extends BaseAdapter {

        private List<AlbumItemsByMonth> albumItemsByMonths = new ArrayList<>();
        private MonthAdapter[] monthAdapters;

        public AlbumItemsByMonthAdapter() {
        }

        public void populate(List<AlbumItemsByMonth> data) {
            albumItemsByMonths.clear();
            // The cache is resized to the new month count and starts empty, so adapters built for
            // old data are never reused at shifted positions.
            monthAdapters = new MonthAdapter[data.size()];
            albumItemsByMonths.addAll(data);
            notifyDataSetChanged();
        }

        public void clear() {
            albumItemsByMonths.clear();
            // After clear getCount is 0, so getView is not asked for any position until populate
            // sizes the array again.
            monthAdapters = null;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return albumItemsByMonths.size();
        }

        @Override
        public AlbumItemsByMonth getItem(int position) {
            return albumItemsByMonths.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A month's id is the hash of its date string.
            return getItem(position).date.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // init view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.griditem_month, parent, false);
                // Calculate size of item to be square
                int columnWidth = UIUtils.getGridViewColumnWidth(gridViewGallery);
                AdvFlowLayout flowLayoutItems = (AdvFlowLayout) convertView.findViewById(R.id.flowLayoutItems);
                int itemSize = (columnWidth - albumnItemSpacing * (albumItemByMonthColumnCount - 1)) / albumItemByMonthColumnCount;
                flowLayoutItems.setLineHeight(itemSize);
                flowLayoutItems.setColumnWidth(itemSize);
                flowLayoutItems.setOrientation(LinearLayout.HORIZONTAL);
            }
            // Fetch from tag
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.flowLayoutItems = (AdvFlowLayout) convertView
                        .findViewById(R.id.flowLayoutItems);
                holder.textViewMonth = (TextView) convertView
                        .findViewById(R.id.textViewMonth);
                convertView.setTag(holder);
            }
            AlbumItemsByMonth albumItemsByMonth = getItem(position);
            if (albumItemsByMonth != null) {
                // Reuse or create the adapter for this month
                MonthAdapter monthAdapter = monthAdapters[position];
                if (monthAdapter == null) {
                    monthAdapter = new MonthAdapter(albumItemsByMonth);
                    monthAdapters[position] = monthAdapter;
                }
                holder.flowLayoutItems.setAdapter(monthAdapter);
                holder.textViewMonth.setText(FormatUtils.formatMonthYear(albumItemsByMonth.date));
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        private class ViewHolder {

            AdvFlowLayout flowLayoutItems;
            TextView textViewMonth;

        }
    }

    /**
     * Flat list of items for an album or a single month. Each cell is bound through
     * updateAlbumItemView with no month.
     */
    private class AlbumItemsAdapter extends BaseAdapter {

        private List<Item> albumItems = new ArrayList<>();

        public AlbumItemsAdapter() {
        }

        public void clear() {
            albumItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Replaces the contents rather than appending, so each loaded batch must carry the full
         * list so far.
         */
        void populate(Collection<Item> data) {
            albumItems.clear();
            albumItems.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // init view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.griditem_albumitem2, parent, false);
                // Calculate size of item to be square
                int columnWidth = UIUtils.getGridViewColumnWidth(gridViewGallery);
                // force square size
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columnWidth));
            }
            updateAlbumItemView(albumItems.get(position), convertView, null);
            return convertView;
        }

        @Override
        public int getCount() {
            return albumItems.size();
        }

        @Override
        public Item getItem(int position) {
            return albumItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            Item item = getItem(position);
            // Uses the local id when there is one, otherwise the position; an item with no local
            // id at position 4 gets id 4.
            return item.localId != null ? item.localId.intValue() : position;
        }
    }

    /**
     * Stored in each item cell's tag by updateAlbumItemView, so child views are looked up only
     * once per cell.
     */
    private class AlbumItemViewHolder {

        ImageView imageViewThumbnail;
        View textViewIsVideo;
    }

    /**
     * Albums for the album list and for search results. Cells show the name, image and video
     * counts, a thumbnail, the selection state and an unread banner.
     */
    private class AlbumsAdapter extends BaseAdapter {

        private List<Album> albums = new ArrayList<>();

        public AlbumsAdapter() {
        }

        public void clear() {
            albums.clear();
            notifyDataSetChanged();
        }

        void populate(Collection<Album> data) {
            albums.clear();
            albums.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            // init view
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.griditem_album2, parent, false);
                // Calculate size of item to be square
                int columnWidth = UIUtils.getGridViewColumnWidth(gridViewGallery);
                // force square size
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columnWidth));
            }

            // Fetch from tag
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.imageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewImageCount = (TextView) convertView.findViewById(R.id.textViewImageCount);
                holder.textViewVideoCount = (TextView) convertView.findViewById(R.id.textViewVideoCount);
                holder.viewBannerOverlay = convertView.findViewById(R.id.viewBannerOverlay);
                convertView.setTag(holder);
            }
            // Cancels any thumbnail load still pending for this recycled cell before it is
            // rebound.
            advImageLoader.cancelImageLoading(holder.imageViewThumbnail);
            Album album = albums.get(position);
            if (album != null) {
                holder.textViewName.setText(album.name);

                // A count that is null or zero hides its label instead of showing 0.
                if (album.imageCount != null && album.imageCount > 0) {
                    holder.textViewImageCount.setVisibility(View.VISIBLE);
                    holder.textViewImageCount.setText("" + album.imageCount);
                } else {
                    holder.textViewImageCount.setVisibility(View.GONE);
                }
                if (album.videoCount != null && album.videoCount > 0) {
                    holder.textViewVideoCount.setVisibility(View.VISIBLE);
                    holder.textViewVideoCount.setText("" + album.videoCount);
                } else {
                    holder.textViewVideoCount.setVisibility(View.GONE);
                }
                holder.imageViewThumbnail.setImageDrawable(null);
                if (album.predominantColor != null) {
                    convertView.setBackgroundColor(ItemUtils.getPredominantColor(album));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.grey));
                }
                // The album grid uses the medium-large thumbnail, while item cells use the medium
                // one.
                advImageLoader.displayImage(album.mediumLargeThumbnail, album,
                        holder.imageViewThumbnail, 0, true, true);
                // set if selected or not
                boolean isSelected = isAlbumSelected(album);
                ((Checkable) convertView).setChecked(isSelected);
                // The banner overlay is shown only for albums not yet marked read.
                holder.viewBannerOverlay.setVisibility(album.read ? View.GONE : View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Album getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the album's itemId narrowed to an int.
            return getItem(position).itemId.intValue();
        }

        private class ViewHolder {

            ImageView imageViewThumbnail;
            TextView textViewImageCount;
            TextView textViewVideoCount;
            TextView textViewName;
            View viewBannerOverlay;
        }
    }
}
