/*
 * Shows the tablet gallery. A ViewSwitcher holds, as child 0, one horizontal TwoWayGridView whose
 * adapter and layout are swapped for albums, album items, or one column per month, and as child 1
 * a MapView for items by location. The inherited context stack decides which layout is active.
 * Each load override reconfigures the grid before the superclass starts loading, and the loader
 * callbacks sort and copy results into the attached adapter and toggle a message overlay. The
 * selection sets, shared with the superclass, drive a contextual action mode, and finishing that
 * mode clears them again.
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
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayGridView;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment.SortType;
import com.ixlalor.mobile.android.sharebox.activity.TabletFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.ItemForOneMonthDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation.ShareByMailCreationType;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken.ContextTokenType;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils.ItemMimeType;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation.ShareLinkType;
import com.ixlalor.mobile.android.sharebox.ui.ext.FastImageView;
import com.ixlalor.mobile.android.sharebox.ui.layout.AdvFlowLayout;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Gallery fragment for tablet. A single grid displays albums, album items or album items by month; a map displays album items by location.
 */
public class GalleryTabletFragment extends GalleryFragment implements OnMapReadyCallback, TabletFragmentInterface {

    /**
     * Key under which the MapView's own state is nested inside the fragment's saved state. It is
     * written in onSaveInstanceState and read back in onViewCreated.
     */
    public static final String MAP_STATE_BUNDLE_KEY = "mapState";

    private TextView textViewMsg;
    private TwoWayGridView gridViewGallery;
    private AlbumsAdapter albumsAdapter;
    private AlbumItemsAdapter albumItemsAdapter;
    private AlbumItemsByMonthAdapter albumItemsByMonthAdapter;
    private ViewSwitcher mViewSwitcher;
    private LinearLayout linearLayoutEmpty;
    /**
     * Row counts come from integer resources, so they can differ by configuration. They must be
     * read in initValues before any switchTo method applies them to the grid.
     */
    private int albumItemRowCount;
    private int albumRowCount;
    private int albumItemByMonthRowCount;
    /**
     * Pixel sizes used both for grid spacing and for computing each month cell's line height in
     * AlbumItemsByMonthAdapter.getView.
     */
    private int monthTitleHeight;
    private int monthSpacing;
    /**
     * One spacing value serves as horizontal and vertical spacing for the album and item layouts,
     * and as the gap between flow lines inside a month cell.
     */
    private int albumnItemSpacing;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; child views are looked up
        // later in bindViews.
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        trackingService.trackGalleryScreen();

        // Resource values must be loaded before the switchTo methods reached from loading or
        // switchView read them.
        initValues();

        bindViews();

        // Apply persistent parameters
        albumSortType = SortType.valueOf(appPreference.albumSortType());
        // Items follow the album sort only for DATE; any other stored album sort, GEO included,
        // gives NAME ordering for items.
        itemSortType = albumSortType == SortType.DATE ? SortType.DATE : SortType.NAME;

        // Don't start the adapter (and so the loader) on resume
        setFireOnReadyOnResume(false);

        // Load the data unless the adapter of the current context already exists
        boolean reloadNeeded = false;
        // This check runs before the adapters are created below, so on the first creation both
        // adapters are null and a reload follows. A recreated view on the same fragment instance
        // keeps its adapter fields and skips the reload for the album and by-month contexts. Every
        // other context reloads.
        if (isCurrentContextAlbum()) {
            reloadNeeded = albumsAdapter == null;
        } else if (isCurrentContextAlbumItemByMonth()) {
            reloadNeeded = albumItemsByMonthAdapter == null;
        } else {
            reloadNeeded = true;
        }
        // Each adapter is created once per fragment instance and reused across view recreations,
        // so its data survives.
        if (albumsAdapter == null) {
            albumsAdapter = new AlbumsAdapter();
        }
        if (albumItemsAdapter == null) {
            albumItemsAdapter = new AlbumItemsAdapter();
        }
        if (albumItemsByMonthAdapter == null) {
            albumItemsByMonthAdapter = new AlbumItemsByMonthAdapter();
        }

