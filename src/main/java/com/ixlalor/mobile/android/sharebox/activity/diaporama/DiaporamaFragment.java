/*
 * Shows a swipeable full-screen viewer over items supplied by a DiaporamaSource taken from the
 * fragment arguments, with a thumbnail strip on non-phone devices, a timed slideshow, Google Cast
 * of the current photo and per-item actions from a menu. The source loads items asynchronously and
 * hands them to onCallBack, which filters and sorts them and then builds the pager and gallery
 * adapters, each of which keeps its own copy of the list. Page changes go through
 * onPhotoPageSelected, which keeps mSelectedItem, the source selection, the thumbnail selection,
 * the title, the menu and the cast target in step. Deletions and upload starts set
 * isItemsModified, which decides the activity result when the fragment finishes. The slideshow is
 * a Runnable reposted on a Handler every two seconds; a touch, a back press or view destruction
 * stops it.
 */
package com.ixlalor.mobile.android.sharebox.activity.diaporama;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.widget.ActionMenuView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.cast.GoogleCastManager;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ValueCallback;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DiaporamaFragment extends ItemActionFragment implements GoogleCastManager.GoogleCastListener,
        ValueCallback<List<Item>> {
    /**
     * Argument key for the Parcelable DiaporamaSource; without it the fragment finishes the
     * activity as soon as its view is created.
     */
    public final static String BUNDLE_KEY_SOURCE = "BUNDLE_KEY_SOURCE";
    /**
     * Saved-state key for whether the slideshow was running, so the show resumes after recreation
     * once items are loaded again.
     */
    public static final String BUNDLE_IS_SLIDE_SHOWING = "isSlideShowing";

    /**
     * Request code for the video player; its result only brings the interface back, whatever the
     * result code.
     */
    private static final int REQUEST_CODE_VIDEOSTREAM = 1;

    private GestureDetector gestureDetector;

    /**
     * Bound to the looper of the thread that creates the fragment, so slideshow steps posted here
     * run on that thread and can touch views.
     */
    private Handler handler = new Handler();

    private ActionMenuView actionMenuView;

    private Gallery galleryThumbnails;

    private ViewPager viewPagerDiapo;
    private GalleryAdapter galleryAdapter;
    /**
     * Replaced by every initializeViewPagerDiapo call; null until the first item list arrives.
     */
    private PhotoPagerAdapter photoPagerAdapter;

    /**
     * Filtered and sorted list shown by the pager; null until the source answers, and
     * getSelectedItem, runSlideShow and initializeViews return early or skip work while it is
     * null.
     */
    private List<Item> items;
    private Item mSelectedItem; // Reference on selected item in items
    /**
     * Set when a slideshow starts so the next confirmed single tap is swallowed once instead of
     * toggling the interface back on.
     */
    private boolean mIgnoredNextTouch;
    /**
     * Becomes true after a deletion or an upload start and makes finish report RESULT_OK instead
     * of RESULT_CANCELED.
     */
    protected boolean isItemsModified;

    protected DiaporamaSource source;

    /**
     * True while the slideshow runs; while set, onPhotoPageSelected leaves the thumbnail strip
     * hidden, and back presses and the first touch stop the show.
     */
    private boolean isSlideShowing = false;

    /**
     * Only the slideshow flag is restored here; items and adapters are rebuilt later from the
     * source once the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreSavedInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diaporama, container, false);
    }

    /**
     * Views are bound first; the action menu view, present only in some layouts, gets the
     * diaporama menu and routes clicks to the same handler as the options menu. Only then is the
     * source read, and when it is missing the activity is finished and nothing else is set up.
     * Items kept from an earlier load are reused directly; otherwise the fragment registers as the
     * source callback and starts a load whose result reaches onCallBack.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        if (null != actionMenuView) {
            actionMenuView.setPopupTheme(R.style.Theme_AppTheme_OverlayLight);
            // Compose actions menu
            final Menu menu = actionMenuView.getMenu();
            final AppCompatActivity activity = getActionBarActivity();
            activity.getMenuInflater().inflate(R.menu.diaporama_menu, menu);
            actionMenuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return DiaporamaFragment.this.handleItemMenuSelected(item);
                }
            });
        }
        gestureDetector = new GestureDetector(getActivity(), mOnGestureListener);
        trackingService.trackDiaporamaScreen();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        source = getArguments().getParcelable(BUNDLE_KEY_SOURCE);
        if (source == null) {
            finish();
            return;
        }

        mSelectedItem = source.selectedItem();
        itemSortType = source.sortType();

        // The title is set from the source selection before loading so the bar shows the item name
        // while the list is fetched.
        updateTitle(mSelectedItem);

        if (items != null) {
            onCallBack(items);
        } else {
            source.setCallback(this);
            source.loadItems(getActivity());
        }

        // Registered here and removed in onDestroyView, so upload completions refresh the source
        // only while the view exists.
        mOperationService.addOnUploadItemListener(onUploadItemListener);

    }

    @Override
    public void onDestroyView() {
        mOperationService.removeOnUploadItemListener(onUploadItemListener);
        // Removing the pending slideshow step keeps it from running against views that are being
        // destroyed.
        handler.removeCallbacks(runSlideshow);
        super.onDestroyView();
    }

    private void bindViews() {
        viewPagerDiapo = (ViewPager) findView(R.id.viewPagerDiapo);
        galleryThumbnails = (Gallery) findView(R.id.galleryThumbnails);
        actionMenuView = (ActionMenuView) findView(R.id.menuView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_IS_SLIDE_SHOWING, isSlideShowing);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        isSlideShowing = savedInstanceState.getBoolean(BUNDLE_IS_SLIDE_SHOWING);
    }

    /**
     * When the layout has an action menu view, the diaporama entries live there and were inflated
     * in onViewCreated, so the options menu receives only the cast button.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (null == actionMenuView) {
            // No actionMenuView in the layout, use the options menu
            inflater.inflate(R.menu.diaporama_menu, menu);
        }
        setupMenuWithCast(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (null != actionMenuView) {
            updateMenu(actionMenuView.getMenu());
        } else {
            updateMenu(menu);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Base class handling goes first; only ids it does not consume fall through to the
        // diaporama actions.
        if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return handleItemMenuSelected(item);
        }
    }

    /**
     * Keeps only items ItemUtils accepts as galleryable, narrows them further with the inherited
     * album filter when the source asks for it, then sorts the result in place before any view is
     * built.
     */
    @Override
    public void onCallBack(List<Item> items) {
        this.items = items;

        // Filter photos
        this.items = ItemUtils.filterIsGalleryable(items);
        if (source.applyGalleryFilter()) {
            this.items = filterAlbumItems(this.items);
        }
        sortItems(this.items);

        // An existing pager adapter is refreshed first; initializeViews then builds fresh adapters
        // over the same list in either case.
        if (photoPagerAdapter != null)
            photoPagerAdapter.populate(this.items);

        initializeViews();
    }

    void initializeViews() {
        // Init the thumbnails gallery (not on phones) and the pager
        if (!UIUtils.isPhoneDevice(getActivity())) {
            // The thumbnail gallery is set up only on non-phone devices, so galleryAdapter stays
            // null on phones and its uses are guarded by the same device test.
            initializeGallery();
        }
        initializeViewPagerDiapo();

        // The slideshow restarts only for a restored running state and at least two items.
        if (items != null && items.size() > 1 && isSlideShowing) {
            runSlideShow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cast is enabled with this fragment as listener while started and disabled again in
        // onStop.
        getShareBoxApplication().getGoogleCastManager().enableCast(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register callback
        if (this.source != null) {
            // Re-registering after a pause lets results of a load started earlier reach onCallBack
            // again; onPause and onStop drop the callback.
            this.source.setCallback(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister callback
        if (this.source != null) {
            this.source.removeCallback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.source != null) {
            this.source.removeCallback();
        }
        getShareBoxApplication().getGoogleCastManager().disableCast(this);
    }

    // MENU MANAGEMENT

    /** Add google cast icon in the menu. */
    private void setupMenuWithCast(Menu menu) {
        // Cast menu - Start
        MediaRouteActionProvider mediaRouteActionProvider = new MediaRouteActionProvider(getActivity());
        // The cast button is added in code with a fixed id and always shown in the bar; its
        // provider lists devices through the cast manager's route selector.
        MenuItem mediaRouteMenuItem = menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE,
                "Google Cast");
        mediaRouteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionProvider(mediaRouteMenuItem, mediaRouteActionProvider);
        mediaRouteActionProvider.setRouteSelector(getShareBoxApplication().getGoogleCastManager()
                .getMediaRouteSelector());
        // Cast menu - End
    }

    /**
     * Most actions need network access; delete also needs a source that allows modification,
     * open-with works offline when a private cached copy of the selected item exists, and photo
     * editing stays hidden in every case.
     */
    private void updateMenu(Menu menu) {
        menu.findItem(R.id.menu_download).setVisible(isOnline());
        menu.findItem(R.id.menu_share).setVisible(isOnline());
        menu.findItem(R.id.menu_sharelink).setVisible(isOnline());
        menu.findItem(R.id.menu_sharelink_social).setVisible(isOnline());
        menu.findItem(R.id.menu_delete).setVisible(
                isOnline() && source != null && source.modificationAllowed());
        menu.findItem(R.id.menu_openwith).setVisible(currentItemAcceptOpenWithFeature() || isOnline());

        menu.findItem(R.id.menu_editphoto).setVisible(false);
    }

    /**
     * Maps each diaporama menu id to its action and returns true for it; any other id returns
     * false so the caller reports it as unhandled.
     */
    private boolean handleItemMenuSelected(MenuItem item) {
        int itemid = item.getItemId();

        if (itemid == R.id.menu_openwith) {
            onMenuOpenWith();
            return true;
        }
        if (itemid == R.id.menu_editphoto) {
            onMenuEditPhoto();
            return true;
        }
        if (itemid == R.id.menu_share) {
            onMenuShareMail();
            return true;
        }
        if (itemid == R.id.menu_delete) {
            onMenuDelete();
            return true;
        }

        if (itemid == R.id.menu_slideshow) {
            onMenuSlideshow();
            return true;
        }

        if (itemid == R.id.menu_properties) {
            onMenuProperties();
            return true;
        }

        if (itemid == R.id.menu_download) {
            onMenuDownload();
            return true;
        }

        if (itemid == R.id.menu_sharelink) {
            onMenuShareLink();
            return true;
        }
        if (itemid == R.id.menu_sharelink_social) {
            onMenuShareLinkSocial();
            return true;
        }

        return false;
    }

    /**
     * Restores the system bars, action bar and action menu; the thumbnail strip comes back only
     * when the selected item is not a video.
     */
    void showInterface() {
        showSystemUI();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        if (!UIUtils.isPhoneDevice(getActivity())) {
            galleryThumbnails.setVisibility(ItemUtils.getItemType(mSelectedItem) == ItemUtils.ItemMimeType.VIDEO
                    ? View.GONE : View.VISIBLE);
        }
        if (null != actionMenuView) {
            actionMenuView.animate().translationY(0).start();
        }
    }

    /**
     * The action menu view slides down by its own height instead of being hidden, so showInterface
     * can slide it back to zero.
     */
    void hideInterface() {
        hideSystemUI();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        if (!UIUtils.isPhoneDevice(getActivity())) {
            galleryThumbnails.setVisibility(View.GONE);
        }
        if (null != actionMenuView) {
            actionMenuView.animate().translationY(actionMenuView.getHeight()).start();
        }
    }

    /**
     * The immersive flag keeps navigation and status bars hidden while the user touches the
     * screen, which the slideshow and tap toggling rely on.
     */
    private void hideSystemUI() {
        getActivity().findViewById(android.R.id.content).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showSystemUI() {
        getActivity().findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * One slideshow step: waits for the current preview to reach the image loader's memory cache,
     * then moves the pager one page forward and schedules itself again after two seconds.
     */
    private Runnable runSlideshow = new Runnable() {

        // Counts consecutive waits for the same preview; the test allows counts 0 through 3, so a
        // preview that never arrives delays the step by at most four waits of 2000 ms, about 8
        // seconds, before the show moves on. It is reset once a step goes ahead.
        int retryCount = 0;

        public void run() {
            // Wait a few times for the preview to be in the memory cache before
            // moving on, e.g. on a slow network
            if (retryCount <= 3
                    && !advImageLoader.isInCacheMemory(mSelectedItem.preview)) {
                retryCount++;
                // Removing before posting keeps at most one pending step, even when run is also
                // called directly from runSlideShow.
                handler.removeCallbacks(runSlideshow);
                handler.postDelayed(runSlideshow, 2000);
                return;
            }
            retryCount = 0;
            int nbItem = photoPagerAdapter.getCount();
            int nextItem = viewPagerDiapo.getCurrentItem() + 1;
            boolean smooth = true;
            // Past the last page the show wraps to page 0 without animation; with 5 pages and page
            // 4 showing, nextItem is 5, so it becomes 0 and smooth is false.
            if (nextItem >= nbItem) {
                nextItem = 0;
                smooth = false;
            }

            ShareBoxLogger.d(this, "diaporama nextitem " + nextItem);
            viewPagerDiapo.setCurrentItem(nextItem, smooth);
            handler.removeCallbacks(runSlideshow);
            handler.postDelayed(runSlideshow, 2000);
        }
    };

    /**
     * Brings the interface back and cancels the pending step; clearing the flag lets
     * onPhotoPageSelected manage the thumbnail strip again.
     */
    private void stopSlideShow() {
        ShareBoxLogger.d(this, "stop diaporama");
        showInterface();
        handler.removeCallbacks(runSlideshow);
        isSlideShowing = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the video player always shows the interface again.
        if (requestCode == REQUEST_CODE_VIDEOSTREAM) {
            showInterface();
        }

        // Item has been deleted
        if (resultCode == 4 && requestCode == 13) {
            // For this request and result code pair the intent carries the id of a removed item; a
            // missing extra yields -1, which onItemDeleted ignores.
            int itemId = data.getIntExtra("EXTRA_ITEM_ID", -1);
            onItemDeleted(itemId);
        }
    }

    @Override
    public void onGoogleCastReady() {
        // When a cast session becomes ready the page currently shown is sent right away; with no
        // items loaded there is nothing to cast.
        Item selectedItem = getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        castItemIfAvailable(selectedItem);
    }

    @Override
    public void onGoogleCastVideoPlaybackHasChanged(GoogleCastManager.PlaybackStatus status) {
        // nothing to do
    }

    @Override
    public void onGoogleCastVideoPlaybackProgressHasChanged(long position, long duration) {
        // nothing to do
    }

    @Override
    public void onGoogleCastStopped() {
        // nothing to do
    }

    @Override
    public void onGoogleCastConnectionLost() {
        // nothing to do
    }

    @Override
    public void onGoogleCastConnectionRecovered() {
        // nothing to do
    }

    /**
     * While the slideshow runs, the first finger-down only stops it and is consumed; every other
     * event goes to the gesture detector, whose result is returned.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stop slide show, a touch event should be taken.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isSlideShowing) {
            stopSlideShow();
            return true;
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * True only for image items that can be reached, meaning the device is online or a private
     * cached copy exists.
     */
    private boolean currentItemAcceptEditPhotoFeature() {
        if (mSelectedItem == null) {
            return false;
        }

        File privateCacheItemFile = mPathService.getPrivateCacheItemFile(mSelectedItem);
        if (!isOnline() && !privateCacheItemFile.exists()) {
            return false;
        }
        return ItemUtils.getItemType(mSelectedItem) == ItemUtils.ItemMimeType.IMAGE;
    }

    /**
     * Offline, opening is possible only from the private cache file of the selected item.
     */
    private boolean currentItemAcceptOpenWithFeature() {
        if (mSelectedItem == null) {
            return false;
        }
        if (isOnline()) {
            return true;
        }
        return mPathService.getPrivateCacheItemFile(mSelectedItem).exists();
    }

    void onMenuSlideshow() {
        runSlideShow();
    }

    /**
     * Deletion, mail sharing and download act on the item at the pager's current position, while
     * properties, open-with, editing and link sharing use mSelectedItem as last set by
     * onPhotoPageSelected.
     */
    void onMenuDelete() {
        delete(getSelectedItem());
    }

    void onMenuShareMail() {
        shareByMail(Collections.singletonList(getSelectedItem()),
                ShareByMailFileCreation.ShareByMailCreationType.ITEM);
    }

    void onMenuProperties() {
        properties(mSelectedItem);
    }

    void onMenuOpenWith() {
        openItem(mSelectedItem);
    }

    void onMenuEditPhoto() {
        editPhoto(mSelectedItem);
    }

    void onMenuShareLink() {
        shareByLink(mSelectedItem.id, ShareByLinkOperation.ShareLinkType.ITEM);
    }

    void onMenuShareLinkSocial() {
        shareByLinkSocial(Collections.singletonList(mSelectedItem.id), ShareByLinkOperation.ShareLinkType.ITEM);
    }

    void onMenuDownload() {
        download(getSelectedItem());
    }

    /**
     * Returns null before items load or when the pager position is outside the list, for example
     * position 3 with a list of 3 items.
     */
    protected Item getSelectedItem() {
        if (items == null) {
            return null;
        }

        int currentItemPosition = viewPagerDiapo.getCurrentItem();
        if (0 <= currentItemPosition && currentItemPosition < items.size()) {
            return items.get(viewPagerDiapo.getCurrentItem());
        }

        return null;
    }

    /**
     * Only the confirmation starts here; the list changes when onItemDeleted is called.
     */
    protected void delete(Item item) {
        confirmDeletion(item);
    }

    @Override
    protected void onItemDeleted(Collection<Item> deleted) {
        // Only a single deleted item is handled; a null collection or one with zero or several
        // items leaves the list unchanged.
        if (deleted == null || deleted.size() != 1) {
            return;
        }

        onItemDeleted(deleted.iterator().next().id);
    }

    /**
     * Removes the item with the given id and finishes the activity when none remain; otherwise it
     * refills both adapters and reruns page selection for the pager's current position so title,
     * menu and cast follow the page now shown. The modified flag is set even when no item matches.
     */
    private void onItemDeleted(int itemId) {
        if (itemId < 0) {
            return;
        }

        isItemsModified = true;

        Item itemRemoved = null;

        for (Item item : items) {
            // When several items share the id, the last match is the one removed.
            if (item.id == itemId) {
                itemRemoved = item;
            }
        }

        if (itemRemoved != null) {
            this.items.remove(itemRemoved);
        }

        if (items == null || items.isEmpty()) {
            finish();
            return;
        }

        // Because getItemPosition answers POSITION_NONE, populate makes the pager rebuild every
        // page instead of keeping views of removed items.
        photoPagerAdapter.populate(items);
        if (!UIUtils.isPhoneDevice(getActivity())) {
            galleryAdapter.populate(items);
        }
        onPhotoPageSelected(viewPagerDiapo.getCurrentItem());
    }

    private void finish() {
        // The result code tells the calling activity whether the list changed during this session.
        getActivity().setResult(isItemsModified ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    private void runSlideShow() {

        // At least two items are needed, since a single page has nowhere to move.
        if (items == null || items.size() <= 1)
            return;

        // Do not display any interface element
        mIgnoredNextTouch = true;
        // The interface is hidden and any pending step removed before the first step runs at once,
        // so the next page appears without a two-second wait when the current preview is already
        // cached.
        hideInterface();
        handler.removeCallbacks(runSlideshow);
        isSlideShowing = true;
        runSlideshow.run();
    }

    // GALLERY/ PAGER AND IMAGEVIEWS INITIALIZATION
    private void initializeGallery() {
        // Callbacks during a fling are off, so the pager follows the strip only once a fling
        // settles; each selection then moves the pager without animation.
        galleryAdapter = new GalleryAdapter();

        galleryThumbnails.setAdapter(galleryAdapter);
        galleryThumbnails.setCallbackDuringFling(false);
        galleryThumbnails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Skipped when the pager is already there, which stops a loop with
                // onPhotoPageSelected selecting the thumbnail in turn.
                if (viewPagerDiapo.getCurrentItem() != position) {
                    viewPagerDiapo.setCurrentItem(position, false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing, because the selected image will always be present
                // in the list of images in the gallery
            }
        });

        galleryAdapter.populate(items);

        // Index 0 and -1 (not found) leave the pager where it is; any other index jumps there
        // without animation.
        if (mSelectedItem != null) {
            int indexOfSelectedItem = items.indexOf(mSelectedItem);
            if (indexOfSelectedItem > 0) {
                viewPagerDiapo.setCurrentItem(indexOfSelectedItem, false);
            }
        }
    }

    /**
     * Thumbnail strip adapter over its own copy of the list, so changes to the fragment's list
     * show only after populate.
     */
    private class GalleryAdapter extends BaseAdapter {

        private List<Item> items = new ArrayList<Item>();

        public GalleryAdapter() {
            super();
        }

        public void populate(List<Item> newItems) {
            this.items.clear();
            this.items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Recycled views keep their ViewHolder in the tag, so the icon lookup happens once per
         * inflated view; each thumbnail loads asynchronously with the item's type icon as fallback
         * resource.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.galleryitem_thumbnail, parent, false);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                convertView.setTag(viewHolder);
            }

            final Item item = items.get(position);
            if (item != null) {

                ShareBoxLogger.d(this, "thumbnail: " + item.thumbnail);
                advImageLoader.displayImage(item.thumbnail, item, viewHolder.imageViewIcon,
                        ItemUtils.getItemIconResource(item), false, true);
            }
            return convertView;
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
            return items.get(position).id();
        }

        private class ViewHolder {
            ImageView imageViewIcon;
        }
    }

    /**
     * Builds one page per item on demand; pages are inserted at index 0 of the container, removed
     * in destroyItem, and no state is saved, so pages are always rebuilt from the adapter's copy
     * of the list.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        private List<Item> items = new ArrayList<Item>();

        public void populate(List<Item> newItems) {
            this.items.clear();
            this.items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final Item item = items.get(position);

            View view = getActivity().getLayoutInflater().inflate(R.layout.view_diaporama_item, null);

            // View Holder
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            viewHolder.buttonPlay = (Button) view.findViewById(R.id.buttonPlay);

            view.setTag(viewHolder);

            // Play button hidden by default
            viewHolder.buttonPlay.setVisibility(View.GONE);

            viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The load listener reaches only this final copy, so zoom is attached to the same
            // image view that received the bitmap.
            final ImageView capturedImageView = viewHolder.imageView;

            ItemUtils.ItemMimeType itemType = ItemUtils.getItemType(item);
            // Items that are not videos and carry no stream become zoomable stills; the rest get a
            // fitted preview and possibly a play button.
            if (itemType != ItemUtils.ItemMimeType.VIDEO && item.stream == null) {
                // A non-image without a preview shows only its type icon; images, and other types
                // that have a preview, load the preview with a progress bar.
                if (itemType != ItemUtils.ItemMimeType.IMAGE && item.preview == null) {
                    // Nothing to preview, show the item icon
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    viewHolder.imageView.setImageResource(ItemUtils.getItemIconResource(item));
                } else {
                    advImageLoader.displayImage(item.preview, item, viewHolder.imageView,
                            ItemUtils.getItemIconResource(item), android.R.color.black, viewHolder.progressBar, false,
                            false, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                                    // Zoom support is attached only after a successful load; a
                                    // failed load adds none.
                                    PhotoViewAttacher diaporamaAttacher = new PhotoViewAttacher(capturedImageView);
                                    diaporamaAttacher.update();
                                }
                            });
                }
            } else {
                advImageLoader.displayImage(item.preview, item, viewHolder.imageView,
                        ItemUtils.getItemIconResource(item), viewHolder.progressBar, false, true,
                        ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_CENTER);
                // The play button appears only when the item has a stream; its click opens
                // VideoStreamActivity for a result, which onActivityResult uses to restore the
                // interface.
                if (null != item.stream) {
                    viewHolder.buttonPlay.setVisibility(View.VISIBLE);
                }
                viewHolder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VideoStreamActivity.class);
                        intent.putExtra("EXTRA_ITEM", item);
                        startActivityForResult(intent, REQUEST_CODE_VIDEOSTREAM);

                        // Track Event
                        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemPlayMovie");
                    }
                });
            }

            container.addView(view, 0);
            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            ProgressBar progressBar;
            Button buttonPlay;
        }

        @Override
        public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
            View itemView = (View) object;
            ViewGroup vp = (ViewGroup) container;
            vp.removeView(itemView);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
        }

        /**
         * Answering POSITION_NONE for every page forces the pager to recreate all pages after
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
        }
    }

    /**
     * Builds a fresh adapter, keeps one page on each side alive, and clears earlier page listeners
     * so repeated initialization does not stack them.
     */
    private void initializeViewPagerDiapo() {
        photoPagerAdapter = new PhotoPagerAdapter();

        viewPagerDiapo.setAdapter(photoPagerAdapter);
        viewPagerDiapo.setOffscreenPageLimit(1);

        photoPagerAdapter.populate(items);

        viewPagerDiapo.clearOnPageChangeListeners();
        viewPagerDiapo.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            final static float thresholdOffset = 0.5f;

            // checkDragging marks that a user drag just began, so only the first scroll callback
            // of each drag is examined.
            boolean scrollStarted, checkDragging;

            @Override
            public void onPageScrollStateChanged(int state) {

                // A new drag is detected only when none is in progress; any other state change,
                // such as settling or idle, resets scrollStarted for the next drag.
                if (!scrollStarted && state == ViewPager.SCROLL_STATE_DRAGGING) {
                    scrollStarted = true;
                    checkDragging = true;
                } else {
                    scrollStarted = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (checkDragging) {
                    checkDragging = false;
                    // On the last page a forward drag cannot move, so the pager reports that page
                    // with offset 0, under the 0.5 threshold, and after 500 ms it animates back to
                    // page 0. A backward drag reports the previous position with an offset near 1
                    // and does nothing.
                    if (thresholdOffset > positionOffset && viewPagerDiapo.getCurrentItem() == items.size() - 1) {
                        viewPagerDiapo.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                viewPagerDiapo.setCurrentItem(0, true);
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                onPhotoPageSelected(position);
                ShareBoxLogger.d(this, "position : " + position);
            }
        });

        // Initial value if the selected image is specified
        if (mSelectedItem != null) {
            // Only indexes above 0 are set, without animation, since page 0 is where a new adapter
            // starts.
            int indexOfSelectedItem = items.indexOf(mSelectedItem);
            if (indexOfSelectedItem > 0) {
                viewPagerDiapo.setCurrentItem(indexOfSelectedItem, false);
            }

            // Called directly because staying on page 0 fires no page change; an item missing from
            // the filtered list only gets its name in the title.
            if (0 <= indexOfSelectedItem && indexOfSelectedItem < items.size()) {
                onPhotoPageSelected(indexOfSelectedItem);
            } else {
                updateTitle(mSelectedItem);
            }
        }
    }

    /**
     * Does nothing once the fragment is detached. During a slideshow the strip's visibility is
     * left alone so it stays hidden.
     */
    private void onPhotoPageSelected(int position) {
        if (getActivity() == null)
            return;
        mSelectedItem = items.get(position);

        source.setSelectedItem(mSelectedItem);
        if (!UIUtils.isPhoneDevice(getActivity())) {
            if (!isSlideShowing) {
                ItemUtils.ItemMimeType itemMimeType = ItemUtils.getItemType(mSelectedItem);
                galleryThumbnails.setVisibility(itemMimeType == ItemUtils.ItemMimeType.VIDEO ? View.GONE
                        : View.VISIBLE);
            }

            // Compared first so selecting the thumbnail, which moves the pager back through the
            // gallery listener, does not loop.
            if (galleryThumbnails.getSelectedItemPosition() != position) {
                galleryThumbnails.setSelection(position);
            }
        }

        updateTitle(photoPagerAdapter.items.get(position));
        // Invalidating the menu reruns onPrepareOptionsMenu, which recomputes visibility for the
        // new item.
        getActivity().invalidateOptionsMenu();
        castItemIfAvailable(mSelectedItem);
    }

    /**
     * Casts only when a session is ready and the item has a non-empty preview; the pending intent
     * reopens DiaporamaActivity with the same source, and FLAG_UPDATE_CURRENT makes an existing
     * matching pending intent take these extras.
     */
    private void castItemIfAvailable(Item item) {
        GoogleCastManager googleCastManager = getShareBoxApplication().getGoogleCastManager();
        if (!googleCastManager.isReadyToCast() || TextUtils.isEmpty(item.preview)) {
            return;
        }

        Intent sourceIntent = new Intent(getShareBoxApplication(), DiaporamaActivity.class);
        sourceIntent.putExtra("EXTRA_SOURCE", source);

        googleCastManager.castPhoto(item,
                PendingIntent.getActivity(getShareBoxApplication(), 0, sourceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void updateTitle(Item item) {
        // A null item clears the title rather than failing.
        final String selectedPictureName = (item == null) ? "" : item.name;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(selectedPictureName);
    }

    @Override
    protected void onItemPreCreated(final Item parentItem, final List<Pair<Item, File>> itemsToUpload) {
        // Switched to the UI thread before touching the waiting popup; when the fragment is
        // detached the upload is not started and the flag stays unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                PopupUtils.hideWaiting(DiaporamaFragment.this);
                mOperationService.sendFilesInBackground(parentItem.id, itemsToUpload);
                isItemsModified = true;
            }
        });
    }

    /**
     * Only completion matters: each finished upload makes the source refresh its items, provided
     * the fragment is still attached.
     */
    private FileTransferService.OnItemUploadListener onUploadItemListener = new FileTransferService.OnItemUploadListener() {

        @Override
        public void onItemUploadFinished(Item uploadedItem) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    source.refreshItems(getActivity());
                }
            });

        }

        @Override
        public void onItemUploadProgress(Item uploadingItem, Long progress, Long total) {
        }

        @Override
        public void onItemUploadStarted(Item startedItem) {
        }

        @Override
        public void onItemUploadStopped(Item item) {
        }
    };

    @Override
    public boolean onBackPressed() {
        // Back first ends a running slideshow and stays in the viewer; otherwise the base class
        // decides.
        if (isSlideShowing) {
            stopSlideShow();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Single taps toggle the interface, but taps on the thumbnail strip or in bands near the top
     * and bottom of the pager are left unhandled.
     */
    private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Reused buffer for the pager's screen position, avoiding an allocation per tap.
        int[] location = new int[2];

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mIgnoredNextTouch) {
                mIgnoredNextTouch = false;
                return false;
            }

            if (UIUtils.isPointInsideView((int) e.getX(), (int) e.getY(), galleryThumbnails)) {
                // Point is inside view galleryThumbnails, not handled here
                return false;
            } else {

                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (null == activity) {
                    return false;
                }

                viewPagerDiapo.getLocationOnScreen(location);

                // The bands are 1.2 times the action bar height, truncated: with a 56 px bar the
                // band is 67 px, so on a pager starting at y 0 and 1000 px tall only taps with y
                // between 67 and 933 toggle the interface.
                int marginAddAtActionBar = (int) (activity.getSupportActionBar()
                        .getHeight() * 1.2);
                int startViewPagerY = location[1];
                int endViewPagerY = viewPagerDiapo.getHeight() + startViewPagerY;

                if (activity != null && e.getY() < startViewPagerY + marginAddAtActionBar) {
                    return false;
                }

                if (activity != null && e.getY() > endViewPagerY - marginAddAtActionBar) {
                    return false;
                }

                if (activity != null) {
                    if (activity.getSupportActionBar().isShowing()) {
                        hideInterface();
                    } else {
                        showInterface();
                    }
                }
            }

            return true;
        }
    };
}
