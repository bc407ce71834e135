/*
 * Drives a gallery screen that switches between an album list, one album's items, items grouped by
 * month, one month's items, album search results and a map of geotagged items, and tracks which
 * view is shown in contextStack. Album and album-item views first load cached rows from the local
 * database. They then fetch from the server, merge the response into the database and reload from
 * it with isLastRefresh true. Month, geo and search views use server results directly. Each load
 * entry point cancels earlier requests, pushes its context token and reports through protected
 * on...Loaded hooks that subclasses extend. Selection sets feed the selectionAccept checks, and
 * map items become clustered thumbnail markers after missing thumbnails are downloaded.
 */
package com.ixlalor.mobile.android.sharebox.activity.gallery.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.context.ContextStack;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.model.search.Search;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationResultListener;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.ui.MosaicView;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Services such as mOperationService, beanService, databaseService, mPathService, eventBusService,
 * appPreference and searchMemoryCache are not declared here and come from the superclass chain;
 * the fragment listens on the event bus for as long as its view exists.
 */
public class GalleryFragment extends ItemActionFragment implements EventBusService.EventBusListener {

    // Selection
    protected HashSet<Item> selectedAlbumItems = new HashSet<Item>();
    /**
     * Together with selectedAlbumItems it holds the current multi-selection; membership in both
     * sets depends on the equals and hashCode of Album and Item.
     */
    protected HashSet<Album> selectedAlbums = new HashSet<Album>();
    /**
     * Recomputed on each toggle from only the set that toggle touched, and reset by
     * clearSelection.
     */
    protected boolean isInSelectionMode;

    // Operations
    private Operation getAlbumItemsOperation;
    /**
     * Handles of server requests in flight, kept so a loader can cancel a stale request before
     * starting another one.
     */
    private Operation searchAlbumsOperation;
    private Operation getAlbumsOperation;
    private Operation getAlbumItemsByMonthOperation;
    private Operation getAlbumItemsByGeoOperation;

    // Tasks
    private AsyncTask<Void, Void, List<Item>> asyncTaskLoadAlbumItemsFromDB;
    /**
     * Database loads; loaders cancel them with cancel(false), and onPostExecute checks isCancelled
     * so a cancelled load drops its result and never runs its follow-up Runnable.
     */
    private AsyncTask<Void, Void, List<Album>> asyncTaskLoadAlbumsFromDB;
    /**
     * Holds the most recent merge-into-database task started after a server album or album-item
     * fetch.
     */
    protected AsyncTask<Void, Void, Void> asyncTaskUpdateDB;

    /**
     * Read from an integer resource in onCreate.
     */
    protected int maxItemByMonth;

    protected SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Ordering applied by sortAlbums; NAME unless changed.
     */
    protected ItemActionFragment.SortType albumSortType = ItemActionFragment.SortType.NAME;

    // CONTEXT
    protected ContextStack contextStack = new ContextStack();