        // The starting screen on reload comes from the persisted album sort, not from the context:
        // DATE opens months, GEO opens the map, and anything else goes through initializeView.
        if (reloadNeeded) {
            if (albumSortType == SortType.DATE) {
                loadAlbumItemsByMonth();
            } else if (albumSortType == SortType.GEO) {
                loadAlbumItemsByGeo();
            } else {
                initializeView();
            }
        } else {
            // When the data is kept, only the overlay is recomputed from the adapter of the
            // current context.
            if (isCurrentContextAlbum()) {
                showHideAlbumEmptyView();
            } else if (isCurrentContextSearchAlbum()) {
                showHideSearchEmptyView();
            } else if (isCurrentContextAlbumItemByMonth()) {
                showHideAlbumItemsByMonthEmptyView();
            } else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
                showHideAlbumItemEmptyView();
            }
        }

        updateActionBarTitle();

        // With refreshUI false no adapter is notified. The action mode is still started or
        // finished to match the selection sets, including a selection kept by onDestroyView.
        onAlbumItemSelectionChanged(false);
        // Attaches the adapter that matches the current context to the newly inflated grid.
        switchView();

        // Fired explicitly here because firing on resume was turned off above.
        fireOnReady();

        // Set up the map.
        Bundle mapState = savedInstanceState != null ? savedInstanceState.getBundle(MAP_STATE_BUNDLE_KEY) : null;
        mMapView.onCreate(mapState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The map writes into its own bundle so that bundle can be nested under
        // MAP_STATE_BUNDLE_KEY and handed back unchanged to MapView.onCreate. The null check
        // covers a fragment whose view was never created.
        if (mMapView != null) {
            Bundle mapViewSaveState = new Bundle(outState);
            mMapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle(MAP_STATE_BUNDLE_KEY, mapViewSaveState);
        }
        super.onSaveInstanceState(outState);
    }

    private void initValues() {
        Resources resources = getResources();
        albumItemRowCount = resources.getInteger(R.integer.album_item_row_count);
        albumRowCount = resources.getInteger(R.integer.album_row_count);
        albumItemByMonthRowCount = resources.getInteger(R.integer.album_item_bymonth_row_count);
        monthTitleHeight = resources.getDimensionPixelSize(R.dimen.month_title_height);
        monthSpacing = resources.getDimensionPixelSize(R.dimen.month_spacing);
        albumnItemSpacing = resources.getDimensionPixelSize(R.dimen.album_n_item_spacing);
    }

    /**
     * mMapView and swipeRefreshLayout are fields inherited from GalleryFragment and are assigned
     * here. Every lookup must run after the view exists, which is why this is called from
     * onViewCreated.
     */
    private void bindViews() {
        textViewMsg = (TextView) findView(R.id.textViewMsg);
        linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
        gridViewGallery = (TwoWayGridView) findView(R.id.gridViewGallery);
        mViewSwitcher = (ViewSwitcher) findView(R.id.viewSwitcher);
        mMapView = (MapView) findView(R.id.mapView);
        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipeRefresh);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The sort menu is hidden during a search, and filters apply only to the album context.
        // The album sort entries and the item sort entries are shown as mutually exclusive groups,
        // chosen by whether the context is ALBUM_ITEM.
        menu.findItem(R.id.menu_sort).setVisible(!isCurrentContextSearchAlbum());
        menu.findItem(R.id.menu_filter).setVisible(isCurrentContextAlbum());
        boolean isCurrentContextAlbumItem = isCurrentContextAlbumItem();
        menu.findItem(R.id.menu_sort_album_name).setVisible(!isCurrentContextAlbumItem);
        menu.findItem(R.id.menu_sort_photo_date).setVisible(!isCurrentContextAlbumItem);
        menu.findItem(R.id.menu_sort_name).setVisible(isCurrentContextAlbumItem);
        menu.findItem(R.id.menu_sort_modification_date).setVisible(isCurrentContextAlbumItem);
        menu.findItem(R.id.menu_sort_type).setVisible(isCurrentContextAlbumItem);
        // The checked radio entry mirrors the current sort field. Enum values without a case check
        // nothing.
        if (isCurrentContextAlbumItem) {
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
        } else {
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
            }
            // Filter checks always reflect the stored preferences rather than the menu's own
            // previous state.
            menu.findItem(R.id.menu_filter_smallpics).setChecked(appPreference.hideSmallPics());
            menu.findItem(R.id.menu_filter_smallalbum).setChecked(appPreference.hideSmallAlbums());
            menu.findItem(R.id.menu_filter_bytypepics).setChecked(appPreference.hideByTypePics());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The superclass gets the first chance; if it consumed the item, nothing below runs.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_sort_name:
                handleItemSortMenu(item, SortType.NAME);
                return true;
            case R.id.menu_sort_modification_date:
                handleItemSortMenu(item, SortType.DATE);
                return true;
            case R.id.menu_sort_type:
                handleItemSortMenu(item, SortType.TYPE);
                return true;
            case R.id.menu_sort_album_name:
                handleAlbumSortMenu(item, SortType.NAME);
                return true;
            case R.id.menu_sort_photo_date:
                handleAlbumSortMenu(item, SortType.DATE);
                return true;
            case R.id.menu_sort_geo:
                handleAlbumSortMenu(item, SortType.GEO);
                return true;
            // The menu item still holds its old check state here, so the preference stores the
            // inverse, meaning the new state. handleAlbumFilterMenu flips the visible check
            // afterwards.
            case R.id.menu_filter_smallalbum:
                // Filter in preferences
                appPreference.putHideSmallAlbums(!item.isChecked());
                handleAlbumFilterMenu(item);
                return true;
            case R.id.menu_filter_smallpics:
                // Filter in preferences
                appPreference.putHideSmallPics(!item.isChecked());
                handleAlbumFilterMenu(item);
                return true;
            case R.id.menu_filter_bytypepics:
                // Filter in preferences
                appPreference.putHideByTypePics(!item.isChecked());
                handleAlbumFilterMenu(item);
                return true;
        }
        return false;
    }

    /**
     * Clears the cached albums in beanService so the reload applies the updated filter
     * preferences. In the album-item context the current token is reloaded in place. Otherwise the
     * top token is taken off the stack with removeLast and handed to loadContext.
     */
    private void handleAlbumFilterMenu(final MenuItem item) {
        beanService.clearAlbums();

        // Reload with the new filtering up-to-date
        item.setChecked(!item.isChecked());
        if (isCurrentContextAlbumItem()) {
            loadContext(contextStack.current());
        } else {
            loadContext(contextStack.removeLast());
        }
    }

    /**
     * Item sort is kept only in the field and is not persisted, unlike album sort. Only the
     * ALBUM_ITEM and ALBUM_ITEM_FOR_ONE_MONTH contexts reload, using their token's user object: an
     * Album or a date string. Other contexts just record the new sort for later loads.
     */
    private void handleItemSortMenu(final MenuItem item, SortType sort) {
        item.setChecked(!item.isChecked());
        itemSortType = sort;
        ContextTokenType contextType = contextStack.currentType();
        if (contextType == ContextTokenType.ALBUM_ITEM) {
            loadAlbumItemsFromDB((Album) contextStack.current().getUserObject(), true, null);
        } else if (contextType == ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH) {
            loadAlbumItemsForOneMonth((String) contextStack.current().getUserObject());
        }
    }

    /**
     * Album sort is persisted so onViewCreated can restore it. A search context reloads its
     * current token. Otherwise the root view is rebuilt for the new sort, and DATE also forces
     * item sort to DATE, the same rule onViewCreated applies.
     */
    private void handleAlbumSortMenu(final MenuItem item, final SortType sort) {
        item.setChecked(!item.isChecked());
        albumSortType = sort;
        appPreference.putAlbumSortType(albumSortType.name());
        if (isCurrentContextSearchAlbum()) {
            loadContext(contextStack.current());
        } else {
            // Reload all albums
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
            }
        }
    }

    /**
     * An empty stack falls back to the albums grid. Album and search contexts share that grid, the
     * by-month context uses month columns, and single-album or one-month contexts use the item
     * grid.
     */
    private void switchView() {
        if (contextStack.isEmpty() || isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
            switchToAlbums();
        } else if (isCurrentContextAlbumItemByMonth()) {
            switchToAlbumItemsByMonth();
        } else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
            switchToAlbumItems();
        } else if (isCurrentContextAlbumItemByGeo()) {
            switchToAlbumItemsByGeo();
        }
    }

    @Override
    protected void loadAlbumItems(final Album album) {
        // The grid is switched before the superclass loads so results land in an adapter that is
        // already attached. The title reads the top of contextStack, so it is computed after the
        // superclass call.
        switchToAlbumItems();
        super.loadAlbumItems(album);
        updateActionBarTitle();
    }

    @Override
    protected void loadAlbums() {
        switchToAlbums();
        super.loadAlbums();
        updateActionBarTitle();
    }

    @Override
    protected void loadAlbumItemsByGeo() {
        switchToAlbumItemsByGeo();
        super.loadAlbumItemsByGeo();
        updateActionBarTitle();
    }

    /**
     * Clears any selection and shows the loading overlay, which stays until onAlbumItemLoaded
     * populates the item adapter.
     */
    @Override
    protected void loadAlbumItemsForOneMonth(final String date) {
        switchToAlbumItems();
        clearSelection();
        showLoadingView(R.string.LOADING);

        super.loadAlbumItemsForOneMonth(date);
        updateActionBarTitle();
    }

    @Override
    protected void loadAlbumItemsByMonth() {
        switchToAlbumItemsByMonth();
        // Clearing first drops the previous months and their cached MonthAdapters, so stale
        // columns never show while loading.
        albumItemsByMonthAdapter.clear();
        showLoadingView(R.string.LOADING);
        super.loadAlbumItemsByMonth();
        updateActionBarTitle();
    }

    @Override
    protected boolean backContext() {
        // Only refreshes the title; the superclass result is returned unchanged.
        boolean backResult = super.backContext();
        updateActionBarTitle();
        return backResult;
    }

    @Override
    protected void onAlbumLoaded(final List<Album> albums, final boolean empty) {
        super.onAlbumLoaded(albums, empty);
        sortAlbums(albums);
        albumsAdapter.populate(albums);
        if (empty) {
            showHideAlbumEmptyView();
        } else if (albumsAdapter.isEmpty()) {
            showLoadingView(R.string.LOADING);
        }
    }

    @Override
    protected void onAlbumItemLoaded(final List<Item> albumItems, final boolean empty) {
        super.onAlbumItemLoaded(albumItems, empty);
        sortItems(albumItems);
        albumItemsAdapter.populate(albumItems);
        if (empty) {
            showHideAlbumItemEmptyView();
        } else if (albumItemsAdapter.isEmpty()) {
            showLoadingView(R.string.LOADING);
        }
    }

    @Override
    protected void onAlbumItemsByMonthLoaded(List<AlbumItemsByMonth> albums, boolean empty) {
        super.onAlbumItemsByMonthLoaded(albums, empty);
        albumItemsByMonthAdapter.populate(albums);
        if (empty) {
            showHideAlbumItemsByMonthEmptyView();
        } else if (albumItemsByMonthAdapter.isEmpty()) {
            showLoadingView(R.string.LOADING);
        }
    }

    @Override
    protected void onAlbumItemSelectionChanged(final boolean refreshUI) {
        if (refreshUI) {
            if (isCurrentContextAlbumItemByMonth()) {
                albumItemsByMonthAdapter.notifyDataSetChanged();
            } else {
                albumItemsAdapter.notifyDataSetChanged();
            }
        }
        if (selectedAlbumItems.isEmpty()) {
            if (mSelectionActionMode != null) {
                mSelectionActionMode.finish();
                mSelectionActionMode = null;
            }
        } else {
            if (mSelectionActionMode == null) {
                // Start the CAB using the selection ActionMode.Callback
                mSelectionActionMode = getActionBarActivity().startSupportActionMode(mSelectionActionModeCallback);
            }
            mSelectionActionMode.setTitle(selectedAlbumItems != null ? "" + selectedAlbumItems.size() : "");
            mSelectionActionMode.invalidate();
        }
    }

    @Override
    protected void onAlbumSelectionChanged(final boolean refreshUI) {
        if (refreshUI) {
            albumsAdapter.notifyDataSetChanged();
        }
        if (selectedAlbums.isEmpty()) {
            if (mSelectionActionMode != null) {
                mSelectionActionMode.finish();
                mSelectionActionMode = null;
            }
        } else {
            if (mSelectionActionMode == null) {
                // Start the CAB using the selection ActionMode.Callback
                mSelectionActionMode = getActionBarActivity().startSupportActionMode(mSelectionActionModeCallback);
            }
            mSelectionActionMode.setTitle(selectedAlbums != null ? "" + selectedAlbums.size() : "");
            mSelectionActionMode.invalidate();
        }

    }

    @Override
    protected void onConnectivityChange(boolean online) {
        // Rebuilding the options menu makes onPrepareOptionsMenu run again after the connection
        // changes.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSearchStart(final String query) {
        requireActivity().invalidateOptionsMenu();
        showLoadingView(R.string.SEARCHING);
        super.onSearchStart(query);
        updateActionBarTitle();
        albumsAdapter.clear();
        switchToAlbums();
    }

    @Override
    protected void onSearchLoaded(List<Album> albums) {
        // Search results always replace the adapter's contents, and the overlay shows the
        // no-result message when nothing came back.
        albumsAdapter.populate(albums);
        showHideSearchEmptyView();
        updateActionBarTitle();
    }

    /**
     * Select or deselect all albums or albumitems
     */
    private void selectOrDeselectAll() {
        if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
            List<Album> allAlbums = getAllAlbums();
            if (selectedAlbums.size() == allAlbums.size()) {
                // Deselect all
                selectedAlbums.clear();
            } else {
                // Select all
                selectedAlbums.clear();
                selectedAlbums.addAll(allAlbums);
            }
            isInSelectionMode = !selectedAlbums.isEmpty();
            onAlbumSelectionChanged(true);
        } else if (isCurrentContextAlbumItemByMonth()) {
            // Only the items already loaded into each month are included; items behind a month's
            // "more" cell are not.
            List<Item> allItems = getAllAlbumItemsByMonth();

            if (selectedAlbumItems.size() == allItems.size()) {
                // Deselect all
                selectedAlbumItems.clear();
            } else {
                // Select all
                selectedAlbumItems.clear();
                selectedAlbumItems.addAll(allItems);
            }
            isInSelectionMode = !selectedAlbumItems.isEmpty();
            onAlbumItemSelectionChanged(true);
        } else if (isCurrentContextAlbumItem() || isCurrentContextAlbumItemForOneMonth()) {
            List<Item> allItems = getAllAlbumItems();

            if (selectedAlbumItems.size() == allItems.size()) {
                // Deselect all
                selectedAlbumItems.clear();
            } else {
                // Select all
                selectedAlbumItems.clear();
                selectedAlbumItems.addAll(allItems);
            }
            isInSelectionMode = !selectedAlbumItems.isEmpty();
            onAlbumItemSelectionChanged(true);
        }
    }

    private List<Item> getAllAlbumItemsByMonth() {
        // Flattens the items of every loaded month, in month order, into a new list.
        List<Item> items = new ArrayList<>();
        for (AlbumItemsByMonth m : albumItemsByMonthAdapter.albumItemsByMonths) {
            items.addAll(m.items);
        }
        return items;
    }

    private List<Item> getAllAlbumItems() {
        // Returns the adapter's own list, not a copy, so callers must not modify it.
        return albumItemsAdapter.albumItems;
    }

    private List<Album> getAllAlbums() {
        return albumsAdapter.albums;
    }

    /*
     * Different title for different context
     */
    private void updateActionBarTitle() {
        ContextToken ct = contextStack.current();
        switch (ct.getType()) {
            case ALBUM:
            case ALBUM_ITEM_BY_MONTH:
            case ALBUM_ITEM_BY_GEO:
                setActionBarTitle(getString(R.string.GALLERY_ROOT));
                break;
            case ALBUM_ITEM:
                setActionBarTitle(((Album) ct.getUserObject()).name);
                break;
            case ALBUM_ITEM_FOR_ONE_MONTH:
                setActionBarTitle(FormatUtils.formatMonthYear((String) ct.getUserObject()));
                break;
            case SEARCH_ALBUM:
                setActionBarTitle(getString(R.string.SEARCH_OF, ((SearchInfo) ct.getUserObject()).searchQuery));
                break;
        }
    }

    /**
     * The overlay and the switcher are shown one at a time; INVISIBLE keeps the switcher's layout
     * space while hidden.
     */
    private void showLoadingView(final int messageId) {
        textViewMsg.setText(messageId);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        mViewSwitcher.setVisibility(View.INVISIBLE);
    }

    private void hideEmptyView() {
        linearLayoutEmpty.setVisibility(View.INVISIBLE);
        mViewSwitcher.setVisibility(View.VISIBLE);
    }

    private void showEmptyView(final int messageId) {
        // When offline, the no-connection message replaces the requested one, so an empty screen
        // is explained by connectivity first.
        if (!isOnline()) {
            textViewMsg.setText(R.string.NO_CONNECTION);
        } else {
            textViewMsg.setText(messageId);
        }
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        mViewSwitcher.setVisibility(View.INVISIBLE);
    }

    private void showHideAlbumItemsByMonthEmptyView() {
        // The by-month and album views both show NO_ALBUM when empty; search uses its own message.
        if (albumItemsByMonthAdapter.isEmpty()) {
            showEmptyView(R.string.NO_ALBUM);
        } else {
            hideEmptyView();
        }
    }

    private void showHideAlbumItemEmptyView() {
        if (albumItemsAdapter.isEmpty()) {
            showEmptyView(R.string.ALBUM_EMPTY);
        } else {
            hideEmptyView();
        }
    }

    private void showHideAlbumEmptyView() {
        if (albumsAdapter.isEmpty()) {
            showEmptyView(R.string.NO_ALBUM);
        } else {
            hideEmptyView();
        }
    }

    private void showHideSearchEmptyView() {
        if (albumsAdapter.isEmpty()) {
            showEmptyView(R.string.SEARCH_NO_RESULT);
        } else {
            hideEmptyView();
        }
    }

    /**
     * Switch to the view showing album items.
     */
    private void switchToAlbumItems() {
        // The options menu is rebuilt because the visible sort entries depend on the context.
        // Items are cleared only when the grid held another adapter, so leaving the albums or
        // months view never flashes the previous album's items. When no adapter was set yet,
        // nothing is cleared.
        requireActivity().invalidateOptionsMenu();
        mViewSwitcher.setDisplayedChild(0);
        // Clear the items when the grid comes from another adapter
        if (gridViewGallery.getAdapter() != null && gridViewGallery.getAdapter() != albumItemsAdapter) {
            albumItemsAdapter.clear();
        }

        // Layout values are reapplied each time because the month view overwrites spacing and row
        // count on the same grid.
        gridViewGallery.setNumRows(albumItemRowCount);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewGallery.setHorizontalSpacing(albumnItemSpacing);
        gridViewGallery.setVerticalSpacing(albumnItemSpacing);
        if (gridViewGallery.getAdapter() != albumItemsAdapter) {
            gridViewGallery.setAdapter(albumItemsAdapter);
        }
    }

    /**
     * Switch to the view showing albums.
     */
    private void switchToAlbums() {
        // The album list is not cleared here; onSearchStart clears it itself, and populate
        // replaces the contents on load.
        requireActivity().invalidateOptionsMenu();
        mViewSwitcher.setDisplayedChild(0);
        gridViewGallery.setNumRows(albumRowCount);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridViewGallery.setHorizontalSpacing(albumnItemSpacing);
        gridViewGallery.setVerticalSpacing(albumnItemSpacing);

        if (gridViewGallery.getAdapter() != albumsAdapter) {
            gridViewGallery.setAdapter(albumsAdapter);
        }
    }

    /**
     * Switch to the map showing album items by location.
     */
    private void switchToAlbumItemsByGeo() {
        // The map has no empty state here, so the overlay is hidden and the switcher forced
        // visible even if a grid message was showing.
        requireActivity().invalidateOptionsMenu();
        mViewSwitcher.setDisplayedChild(1);
        linearLayoutEmpty.setVisibility(View.INVISIBLE);
        mViewSwitcher.setVisibility(View.VISIBLE);
    }

    /**
     * Switch to the view showing albumitems by month.
     */
    private void switchToAlbumItemsByMonth() {
        requireActivity().invalidateOptionsMenu();
        mViewSwitcher.setDisplayedChild(0);
        // The grid becomes a single row of month columns with auto-fit sizing. Each column's inner
        // cell size is derived in AlbumItemsByMonthAdapter.getView from the grid's row height.
        gridViewGallery.setRowHeight(GridView.AUTO_FIT);
        gridViewGallery.setColumnWidth(GridView.AUTO_FIT);
        gridViewGallery.setNumColumns(GridView.AUTO_FIT);
        gridViewGallery.setNumRows(1);
        gridViewGallery.setHorizontalSpacing(monthSpacing);
        gridViewGallery.setVerticalSpacing(0);
        gridViewGallery.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        if (gridViewGallery.getAdapter() != albumItemsByMonthAdapter) {
            gridViewGallery.setAdapter(albumItemsByMonthAdapter);
        }
    }

    /**
     * Set when a selection starts the contextual bar and reset to null by the selection-change
     * handlers once the selection becomes empty.
     */
    protected ActionMode mSelectionActionMode;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // When switching off from the fragment, deselect all selected items but save selection
        if (mSelectionActionMode != null) {
            HashSet<Item> selectionAlbumItems = new HashSet<>(selectedAlbumItems);
            HashSet<Album> selectionAlbums = new HashSet<>(selectedAlbums);
            mSelectionActionMode.finish();
            selectedAlbumItems.addAll(selectionAlbumItems);
            selectedAlbums.addAll(selectionAlbums);
            isInSelectionMode = !selectedAlbumItems.isEmpty() || !selectedAlbums.isEmpty();
        }
    }

    /**
     * onCreateActionMode leaves the menu empty. The first prepare inflates selection_menu, and
     * every later invalidate only re-filters visibility.
     */
    private final ActionMode.Callback mSelectionActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Init menu only once
            if (menu.size() == 0) {
                requireActivity().getMenuInflater().inflate(R.menu.selection_menu, menu);
            }
            filterMenu(menu);
            return true;
        }

        /**
         * Update selection menu items depending of the current context
         *
         * @param menu
         */
        private void filterMenu(final Menu menu) {
            menu.findItem(R.id.menu_download).setVisible(selectionAcceptDownloadFeature() && isOnline());
            menu.findItem(R.id.menu_share).setVisible(selectionAcceptShareByMailFeature() && isOnline());
            menu.findItem(R.id.menu_sharelink).setVisible(selectionAcceptShareByLinkFeature() && isOnline());
            menu.findItem(R.id.menu_sharelink_social).setVisible(selectionAcceptShareByLinkSocialFeature() && isOnline());
            menu.findItem(R.id.menu_properties).setVisible(selectionAcceptPropertiesFeature() && isOnline());
            menu.findItem(R.id.menu_delete).setVisible(isCurrentContextAlbumItem() && isInSelectionMode && isOnline());
            menu.findItem(R.id.menu_rename).setVisible(false);
            menu.findItem(R.id.menu_selectall).setVisible(true);
            menu.findItem(R.id.menu_move).setVisible(false);
            menu.findItem(R.id.menu_versions).setVisible(false);
            menu.findItem(R.id.menu_openwith).setVisible(selectionAcceptOpenWithFeature());
            menu.findItem(R.id.menu_editphoto).setVisible(selectionAcceptEditPhotoFeature());
            menu.findItem(R.id.menu_sync).setVisible(false);
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByMailIds(ItemUtils.toAlbumIds(selectedAlbums), ShareByMailCreationType.ALBUM, false);
                    } else {
                        shareByMail(ItemUtils.copy(selectedAlbumItems), ShareByMailCreationType.ITEM);
                    }
                    break;
                case R.id.menu_sharelink:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByLink(ItemUtils.toAlbumIds(selectedAlbums), ShareLinkType.ALBUM);
                    } else {
                        shareByLink(ItemUtils.toItemIds(selectedAlbumItems), ShareLinkType.ITEM);
                    }
                    break;
                case R.id.menu_sharelink_social:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        shareByLinkSocial(ItemUtils.toAlbumIds(selectedAlbums), ShareLinkType.ALBUM);
                    } else {
                        shareByLinkSocial(ItemUtils.toItemIds(selectedAlbumItems), ShareLinkType.ITEM);
                    }
                    break;
                case R.id.menu_delete:
                    delete(ItemUtils.copy(selectedAlbumItems));
                    break;
                case R.id.menu_download:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        downloadAlbum(ItemUtils.firstAlbum(selectedAlbums));
                    } else {
                        download(ItemUtils.copy(selectedAlbumItems));
                    }
                    break;
                case R.id.menu_properties:
                    if (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) {
                        properties(ItemUtils.firstAlbum(selectedAlbums));
                    } else {
                        properties(ItemUtils.first(selectedAlbumItems));
                    }
                    break;
                case R.id.menu_selectall:
                    selectOrDeselectAll();
                    return true;
                case R.id.menu_openwith:
                    openItem(ItemUtils.first(selectedAlbumItems));
                    break;
                case R.id.menu_editphoto:
                    editPhoto(ItemUtils.first(selectedAlbumItems));
                    break;
            }

            // Every action except select-all ends the action mode, which then clears the
            // selection.
            mode.finish(); // Action picked, so close the CAB
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including through its done control, so the selection
            // never outlives the contextual bar.
            clearSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        setupMap(googleMap);
    }

    /**
     * Grid adapter for one album or one month. Its ids are positions, so an id changes whenever
     * the list is reordered or reloaded.
     */
    private class AlbumItemsAdapter extends BaseAdapter {

        private List<Item> albumItems = new ArrayList<>();

        /**
         * Copies the given elements into the adapter's own list, so later changes to the caller's
         * list do not affect what is shown until the next populate.
         */
        public void populate(final List<Item> albumItems) {
            this.albumItems.clear();
            this.albumItems.addAll(albumItems);
            notifyDataSetChanged();
        }

        public void clear() {
            albumItems.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return albumItems.size();
        }

        @Override
        public Object getItem(final int position) {
            return albumItems.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * A new cell is as wide as the grid's row height and fills the row's height. Recycled
         * cells keep the params they were created with.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            final Item albumItem = albumItems.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.griditem_albumitem2, parent, false);
                final int size = gridViewGallery.getRowHeight();
                convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            updateAlbumItemView(albumItem, convertView, null);
            return convertView;
        }
    }

    /**
     * Shared by the item grid, where m is null, and by month cells, where m is the month the item
     * belongs to. The holder is cached in the view's tag. A pending thumbnail load is cancelled
     * first so a recycled view never receives the previous item's image. Until the thumbnail
     * arrives, the background shows the item's predominant color, or grey when it has none. The
     * root view must implement Checkable, because the selection state is set through that cast.
     */
    private void updateAlbumItemView(final Item albumItem, final View view, final AlbumItemsByMonth m) {
        AlbumItemViewHolder holder = (AlbumItemViewHolder) view.getTag();

        if (holder == null) {
            holder = new AlbumItemViewHolder();
            holder.imageViewThumbnail = (FastImageView) view.findViewById(R.id.imageViewThumbnail);
            holder.textViewIsVideo = view.findViewById(R.id.textViewIsVideo);
            view.setTag(holder);
        }

        advImageLoader.cancelImageLoading(holder.imageViewThumbnail);
        if (albumItem != null) {
            holder.textViewIsVideo.setVisibility(ItemUtils.getItemType(albumItem) == ItemMimeType.VIDEO ? View.VISIBLE : View.GONE);
            holder.imageViewThumbnail.setImageDrawable(null);
            if (albumItem.predominantColor != null) {
                view.setBackgroundColor(ItemUtils.getPredominantColor(albumItem));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.grey));
            }
            advImageLoader.displayImage(albumItem.mediumThumbnail, albumItem, holder.imageViewThumbnail, 0, true, true);
            boolean isSelected = isAlbumItemSelected(albumItem);
            ((Checkable) view).setChecked(isSelected);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // A tap toggles selection in selection mode. Otherwise it opens a slideshow
                    // whose source depends on the context: the whole album with the current sort,
                    // the loaded month items, or the tapped month when m is given. In other
                    // contexts a tap does nothing.
                    if (isInSelectionMode) {
                        selectOrDeselectAlbumItemWithViewUpdate(v, albumItem);
                    } else {
                        // If selection mode == off, display diaporama
                        if (isCurrentContextAlbumItem()) {
                            showDiaporama(new ItemDiaporamaSource(albumItem, itemSortType));
                        } else if (isCurrentContextAlbumItemForOneMonth()) {
                            showDiaporama(new StaticItemDiaporamaSource(albumItem, getAllAlbumItems(), itemSortType));
                        } else if (isCurrentContextAlbumItemByMonth() && m != null) {
                            showDiaporama(new ItemForOneMonthDiaporamaSource(albumItem, m.date, m.items, m.hasMore));
                        }
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // Toggle the selection of the current item
                    selectOrDeselectAlbumItemWithViewUpdate(v, albumItem);
                    return true;
                }
            });
        }
    }

    /**
     * Album grid adapter. A tap opens the album through the tablet loadAlbumItems, which switches
     * the grid to items; a long press toggles selection.
     */
    private class AlbumsAdapter extends BaseAdapter {

        private List<Album> albums = new ArrayList<>();

        public void populate(final List<Album> albums) {
            this.albums.clear();
            this.albums.addAll(albums);
            notifyDataSetChanged();
        }

        public void clear() {
            this.albums.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(final int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.griditem_album2, parent, false);
                final int size = gridViewGallery.getRowHeight();
                convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.imageViewThumbnail = (FastImageView) convertView.findViewById(R.id.imageViewThumbnail);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewImageCount = (TextView) convertView.findViewById(R.id.textViewImageCount);
                holder.textViewVideoCount = (TextView) convertView.findViewById(R.id.textViewVideoCount);
                holder.viewBannerOverlay = convertView.findViewById(R.id.viewBannerOverlay);
                convertView.setTag(holder);
            }

            advImageLoader.cancelImageLoading(holder.imageViewThumbnail);

            final Album album = albums.get(position);
            if (album != null) {
                holder.textViewName.setText(album.name);

                // Counts that are null or not positive hide their label rather than showing zero.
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
                boolean isSelected = isAlbumSelected(album);
                ((Checkable) convertView).setChecked(isSelected);
                holder.imageViewThumbnail.setImageDrawable(null);

                if (album.predominantColor != null) {
                    convertView.setBackgroundColor(ItemUtils.getPredominantColor(album));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.grey));
                }

                advImageLoader.displayImage(album.mediumLargeThumbnail, album, holder.imageViewThumbnail, 0, true, true);

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        if (isInSelectionMode) {
                            selectOrDeselectAlbumWithViewUpdate(v, album);
                        } else {
                            loadAlbumItems(album);
                        }
                    }
                });

                convertView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(final View v) {
                        selectOrDeselectAlbumWithViewUpdate(v, album);
                        return true;
                    }
                });

                // The banner overlay marks albums whose read flag is false.
                holder.viewBannerOverlay.setVisibility(album.read ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            FastImageView imageViewThumbnail;
            TextView textViewName;
            TextView textViewImageCount;
            TextView textViewVideoCount;
            View viewBannerOverlay;
        }
    }

    /**
     * Static because it holds only view references and needs nothing from the fragment.
     */
    private static class AlbumItemViewHolder {
        FastImageView imageViewThumbnail;
        View textViewIsVideo;
    }

    /**
     * Each row is one month column. monthAdapters runs parallel to the month list: populate sizes
     * it to the new month count, getView fills it lazily, and clear sets it to null.
     */
    private class AlbumItemsByMonthAdapter extends BaseAdapter {


        private MonthAdapter[] monthAdapters;
        private List<AlbumItemsByMonth> albumItemsByMonths = new ArrayList<>();

        public void populate(final List<AlbumItemsByMonth> albumItemsByMonths) {
            this.albumItemsByMonths.clear();
            this.monthAdapters = new MonthAdapter[albumItemsByMonths.size()];
            this.albumItemsByMonths.addAll(albumItemsByMonths);
            notifyDataSetChanged();
        }

        public void clear() {
            this.albumItemsByMonths.clear();
            this.monthAdapters = null;
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(final int position) {
            return false;
        }

        @Override
        public int getCount() {
            return albumItemsByMonths.size();
        }

        @Override
        public AlbumItemsByMonth getItem(final int position) {
            return albumItemsByMonths.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Ids come from the month's date string, so each month keeps its id across reloads
            // regardless of position.
            return getItem(position).date.hashCode();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.griditem_month, parent, false);
                final int width = gridViewGallery.getRowHeight();
                AdvFlowLayout flowLayoutItems = (AdvFlowLayout) convertView.findViewById(R.id.flowLayoutItems);
                // The cell height, minus the title and the gaps between item lines, is split
                // evenly across the lines. For example, a height of 600, a title of 40, a spacing
                // of 8 and 3 lines give (600 - 40 - 16) / 3 = 181 with integer division. Column
                // width uses the same value, so the thumbnails are square. This runs only when a
                // cell is first inflated.
                final int lineHeight = (width - monthTitleHeight - albumnItemSpacing * (albumItemByMonthRowCount - 1)) / albumItemByMonthRowCount;
                flowLayoutItems.setLineHeight(lineHeight);
                flowLayoutItems.setColumnWidth(lineHeight);
                // Vertical orientation
                flowLayoutItems.setOrientation(1);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.flowLayoutItems = (AdvFlowLayout) convertView.findViewById(R.id.flowLayoutItems);
                holder.textViewMonth = (TextView) convertView.findViewById(R.id.textViewMonth);
                convertView.setTag(holder);
            }

            final AlbumItemsByMonth albumItemsByMonth = getItem(position);
            if (albumItemsByMonth != null) {
                // Reusing the cached MonthAdapter for a position keeps one adapter per month, even
                // when the column view itself is recycled for another month.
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

        class ViewHolder {
            AdvFlowLayout flowLayoutItems;
            TextView textViewMonth;
        }
    }

    /**
     * Lays out one month's loaded items, followed by a trailing "more" cell when the month has
     * more items than were loaded.
     */
    private class MonthAdapter extends BaseAdapter {

        private static final int ALBUMITEM = 0;
        private static final int ALBUMITEM_MORE = 1;

        private final AlbumItemsByMonth albumItemsByMonth;

        public MonthAdapter(final AlbumItemsByMonth albumItemsByMonth) {
            this.albumItemsByMonth = albumItemsByMonth;
        }

        @Override
        public int getCount() {
            // With 5 loaded items and hasMore, the count is 6, and position 5 becomes the "more"
            // cell.
            return albumItemsByMonth.items.size() + (albumItemsByMonth.hasMore ? 1 : 0);
        }

        @Override
        public Item getItem(final int position) {
            // The "more" position has no real item, so an empty Item stands in for it; all other
            // positions map directly to loaded items.
            return albumItemsByMonth.hasMore && position + 1 >= this.getCount() ? new Item() : albumItemsByMonth.items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return getItem(position).id();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the item layout and the "more" layout in separate recycling
            // pools, so a convertView always matches its position's type.
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            return albumItemsByMonth.hasMore && position + 1 >= this.getCount() ? ALBUMITEM_MORE : ALBUMITEM;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            final int albumItemViewType = getItemViewType(position);
            if (convertView == null) {
                switch (albumItemViewType) {
                    case ALBUMITEM:
                        convertView = inflater.inflate(R.layout.griditem_albumitem2, parent, false);
                        break;
                    case ALBUMITEM_MORE:
                        convertView = inflater.inflate(R.layout.griditem_albumitem_more, parent, false);
                        break;
                }
            }
            final Item albumItem = getItem(position);
            if (albumItem != null) {
                switch (albumItemViewType) {
                    case ALBUMITEM:
                        updateAlbumItemView(albumItem, convertView, albumItemsByMonth);
                        break;
                    case ALBUMITEM_MORE:
                        ViewHolder holder = (ViewHolder) convertView.getTag();
                        if (holder == null) {
                            holder = new ViewHolder();
                            holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
                            convertView.setTag(holder);
                        }
                        // Shows the month's hidden item count with a leading plus. Tapping the
                        // cell opens the whole month in the item grid.
                        holder.textViewCount.setText("+" + albumItemsByMonth.hiddenItemsCount);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                loadAlbumItemsForOneMonth(albumItemsByMonth.date);
                            }
                        });
                        break;
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView textViewCount;
        }
    }
}
