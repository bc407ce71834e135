/*
 * Shows notes in a TwoWayGridView for the tablet layout, where each cell's width comes from the
 * grid's row height, with the same ActionMode-based selection as the phone screen. onViewCreated
 * defaults the sort to DATE, sets the action bar title, builds the adapter, loads the notes,
 * brings the action mode in line with mSelection and then fires the ready event manually. Taps and
 * long presses go to the parent's clickOnNote and longClickOnNote, and the onSelectionChanged
 * override refreshes the cells and starts, retitles or finishes the mode. The text line limit is
 * derived once from the row height and cached in mMaxLines.
 */
package com.ixlalor.mobile.android.sharebox.activity.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.TabletFragmentInterface;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingUtils;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;

import java.util.HashSet;

public class NoteTabletFragment extends NoteFragment implements TabletFragmentInterface {

	// Views
	private TwoWayGridView mGridViewNotes;
	private View mEmptyView;

	// Dynamic
	protected ActionMode mSelectionActionMode;
	/**
	 * Cached line limit for a note's text; 0 means it is not yet known (see getMaxLines).
	 */
	private int mMaxLines;

	// Listeners
	private final TwoWayAdapterView.OnItemLongClickListener mGridViewNotesOnItemLongClick = new TwoWayAdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(final TwoWayAdapterView<?> parent, final View itemView, final int position, final long id) {
			// The result of longClickOnNote is handed back so the grid knows whether the press was
			// consumed.
			return longClickOnNote(itemView, position);
		}
	};

	private TwoWayAdapterView.OnItemClickListener mGridViewNotesOnItemClick = new TwoWayAdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final TwoWayAdapterView<?> parent, View itemView, int position, long id) {
			clickOnNote(itemView, position);
		}
	};

	/**
	 * Contextual bar callbacks for the selection; delete and social share act on mSelection.
	 */
	private ActionMode.Callback mSelectionActionModeCallback = new ActionMode.Callback() {

		// Called to refresh the action mode menu
		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			// Every invalidate() brings the code here again, so the menu is inflated only while it
			// is still empty, which avoids duplicate items.
			if (menu.size() == 0) {
				requireActivity().getMenuInflater().inflate(R.menu.selection_menu, menu);
			}
			filterMenu(menu);
			return true;
		}

		// Leaves menu_delete as inflated, hides the other listed actions, and shows the social
		// share link only while isOnline() is true.
		private void filterMenu(final Menu menu) {
			menu.findItem(R.id.menu_download).setVisible(false);
			menu.findItem(R.id.menu_share).setVisible(false);
			menu.findItem(R.id.menu_sharelink).setVisible(false);
			menu.findItem(R.id.menu_properties).setVisible(false);
			menu.findItem(R.id.menu_rename).setVisible(false);
			menu.findItem(R.id.menu_selectall).setVisible(false);
			menu.findItem(R.id.menu_move).setVisible(false);
			menu.findItem(R.id.menu_sharelink_social).setVisible(isOnline());
			menu.findItem(R.id.menu_openwith).setVisible(false);
			menu.findItem(R.id.menu_sync).setVisible(false);
			menu.findItem(R.id.menu_versions).setVisible(false);
		}

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			// return false if nothing is done
			return true;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			final int itemId = item.getItemId();
			if (itemId == R.id.menu_delete) {
				// A copy of mSelection is passed because the finish() below ends in
				// clearSelection() through onDestroyActionMode.
				deleteNote(copy(mSelection));

			} else if (itemId == R.id.menu_sharelink_social) {
				share();
			}

			// Every clicked item closes the mode, handled or not, and the click is reported as
			// consumed.
			mode.finish();
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			// Called on every finish(), including the one made by onSelectionChanged when the
			// selection becomes empty.
			clearSelection();
		}
	};

	/**
	 * Before layout the row height is 0 and the cached 0 comes back unchanged. The first positive
	 * height, for example 240, stores calcMaxLines(240), and later calls keep that value.
	 */
	private int getMaxLines() {

		final int rowHeight = mGridViewNotes.getRowHeight();

		if (mMaxLines <= 0 && rowHeight > 0) {
			mMaxLines = calcMaxLines(rowHeight);
		}
		return mMaxLines;
	}

	// ---------------------------------------------------------------------------------------------//
	// Lifecycle //
	// ---------------------------------------------------------------------------------------------//
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_note, container, false);
	}

	@Override
	public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindViews();

		// Prepare file list.
		setFireOnReadyOnResume(false); // Fire events manually.

		// onPrepareOptionsMenu switches on this enum, and a switch on null throws, so a missing
		// sort type is set to DATE before the menu is prepared.
		if (mSelectedSortType == null) {
			mSelectedSortType = SortType.DATE;
		}
		// On tablets the section name goes into the action bar title instead of a header text
		// view.
		updateActionBarTitle();
		initializeGridViewFiles();

		// Load the notes.
		loadNotes();
		onSelectionChanged(false); // Sync the action mode with the current selection.
		// Fired by hand only after loading has started and the action mode matches the selection,
		// because the automatic event on resume was turned off above.
		fireOnReady();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.note_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		switch (mSelectedSortType) {
		case DATE:
			menu.findItem(R.id.menu_sort_modification_date).setChecked(true);
			break;

		case COLOR:
			menu.findItem(R.id.menu_sort_color).setChecked(true);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items the parent handles never reach the add and sort branches.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_add) {
			newNote();
			return true;
		} else if (itemId == R.id.menu_sort_modification_date) {
			handleSortMenu(item, SortType.DATE);
			return true;
		} else if (itemId == R.id.menu_sort_color) {
			handleSortMenu(item, SortType.COLOR);
			return true;

		}
		return false;
	}

	private void handleSortMenu(final MenuItem item, final SortType sortType) {
		// Toggles the item's check, switches the sort type and reloads the notes so the new order
		// shows.
		item.setChecked(!item.isChecked());
		mSelectedSortType = sortType;
		loadNotes();
		// Tracking
		getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteSort", TrackingUtils.getTrackingLabelForSortType(sortType));
	}

	@Override
	protected void onSelectionChanged(final boolean refreshView) {
		// Unlike the phone screen, the cells are refreshed before the action mode is updated.
		if (refreshView) {
			mNotesAdapter.notifyDataSetChanged();
		}

		// An empty selection ends any running mode and clears the reference, so the next selection
		// starts a fresh one.
		if (mSelection.isEmpty()) { // no selection
			if (mSelectionActionMode != null) {
				mSelectionActionMode.finish();
				mSelectionActionMode = null;
			}
		} else { // there is selection
			if (mSelectionActionMode == null) {
				mSelectionActionMode = getActionBarActivity().startSupportActionMode(mSelectionActionModeCallback);
			}

			// The title is the selection size as text; for example, 5 selected notes give "5".
			mSelectionActionMode.setTitle(mSelection != null ? "" + mSelection.size() : "");
			mSelectionActionMode.invalidate();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mSelectionActionMode != null) {
			// finish() leads to clearSelection() through onDestroyActionMode, so the selection is
			// copied first and restored afterwards to outlive the destroyed view.
			final HashSet currentSelection = new HashSet<>(mSelection);
			mSelectionActionMode.finish();
			mSelection.addAll(currentSelection);
		}
	}

	private void bindViews() {
		mGridViewNotes = (TwoWayGridView) findView(R.id.gridViewNotes);
		mEmptyView = findView(R.id.linearLayoutEmpty);
		mTextViewEmptyMsg = (TextView) findView(R.id.emptyMsg);
		mTextViewEmptyDetails = (TextView) findView(R.id.emptyDetails);
		swipeRefreshLayout = (HackySwipeRefreshLayout) findView(R.id.swipeRefresh);
	}

	private void updateActionBarTitle() {
		setActionBarTitle(getString(R.string.NOTE_ROOT));
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The grid scrolls only for request code 1, RESULT_OK, and a result that
		// NoteDetailsActivity marks as a creation or an edit.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && NoteDetailsActivity.isCreationOrEdition(data)) {

			// Scroll to the created or edited note
			mGridViewNotes.smoothScrollToPosition(1);
		}
	}

	/**
	 * Creates the adapter for the GridView, sets the empty view and listeners.
	 */
	private void initializeGridViewFiles() {
		// Built with a null cursor; the grid gets the adapter only on the posted run below, and
		// until then it shows mEmptyView.
		mNotesAdapter = new NotesTableAdapter(getActivity(), null);

		mGridViewNotes.setEmptyView(mEmptyView);

		// The adapter is set on a later pass of the message queue
		mGridViewNotes.post(new Runnable() {
			@Override
			public void run() {
				mGridViewNotes.setAdapter(mNotesAdapter);
			}
		});

		mGridViewNotes.setOnItemLongClickListener(mGridViewNotesOnItemLongClick);
		mGridViewNotes.setOnItemClickListener(mGridViewNotesOnItemClick);
	}

	private final class NotesTableAdapter extends NotesAdapter {

		public NotesTableAdapter(final Context context, final Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);
			// With a 240 px row height, the cell is 240 wide and fills the grid's height, the text
			// is measured within 240 by 240, and the date gets 60 px of right padding.
			final int rowHeight = mGridViewNotes.getRowHeight();

			view.setLayoutParams(new TwoWayAbsListView.LayoutParams(rowHeight, ViewGroup.LayoutParams.MATCH_PARENT));

			final TextView textview = (TextView) view.findViewById(R.id.text);
			final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.AT_MOST);
			final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.AT_MOST);
			textview.measure(widthMeasureSpec, heightMeasureSpec);
			// Every cell shares the same cached line limit from getMaxLines.
			textview.setMaxLines(getMaxLines());

			final TextView dateTextview = (TextView) view.findViewById(R.id.date);
			dateTextview.setPadding(dateTextview.getPaddingLeft(), 0, rowHeight / 4, 0);

			return view;
		}
	}

}
