/*
 * Shows notes in a vertical GridView for the phone layout and lets the user act on a selection of
 * notes through a support ActionMode. onViewCreated binds the views, builds the adapter, loads the
 * notes, brings the action mode in line with mSelection and only then fires the ready event
 * itself. Taps and long presses go to the parent's clickOnNote and longClickOnNote, and the
 * onSelectionChanged override starts, retitles or finishes the action mode. Each cell is sized
 * from the grid's column width, and the text line limit is worked out once from that width and
 * cached in mMaxLines.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.PhoneFragmentInterface;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingUtils;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.HashSet;

public class NotePhoneFragment extends NoteFragment implements PhoneFragmentInterface {

	// View
	private TextView mTextViewCurrentContext;
	private GridView mGridViewNotes;
	private View mEmptyView;

	/**
	 * Non-null only while a selection mode is running; onSelectionChanged sets it when it starts a
	 * mode and nulls it when the selection empties.
	 */
	private ActionMode mSelectionActionMode;

	/**
	 * Cached line limit for a note's text; 0 means it has not been computed yet (see getMaxLines).
	 */
	private int mMaxLines;

	// Listeners
	private final AdapterView.OnItemLongClickListener mGridViewNotesOnItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View itemView, final int position,
				final long id) {
			// The result of longClickOnNote is returned so the grid knows whether the long press
			// was consumed.
			return longClickOnNote(itemView, position);
		}
	};

	private AdapterView.OnItemClickListener mGridViewNotesOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, View itemView, int position, long id) {
			clickOnNote(itemView, position);
		}
	};

	/**
	 * Drives the contextual bar shown while notes are selected; its delete and share actions work
	 * on mSelection.
	 */
	private ActionMode.Callback mSelectionActionModeCallback = new ActionMode.Callback() {

		// Called to refresh the action mode menu
		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			// invalidate() calls this again on every selection change, so inflating only into an
			// empty menu keeps the items from being added twice.
			if (menu.size() == 0) {
				requireActivity().getMenuInflater().inflate(R.menu.selection_menu, menu);
			}
			filterMenu(menu);
			return true;
		}

		// Hides the listed file-style actions; menu_delete is left as inflated, and the social
		// share link is shown only while isOnline() is true.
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
				// copy(mSelection) is passed rather than the live set, because mode.finish() below
				// leads to onDestroyActionMode and clearSelection().
				deleteNote(copy(mSelection));

			} else if (itemId == R.id.menu_sharelink_social) {
				share();
			}

			// The mode ends after any item, even one not handled above; returning true marks the
			// click as consumed.
			mode.finish();
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			// Runs on every finish(), whether it comes from an action, the user closing the bar,
			// or onSelectionChanged with an empty selection.
			clearSelection();
		}
	};

	/**
	 * The limit is computed lazily. Before layout the column width is 0, and the cached 0 is
	 * returned unchanged. The first call that sees a positive width, for example 300, stores
	 * calcMaxLines(300), and later calls reuse that value even if the width changes.
	 */
	private int getMaxLines() {

		final int columnWidth = UIUtils.getGridViewColumnWidth(mGridViewNotes);
		if (mMaxLines <= 0 && columnWidth > 0) {
			mMaxLines = calcMaxLines(columnWidth);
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

		// This must run first, because the swipe layout, the header text view and the grid used
		// below are all assigned here.
		bindViews();

		// Set root views of the swipe refresh layout
		swipeRefreshLayout.setView(mGridViewNotes);
		mTextViewCurrentContext.setBackgroundColor(getDarkCloudColor());
		mTextViewCurrentContext.setText(R.string.NOTE_ROOT);

		// Prepare file list.
		setFireOnReadyOnResume(false); // Fire events manually.
		initializeGridViewFiles();

		// Load the notes.
		loadNotes();
		// Passing false skips notifyDataSetChanged, since the adapter may not be attached yet:
		// setAdapter is posted.
		onSelectionChanged(false); // Sync the action mode with the current selection.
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
		// The parent gets the first claim on each item; only items it does not handle reach the
		// add and sort branches below.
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
		// Flips the tapped item's check state, stores the new sort type and reloads the notes so
		// the grid uses it.
		item.setChecked(!item.isChecked());
		mSelectedSortType = sortType;
		loadNotes();
		// Tracking
		getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteSort",
				TrackingUtils.getTrackingLabelForSortType(sortType));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mSelectionActionMode != null) {
			// finish() runs onDestroyActionMode, which calls clearSelection(). The copy is added
			// back afterwards so that mSelection keeps the selected notes after the view is
			// destroyed.
			final HashSet currentSelection = new HashSet<>(mSelection);
			mSelectionActionMode.finish();
			mSelection.addAll(currentSelection);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The grid scrolls only for request code 1 with RESULT_OK, and only when
		// NoteDetailsActivity reports the result as a creation or an edit.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK
				&& NoteDetailsActivity.isCreationOrEdition(data)) {

			// Scroll to the created or edited note
			mGridViewNotes.smoothScrollToPosition(1);
		}
	}

	private void bindViews() {
		mGridViewNotes = (GridView) findView(R.id.gridViewNotes);
		mEmptyView = findView(R.id.linearLayoutEmpty);
		mTextViewEmptyMsg = (TextView) findView(R.id.emptyMsg);
		mTextViewEmptyDetails = (TextView) findView(R.id.emptyDetails);
		mTextViewCurrentContext = (TextView) findView(R.id.textViewCurrentContext);
		swipeRefreshLayout = (HackySwipeRefreshLayout) findView(R.id.swipeRefresh);
	}

	/**
	 * Creates the adapter for the GridView, sets the empty view and listeners.
	 */
	private void initializeGridViewFiles() {
		// The adapter is created with a null cursor and is attached to the grid only when the
		// posted run below executes.
		mNotesAdapter = new NotesPhoneAdapter(getActivity(), null);

		// The grid shows this view while it has no adapter or the adapter is empty, which includes
		// the time before the posted setAdapter runs.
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

	@Override
	protected void onSelectionChanged(final boolean refreshView) {
		// An empty selection finishes any running mode and drops the reference, so the next
		// selection starts a new one.
		if (!hasSelection()) { // no selection
			if (mSelectionActionMode != null) {
				mSelectionActionMode.finish();
				mSelectionActionMode = null;
			}
		} else { // there is selection
			if (mSelectionActionMode == null) {
				mSelectionActionMode = getActionBarActivity().startSupportActionMode(mSelectionActionModeCallback);
			}

			// The title is the selected count as text; for example, three selected notes give "3".
			mSelectionActionMode.setTitle(mSelection != null ? "" + mSelection.size() : "");
			// Runs onPrepareActionMode again so that the share link's visibility follows
			// isOnline().
			mSelectionActionMode.invalidate();
		}
		if (refreshView) {
			// Rebinds the visible cells so that their selected state is redrawn.
			mNotesAdapter.notifyDataSetChanged();
		}
	}

	private final class NotesPhoneAdapter extends NotesAdapter {

		private NotesPhoneAdapter(final Context context, final Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			// Each new cell is sized from the current column width. With a 320 px column, the cell
			// is full width and 320 high, the text is measured within 320 by 320, and the date
			// gets 80 px of right padding.
			final View view = super.newView(context, cursor, parent);
			final int columnWidth = UIUtils.getGridViewColumnWidth(mGridViewNotes);

			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnWidth));

			final TextView textview = (TextView) view.findViewById(R.id.text);
			final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(columnWidth,
					View.MeasureSpec.AT_MOST);
			final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(columnWidth,
					View.MeasureSpec.AT_MOST);
			textview.measure(widthMeasureSpec, heightMeasureSpec);
			// Uses the cached limit from getMaxLines, so the text in every cell is cut at the same
			// line count.
			textview.setMaxLines(getMaxLines());

			final TextView dateTextview = (TextView) view.findViewById(R.id.date);
			dateTextview.setPadding(dateTextview.getPaddingLeft(), 0, columnWidth / 4, 0);

			return view;
		}
	}
}
