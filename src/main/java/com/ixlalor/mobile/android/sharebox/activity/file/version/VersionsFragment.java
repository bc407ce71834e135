/*
 * Lists the stored versions of one Item and lets the user select at most one version to download
 * or delete. Loading runs in three steps: the local database list is shown first, then a server
 * refresh runs, then the database is read again to show the refreshed list and decide on the empty
 * view. The single field selectedItem drives the selection: non-null means selection mode, where
 * taps toggle selection instead of opening a version. The delete and download menu entries appear
 * only while online and in selection mode. When a deletion empties the list, the parent item is
 * removed locally and the activity finishes with RESULT_ITEM_DELETED.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.version;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.ValueCallback;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VersionsFragment extends ItemActionFragment {
	public static final String		BUNDLE_KEY_ITEM	= "BUNDLE_KEY_ITEM";

	private ListView						listViewVersions;
	private View							linearLayoutEmpty;
	private View							progressBar;

	private VersionsAdapter				versionAdapter;

	private TextView						textViewMsg;

	private Item							item;
	/**
	 * The one selected version, or null for none; changes go through selectOrDeselect or
	 * clearSelection so the menu and checkboxes are redrawn.
	 */
	private Item							selectedItem	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_versions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		item = getArguments().getParcelable(BUNDLE_KEY_ITEM);
		
		listViewVersions = (ListView) findView(R.id.listViewVersions);
		linearLayoutEmpty = findView(R.id.linearLayoutEmpty);
		textViewMsg = (TextView) findView(R.id.textViewMsg);
		progressBar = findView(R.id.progressBar);

		// initializeView must run before loadVersion, because the load callbacks fill
		// versionAdapter.
		initializeView();
		loadVersion();
	}

	private void initializeView() {
		versionAdapter = new VersionsAdapter();
		listViewVersions.setAdapter(versionAdapter);

		listViewVersions.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				Item item = versionAdapter.getItem(position);
				// In selection mode a tap toggles the row; otherwise it opens that version.
				if (isInSelectionMode()) {
					selectOrDeselect(item);
				} else {
					openItem(item);
				}
			}
		});
		setListViewVersionLongClick();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_versions_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles the item first; only items it does not consume reach the checks
		// below.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		final int itemId = item.getItemId();
		if (itemId == R.id.menu_download) {
			onMenuDownload();
			return true;
		} else if (itemId == R.id.menu_delete) {
			onMenuDelete();
			return true;
		}

		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Both entries act on selectedItem, so they are hidden when nothing is selected or the
		// device is offline.
		boolean visible = isOnline() && isInSelectionMode();
		menu.findItem(R.id.menu_delete).setVisible(visible);
		menu.findItem(R.id.menu_download).setVisible(visible);
	}

	private void onMenuDelete() {
		// The adapter is not touched here; the list and selection are updated in onItemDeleted.
		deleteVersion(selectedItem);
	}

	@Override
	protected void onItemDeleted(Collection<Item> items) {
		// Removes the current selection, so selectedItem must still hold the deleted version when
		// this callback runs.
		versionAdapter.remove(selectedItem);
		// Deleting the only remaining version empties the adapter, so the file itself is removed
		// locally and the caller is told through the result code before the screen closes.
		if (versionAdapter.isEmpty()) {
			beanService.deleteItem(item);
			getActivity().setResult(VersionsActivity.RESULT_ITEM_DELETED);
			getActivity().finish();
		}
		clearSelection();
	}

	private void onMenuDownload() {
		download(selectedItem);
	}

	private void setListViewVersionLongClick() {
		listViewVersions.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View clickedView, int position, long id) {
				Item item = versionAdapter.getItem(position);
				// A long press always toggles, so it enters selection mode even when nothing is
				// selected; returning true consumes the event.
				selectOrDeselect(item);
				return true;
			}
		});
	}

	/**
	 * Tapping the selected version clears it; tapping another replaces it, so at most one version
	 * is ever selected.
	 */
	private void selectOrDeselect(Item selectedItem) {
		if (isSelected(selectedItem)) {
			this.selectedItem = null;
		} else {
			this.selectedItem = selectedItem;
		}
		// Re-runs onPrepareOptionsMenu so the menu entries follow the new selection state.
		getActivity().invalidateOptionsMenu();
		versionAdapter.notifyDataSetChanged();
	}

	private boolean isInSelectionMode() {
		return selectedItem != null;
	}

	private boolean isSelected(Item item) {
		return selectedItem != null && selectedItem.equals(item);
	}

	private void clearSelection() {
		selectedItem = null;
		getActivity().invalidateOptionsMenu();
		versionAdapter.notifyDataSetChanged();
	}

	private void loadVersion() {
		progressBar.setVisibility(View.VISIBLE);
		// Captured once so every nested callback loads the same item.
		Item itemToLoad = item;

		loadVersionFromDb(itemToLoad, new ValueCallback<List<Item>>() {
			@Override
			public void onCallBack(List<Item> value) {
				// The first database result is shown without the empty view, so "no versions" does
				// not flash before the server answers.
				onVersionLoaded(value, false);

				progressBar.setVisibility(View.VISIBLE);
				loadVersionsFromServer(itemToLoad, new BaseOperationResultListener<List<Item>>() {
					@Override
					public void operationTerminated(Operation operation) {
						super.operationTerminated(operation);

						// When the server operation terminates, the database is read again, so the
						// list shows whatever the refresh stored.
						progressBar.setVisibility(View.GONE);
						loadVersionFromDb(itemToLoad, new ValueCallback<List<Item>>() {
							@Override
							public void onCallBack(List<Item> value) {
								onVersionLoaded(value, true);
							}
						});
					}
				});
			}

			private void onVersionLoaded(List<Item> value, boolean showEmptyView) {
				// The return value is ignored, so the list is sorted in place before populate
				// copies it.
				ItemUtils.sortByAddDate(value);
				versionAdapter.populate(value);

				if (showEmptyView) {
					showHideEmptyVersionsView();
				}
			}

		});
	}

	private void showHideEmptyVersionsView() {
		// The message depends on connectivity; the container is shown only when the adapter holds
		// no rows.
		if (!isOnline()) {
			textViewMsg.setText(R.string.NO_CONNECTION);
		} else {
			textViewMsg.setText(R.string.NO_VERSIONS);
		}

		linearLayoutEmpty.setVisibility((versionAdapter.isEmpty() ? View.VISIBLE : View.GONE));
	}

	private final class VersionsAdapter extends BaseAdapter {
		private class ViewHolder {
			CheckBox	checkBoxItem;
			TextView	textViewDetail;
			TextView	textViewName;
			ImageView	imageViewIcon;
		}

		/**
		 * The adapter keeps its own list; populate copies into it rather than keeping the caller's
		 * list.
		 */
		private List<Item> items = new ArrayList<Item>();

		public VersionsAdapter() {
		}

		public void populate(List<Item> items) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; the ViewHolder is cached in the view tag so findViewById runs
			// once per row view.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_version, parent, false);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.checkBoxItem = (CheckBox) convertView.findViewById(R.id.checkBoxItem);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
				holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
				convertView.setTag(holder);
			}

			final Item version = items.get(position);

			if (version != null) {

				// The listener is set again on each bind because a recycled row may have belonged
				// to another version.
				holder.checkBoxItem.setChecked(isSelected(version));
				holder.checkBoxItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectOrDeselect(version);
					}
				});

				final String lastModifiedDateFormatted = ItemUtils.getLastModifiedDateFormatted(getActivity(), version);
				// An empty formatted date hides the detail line instead of leaving a blank one.
				if (lastModifiedDateFormatted.equals("")) {
					holder.textViewDetail.setVisibility(View.GONE);
				} else {
					holder.textViewDetail.setVisibility(View.VISIBLE);
					holder.textViewDetail.setText(lastModifiedDateFormatted);
				}

				holder.imageViewIcon.setImageResource(ItemUtils.getItemIconResource(version));

				holder.textViewName.setText(ItemUtils.colorizeFileName(getActivity(), version));

				convertView.setBackgroundResource(R.drawable.selector_listitem_item);

			}
			return convertView;
		}

		public void remove(Item item) {
			// List.remove matches by equals and removes only the first match.
			items.remove(item);
			notifyDataSetChanged();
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
			return getItem(position).id();
		}

	}
}
