/*
 * Shows the user's shares as a grid of cards, with a loading or no-result message panel and a
 * sample card shown when the list is empty. The superclass loads data and calls back into
 * loadShares, onShareLoaded, onSearchStart, onSearchLoaded, onShareUpdated and onShareDeleted;
 * each hook updates the inner adapter and switches which of the three panels is visible. Column
 * widths are only known after the grid's first layout, so the adapter is attached and readiness is
 * signalled from that layout callback. fillShare binds one share into a card through a tag-cached
 * holder and serves both the adapter cells and the sample card. The adapter keeps a map from
 * visible cells to share ids, filled by getView and emptied by the recycler listener and by
 * onDestroyView.
 */
package com.ixlalor.mobile.android.sharebox.activity.share.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.PhoneFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.share.FillContactActivity;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareType;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.model.utils.ShareUtils;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;
import com.ixlalor.mobile.android.sharebox.utils.BitmapUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharePhoneFragment extends ShareFragment implements PhoneFragmentInterface {

    /**
     * Caches a card's child views; fillShare stores it as the card's tag, so findViewById runs
     * once per inflated card rather than on every bind.
     */
    private class ShareViewHolder {
        LinearLayout linearLayoutContacts;
        TextView textViewTitle;
        ProgressBar progressBarLoading;
        ImageView imageViewIcon;
        TextView textViewName;
        View buttonSettings;
        LinearLayout linearLayoutAccess;
        TextView textViewAccessCount;
        TextView textViewContacts;
        ImageView imageViewSecured;
        View linearLayoutHeader;
        View viewDisabledOverlay;
        TextView textViewFileCount;
    }

    private class SharesAdapter extends BaseAdapter {
        /**
         * Maps each visible cell to the id of the share it shows, so updateShare can redraw one
         * card in place without rebinding the whole grid. Entries are added in getView, dropped
         * when a cell goes to the scrap heap and cleared in onDestroyView. Because the cell is the
         * key, putting a reused cell again overwrites its old id.
         */
        private HashMap<View, Integer> shareViews = new HashMap<View, Integer>();
        private View viewWithExpandedSettings;
        private List<Share> shares = new ArrayList<Share>();

        /**
         * Used when a search starts, so old cards vanish while the searching message is shown.
         */
        public void clear() {
            shares.clear();
            notifyDataSetChanged();
        }

        /**
         * List.remove matches by equals, so the removed entry depends on Share's equality and only
         * the first match is removed.
         */
        private void removeShare(Share e) {
            shares.remove(e);
            notifyDataSetChanged();
        }

        /**
         * Replaces the whole content rather than appending, so a reload or a new search result
         * never mixes with earlier shares.
         */
        public void populate(List<Share> es) {
            shares.clear();
            shares.addAll(es);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            final View v;
            // Reuses the recycled cell when the grid offers one; inflating with the parent but
            // without attaching lets the grid's layout params apply.
            if (convertView == null) {
                v = inflater.inflate(R.layout.griditem_share2, parent, false);
            } else {
                v = convertView;
            }

            // A null entry only has its pending image load cancelled and gets no listeners; it is
            // not recorded in shareViews.
            Share a = shares.get(position);
            updateShareView(v, a);
            if (a != null) {
                shareViews.put(v, a.id);
            }
            return v;

        }

        /**
         * Rebinds the data and then sets the icon to the computed inner width and the fixed item
         * height. Listeners are set again on every bind so that a reused cell acts on the share it
         * shows now, not the one it showed before.
         */
        private void updateShareView(View v, final Share share) {
            final ShareViewHolder viewHolder = fillShare(v, share);
            // innerShareWidth is zero until the first global layout, but the adapter is attached
            // only inside that callback, so cells always get the computed width.
            viewHolder.imageViewIcon.setLayoutParams(new FrameLayout.LayoutParams(innerShareWidth, shareItemHeight));

            if (share != null) {
                viewHolder.buttonSettings.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        expandCollapseSettingsView(share, viewHolder.buttonSettings);
                    }

                });
                viewHolder.linearLayoutContacts.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showRecipients(share);
                    }
                });

                // Share items
                viewHolder.imageViewIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showItems(share);
                    }

                });

            }
        }

        /**
         * Linear scan over the visible cells, returning the first whose recorded id matches, or
         * null when the share is not on screen; cost grows with the number of visible cells.
         */
        private View getViewForShare(Share share) {
            for (Map.Entry<View, Integer> e : shareViews.entrySet()) {
                if (e.getValue().intValue() == share.id) {
                    return e.getKey();
                }

            }
            return null;
        }

        /**
         * Off-screen shares are skipped; they are drawn from the adapter's list the next time
         * getView reaches them.
         */
        private void updateShare(Share share) {
            final View v = getViewForShare(share);
            if (v == null) {
                return;
            }
            updateShareView(v, share);
        }

        /**
         * Builds a popup for one card in which only the applicable toggle shows: an enabled share
         * sees the disable entry and a disabled one sees enable. Both entries go to the same
         * enableOrDisable call.
         */
        private void expandCollapseSettingsView(final Share share, View anchor) {
            final PopupMenu menu = new PopupMenu(getActivity(), anchor);
            menu.inflate(R.menu.share_settings_menu);

            if (share.isEnabled) {
                menu.getMenu().findItem(R.id.menu_enable).setVisible(false);
            } else {
                menu.getMenu().findItem(R.id.menu_disable).setVisible(false);
            }

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_enable:
                        case R.id.menu_disable:
                            enableOrDisable(share);
                            return true;
                        case R.id.menu_delete:
                            delete(share);
                            return true;
                    }
                    // Returning false for any other id leaves the click unhandled by this
                    // listener.
                    return false;
                }
            });
            menu.show();
        }

        @Override
        public int getCount() {
            return shares.size();
        }

        /**
         * Cells are not selectable as grid items; every interaction goes through the click
         * listeners set on their children in updateShareView.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public Object getItem(int position) {
            return shares.get(position);
        }

        /**
         * The id is the position, not the share id, so ids are not stable when the list changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    private TextView textViewLoading;
    private LinearLayout linearLayoutLoading;
    private GridView gridViewShares;
    private SharesAdapter sharesAdapter;
    private TextView textViewContext;
    private int shareItemHeight;
    private ScrollView fakeView;
    private View includeFakeShare;
    /**
     * Width of one grid column in pixels, computed in the layout callback from the grid width,
     * spacing and column count.
     */
    private int columnShareWidth;
    /**
     * Column width minus cellPadding; used as the icon width of every card.
     */
    private int innerShareWidth;
    private int shareColumnCount;
    private int shareItemSpacing;
    private int gridViewSharesWidth;
    private int cellPadding;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Grayscale filter put on the icon of disabled shares and removed again for enabled ones in
     * fillEnabled.
     */
    private ColorFilter mDisabledColorFilter = BitmapUtils.getGrayScaleColorFilter();

    /**
     * Dimensions are read once per fragment instance; they feed the column width calculation and
     * the icon height.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = requireActivity().getResources();
        shareItemSpacing = res.getDimensionPixelSize(R.dimen.shareCellSpacing);
        shareItemHeight = res.getDimensionPixelSize(R.dimen.shareItemHeight);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's options-menu callbacks below are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Views are bound first because every following step uses these fields.
        bindViews();

        swipeRefreshLayout.setView(gridViewShares);
        textViewContext.setBackgroundColor(getDarkCloudColor());
        trackingService.trackSharesScreen();
        intializeDateTimeFormat();

        initializeFakeShare();

        cellPadding = (int) UIUtils.dpToPixel(requireActivity(), 2);
        shareColumnCount = getResources().getInteger(R.integer.shareColumnCount);

        // Readiness is not signalled on resume; fireOnReady is called from the layout callback
        // below, after the adapter is attached and the panels are set.
        setFireOnReadyOnResume(false);
        // Read before initializeGridViewShares creates the adapter: true only on the first view
        // creation for this instance. When the view is recreated, the surviving adapter still
        // holds its shares, so only the panel visibility is restored.
        final boolean mustInitializeView = sharesAdapter == null;
        initializeGridViewShares(new Runnable() {

            @Override
            public void run() {
                if (mustInitializeView) {
                    initializeView();
                } else {
                    showHideEmptyView();
                }
                fireOnReady();
            }

        });

        // Logs each cell the grid adds or removes to standard output.
        gridViewShares.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                System.out.println("ADDED: " + child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                System.out.println("REMOVED: " + child);
            }

        });
    }

    private void bindViews() {
        textViewLoading = (TextView) findView(R.id.textViewLoading);
        linearLayoutLoading = (LinearLayout) findView(R.id.linearLayoutLoading);
        fakeView = (ScrollView) findView(R.id.fakeView);
        includeFakeShare = findView(R.id.includeFakeShare);
        gridViewShares = (GridView) findView(R.id.gridViewShares);
        textViewContext = (TextView) findView(R.id.textViewContext);
        // swipeRefreshLayout is an inherited field; it is set here and used by showHideEmptyView
        // to stop the refresh indicator.
        swipeRefreshLayout = (HackySwipeRefreshLayout) findView(R.id.swipeRefresh);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so its references to cells from the destroyed view are
        // dropped here.
        clearAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's entries are inflated before the superclass adds its own.
        inflater.inflate(R.menu.share_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Check marks mirror the stored preferences each time the menu is prepared, so they stay
        // right after a reload or recreation.
        menu.findItem(R.id.menu_filter_old).setChecked(appPreference.hideOldShares());
        menu.findItem(R.id.menu_filter_disabled).setChecked(appPreference.hideDisabledShares());

        // Show filter only when not in search_screen
        menu.findItem(R.id.menu_filter).setVisible(!isCurrentContextSearchShare());

        // Show contact entry only when not in search_screen
        menu.findItem(R.id.menu_contact).setVisible(!isCurrentContextSearchShare());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles its own entries first; only unhandled ids reach the switch.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_contact:
                Intent intent = new Intent(getActivity(), FillContactActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_filter_old:
                // item.isChecked() still holds the old state here, so its negation is the new
                // value stored. Example: an unchecked item stores true, handleFilterMenu then
                // checks it and reloads with old shares hidden.
                appPreference.putHideOldShares(!item.isChecked());
                handleFilterMenu(item);
                return true;
            case R.id.menu_filter_disabled:
                appPreference.putHideDisableShares(!item.isChecked());
                handleFilterMenu(item);
                return true;
            default:
                return false;
        }
    }

    /**
     * Flips the checkbox to match the value just stored, then reloads the current context so the
     * filter applies.
     */
    private void handleFilterMenu(MenuItem item) {
        item.setChecked(!item.isChecked());
        reloadContext(contextStack.current());
    }

    /**
     * The formats follow the device's locale and 12/24-hour settings and are reused for every card
     * by fillDateTime.
     */
    private void intializeDateTimeFormat() {
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
    }

    /**
     * Keeps the shares list so a recreated view can show them again, and drops only references to
     * cells of the destroyed view.
     */
    private void clearAdapter() {
        if (sharesAdapter != null) {
            sharesAdapter.viewWithExpandedSettings = null;
            sharesAdapter.shareViews.clear();
        }
    }

    /**
     * Creates the adapter only once per fragment instance and defers sizing until the grid has a
     * width, which is zero before its first layout pass.
     */
    private void initializeGridViewShares(final Runnable onLayoutFinished) {
        if (sharesAdapter == null) {
            sharesAdapter = new SharesAdapter();
        }
        gridViewShares.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the sizing run once per call instead of on
                // every later layout.
                gridViewShares.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Size GridView
                gridViewSharesWidth = gridViewShares.getWidth();
                // Space is left for spacing on both sides of every column. Example: width 1080,
                // spacing 16 and 3 columns give (1080 - 16*4) / 3 = 1016 / 3 = 338 with integer
                // division; NO_STRETCH keeps that exact width and the remaining pixels unused.
                columnShareWidth = (gridViewSharesWidth - shareItemSpacing * (shareColumnCount + 1))
                        / shareColumnCount;
                innerShareWidth = columnShareWidth - cellPadding;
                gridViewShares.setColumnWidth(columnShareWidth);
                gridViewShares.setNumColumns(shareColumnCount);
                gridViewShares.setStretchMode(GridView.NO_STRETCH);

                ShareBoxLogger.d(this, "gridViewSharesHeight:" + gridViewShares.getHeight()
                        + ";columnShareWidth: " + columnShareWidth);

                gridViewShares.setAdapter(sharesAdapter);
                // Forgetting a cell once it enters the scrap heap stops updateShare from drawing
                // into a cell that may next show another share.
                gridViewShares.setRecyclerListener(new AbsListView.RecyclerListener() {

                    @Override
                    public void onMovedToScrapHeap(View view) {
                        sharesAdapter.shareViews.remove(view);
                        if (view == sharesAdapter.viewWithExpandedSettings) {
                            ShareBoxLogger.d(this, "viewWithExpandedSettings has been recycling");
                            sharesAdapter.viewWithExpandedSettings = null;
                        }
                    }
                });
                // Runs only after the adapter and sizes are set, so the panel switch and
                // fireOnReady see a usable grid.
                onLayoutFinished.run();
            }

        });
    }

    /**
     * The sample card is bound once when the view is created and shown by showFakeView whenever a
     * load returns no shares.
     */
    private void initializeFakeShare() {
        final Share fakeShare = ShareUtils.buildFakeShare();
        fillShare(includeFakeShare, fakeShare);
    }

    /**
     * The loading message and root label are set before the superclass starts loading;
     * invalidating the menu brings back the entries hidden during search.
     */
    @Override
    protected void loadShares() {
        showLoadingView();
        textViewContext.setText(R.string.ROOT_SHARE_NAME);
        super.loadShares();
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * After filling the adapter, an empty result shows the sample card rather than a message, and
     * the refresh indicator stops.
     */
    @Override
    protected void onShareLoaded(List<Share> shares) {
        super.onShareLoaded(shares);
        sharesAdapter.populate(shares);
        showHideEmptyView();
    }

    /**
     * Does not call the superclass hook; an empty search shows a no-result message instead of the
     * sample card.
     */
    @Override
    protected void onSearchLoaded(List<Share> shares) {
        sharesAdapter.populate(shares);
        showHideSearchEmptyView();
    }

    @Override
    public void onSearchStart(String query) {
        // The context label shows the query, and the old cards are cleared while the searching
        // message is displayed.
        textViewContext.setText(getString(R.string.SEARCH_OF, query));
        sharesAdapter.clear();
        showSearchLoadingView();
        requireActivity().invalidateOptionsMenu();
        super.onSearchStart(query);
    }

    private void showLoadingView() {
        showEmptyView(R.string.LOADING);
    }

    private void showSearchLoadingView() {
        showEmptyView(R.string.SEARCHING);
    }

    public void showHideSearchEmptyView() {
        if (sharesAdapter.isEmpty()) {
            showEmptyView(R.string.SEARCH_NO_RESULT);
        } else {
            showShareView();
        }
    }

    /**
     * Shows the message panel and hides both the grid and the sample card, so exactly one of the
     * three panels is visible.
     */
    private void showEmptyView(int message) {
        textViewLoading.setText(message);
        linearLayoutLoading.setVisibility(View.VISIBLE);
        gridViewShares.setVisibility(View.GONE);
        fakeView.setVisibility(View.GONE);
    }

    /**
     * Used after a normal load or view restore; it is also where the pull-to-refresh indicator is
     * turned off.
     */
    private void showHideEmptyView() {
        if (sharesAdapter.isEmpty()) {
            showFakeView();
        } else {
            showShareView();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    private void showShareView() {
        linearLayoutLoading.setVisibility(View.GONE);
        fakeView.setVisibility(View.GONE);
        gridViewShares.setVisibility(View.VISIBLE);
    }

    private void showFakeView() {
        linearLayoutLoading.setVisibility(View.GONE);
        gridViewShares.setVisibility(View.GONE);
        fakeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onShareUpdated(Share share) {
        sharesAdapter.updateShare(share);
    }

    @Override
    protected void onShareDeleted(Share share) {
        sharesAdapter.removeShare(share);
    }

    /**
     * Joins date and time with one space and draws only the time part at 90% size. The span starts
     * one past the date length: with an 8-character date and a 5-character time the string has 14
     * characters and indices 9 to 14 cover only the time.
     */
    public void fillDateTime(Date date, TextView textView) {
        String formattedDate = dateFormat.format(date);
        String dateTime = formattedDate + " " + timeFormat.format(date);
        Spannable spannable = new SpannableString(dateTime);
        spannable.setSpan(new RelativeSizeSpan(0.9f), formattedDate.length() + 1, dateTime.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * A null count hides the badge entirely, while zero is shown as "0".
     */
    private void fillCount(TextView textViewFileCount, Integer count) {
        if (count == null) {
            textViewFileCount.setText("");
            textViewFileCount.setVisibility(View.GONE);
        } else {
            textViewFileCount.setText(count.toString());
            textViewFileCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the holder from the tag, so it needs fillShare to have run on the view first. Both
     * branches set the icon filter and both backgrounds, so a reused card never keeps the previous
     * share's state.
     */
    private void fillEnabled(View view, boolean isEnabled) {
        ShareViewHolder viewHolder = (ShareViewHolder) view.getTag();
        if (isEnabled) {
            viewHolder.imageViewIcon.clearColorFilter();
            viewHolder.linearLayoutAccess
                    .setBackgroundResource(R.drawable.selector_plain_share_infobox_default);
            viewHolder.linearLayoutContacts.setBackgroundResource(R.drawable.selector_plain_share_infobox);
        } else {
            viewHolder.imageViewIcon.setColorFilter(mDisabledColorFilter);
            viewHolder.linearLayoutAccess
                    .setBackgroundResource(R.drawable.selector_plain_share_infobox_disabled);
            viewHolder.linearLayoutContacts.setBackgroundResource(R.drawable.selector_plain_share_infobox_disabled);
        }
        viewHolder.viewDisabledOverlay.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Creates and caches the holder the first time a card is bound; later binds reuse it.
     */
    private ShareViewHolder fillShare(View v, final Share share) {
        ShareViewHolder viewHolder = (ShareViewHolder) v.getTag();
        if (viewHolder == null) {
            viewHolder = new ShareViewHolder();
            viewHolder.imageViewIcon = (ImageView) UIUtils.findViewById(v, R.id.imageViewIcon);
            viewHolder.linearLayoutContacts = (LinearLayout) UIUtils.findViewById(v, R.id.linearLayoutContacts);
            viewHolder.linearLayoutAccess = (LinearLayout) UIUtils.findViewById(v, R.id.linearLayoutAccess);
            viewHolder.textViewAccessCount = (TextView) UIUtils.findViewById(v, R.id.textViewAccessCount);
            viewHolder.textViewContacts = (TextView) UIUtils.findViewById(v, R.id.textViewContacts);
            viewHolder.textViewTitle = (TextView) UIUtils.findViewById(v, com.ixlalor.picsbox.R.id.textViewTitle);
            viewHolder.progressBarLoading = (ProgressBar) UIUtils.findViewById(v, R.id.progressBarLoading);
            viewHolder.textViewName = (TextView) UIUtils.findViewById(v, R.id.textViewName);
            viewHolder.buttonSettings = UIUtils.findViewById(v, R.id.buttonSettings);
            viewHolder.imageViewSecured = (ImageView) UIUtils.findViewById(v, R.id.imageViewSecured);
            viewHolder.linearLayoutHeader = UIUtils.findViewById(v, R.id.linearLayoutHeader);
            viewHolder.viewDisabledOverlay = UIUtils.findViewById(v, R.id.viewDisabledOverlay);
            viewHolder.textViewFileCount = (TextView) UIUtils.findViewById(v, R.id.textViewFileCount);
            v.setTag(viewHolder);
        }

        // Cancel previous image loading
        advImageLoader.cancelImageLoading(viewHolder.imageViewIcon);

        if (share != null) {
            fillDateTime(share.creationDate, viewHolder.textViewTitle);
            // A null item list counts as zero items, so the get(0) below is reached only when
            // there is exactly one item.
            boolean onlyOneItem = (share.items == null ? 0 : share.items.size()) == 1;
            // With a thumbnail the icon is cropped to fill and loaded asynchronously, with the
            // card's progress bar passed to the loader; without one the progress bar is hidden and
            // a fixed icon is centred.
            if (share.mediumLargeThumbnail != null) {
                // Set proper scale type to fill the view
                viewHolder.imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Then give thumbnail to ImageLoader
                advImageLoader.displayImage(share.mediumLargeThumbnail, share, viewHolder.imageViewIcon,
                        R.color.grey, android.R.color.transparent, viewHolder.progressBarLoading, true, true);
            } else {
                viewHolder.progressBarLoading.setVisibility(View.GONE);
                viewHolder.imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int resId;
                // Icon choice: one writable item shows the shared-folder icon, one read-only item
                // shows the icon for that item's type, and zero or several items show the
                // multiple-items icon.
                if (onlyOneItem) {
                    if (share.isWritable) {
                        resId = R.drawable.ic_big_type_folder_shared;
                    } else {
                        resId = ItemUtils.getItemBigIconResource(share.items.get(0));
                    }
                } else {
                    resId = R.drawable.ic_big_type_multiple;
                }
                viewHolder.imageViewIcon.setImageResource(resId);
            }

            viewHolder.textViewName.setVisibility(TextUtils.isEmpty(share.name) ? View.GONE : View.VISIBLE);
            viewHolder.textViewName.setText(share.name);
            fillEnabled(v, share.isEnabled);
            // Direct-link shares have no contact box; the others show accessed recipients against
            // total recipients.
            if (share.type == ShareType.DIRECT_LINK || share.type == ShareType.DIRECT_LINK_ALBUM) {
                viewHolder.linearLayoutContacts.setVisibility(View.GONE);
            } else {
                if (share.recipients == null) {
                    // A null recipient list is replaced on the share itself, so size() below and
                    // later binds of the same share see an empty list.
                    share.recipients = new ArrayList<>();
                }
                viewHolder.textViewContacts.setText(getString(R.string.CONTACT_ACCESS_COUNT, Integer
                        .toString(share.countAccessedRecipient()), Integer.toString(share.recipients.size())));
                viewHolder.linearLayoutContacts.setVisibility(View.VISIBLE);
            }

            // The access count is always shown, while the secured marker and the file-count badge
            // depend on the share's fields.
            viewHolder.textViewAccessCount.setText(Integer.toString(share.nbAccess));
            viewHolder.imageViewSecured.setVisibility(share.isSecured ? View.VISIBLE : View.GONE);
            fillCount(viewHolder.textViewFileCount, share.filesCount);
        }

        return viewHolder;
    }

}
