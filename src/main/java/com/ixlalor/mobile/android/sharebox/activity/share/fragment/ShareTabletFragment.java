/*
 * Shows the user's shares as square tiles in a grid with a fixed number of rows, plus the menus
 * and popups that act on them. onViewCreated binds the views and waits for the first global
 * layout, because tile size depends on the grid's on-screen height. Only then is the adapter
 * attached and the ready callback fired. Share lists delivered by the ShareFragment callbacks go
 * into SharesAdapter. The screen then switches between three mutually exclusive panels: a message
 * panel, a placeholder "fake" tile, and the grid. Single-share updates reach only the tile
 * currently showing that share, found through the adapter's view-to-id map.
 */
package com.ixlalor.mobile.android.sharebox.activity.share.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayGridView;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.TabletFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.share.FillContactActivity;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareType;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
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

/**
 * Uses contextStack, appPreference, trackingService and advImageLoader from ShareFragment, along
 * with its loading, search, delete and enable/disable actions; this subclass adds the layout,
 * rendering and menus.
 */
public class ShareTabletFragment extends ShareFragment implements TabletFragmentInterface {
	/**
	 * Grayscale filter built once in the constructor and applied by fillEnabled to the icon of
	 * every disabled share.
	 */
	private ColorFilter mDisabledColorFilter;

	/**
	 * Read from resources in onActivityCreated, before the layout listener derives the cell size
	 * from them.
	 */
	int shareCellSpacing;
	int shareRowCount;
	private int shareCellPadding;
	/**
	 * Computed in the global layout listener; getView sizes new tiles with innerShareHeight, so
	 * the adapter is attached only after this value exists.
	 */
	private int innerShareHeight;
	private int columnShareHeight;
	private int gridViewSharesHeight;
	private int settingsHeight;

	private TwoWayGridView gridViewShares;
	private SharesAdapter sharesAdapter;
	private View fakeView;
	private LinearLayout linearLayoutEmpty;
	private TextView textViewMsg;
	private View includeFakeShare;

	private DateFormat dateFormat;
	private DateFormat timeFormat;

