/*
 * Lets the user pick local media to return to the calling activity, either one whole album or any
 * number of items inside one album. A single GridView shows one of two adapters: the album list
 * while no current album is set, or the items of the current album once an album is tapped, with
 * back() returning from items to albums. Each selection lives in its own list on the fragment, and
 * every change goes through onSelectionChanged, which refreshes both adapters and the count on the
 * custom action bar's done button. The done button packs the selection for the current mode into a
 * result intent and finishes the activity. Before albums are first listed, the gallery service is
 * initialized once on a background task.
 */
package com.ixlalor.mobile.android.sharebox.activity.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockFragment;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryAlbum;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryItem;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BrowserMediaFragment extends BaseSherlockFragment {

    /**
     * Result extra key used when whole albums are returned; its value maps each album's folder to
     * the set of that album's files. Item selections are returned under the literal key
     * "EXTRA_FILES" instead.
     */
    public final static String EXTRA_FILES_WITH_PARENTS = "EXTRA_FILES_WITH_PARENTS";

    /**
     * Pixel gap between grid cells, used for both horizontal and vertical spacing in either mode.
     */
    private int mSpacing;

    private GridView mGridView;
    /**
     * Label inside the done button; updateAbDoneCount rewrites it with the size of the current
     * selection.
     */
    private TextView mAbDoneTv;

    private LocalGalleryService mLocalGalleryService;
    /**
     * Pending initialization task; it is set only while that task runs and is cleared in
     * onPostExecute or cancelled in onDestroyView.
     */
    private AsyncTask<Void, Void, Void> asyncTask;
    /**
     * Volatile because it is written on the AsyncTask's background thread and read on the main
     * thread in initGrid.
     */
    private volatile boolean mGalleryServiceInitialized;

    /**
     * Shows the current album's name in item mode or the root gallery path in album mode.
     */
    private TextView mCurrentAlbumTv;

    /**
     * Null when browsing albums
     */
    private LocalGalleryAlbum mCurrentAlbum;

    /**
     * Selected albums; selectOrDeselectAlbum keeps this to at most one entry.
     */
    private ArrayList<LocalGalleryAlbum> mAlbumSelection;
    /**
     * Selected items of the current album; emptied whenever another album is opened and on back().
     */
    private ArrayList<LocalGalleryItem> mAlbumItemSelection;

    private AlbumItemAdapter mAlbumItemAdapter;
    private AlbumAdapter mAlbumAdapter;

    // Lazy Image Loader
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader;
    /**
     * Column counts for the two grid modes, read in initValues and applied by the matching
     * switchTo method.
     */
    private int mAlbumItemColumnCount;
    private int mAlbumColumnCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Services are created here rather than with the view, and initServices only fills fields
        // that are null, so they survive view recreation.
        initServices();
    }

    private void initServices() {
        if (null == mLocalGalleryService) {
            mLocalGalleryService = new LocalGalleryService(getActivity());
        }
        if (null == mImageLoader) {
            initImageLoader();
        }
    }

    private void initValues() {
        final Resources res = getResources();
        // Read on every onViewCreated, so a recreated view picks up the values for the current
        // configuration.
        mAlbumItemColumnCount = res.getInteger(R.integer.bucket_image_column_count);
        mAlbumColumnCount = res.getInteger(R.integer.bucket_column_count);
        mSpacing = res.getDimensionPixelSize(R.dimen.album_n_item_spacing);
    }

    private void initImageLoader() {
        mImageLoader = ImageLoader.create();
        final ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(getActivity()).threadPriority(3).build();
        mImageLoader.init(config);
        // The fade-in lasts 400 milliseconds.
        FadeInBitmapDisplayer animatedFading = new FadeInBitmapDisplayer(400);
        // Grey shows while loading, for an empty URI and on failure; bitmaps are cached in memory,
        // downsampled by powers of two and decoded as RGB_565, which uses 2 bytes per pixel rather
        // than 4.
        this.mDisplayImageOptions =
                new DisplayImageOptions.Builder().showImageOnLoading(R.color.grey)
                        .showImageForEmptyUri(R.color.grey).showImageOnFail(R.color.grey).cacheInMemory(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
                        .asyncDisplayer(animatedFading).build();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_media_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: initValues must run before initGrid because the switchTo methods read the
        // column counts and spacing, setCustomActionBar must run before updateAbDoneCount because
        // it sets mAbDoneTv, and bindViews must run before anything that touches the grid or the
        // path label.
        initValues();
        setCustomActionBar();
        bindViews();
        initGrid();
        updatePath();
        updateAbDoneCount();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling means onPostExecute is not called, so loadAlbums never runs against a
        // destroyed view; if initialization had not finished, the flag stays false and the next
        // initGrid starts a new task.
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

    private void setCustomActionBar() {
        // The cast requires the host to be an AppCompatActivity with a support action bar.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        final LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Custom bar holding a done button and a discard button.
        final View customNav = inflater.inflate(R.layout.view_ab_upload_discard, null);

        customNav.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        mAbDoneTv = (TextView) customNav.findViewById(R.id.actionbar_done).findViewById(R.id.text);
        mAbDoneTv.setText(R.string.ADD);

        customNav.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller receives the default
                // RESULT_CANCELED.
                getActivity().finish();
            }
        });
        // Within the mask only DISPLAY_SHOW_CUSTOM is set, so the home icon and title are hidden
        // and only the custom view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        actionBar.setCustomView(customNav, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
    }

    private void bindViews() {
        mGridView = (GridView) findView(R.id.grid);
        mCurrentAlbumTv = (TextView) findView(R.id.current_album);
    }

    private void initGrid() {
        // The adapters act as a marker for first creation: when they already exist (view recreated
        // while the fragment was kept), they are reused. Albums are loaded synchronously only once
        // the gallery service has been initialized.
        final boolean initAdapters = mAlbumAdapter == null;
        if (initAdapters) {
            mAlbumAdapter = new AlbumAdapter();
            mAlbumItemAdapter = new AlbumItemAdapter();
        }
        if (mAlbumSelection == null) {
            mAlbumSelection = new ArrayList<>();
        }
        if (mAlbumItemSelection == null) {
            mAlbumItemSelection = new ArrayList<>();
        }
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an album that is already selected leaves the album list as it is.
                final LocalGalleryAlbum album = mAlbumAdapter.getItem(position);

                if (isAlbumSelected(album)) {
                    return;
                }
                // Setting the current album switches the fragment into item mode; both selections
                // are cleared first so the done count starts at zero for the new album.
                mCurrentAlbum = album;
                clearAlbumSelection();
                clearAlbumItemSelection();
                loadAlbumItems();
            }
        });
        // When the view is recreated while an album is open, its items are reloaded instead of the
        // album list.
        if (isAlbumItemMode()) {
            loadAlbumItems();
        }
        else {
            if (!mGalleryServiceInitialized) {
                // Until it has been initialized, the gallery service is initialized off the main
                // thread; loading the albums waits for onPostExecute.
                asyncInitGalleryServiceAndLoadAlbums();
            }
            else {
                loadAlbums();
            }
        }
    }

    /**
     * Toggles an album. For example, with [A] selected, tapping B gives [B], and tapping B again
     * leaves the selection empty.
     */
    private void selectOrDeselectAlbum(LocalGalleryAlbum album) {
        if (isAlbumSelected(album)) {
            mAlbumSelection.remove(album);
        }
        else {
            if (mAlbumSelection.size() == 1) {
                // Only one album can be selected at a time
                mAlbumSelection.clear();
            }
            mAlbumSelection.add(album);
        }
        onSelectionChanged();
    }

    private boolean isAlbumSelected(LocalGalleryAlbum album) {
        // Matches through the album's equals, as ArrayList.contains does.
        return mAlbumSelection.contains(album);
    }

    private void clearAlbumSelection() {
        mAlbumSelection.clear();
        onSelectionChanged();
    }

    /**
     * Toggles an item with no limit on how many can be selected.
     */
    private void selectOrDeselectAlbumItem(LocalGalleryItem item) {
        if (isAlbumItemSelected(item)) {
            mAlbumItemSelection.remove(item);
        }
        else {
            mAlbumItemSelection.add(item);
        }
        onSelectionChanged();
    }

    private boolean isAlbumItemSelected(LocalGalleryItem item) {
        return mAlbumItemSelection.contains(item);
    }

    private void clearAlbumItemSelection() {
        mAlbumItemSelection.clear();
        onSelectionChanged();
    }

    /**
     * Both adapters are notified whichever one is shown, so the checkboxes in the visible grid are
     * rebound from the selection lists.
     */
    private void onSelectionChanged() {
        mAlbumItemAdapter.notifyDataSetChanged();
        mAlbumAdapter.notifyDataSetChanged();
        updateAbDoneCount();
    }

    /**
     * For example, with three items selected in item mode the label becomes the ADD string
     * followed by " (3)"; with nothing selected it is the ADD string alone.
     */
    private void updateAbDoneCount() {
        final Collection<?> selection;
        if (isAlbumItemMode()) {
            selection = mAlbumItemSelection;
        }
        else {
            selection = mAlbumSelection;
        }
        final String suffix;
        if (!selection.isEmpty()) {
            suffix = " (" + selection.size() + ")";
        }
        else {
            suffix = "";
        }
        mAbDoneTv.setText(getString(R.string.ADD) + suffix);
    }

    private void loadAlbums() {
        switchToAlbums();
        updatePath();
        // populate replaces the adapter's contents with a fresh list from the service.
        mAlbumAdapter.populate(mLocalGalleryService.getAlbums());
    }

    private void loadAlbumItems() {
        switchToAlbumItems();
        updatePath();
        mAlbumItemAdapter.populate(mLocalGalleryService.getItems(mCurrentAlbum));
    }

    private void switchToAlbumItems() {
        // When the grid is showing the album adapter, the item adapter is emptied before it is
        // attached, so the previous album's items are dropped.
        if (mGridView.getAdapter() != null && mGridView.getAdapter() != mAlbumItemAdapter) {
            mAlbumItemAdapter.clear();
        }
        // Grid settings are reapplied on every switch because the two modes use different column
        // counts.
        mGridView.setNumColumns(mAlbumItemColumnCount);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setHorizontalSpacing(mSpacing);
        mGridView.setVerticalSpacing(mSpacing);
        if (mGridView.getAdapter() != mAlbumItemAdapter) {
            mGridView.setAdapter(mAlbumItemAdapter);
        }
    }

    private void switchToAlbums() {
        mGridView.setNumColumns(mAlbumColumnCount);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setHorizontalSpacing(mSpacing);
        mGridView.setVerticalSpacing(mSpacing);
        if (mGridView.getAdapter() != mAlbumAdapter) {
            mGridView.setAdapter(mAlbumAdapter);
        }
    }

    private void updatePath() {
        if (isAlbumItemMode()) {
            // isAlbumItemMode guarantees mCurrentAlbum is non-null here.
            mCurrentAlbumTv.setText(mCurrentAlbum.name);
        }
        else {
            mCurrentAlbumTv.setText(getString(R.string.ROOT_GALLERY_PATH));
        }
    }

    private void asyncInitGalleryServiceAndLoadAlbums() {
        asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread; onPostExecute then runs on the main thread.
                mLocalGalleryService.intializeIfNecessary();
                // Set only after initialization returns, so a later initGrid that sees true can
                // load albums synchronously.
                mGalleryServiceInitialized = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The reference is dropped before loading so onDestroyView no longer tries to
                // cancel a finished task.
                asyncTask = null;
                loadAlbums();
            }
        }.execute();
    }

    /**
     * Returns true when the press was consumed by leaving item mode. mCurrentAlbum is nulled first
     * so updatePath and the done count, refreshed through the clear methods, already see album
     * mode.
     */
    private boolean back() {
        if (isAlbumItemMode()) {
            mCurrentAlbum = null;
            mAlbumItemAdapter.clear();
            clearAlbumSelection();
            clearAlbumItemSelection();
            updatePath();
            switchToAlbums();
            return true;
        }
        else {
            // False tells the caller the press was not consumed here.
            return false;
        }
    }

    /**
     * Lists the albums; each cell shows a cover thumbnail, a video badge, the item count, the name
     * and a selection checkbox.
     */
    private final class AlbumAdapter extends BaseAdapter {

        private final List<LocalGalleryAlbum> albums = new ArrayList<>();

        synchronized void populate(Collection<LocalGalleryAlbum> galleryAlbums) {
            albums.clear();
            albums.addAll(galleryAlbums);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView =
                        getActivity().getLayoutInflater().inflate(R.layout.griditem_localgallery_item, parent, false);
                // Cells are square, sized to the grid's column width; this is done only for new
                // views because recycled views keep their layout params.
                final int columnWidth = UIUtils.getGridViewColumnWidth(mGridView);
                convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
            }

            // The ViewHolder is cached in the view's tag so findViewById runs once per inflated
            // cell.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (null == holder) {
                holder = new ViewHolder();
                holder.imageViewPhoto = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
                holder.imageViewIsVideo = (ImageView) convertView.findViewById(R.id.imageViewIsVideo);
                holder.checkBoxSelect = (CheckBox) convertView.findViewById(R.id.checkBoxSelect);
                holder.linearLayoutSelect = (LinearLayout) convertView.findViewById(R.id.linearLayoutSelect);
                convertView.setTag(holder);
            }
            final LocalGalleryAlbum album = getItem(position);
            // Cover item supplied by the service; when it is null the cell shows a grey
            // placeholder and no video badge.
            final LocalGalleryItem galleryItem = mLocalGalleryService.getAlbumItem(album);
            if (null != galleryItem) {
                displayThumbnail(galleryItem, holder.imageViewPhoto);
                if (galleryItem.type == LocalGalleryAlbum.LocalGalleryType.VIDEO) {
                    holder.imageViewIsVideo.setVisibility(View.VISIBLE);
                }
                else {
                    holder.imageViewIsVideo.setVisibility(View.GONE);
                }
            }
            else {
                holder.imageViewIsVideo.setVisibility(View.GONE);
                holder.imageViewPhoto.setImageResource(R.color.grey);
            }
            // The count is computed by fetching the album's items on each bind.
            holder.textViewCount.setText(Integer.toString(mLocalGalleryService.getItems(album).size()));
            holder.textViewName.setText(album.name);
            holder.checkBoxSelect.setChecked(isAlbumSelected(album));
            final CheckBox checkBox = holder.checkBoxSelect;
            // Listeners are reattached on every bind because a recycled cell may now show a
            // different album; both the select area and the checkbox toggle the album and then set
            // the checkbox from the selection state.
            holder.linearLayoutSelect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectOrDeselectAlbum(album);
                    checkBox.setChecked(isAlbumSelected(album));
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectOrDeselectAlbum(album);
                    checkBox.setChecked(isAlbumSelected(album));
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return albums.get(position).id;
        }

        @Override
        public LocalGalleryAlbum getItem(int position) {
            return albums.get(position);
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        class ViewHolder {
            ImageView imageViewPhoto;
            TextView textViewName;
            TextView textViewCount;
            ImageView imageViewIsVideo;
            CheckBox checkBoxSelect;
            LinearLayout linearLayoutSelect;
        }
    }

    /**
     * Lists the items of the current album; each cell shows a thumbnail, its date, its size or
     * duration, a type icon and a selection checkbox.
     */
    private final class AlbumItemAdapter extends BaseAdapter {

        private final List<LocalGalleryItem> items = new ArrayList<>();

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        void populate(Collection<LocalGalleryItem> galleryItems) {
            items.clear();
            items.addAll(galleryItems);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView =
                        getActivity().getLayoutInflater().inflate(R.layout.griditem_localgallery_item, parent, false);
                final int columnWidth = UIUtils.getGridViewColumnWidth(mGridView);
                convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                holder.imageViewPhoto = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
                holder.imageViewIsVideo = (ImageView) convertView.findViewById(R.id.imageViewIsVideo);
                holder.checkBoxSelect = (CheckBox) convertView.findViewById(R.id.checkBoxSelect);
                convertView.setTag(holder);
            }
            final LocalGalleryItem item = getItem(position);
            displayThumbnail(item, holder.imageViewPhoto);
            // item.date goes to Date(long), so it is taken as milliseconds since the epoch.
            holder.textViewName.setText(FormatUtils.formatDate(BrowserMediaFragment.this.getActivity(), new Date(
                    item.date)));
            // Images show their size and a photo icon; every other type shows its duration and a
            // video icon.
            if (item.type == LocalGalleryAlbum.LocalGalleryType.IMG) {
                holder.textViewCount.setText(FormatUtils.formatLength(getActivity(), item.length));
                holder.imageViewIcon.setImageResource(R.drawable.ic_gallery_item_photo);
            }
            else {
                holder.textViewCount.setText(FormatUtils.formatDuration(item.duration));
                holder.imageViewIcon.setImageResource(R.drawable.ic_gallery_item_video);
            }

            // The video badge is shown only for the VIDEO type.
            if (item.type == LocalGalleryAlbum.LocalGalleryType.VIDEO) {
                holder.imageViewIsVideo.setVisibility(View.VISIBLE);
            }
            else {
                holder.imageViewIsVideo.setVisibility(View.GONE);
            }
            holder.checkBoxSelect.setChecked(isAlbumItemSelected(item));

            final CheckBox checkBox = holder.checkBoxSelect;
            // Tapping anywhere on the cell toggles the item and flips the checkbox locally, while
            // the checkbox's own listener sets it from the selection state.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectOrDeselectAlbumItem(item);
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectOrDeselectAlbumItem(item);
                    checkBox.setChecked(isAlbumItemSelected(item));
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public LocalGalleryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        class ViewHolder {
            ImageView imageViewPhoto;
            ImageView imageViewIcon;
            TextView textViewName;
            TextView textViewCount;
            ImageView imageViewIsVideo;
            CheckBox checkBoxSelect;
        }
    }

    private boolean isAlbumItemMode() {
        // The mode comes only from mCurrentAlbum, so setting or clearing that field is what
        // switches between the two grids.
        return mCurrentAlbum != null;
    }

    @Override
    public boolean onBackPressed() {
        return back();
    }

    /**
     * Returns only the selection of the current mode; if it is empty, a warning dialog is shown
     * and the activity stays open.
     */
    private void returnSelection() {
        if (isAlbumItemMode() && !mAlbumItemSelection.isEmpty()) {
            Intent result = new Intent();
            // HashSet is Serializable, so the set of files travels in the intent as a Serializable
            // extra.
            result.putExtra("EXTRA_FILES", albumItemSelectionAsFiles(mAlbumItemSelection));
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
        else if (!isAlbumItemMode() && !mAlbumSelection.isEmpty()) {
            Intent result = new Intent();
            // The HashMap of folders to file sets is likewise sent as a Serializable extra.
            result.putExtra(EXTRA_FILES_WITH_PARENTS, albumSelectionAsFiles(mAlbumSelection));
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
        else {
            BasicDialogFragment.warning(getString(R.string.MSG_ERROR_FILE_SELECTION_NOT_ALLOWED)).show(
                    getFragmentManager(), "selection_not_allowed");

        }
    }

    /**
     * A set, so duplicate paths collapse to one File.
     */
    private HashSet<File> albumItemSelectionAsFiles(ArrayList<LocalGalleryItem> selection) {
        HashSet<File> selectionFiles = new HashSet<File>();
        for (LocalGalleryItem localGalleryItem : selection) {
            selectionFiles.add(galleryItemToFile(localGalleryItem));
        }
        return selectionFiles;
    }

    private HashMap<File, HashSet<File>> albumSelectionAsFiles(ArrayList<LocalGalleryAlbum> selection) {
        HashMap<File, HashSet<File>> selectionFiles = new HashMap<File, HashSet<File>>();
        for (LocalGalleryAlbum localGalleryAlbum : selection) {
            // The key can be null for an album with no items, and HashMap allows one null key.
            selectionFiles.put(galleryAlbumToFile(localGalleryAlbum), galleryAlbumToChildrenFiles(localGalleryAlbum));
        }
        return selectionFiles;
    }

    private File galleryItemToFile(LocalGalleryItem item) {
        return new File(item.path);
    }

    private HashSet<File> galleryAlbumToChildrenFiles(LocalGalleryAlbum album) {
        // Queries the service again for the album's items; galleryAlbumToFile does the same
        // separately.
        List<LocalGalleryItem> items = mLocalGalleryService.getItems(album);
        HashSet<File> albumItems = new HashSet<File>();
        for (LocalGalleryItem albumItem : items) {
            albumItems.add(galleryItemToFile(albumItem));
        }
        return albumItems;
    }

    /**
     * The folder is the parent of the first item's path, for example "/sdcard/DCIM/Camera/a.jpg"
     * gives "/sdcard/DCIM/Camera"; the result is null when the album is empty.
     */
    private File galleryAlbumToFile(LocalGalleryAlbum album) {
        List<LocalGalleryItem> items = mLocalGalleryService.getItems(album);
        if (!items.isEmpty()) {
            return new File(items.get(0).path).getParentFile();
        }
        else {
            return null;
        }
    }

    private void displayThumbnail(LocalGalleryItem item, ImageView imageView) {
        final String thumbPath = mLocalGalleryService.getThumbnailPath(item);
        if (null != thumbPath) {
            mImageLoader.displayImage("file://" + thumbPath, null, imageView, mDisplayImageOptions);
        }
        else if (item.type == LocalGalleryAlbum.LocalGalleryType.IMG) {
            mImageLoader.displayImage("file://" + item.path, null, imageView, mDisplayImageOptions);
        }
        else {
            imageView.setImageResource(R.color.grey);
        }
    }
}