    // Map
    protected MapView mMapView;
    /**
     * Set by setupMap; fillItemsInMap moves the camera only when it is non-null.
     */
    private GoogleMap googleMap;
    /**
     * Created in setupMap; fillItemsInMap and PhotoClusterRenderer dereference it, so setupMap
     * must run before either of them.
     */
    private ClusterManager<PhotoClusterItem> mClusterManager;
    /**
     * Latest thumbnail download task from fillItemsInMap, cancelled in onDestroy.
     */
    private AsyncTask<Void, Void, Void> mDownloadThumbnailTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stuff to do, dependent on Android Lifecycle
        maxItemByMonth = requireActivity().getResources().getInteger(R.integer.maxItemByMonth);
        // Initialises the Maps SDK; BitmapDescriptorFactory, used by the cluster renderer, needs
        // this before it builds marker icons.
        MapsInitializer.initialize(requireActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // swipeRefreshLayout is not assigned in this class, so a subclass must set it before this
        // callback runs.
        swipeRefreshLayout.setColorSchemeResources(R.color.cloud, R.color.share);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Routes the pull gesture to this fragment's onRefresh, which rebuilds the current
                // view through initializeView.
                GalleryFragment.this.onRefresh();
            }
        });
    }

    /**
     * The base hooks only stop the refresh spinner. isLastRefresh is true for the final load after
     * a server round trip or its failure, and false for the first cached database load.
     */
    protected void onAlbumItemLoaded(List<Item> items, final boolean isLastRefresh) {
        swipeRefreshLayout.setRefreshing(false);
    }

    protected void onAlbumLoaded(List<Album> albums, final boolean isLastRefresh) {
        swipeRefreshLayout.setRefreshing(false);
    }

    protected void onAlbumItemsByMonthLoaded(List<AlbumItemsByMonth> albumItemsByMonth,
            final boolean isLastRefresh) {
        swipeRefreshLayout.setRefreshing(false);
    }

    protected void initializeView() {
        // With no context yet the album list is the root; otherwise the top token is popped before
        // reloading, because the loaders for ALBUM, ALBUM_ITEM, month and geo tokens push their
        // own token again.
        if (contextStack.isEmpty()) {
            loadAlbums();
        } else {
            ContextToken contextToken = contextStack.removeLast();
            loadContext(contextToken);
        }
    }

    protected boolean isCurrentContextAlbumItemForOneMonth() {
        // These checks look only at the type of the top token.
        return contextStack.currentType() == ContextToken.ContextTokenType.ALBUM_ITEM_FOR_ONE_MONTH;
    }

    protected boolean isCurrentContextAlbumItem() {
        return contextStack.currentType() == ContextToken.ContextTokenType.ALBUM_ITEM;
    }

    protected boolean isCurrentContextAlbumItemByMonth() {
        return contextStack.currentType() == ContextToken.ContextTokenType.ALBUM_ITEM_BY_MONTH;
    }

    protected boolean isCurrentContextAlbumItemByGeo() {
        return contextStack.currentType() == ContextToken.ContextTokenType.ALBUM_ITEM_BY_GEO;
    }

    protected boolean isCurrentContextAlbum() {
        return contextStack.currentType() == ContextToken.ContextTokenType.ALBUM;
    }

    protected boolean isCurrentContextSearchAlbum() {
        return contextStack.currentType() == ContextToken.ContextTokenType.SEARCH_ALBUM;
    }

    protected boolean backContext() {
        // A null token means there is no earlier view, and false lets the caller handle the back
        // press itself.
        final ContextToken token = contextStack.back();
        if (token == null) {
            return false;
        }
        // Selection is cleared before the new view loads, so the selection callbacks fire and the
        // new view starts with nothing selected.
        clearSelection();
        loadContext(token);
        return true;
    }

    protected void reloadContext() {
        // Reloads whatever view is on top; used when an upload finishes.
        loadContext(contextStack.current());
    }

    protected void loadContext(final ContextToken token) {
        // Each branch casts getUserObject to the payload it expects: a month String, an Album or a
        // SearchInfo.
        switch (token.getType()) {
            case ALBUM:
                loadAlbums();
                break;
            case ALBUM_ITEM_BY_MONTH:
                loadAlbumItemsByMonth();
                break;
            case ALBUM_ITEM_BY_GEO:
                loadAlbumItemsByGeo();
                break;
            case ALBUM_ITEM_FOR_ONE_MONTH:
                loadAlbumItemsForOneMonth((String) token.getUserObject());
                break;
            case ALBUM_ITEM:
                Album album = (Album) token.getUserObject();
                loadAlbumItems(album);
                break;
            case SEARCH_ALBUM:
                final SearchInfo searchInfo = (SearchInfo) token.getUserObject();
                setSearchQuery(searchInfo.searchQuery);
                // Results are replayed from searchMemoryCache under the token's searchId; on a
                // cache miss only the query text is restored and no search is rerun.
                final Search search = searchMemoryCache.get(searchInfo.searchId);
                if (search != null) {
                    onSearchLoaded((List<Album>) search.searchData);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back navigation walks the context stack; false when it is already at its first view.
        return backContext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with register in onCreateView and addOnUploadItemListener in onViewCreated, so
        // event and upload callbacks stop once the view is gone.
        eventBusService.unregister(this);
        mOperationService.removeOnUploadItemListener(onUploadItemListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered before the superclass builds the view, so events can arrive from here until
        // onDestroyView.
        eventBusService.register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOperationService.addOnUploadItemListener(onUploadItemListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mMapView is forwarded lifecycle calls here, in onResume and in onLowMemory, so it must
        // be set by the time the fragment resumes.
        mMapView.onPause();
    }

    @Override
    public void onEvent(EventBusService.Event event) {
        super.onEvent(event);
        // Only the three hide-preference events trigger a reload here; other events are left to
        // the superclass.
        switch (event.mEventType) {
            case PREF_HIDE_SMALL_ALBUMS:
            case PREF_HIDE_BYTYPE_PICS:
            case PREF_HIDE_SMALL_PICS:
                // Reload
                if (isCurrentContextAlbumItem()) {
                    // An album's item list is reloaded from its token as it stands; for any other
                    // view the top token is popped first and its loader pushes it again.
                    loadContext(contextStack.current());
                } else {
                    loadContext(contextStack.removeLast());
                }
                break;
        }
    }

    // Pull to refresh
    @Override
    public void onRefresh() {
        // Rebuilds the current view from the top context token; see initializeView.
        initializeView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12 with RESULT_OK triggers a full refresh; any other result is ignored here
        // once the superclass has seen it.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                onRefresh();
            }
        }
    }

    @Override
    public void onSearchOpen() {
        // Opening search drops any selection, so no selection carries into search.
        clearSelection();
    }

    @Override
    public void onSearchStart(final String query) {
        // A fresh random id keys this search in searchMemoryCache; searchAlbums reads it back from
        // the top token when results arrive, so the push must come first.
        contextStack.pushSearchAlbumContext(UUID.randomUUID().toString(), query);
        searchAlbums(query);
    }

    protected void delete(final ArrayList<Item> items) {
        confirmDeletion(items);
    }

    @Override
    protected void onItemDeleted(Collection<Item> items) {
        // Only item views are refreshed. An album reloads from the database alone with
        // isLastRefresh true, so if every remaining item is filtered out the view steps back. A
        // month reloads from the server, and the by-month view reloads its groups. Album-list and
        // geo views are left as they are.
        if (isCurrentContextAlbumItem()) {
            loadAlbumItemsFromDB((Album) contextStack.current().getUserObject(), true, null);
        } else if (isCurrentContextAlbumItemForOneMonth()) {
            loadAlbumItemsForOneMonth((String) contextStack.current().getUserObject());
        } else if (isCurrentContextAlbumItemByMonth()) {
            loadAlbumItemsByMonth();
        }
        clearSelection();
    }

    @NonNull
    private final FileTransferService.OnItemUploadListener onUploadItemListener = new FileTransferService.OnItemUploadListener() {
        @Override
        public void onItemUploadStarted(Item item) {
            // DO NOTHING
        }

        @Override
        public void onItemUploadStopped(Item item) {
            // DO NOTHING
        }

        @Override
        public void onItemUploadProgress(Item item, Long length, Long position) {
            // DO NOTHING
        }

        @Override
        public void onItemUploadFinished(Item item) {
            // Moves to the UI thread before reloading, since the reload touches views and starts
            // AsyncTasks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GalleryFragment.this.reloadContext();
                }
            });
        }
    };

    protected void clearSelection() {
        // Each selection callback fires only when its set had something to clear, and with cleared
        // true; an empty selection produces no callbacks at all.
        if (!selectedAlbumItems.isEmpty()) {
            selectedAlbumItems.clear();
            isInSelectionMode = false;
            onAlbumItemSelectionChanged(true);
        }
        if (!selectedAlbums.isEmpty()) {
            selectedAlbums.clear();
            isInSelectionMode = false;
            onAlbumSelectionChanged(true);
        }
    }

    protected void onAlbumItemSelectionChanged(boolean cleared) {
        // implemented in sub-classes
    }

    protected void onAlbumSelectionChanged(boolean cleared) {
        // implemented in sub-classes
    }

    protected void onSearchLoaded(final List<Album> albums) {
        // implemented in sub-classes
    }

    protected boolean selectionAcceptOpenWithFeature() {
        // Online, ItemUtils' verdict alone decides. Offline, one selected item without a private
        // cache file turns the feature off.
        if (ItemUtils.acceptOpenWithFeature(selectedAlbumItems)) {
            // Offline, files MUST exist in the cache to open them
            if (isOnline()) {
                return true;
            } else {
                for (Item item : selectedAlbumItems) {
                    final File file = mPathService.getPrivateCacheItemFile(item);
                    if (!file.exists()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    protected boolean selectionAcceptEditPhotoFeature() {
        // Photo editing is off at this level whatever is selected.
        return false;
    }

    protected boolean selectionAcceptDeleteFeature() {
        return ItemUtils.acceptDeleteFeature(selectedAlbumItems);
    }

    protected boolean selectionAcceptDownloadFeature() {
        // && binds tighter than ||: in the album list or search results, exactly one selected
        // album enables download; otherwise ItemUtils decides from the selected items. With two
        // albums selected the album clause is false and only the item check remains.
        return (isCurrentContextAlbum() || isCurrentContextSearchAlbum()) && selectedAlbums.size() == 1 || ItemUtils.acceptDownloadFeature(selectedAlbumItems);
    }

    protected boolean selectionAcceptShareByMailFeature() {
        // Mail, link and social-link sharing accept any non-empty album selection in album or
        // search views, while download and properties need exactly one album.
        return ((isCurrentContextAlbum() || isCurrentContextSearchAlbum()) && !selectedAlbums.isEmpty()) || ItemUtils.acceptShareByMailFeature(selectedAlbumItems);
    }

    protected boolean selectionAcceptShareByLinkFeature() {
        return ((isCurrentContextAlbum() || isCurrentContextSearchAlbum()) && !selectedAlbums.isEmpty()) || ItemUtils.acceptShareByLinkFeature(selectedAlbumItems);
    }

    protected boolean selectionAcceptShareByLinkSocialFeature() {
        return ((isCurrentContextAlbum() || isCurrentContextSearchAlbum()) && !selectedAlbums.isEmpty()) || ItemUtils.acceptShareByLinkFeature(selectedAlbumItems);
    }

    protected boolean selectionAcceptPropertiesFeature() {
        return ((isCurrentContextAlbum() || isCurrentContextSearchAlbum()) && selectedAlbums.size() == 1) || ItemUtils.acceptPropertiesFeature(selectedAlbumItems);
    }

    protected boolean selectOrDeselectAlbum(final Album album) {
        // A null album changes nothing and reports not selected.
        if (album == null) {
            return false;
        }
        // Every selection toggle collapses the search view first.
        collapseSearch();

        boolean selected;
        if (selectedAlbums.contains(album)) {
            selectedAlbums.remove(album);
            selected = false;
        } else {
            selectedAlbums.add(album);
            selected = true;
        }

        // Selection mode follows the album set only; selectedAlbumItems is not looked at here.
        isInSelectionMode = !selectedAlbums.isEmpty();
        onAlbumSelectionChanged(false);

        // Returns the album's new state, which the WithViewUpdate variant writes to the view.
        return selected;
    }

    protected void selectOrDeselectAlbumWithViewUpdate(final View view, final Album album) {
        // The view must implement Checkable; its check state is set to the new selection state.
        final boolean selected = selectOrDeselectAlbum(album);
        ((Checkable) view).setChecked(selected);
    }

    protected boolean isAlbumSelected(final Album album) {
        return selectedAlbums.contains(album);
    }

    /**
     * Returns a new list in every case. When the hide-small-albums preference is on, only albums
     * passing isAlbum5Pics are kept: 12 images is kept, 4 images with 0 videos is dropped, and 0
     * images with 1 video is kept.
     */
    protected List<Album> hideAlbum5PicsIfNecessary(final List<Album> albums) {
        final List<Album> displayedAlbum = new ArrayList<Album>();

        if (appPreference.hideSmallAlbums()) {
            for (final Album album : albums) {
                if (isAlbum5Pics(album)) {
                    displayedAlbum.add(album);
                }
            }
        } else {
            displayedAlbum.addAll(albums);
        }
        return displayedAlbum;
    }

    protected boolean isAlbum5Pics(final Album album) {
        return album.imageCount >= 5 || album.videoCount >= 1;
    }

    protected void sortAlbums(final List<Album> albums) {
        // Sort types other than DATE and NAME leave the list untouched.
        switch (albumSortType) {
            case DATE:
                ItemUtils.sortAlbumByModificationDate(albums);
                break;
            case NAME:
                ItemUtils.sortAlbumByName(albums);
                break;
            default:
                break;
        }
    }

    protected void searchAlbums(final String search) {
        // Pending album, album-item and earlier search requests are cancelled so their results do
        // not race this query's.
        mOperationService.cancelOperation(getAlbumItemsOperation);
        mOperationService.cancelOperation(getAlbumsOperation);
        mOperationService.cancelOperation(searchAlbumsOperation);
        // Search results are requested by name order, whatever albumSortType says.
        searchAlbumsOperation = mOperationService.searchAlbums(search, SortType.NAME, new BaseOperationResultListener<List<Album>>() {
            @Override
            public void operationFailedDetailed(Operation operation, OperationException e, ErrorCodeUtils.ErrorCode code) {
                super.operationFailedDetailed(operation, e, code);
                advPopupManager.warning(getActivity(), code);
            }

            @Override
            public void operationFinished(Operation operation, final List<Album> albums) {
                super.operationFinished(operation, albums);
                // Results are shown before caching. The top token is expected to be the
                // SEARCH_ALBUM token pushed by onSearchStart; its searchId and query key the
                // cached copy that loadContext replays. With an empty stack nothing is cached.
                onSearchLoaded(albums);

                ContextToken token = contextStack.current();
                if (token == null) {
                    return;
                }

                final SearchInfo inf = (SearchInfo) token.getUserObject();
                searchMemoryCache.cache(inf.searchId, inf.searchQuery, new ArrayList<Album>(albums));
            }

            @Override
            public void operationFailed(Operation operation, OperationException e) {
                super.operationFailed(operation, e);
                // Failure shows an empty list rather than keeping the previous results.
                onSearchLoaded(Collections.<Album>emptyList());
            }
        });
    }

    //
    // ALBUM ITEM
    //

    protected boolean isAlbumItemSelected(final Item item) {
        return selectedAlbumItems.contains(item);
    }

    protected boolean selectOrDeselectAlbumItem(final Item item) {
        // Items without an id cannot be selected; the call returns false without touching the
        // selection.
        if (item.id == null) {
            return false;
        }
        collapseSearch();

        boolean selected;
        if (selectedAlbumItems.contains(item)) {
            selectedAlbumItems.remove(item);
            selected = false;
        } else {
            selectedAlbumItems.add(item);
            selected = true;
        }

        // As with albums, selection mode follows this set alone.
        isInSelectionMode = !selectedAlbumItems.isEmpty();
        onAlbumItemSelectionChanged(false);

        return selected;
    }

    protected void selectOrDeselectAlbumItemWithViewUpdate(final View view, final Item item) {
        final boolean selected = selectOrDeselectAlbumItem(item);
        ((Checkable) view).setChecked(selected);
    }

    // DOWNLOAD HELPERS

    protected void downloadAlbum(final Album album) {
        // The waiting popup stays up until the item-list request terminates; the file downloads
        // are started afterwards by download().
        PopupUtils.waiting(GalleryFragment.this);
        // Stored in getAlbumItemsOperation, so a later loader that cancels that field also cancels
        // this fetch.
        getAlbumItemsOperation = mOperationService.getAlbumItems(album.itemId, new BaseOperationResultListener<List<Item>>() {
            @Override
            public void operationFinished(Operation operation, final List<Item> items) {
                super.operationFinished(operation, items);
                // The destination is built under the public pictures directory from the album name
                // through FileUtils.getUniqueFile, and mkdirs creates it with any missing parents.
                final File dest = FileUtils.getUniqueFile(new File(mPathService.getPublicPicturesDir(), album.name), 20);
                dest.mkdirs();
                ShareBoxLogger.d(this, "creating album directory: " + dest);
                GalleryFragment.this.download(dest, new ArrayList<Item>(items));
            }

            @Override
            public void operationTerminated(Operation operation) {
                super.operationTerminated(operation);
                PopupUtils.hideWaiting(GalleryFragment.this);
            }
        });
    }

    //
    //
    // DB/Loader HELPER
    //
    //

    //
    // ALBUM ITEM
    //

    protected void loadAlbumItems(final Album album) {
        // A null album returns before cancelling anything, so loads already running carry on.
        if (album == null) {
            return;
        }

        // Cancels every server request and database load that could still deliver into the old
        // view before the album's token is pushed.
        mOperationService.cancelOperation(getAlbumItemsOperation);
        mOperationService.cancelOperation(searchAlbumsOperation);
        mOperationService.cancelOperation(getAlbumsOperation);
        if (asyncTaskLoadAlbumItemsFromDB != null) {
            asyncTaskLoadAlbumItemsFromDB.cancel(false);
            asyncTaskLoadAlbumItemsFromDB = null;
        }
        collapseSearch();
        contextStack.pushAlbumItemContext(album);

        // DO NOT MODIFY ORDER !!!!
        loadAlbumItemsFromDB(album, false, new Runnable() {
            @Override
            public void run() {
                // Runs only after the cached items have been delivered. A cancelled database task
                // returns before reaching this Runnable, so no server fetch starts for a view that
                // was left.
                loadAlbumItemsFromServer(album);
            }
        });
    }

    protected void loadAlbumItemsFromDB(final Album album) {
        loadAlbumItemsFromDB(album, false, null);
    }

    /**
     * isLastRefresh marks the reload after a server merge or failure; onFinished runs after the
     * hook, on the UI thread.
     */
    protected void loadAlbumItemsFromDB(final Album album, final boolean isLastRefresh, final Runnable onFinished) {
        asyncTaskLoadAlbumItemsFromDB = (new AsyncTask<Void, Void, List<Item>>() {

            @Override
            protected List<Item> doInBackground(Void... params) {
                // On the background thread, the album is marked read in the database before its
                // items are read.
                album.read = true;
                databaseService.updateAlbum(album);
                return beanService.getAlbumItems(album);
            }

            @Override
            protected void onPostExecute(List<Item> result) {
                if (isCancelled()) {
                    return;
                }

                // filterAlbumItems applies the display filters; the unfiltered result is kept for
                // the emptiness test below.
                final List<Item> hideFilteredPhoto = filterAlbumItems(result);
                onAlbumItemLoaded(hideFilteredPhoto, isLastRefresh);

                if (onFinished != null) {
                    onFinished.run();
                }

                // After the final refresh, an album whose items are all hidden is left: 3 items
                // with 0 shown steps back, while an album with 0 items stays and shows empty.
                if (isLastRefresh && !result.isEmpty() && hideFilteredPhoto.isEmpty()) {
                    backContext();
                }
            }
        });

        asyncTaskLoadAlbumItemsFromDB.execute();
    }

    protected void loadAlbumItemsFromServer(final Album album) {
        mOperationService.cancelOperation(searchAlbumsOperation);
        mOperationService.cancelOperation(getAlbumItemsOperation);
        // On success the server list is merged into the database off the UI thread, then the album
        // is reloaded from the database, so the view shows database state rather than the raw
        // response.
        getAlbumItemsOperation = mOperationService.getAlbumItems(album.itemId, new BaseOperationResultListener<List<Item>>() {
            @Override
            public void operationFinished(Operation operation, final List<Item> items) {
                super.operationFinished(operation, items);
                asyncTaskUpdateDB = (new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        beanService.mergeAlbumItems(album, items);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (isCancelled()) {
                            return;
                        }
                        loadAlbumItemsFromDB(album, true, null);
                    }
                }).execute();
            }

            @Override
            public void operationFailed(Operation operation, OperationException e) {
                super.operationFailed(operation, e);
                // Failure still reloads from the database with isLastRefresh true, so the spinner
                // stops and cached items stay visible.
                loadAlbumItemsFromDB(album, true, null);
            }
        });
    }

    protected void loadAlbumItemsForOneMonth(final String month) {
        // A null month returns before any cancellation or push.
        if (month == null) {
            return;
        }

        mOperationService.cancelOperation(getAlbumItemsOperation);
        mOperationService.cancelOperation(searchAlbumsOperation);
        mOperationService.cancelOperation(getAlbumsOperation);
        if (asyncTaskLoadAlbumItemsFromDB != null) {
            asyncTaskLoadAlbumItemsFromDB.cancel(false);
            asyncTaskLoadAlbumItemsFromDB = null;
        }
        collapseSearch();
        contextStack.pushAlbumItemForOneMonthContext(month);
        // Month items skip the database and filterAlbumItems: the server list, or an empty list on
        // failure, goes straight to onAlbumItemLoaded as the last refresh.
        loadAlbumItemsForOneMonthFromServer(month, new BaseOperationResultListener<List<Item>>() {
            @Override
            public void operationFinished(Operation operation, List<Item> results) {
                onAlbumItemLoaded(results, true);
            }

            @Override
            public void operationFailed(Operation operation, OperationException e) {
                onAlbumItemLoaded(Collections.<Item>emptyList(), true);
            }
        });
    }

    protected void loadAlbumItemsForOneMonthFromServer(final String month, final OperationResultListener<List<Item>> onLoaded) {
        // Cancels only the previous item request; with a null onLoaded the result stops at the
        // base listener.
        mOperationService.cancelOperation(getAlbumItemsOperation);
        getAlbumItemsOperation = mOperationService.getAlbumItemsForOneMonth(month, new BaseOperationResultListener<List<Item>>() {

            @Override
            public void operationFinished(Operation operation, final List<Item> items) {
                super.operationFinished(operation, items);
                if (onLoaded != null) {
                    onLoaded.operationFinished(operation, items);
                }
            }

            @Override
            public void operationFailed(Operation operation, OperationException e) {
                super.operationFailed(operation, e);
                if (onLoaded != null) {
                    onLoaded.operationFailed(operation, e);
                }
            }
        });
    }

    protected void loadAlbumItemsByMonth() {
        mOperationService.cancelOperation(searchAlbumsOperation);
        mOperationService.cancelOperation(getAlbumItemsByMonthOperation);
        mOperationService.cancelOperation(getAlbumItemsOperation);
        mOperationService.cancelOperation(getAlbumsOperation);
        collapseSearch();
        // By-month is a root view: clearing the stack first leaves its token alone on it.
        contextStack.clear();
        contextStack.pushAlbumItemByMonthContext();
        loadAlbumItemsByMonthFromServer();
    }

    protected void loadAlbumItemsByMonthFromServer() {
        mOperationService.cancelOperation(getAlbumItemsByMonthOperation);
        getAlbumItemsByMonthOperation = mOperationService.getAlbumItemsByMonth(new BaseOperationResultListener<List<AlbumItemsByMonth>>() {
            @Override
            public void operationFinished(Operation operation, final List<AlbumItemsByMonth> albumItemsByMonth) {
                super.operationFinished(operation, albumItemsByMonth);
                GalleryFragment.this.onAlbumItemsByMonthLoaded(albumItemsByMonth, true);
            }

            @Override
            public void operationFailed(Operation operation, OperationException e) {
                super.operationFailed(operation, e);
                // Failure hands the hook an empty list so it still stops the spinner.
                GalleryFragment.this.onAlbumItemsByMonthLoaded(Collections.<AlbumItemsByMonth>emptyList(), true);
            }
        });
    }

    //
    // ALBUM
    //

    protected void loadAlbums() {
        // Cancels requests and the pending album database load, collapses search and resets the
        // stack to a single ALBUM token.
        mOperationService.cancelOperation(searchAlbumsOperation);
        mOperationService.cancelOperation(getAlbumsOperation);
        mOperationService.cancelOperation(getAlbumItemsOperation);
        if (asyncTaskLoadAlbumsFromDB != null) {
            asyncTaskLoadAlbumsFromDB.cancel(false);
            asyncTaskLoadAlbumsFromDB = null;
        }
        collapseSearch();
        contextStack.clear();
        contextStack.pushAlbumContext();

        // DO NOT MODIFY ORDER !!!!
        loadAlbumsFromDB(false, new Runnable() {
            @Override
            public void run() {
                // As with album items, cached albums are delivered first and the server fetch
                // starts only from the database task's completion.
                loadAlbumsFromServer();
            }
        });
    }

    protected void loadAlbumsFromDB() {
        loadAlbumsFromDB(false, null);
    }

    protected void loadAlbumsFromDB(final Runnable onFinished) {
        loadAlbumsFromDB(false, onFinished);
    }

    protected void loadAlbumsFromDB(final boolean isLastRefresh, final Runnable onFinished) {
        asyncTaskLoadAlbumsFromDB = (new AsyncTask<Void, Void, List<Album>>() {
            @Override
            protected List<Album> doInBackground(Void... params) {
                return beanService.getAlbums();
            }

            @Override
            protected void onPostExecute(List<Album> result) {
                if (isCancelled()) {
                    return;
                }

                // hideAlbum5PicsIfNecessary applies the small-album preference before the hook
                // sees the list; no sort is applied here.
                onAlbumLoaded(hideAlbum5PicsIfNecessary(result), isLastRefresh);
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        });
        asyncTaskLoadAlbumsFromDB.execute();
    }

    protected void loadAlbumsFromServer() {
        mOperationService.cancelOperation(searchAlbumsOperation);
        mOperationService.cancelOperation(getAlbumsOperation);
        // Server albums are merged into the database and the list is reloaded from it as the last
        // refresh; on failure the cached list is reloaded the same way.
        getAlbumsOperation = mOperationService.getAlbums(new BaseOperationResultListener<List<Album>>() {
            @Override
            public void operationFinished(Operation operation, final List<Album> albums) {
                super.operationFinished(operation, albums);

                asyncTaskUpdateDB = (new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        beanService.mergeAlbums(albums);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (isCancelled()) {
                            return;
                        }

                        loadAlbumsFromDB(true, null);
                    }
                }).execute();
            }

            @Override
            public void operationFailed(Operation operation, OperationException e) {
                super.operationFailed(operation, e);
                loadAlbumsFromDB(true, null);
            }
        });
    }

    // Return true if all selected photos are available
    protected boolean selectionFilesExists() {
        // An empty selection gives true; a folder, or an item with no private cache file, gives
        // false and stops the scan.
        boolean filesExist = true;
        for (final Item item : selectedAlbumItems) {
            if (!item.isDir) {
                final File file = mPathService.getPrivateCacheItemFile(item);
                if (!file.exists()) {
                    filesExist = false;
                    break;
                }
            } else {
                filesExist = false;
                break;
            }
        }
        return filesExist;
    }

    @Override
    protected void onItemPreCreated(final Item currentParentItem, final List<Pair<Item, File>> pairPreUploadItems) {
        // On the UI thread, hides the waiting popup and hands the prepared item/file pairs to the
        // background upload under the parent's id; finished uploads come back through
        // onUploadItemListener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopupUtils.hideWaiting(GalleryFragment.this);
                mOperationService.sendFilesInBackground(currentParentItem.id, pairPreUploadItems);
            }
        });
    }

    /**
     * Geo is a root view like by-month and loads only from the server; its own earlier request is
     * cancelled in loadAlbumItemsByGeoFromServer.
     */
    protected void loadAlbumItemsByGeo() {
        mOperationService.cancelOperation(searchAlbumsOperation);
        mOperationService.cancelOperation(getAlbumItemsByMonthOperation);
        mOperationService.cancelOperation(getAlbumItemsOperation);
        mOperationService.cancelOperation(getAlbumsOperation);
        collapseSearch();
        contextStack.clear();
        contextStack.pushAlbumItemByGeoContext();
        loadAlbumItemsByGeoFromServer();
    }

    protected void loadAlbumItemsByGeoFromServer() {
        mOperationService.cancelOperation(getAlbumItemsByGeoOperation);
        getAlbumItemsByGeoOperation = mOperationService.getAlbumItemsByGeo(new BaseOperationResultListener<List<Item>>() {
            @Override
            public void operationFinished(Operation operation, final List<Item> albumItemsByGeo) {
                super.operationFinished(operation, albumItemsByGeo);
                GalleryFragment.this.onAlbumItemsByGeoLoaded(albumItemsByGeo, true);
            }

            @Override
            public void operationFailed(Operation operation, OperationException e) {
                super.operationFailed(operation, e);
                GalleryFragment.this.onAlbumItemsByGeoLoaded(Collections.<Item>emptyList(), true);
            }
        });
    }

    protected void onAlbumItemsByGeoLoaded(final List<Item> albumItemsByGeo, final boolean lastRefresh) {
        // An empty or null list leaves existing markers in place, since fillItemsInMap returns at
        // once; the spinner stops either way.
        fillItemsInMap(albumItemsByGeo);
        swipeRefreshLayout.setRefreshing(false);
    }

    // *******
    // * Map *
    // *******

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            // The map view is destroyed only if it was created.
            mMapView.onDestroy();
        }
        if (mDownloadThumbnailTask != null) {
            // cancel(false) lets a running download finish but skips the marker update in
            // onPostExecute.
            mDownloadThumbnailTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * A null map is ignored. The ClusterManager becomes the map's camera and marker-click
     * listener, so it re-clusters as the camera moves and routes marker taps to the two listeners
     * below. The renderer is built after both fields are assigned because its constructor reads
     * them.
     */
    protected void setupMap(final GoogleMap googleMap) {
        if (googleMap == null) {
            return;
        }
        this.googleMap = googleMap;
        mClusterManager = new ClusterManager<PhotoClusterItem>(requireActivity(), googleMap);
        googleMap.setOnCameraChangeListener(mClusterManager);
        googleMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setRenderer(new PhotoClusterRenderer());
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PhotoClusterItem>() {
            @Override
            public boolean onClusterClick(final Cluster<PhotoClusterItem> cluster) {
                final ArrayList<Item> items = new ArrayList<>();
                for (final PhotoClusterItem clusterItem : cluster.getItems()) {
                    items.add(clusterItem.getItem());
                }
                // Opens the slideshow at the cluster's first item with all of its items; returning
                // false leaves the tap unconsumed, so the map's default marker handling also runs.
                GalleryFragment.this.showDiaporama(new StaticItemDiaporamaSource(items.get(0), items, itemSortType, false));
                return false;
            }
        });
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PhotoClusterItem>() {
            @Override
            public boolean onClusterItemClick(final PhotoClusterItem photoClusterItem) {
                Item item = photoClusterItem.getItem();
                // A single marker opens a one-item slideshow, again without consuming the tap.
                GalleryFragment.this.showDiaporama(new StaticItemDiaporamaSource(item, Collections.singletonList(item), itemSortType, false));
                return false;
            }
        });
    }

    /**
     * Map entry for one geotagged item; mIconPath is the cached thumbnail path, or null when no
     * file was on disk when markers were built.
     */
    class PhotoClusterItem implements ClusterItem {
        private final LatLng mPosition;
        private final Item mItem;
        public String mIconPath;

        public PhotoClusterItem(Item item, String iconPath, LatLng latLng) {
            mPosition = latLng;
            mItem = item;
            mIconPath = iconPath;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        public Item getItem() {
            return mItem;
        }

        public String getIconPath() {
            return mIconPath;
        }
    }

    /**
     * Works in two phases. In the background it collects, for items with coordinates and a
     * thumbnail name, the cache files not yet on disk and downloads them in one synchronous call.
     * On the UI thread it then rebuilds every cluster item and fits the camera to them. Null or
     * empty input leaves the map unchanged.
     */
    protected void fillItemsInMap(final List<Item> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        mDownloadThumbnailTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Maps thumbnail name to target cache file; items sharing a thumbnail name keep
                // only the last file put.
                final Map<String, File> od = new HashMap<>();
                for (final Item item : items) {
                    if (item.properties == null || TextUtils.isEmpty(item.properties.coordinates)) {
                        continue;
                    }

                    // Download picture if not available
                    if (TextUtils.isEmpty(item.thumbnail)) {
                        continue;
                    }
                    final File cacheFile = mPathService.getPrivateCacheItemTransformationFile(item.id, item.thumbnail);
                    final boolean cacheFileExists = cacheFile.exists();
                    if (!cacheFileExists) {
                        od.put(item.thumbnail, cacheFile);
                    }
                }
                try {
                    // A download failure is only printed; markers are still built, and items whose
                    // file is missing get the default icon.
                    mOperationService.downloadTransformationsSynchronous("mapView", od, null);
                } catch (OperationException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isCancelled()) {
                    return;
                }

                // Existing markers are dropped so the map shows only this list.
                mClusterManager.clearItems();
                final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                boolean hasValidItem = false;

                for (final Item item : items) {
                    if (item.properties == null || TextUtils.isEmpty(item.properties.coordinates)) {
                        continue;
                    }

                    // Coordinates are "lat,lng": "10.5,-3.25" gives LatLng(10.5, -3.25).
                    final String[] coordinates = item.properties.coordinates.split(",");
                    final File cacheFile = mPathService.getPrivateCacheItemTransformationFile(item.id, item.thumbnail);
                    String imageFileString = null;
                    // Only a thumbnail actually on disk becomes the icon path; otherwise it stays
                    // null.
                    if (cacheFile.exists()) {
                        imageFileString = cacheFile.getPath();
                    }
                    final LatLng position = new LatLng(Double.parseDouble(coordinates[0]),
                        Double.parseDouble(coordinates[1]));
                    final PhotoClusterItem photoClusterItem =
                        new PhotoClusterItem(item, imageFileString, position);
                    mClusterManager.addItem(photoClusterItem);
                    bounds.include(position);
                    hasValidItem = true;
                }
                // Fits every placed item in view with zero padding; when no item had coordinates
                // the camera stays where it was.
                if (hasValidItem && googleMap != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
                }
            }
        };
        mDownloadThumbnailTask.execute();
    }

    // ****************
    // * MapUtilities *
    // ****************

    private class PhotoClusterRenderer extends DefaultClusterRenderer<PhotoClusterItem> {
        /**
         * One IconGenerator serves the cluster layout and one serves single items. Their inflated
         * views are reused for every marker and filled just before makeIcon snapshots them into a
         * bitmap.
         */
        private final IconGenerator mClusterItemIconGenerator;
        private final ImageView mClusterItemImageView;
        private final IconGenerator mClusterIconGenerator;
        private final MosaicView mClusterImageView;
        private final TextView mClusterTextView;

        public PhotoClusterRenderer() {
            super(requireActivity(), googleMap, mClusterManager);
            mClusterItemIconGenerator = new IconGenerator(getActivity());
            mClusterIconGenerator = new IconGenerator(getActivity());
            LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
            // Inflated without a parent; the IconGenerator takes it as its content view.
            View view = layoutInflater.inflate(R.layout.view_photocluster, null);
            mClusterIconGenerator.setContentView(view);
            mClusterImageView = (MosaicView) view.findViewById(R.id.mozaic);
            mClusterTextView = (TextView) view.findViewById(R.id.text);

            View clusterItemView = layoutInflater.inflate(R.layout.view_photocluster_item, null);
            mClusterItemImageView = (ImageView) clusterItemView.findViewById(R.id.image);
            mClusterItemIconGenerator.setContentView(clusterItemView);
        }

        @Override
        protected void onBeforeClusterItemRendered(final PhotoClusterItem item, final MarkerOptions markerOptions) {
            // Use the cached thumbnail as marker icon, or a default picture icon
            if (TextUtils.isEmpty(item.mIconPath)) {
                mClusterItemImageView.setImageResource(R.drawable.ic_big_type_img);
            } else {
                mClusterItemImageView.setImageURI(Uri.fromFile(new File(item.mIconPath)));
            }
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterItemIconGenerator.makeIcon()));
        }

        @Override
        protected void onBeforeClusterRendered(final Cluster<PhotoClusterItem> cluster,
                final MarkerOptions markerOptions) {
            // The array is sized to the cluster, but only up to four non-empty paths are filled,
            // in iteration order: 6 items with 5 cached thumbnails give paths[0..3] set and
            // paths[4..5] null, and the label reads 6.
            final String[] paths = new String[cluster.getSize()];
            int i = 0;
            for (final PhotoClusterItem item : cluster.getItems()) {
                final String path = item.getIconPath();
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                paths[i++] = path;
                if (i > 3) {
                    break;
                }
            }
            mClusterImageView.setImagePaths(paths);
            mClusterTextView.setText(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon()));
        }

        /**
         * A one-item cluster is drawn with its item's own thumbnail marker through
         * onBeforeClusterItemRendered.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }
}