	public ShareTabletFragment() {
		mDisabledColorFilter = BitmapUtils.getGrayScaleColorFilter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_share, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Resources resources = requireActivity().getResources();
		shareCellSpacing = resources.getDimensionPixelSize(R.dimen.shareCellSpacing);
		shareRowCount = resources.getInteger(R.integer.shareRowCount);
		shareCellPadding = resources.getDimensionPixelSize(R.dimen.shareCellPadding);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews();

		trackingService.trackSharesScreen();
		intializeDateTimeFormat();
		initializeFakeShare();
		// The ready callback is fired explicitly at the end of the layout runnable below instead.
		setFireOnReadyOnResume(false);
		// Captured before initializeGridViewShares creates the adapter. A non-null adapter means
		// this fragment instance already holds shares from an earlier view, so only panel
		// visibility is refreshed.
		final boolean mustInitializeView = sharesAdapter == null;
		initializeGridViewShares(new Runnable() {
			@Override
			public void run() {
				if (mustInitializeView) {
					// Init share view
					initializeView();
				} else {
					showHideEmptyView();
				}
				updateActionBarTitle();
				fireOnReady();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.share_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Check marks mirror the stored preferences each time the menu is prepared; filter and
		// contact items are hidden while the current context is a share search.
		menu.findItem(R.id.menu_filter_old).setChecked(appPreference.hideOldShares());
		menu.findItem(R.id.menu_filter_disabled).setChecked(appPreference.hideDisabledShares());
		menu.findItem(R.id.menu_filter).setVisible(!isCurrentContextSearchShare());
		menu.findItem(R.id.menu_contact).setVisible(!isCurrentContextSearchShare());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		int id = item.getItemId();
		if (id == R.id.menu_contact) {
			Intent intent = new Intent(getActivity(), FillContactActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.menu_filter_old) {
            // The preference is stored as the inverse of the current check state, and
            // handleFilterMenu then flips the check to match. For example, an unchecked item
            // stores true and becomes checked.
            appPreference.putHideOldShares(!item.isChecked());
			handleFilterMenu(item);
			return true;
		} else if (id == R.id.menu_filter_disabled) {
            appPreference.putHideDisableShares(!item.isChecked());
			handleFilterMenu(item);
			return true;
		}
		return false;
	}

	/**
	 * The reload runs after the check state changes, so the new filter preference applies to the
	 * current context.
	 */
	private void handleFilterMenu(MenuItem item) {
		item.setChecked(!item.isChecked());
		reloadContext(contextStack.current());
	}

	@Override
	protected boolean backContext() {
		// The title is updated after super pops the context, so it reflects the context now on
		// top.
		final boolean backContext = super.backContext();
		updateActionBarTitle();
		return backContext;
	}

	private void bindViews() {
		gridViewShares = (TwoWayGridView) findView(R.id.gridViewShares);
		fakeView = findView(R.id.fakeView);
		linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
		textViewMsg = (TextView) findView(R.id.textViewMsg);
		includeFakeShare = findView(R.id.includeFakeShare);
		swipeRefreshLayout = (HackySwipeRefreshLayout) findView(R.id.swipeRefresh);
	}


	private void intializeDateTimeFormat() {
		// Prepare time format
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

	}

	@Override
	public void onDestroyView() {
		// Drops the view-to-id entries, so updateShare cannot find tiles from the view hierarchy
		// being destroyed.
		sharesAdapter.shareViews.clear();
		super.onDestroyView();
	}

	private void initializeGridViewShares(final Runnable onLayoutFinished) {

		if (sharesAdapter == null) {
			sharesAdapter = new SharesAdapter();
		}

		final ViewTreeObserver observer = gridViewShares.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			int location[] = new int[2];

			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so sizing runs once per created
				// view.
				gridViewShares.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				gridViewShares.getLocationInWindow(location);
				// Available height is the root view height minus the grid's top y in the window
				// minus a 20dp margin. Example: root 1200px, grid top 200px, 20dp = 40px at
				// density 2, giving 960px.
				gridViewSharesHeight =
								(int) (gridViewShares.getRootView().getHeight()
												- location[1] - UIUtils
												.dpToPixel(getActivity(), 20));

				ShareBoxLogger.d(this,
								"onGlobalLayout, gridViewSharesHeight:"
												+ gridViewSharesHeight
												+ " gridViewShares.getHeight():"
												+ gridViewShares.getHeight());

				// Spacing is counted rowCount + 2 times, and integer division truncates. Example:
				// 960px, spacing 10, 3 rows gives (960 - 50) / 3 = 303. With padding 8,
				// innerShareHeight and settingsHeight are both 295.
				columnShareHeight =
								(gridViewSharesHeight - shareCellSpacing
												* (shareRowCount + 2)) / shareRowCount;

				innerShareHeight = (columnShareHeight - shareCellPadding);
				settingsHeight = columnShareHeight - shareCellPadding;

				// Column width equals row height, so every cell is square.
				gridViewShares.setColumnWidth(columnShareHeight);
				gridViewShares.setRowHeight(columnShareHeight);

				gridViewShares.setNumRows(shareRowCount);
				gridViewShares.setStretchMode(0);

				ShareBoxLogger.d(this, "columnShareHeight: "
								+ columnShareHeight);

				// The adapter is attached only here, after the sizes it relies on are set.
				gridViewShares.setAdapter(sharesAdapter);

				gridViewShares
								.setRecyclerListener(new TwoWayAbsListView.RecyclerListener() {

									@Override
									public void onMovedToScrapHeap(View view) {
										// Keeps shareViews limited to tiles still on screen;
										// scrapped views may later be rebound to a different
										// share.
										sharesAdapter.shareViews.remove(view);
									}
								});
				onLayoutFinished.run();
			}
		});
	}


	private void initializeFakeShare() {
		// Renders a built fake share into the placeholder tile shown when the share list is empty.
		Share s = ShareUtils.buildFakeShare();
		fillShare(includeFakeShare, s);
	}

	@Override
	protected void loadShares() {
		// Shows the loading message before the superclass starts the load; onShareLoaded later
		// replaces it with the grid or the placeholder.
		showLoadingView();
		super.loadShares();
	}

	@Override
	protected void onShareLoaded(List<Share> shares) {
		super.onShareLoaded(shares);
		updateActionBarTitle();
		sharesAdapter.populate(shares);
		showHideEmptyView();
	}

	@Override
	protected void onSearchLoaded(List<Share> shares) {
		sharesAdapter.populate(shares);
		// An empty search result shows the "no result" message rather than the placeholder tile.
		showHideEmptyViewSearchMode();
	}

	@Override
	public void onSearchStart(String searchText) {
		super.onSearchStart(searchText);
		updateActionBarTitle();
		showSearchLoadingView();
		// Rebuilds the options menu so onPrepareOptionsMenu can hide the filter and contact items
		// for the search context.
		requireActivity().invalidateOptionsMenu();
	}

	private void updateActionBarTitle() {
		final ContextToken currentContext = contextStack.current();
		// Root share context gets a fixed title; a search context includes the query from its
		// SearchInfo user object; any other type leaves the title unchanged.
		switch (currentContext.getType()) {
		case SHARE:
			setActionBarTitle(getString(R.string.ROOT_SHARE_NAME));
			break;
		case SEARCH_SHARE:
			final SearchInfo si = (SearchInfo) currentContext.getUserObject();
			setActionBarTitle(getString(R.string.SEARCH_OF, si.searchQuery));
			break;

		default:
			break;
		}
	}

	private void showLoadingView() {
		showEmptyView(R.string.LOADING);
	}

	private void showSearchLoadingView() {
		showEmptyView(R.string.SEARCHING);
	}


	private void showHideEmptyView(){
		// In normal mode an empty list shows the placeholder tile, not a text message.
		if (sharesAdapter.isEmpty()){
			showFakeView();
		}else{
			showSharesView();
		}

	}

	private void showSharesView() {
		linearLayoutEmpty.setVisibility(View.GONE);
		fakeView.setVisibility(View.GONE);
		gridViewShares.setVisibility(View.VISIBLE);
	}

	private void showFakeView() {
		linearLayoutEmpty.setVisibility(View.GONE);
		gridViewShares.setVisibility(View.GONE);
		fakeView.setVisibility(View.VISIBLE);
	}



	/**
	 * Each show method makes exactly one of the three panels visible and hides the other two.
	 */
	private void showEmptyView(int msgResource) {
		textViewMsg.setText(msgResource);
		linearLayoutEmpty.setVisibility(View.VISIBLE);
		gridViewShares.setVisibility(View.GONE);
		fakeView.setVisibility(View.GONE);
	}

	private void showHideEmptyViewSearchMode() {
		if (sharesAdapter.isEmpty()) {
			showEmptyView(R.string.SEARCH_NO_RESULT);
		} else {
			showSharesView();
		}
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
	 * Builds "date time" and shrinks only the time part to 90%. If the date text is 8 chars, the
	 * span runs from index 9 to the end, skipping the separating space.
	 */
	public void fillDateTime(Date date, TextView textView2) {
		String date2 = dateFormat.format(date);
		String str = date2 + " " + timeFormat.format(date);
		SpannableString ss = new SpannableString(str);
		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.9f);
		ss.setSpan(sizeSpan, date2.length() + 1, str.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView2.setText(ss);
	}

	private void fillCount(TextView textView, Integer count) {
		// A null count hides the view; zero is still shown as "0".
		if (count == null) {
			textView.setText("");
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(count.toString());
			textView.setVisibility(View.VISIBLE);
		}
	}

	private void fillEnabled(View shareView, boolean isEnabled) {
		// Expects the holder tag already set, which fillShare does before calling this.
		ShareViewHolder holder = (ShareViewHolder) shareView.getTag();

		//Applies a filter on enable/disable
		if (isEnabled) {
			holder.imageViewIcon.clearColorFilter();
			holder.linearLayoutAccess.setBackgroundResource(R.drawable.selector_plain_share_infobox_default);
			holder.linearLayoutContacts.setBackgroundResource(R.drawable.selector_plain_share_infobox);
		} else {
			holder.imageViewIcon.setColorFilter(mDisabledColorFilter);
			holder.linearLayoutAccess.setBackgroundResource(R.drawable.selector_plain_share_infobox_disabled);
			holder.linearLayoutContacts.setBackgroundResource(R.drawable.selector_plain_share_infobox_disabled);
		}
		holder.viewDisabledOverlay.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
	}

	private ShareViewHolder fillShare(View shareView, Share share) {

		// View lookups happen once per tile view; the holder is cached in the view's tag and
		// reused when the view is recycled.
		ShareViewHolder holder = (ShareViewHolder) shareView.getTag();
		if (holder == null) {
			holder = new ShareViewHolder();

			holder.imageViewIcon = (ImageView) UIUtils.findViewById(shareView, R.id.imageViewIcon);
			holder.linearLayoutContacts = (LinearLayout) UIUtils.findViewById(shareView,
							R.id.linearLayoutContacts);
			holder.linearLayoutAccess = (LinearLayout) UIUtils.findViewById(shareView,
							R.id.linearLayoutAccess);
			holder.textViewAccessCount = (TextView) UIUtils.findViewById(shareView,
							R.id.textViewAccessCount);

			holder.textViewContacts = (TextView) UIUtils.findViewById(shareView,
							R.id.textViewContacts);
			holder.textViewTitle = (TextView) UIUtils.findViewById(shareView,
							com.ixlalor.picsbox.R.id.textViewTitle);
			holder.progressBarLoading = (ProgressBar) UIUtils.findViewById(
							shareView, R.id.progressBarLoading);

			holder.textViewName = (TextView) UIUtils.findViewById(shareView,
							R.id.textViewName);
			holder.buttonSettings = (ImageView) UIUtils.findViewById(shareView,
							R.id.buttonSettings);
			holder.imageViewSecured = (ImageView) UIUtils.findViewById(shareView,
							R.id.imageViewSecured);
			holder.linearLayoutHeader = UIUtils.findViewById(shareView,
							R.id.linearLayoutHeader);
			holder.viewDisabledOverlay = UIUtils.findViewById(shareView,
							R.id.viewDisabledOverlay);

			holder.textViewFileCount = (TextView) UIUtils.findViewById(shareView, R.id.textViewFileCount);

			shareView.setTag(holder);
		}

		// Cancel any image loading on holder's image view
		advImageLoader.cancelImageLoading(holder.imageViewIcon);

		if (share != null) {
			fillDateTime(share.creationDate, holder.textViewTitle);

			// Null items count as zero, so such a share uses the multiple-items icon.
			final boolean isSingleItem =
							(share.items == null ? 0 : share.items.size()) == 1;
			// A thumbnail is loaded center-cropped; otherwise a static icon is chosen: shared
			// folder for a single writable item, the item's own type icon for a single read-only
			// item, the multiple icon for any other count.
			if (share.mediumLargeThumbnail != null) {
				holder.imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				advImageLoader.displayImage(share.mediumLargeThumbnail,
								share, holder.imageViewIcon,
								R.color.grey, android.R.color.transparent,
								holder.progressBarLoading, true, true);
			} else {
				holder.progressBarLoading.setVisibility(View.GONE);
				holder.imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				int resId;
				if (isSingleItem) {
					if (share.isWritable) {
						resId = R.drawable.ic_big_type_folder_shared;
					} else {
						resId =
										ItemUtils.getItemBigIconResource(share.items
														.get(0));
					}
				} else {
					resId = R.drawable.ic_big_type_multiple;
				}

				holder.imageViewIcon.setImageResource(resId);
			}

			holder.textViewName.setVisibility(!TextUtils.isEmpty(share.name) ? View.VISIBLE
							: View.GONE);
			holder.textViewName.setText(share.name);

			fillEnabled(shareView, share.isEnabled);

			// Direct-link shares have no recipients box. Other shares show accessed versus total
			// recipients; a null recipient list is replaced on the share itself with an empty one,
			// giving a total of 0.
			if ((share.type == ShareType.DIRECT_LINK)
			|| (share.type == ShareType.DIRECT_LINK_ALBUM)) {

				holder.linearLayoutContacts.setVisibility(View.GONE);

			} else {
				if (share.recipients == null) {
					share.recipients = new ArrayList<>();
				}
				holder.textViewContacts.setText(getString(
								R.string.CONTACT_ACCESS_COUNT,
								Integer.toString(share.countAccessedRecipient()), Integer
												.toString(share.recipients.size())));
				holder.linearLayoutContacts.setVisibility(View.VISIBLE);
			}


			holder.textViewAccessCount.setText(Integer
							.toString(share.nbAccess));
			holder.imageViewSecured
							.setVisibility(share.isSecured ? View.VISIBLE
											: View.GONE);
			fillCount(holder.textViewFileCount, share.filesCount);


		}

		return holder;
	}

	/**
	 * Caches a tile's child views; fillShare stores it in the tile's tag.
	 */
	private class ShareViewHolder {

		ImageView imageViewIcon;
		LinearLayout linearLayoutContacts;
		LinearLayout linearLayoutAccess;
		TextView textViewAccessCount;
		TextView textViewContacts;
		TextView textViewTitle;
		ProgressBar progressBarLoading;
		TextView textViewName;
		ImageView buttonSettings;
		ImageView imageViewSecured;
		View linearLayoutHeader;
		TextView textViewFileCount;
		View viewDisabledOverlay;
	}

	/**
	 * Backs the grid with its own list of shares. shareViews maps each bound tile view to the id
	 * of the share it shows, so a single share can be redrawn in place.
	 */
	private class SharesAdapter extends BaseAdapter {

		private List<Share> shares;
		/**
		 * Keyed by view, so rebinding a recycled view overwrites its old id instead of adding an
		 * entry.
		 */
		private HashMap<View, Integer> shareViews;

		public SharesAdapter() {
			super();
			shareViews = new HashMap<>();
			shares = new ArrayList<>();
		}

		public void clear() {
			shares.clear();
			notifyDataSetChanged();
		}

		public void removeShare(Share share) {
			shares.remove(share);
			notifyDataSetChanged();
		}

		@Override
		public boolean isEnabled(int position) {
			// Whole-cell clicks are disabled; interaction goes through the icon, settings button
			// and contacts box listeners set in updateShareView.
			return false;
		}

		@Override
		public int getCount() {
			return shares.size();
		}

		@Override
		public Object getItem(int index) {
			return shares.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The id is just the position, so it changes when shares are removed.
			return index;
		}

		public void populate(List<Share> items) {
			shares.clear();
			// Copies the items into the adapter's own list, which is cleared first.
			shares.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater =
							getActivity().getLayoutInflater();
			View view = convertView;
			if (view == null) {
				view =
								inflater.inflate(R.layout.griditem_share2, parent, false);
				// New tiles are square, innerShareHeight on each side, which is smaller than the
				// cell by shareCellPadding.
				view.setLayoutParams(new TwoWayAbsListView.LayoutParams(
								innerShareHeight, innerShareHeight));

			}
			final Share share = shares.get(position);

			updateShareView(view, share);

			if (share != null) {
				// Only non-null shares are recorded, so a tile bound to null cannot be found by
				// updateShare.
				shareViews.put(view, share.id);
			}

			return view;
		}

		private void updateShareView(View view, final Share share) {
			// Listeners are set again on every bind, so each captures the share currently shown
			// rather than one from an earlier binding.
			final ShareViewHolder holder = fillShare(view, share);

			if (share != null) {
				holder.buttonSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expandCollapseSettingsView(share,
						holder.buttonSettings);
					}
				});

				holder.linearLayoutContacts.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showRecipients(share);
					}
				});

				holder.imageViewIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showItems(share);
					}
				});

			}
		}

		private View getViewForShare(Share share) {

			// Linear scan over the on-screen tiles, returning the first whose recorded id equals
			// the share's id, or null when none does.
			for (Map.Entry<View, Integer> shareView : shareViews.entrySet()) {
				if (shareView.getValue().intValue() == share.id) {
					return shareView.getKey();
				}
			}
			return null;
		}

		public void updateShare(Share share) {
			View viewForShare = getViewForShare(share);
			// A share with no visible tile is skipped; its tile is rendered from the list when it
			// next scrolls into view.
			if (viewForShare == null) {
				return;
			}
			updateShareView(viewForShare, share);
		}

		public void expandCollapseSettingsView(final Share share, View anchor) {

			PopupMenu popup =
							new PopupMenu(getActivity(), anchor);
			popup.inflate(R.menu.share_settings_menu);
			// Exactly one of enable and disable is shown, chosen by the share's current state;
			// both route to the same toggle action.
			if (share.isEnabled) {
				popup.getMenu().findItem(R.id.menu_enable).setVisible(false);
			} else {
				popup.getMenu().findItem(R.id.menu_disable).setVisible(false);
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.menu_delete:
						ShareTabletFragment.this.delete(share);
						return true;
					case R.id.menu_disable:
					case R.id.menu_enable:
						ShareTabletFragment.this.enableOrDisable(share);
						return true;
					default:
						return false;
					}

				}
			});
			popup.show();
		}

		public Animator buildExpandSettingsAnimator(View linearLayoutHeader) {

			// Slides the view from settingsHeight down to its resting position over 200 ms.
			ObjectAnimator animator = ObjectAnimator.ofFloat(linearLayoutHeader, "translationY", settingsHeight, 0);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setDuration(200);
			return animator;

		}

		public Animator buildCollapseSettingsAnimator(View linearLayoutSettings) {

			// Mirror of the expand animator: moves the view from rest to settingsHeight over the
			// same 200 ms.
			ObjectAnimator animator = ObjectAnimator.ofFloat(linearLayoutSettings, "translationY", 0, settingsHeight);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setDuration(200);
			return animator;

		}
	}

}
