/*
 * Shows the user's notes in a list backed by a CursorLoader and a CursorAdapter, and lets the user
 * open, create, share and delete notes, selecting several at once by long click. Query results
 * flow from onCreateLoader through onLoadFinished into NotesAdapter, whose bindView reads the
 * shared mSelection list to draw each row's checked state, while the selection methods change that
 * list and call onSelectionChanged. Sync state reaches the screen two ways: a SyncStatusObserver
 * added in onResume and removed in onPause updates the empty-view message, and an event-bus
 * listener registered in onViewCreated and unregistered in onDestroyView stops the refresh
 * spinner. mNotesAdapter, swipeRefreshLayout and both empty-view text views must be non-null
 * before the callbacks that dereference them run.
 */
package com.ixlalor.mobile.android.sharebox.activity.note;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.context.ContextStack;
import com.ixlalor.mobile.android.sharebox.note.NoteColors;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.ShareNoteUtils;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.note.db.NotesService;
import com.ixlalor.mobile.android.sharebox.note.sync.NotesSyncUtils;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as its own sync-status observer, loader callback target and event-bus listener, so each
 * registration below passes this.
 */
public class NoteFragment extends ItemActionFragment implements
        SyncStatusObserver,
        LoaderManager.LoaderCallbacks<Cursor>,
        EventBusService.EventBusListener {

    /**
     * Loader id used with restartLoader; the fragment runs a single notes query under this id.
     */
    private static final int LOADING_NOTES_ID = 1;
    /**
     * Request code given to the confirmation dialog as its target request code, so
     * onActivityResult can tell a delete confirmation from a details result.
     */
    private static final int REQUEST_CODE_CONFIRM_DELETE_NOTES = 1632;
    /**
     * Extra key that carries the notes to delete inside the dialog's result Intent and back to
     * onConfirmDeleteNotes.
     */
    private static final String EXTRA_CONFIRM_DELETE_NOTES = "EXTRA_CONFIRM_DELETE_NOTES";
    protected static final int REQUEST_CODE_DETAILS = 1;

    /**
     * Context stack that initializeContext seeds with a note context the first time the view is
     * created.
     */
    protected ContextStack mContextStack = new ContextStack();

    /******************************************************************************
     * Selection
     *****************************************************************************/

    protected NotesAdapter mNotesAdapter;
    /**
     * Notes currently selected for multi-note actions. Membership is tested with contains and
     * remove, and each lookup builds a new SBNote from the cursor, so selection depends on SBNote
     * equality rather than identity. selectOrDeselect keeps it free of duplicates.
     */
    protected ArrayList<SBNote> mSelection = new ArrayList<SBNote>();

    protected TextView mTextViewEmptyDetails;

    protected TextView mTextViewEmptyMsg;

    /**
     * Handle returned by addStatusChangeListener; onPause needs it to unregister the observer.
     */
    private Object mContentProviderHandle;

    protected HackySwipeRefreshLayout swipeRefreshLayout;

    /**
     * Read only when the loader is created, so a new value takes effect after loadNotes restarts
     * the loader.
     */
    protected SortType mSelectedSortType = SortType.DATE;

    public enum SortType {
        DATE,
        COLOR
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full sync is requested only on first creation, not when the fragment is recreated with
        // saved state, for example after a rotation.
        if (savedInstanceState == null) {
            NotesSyncUtils.askFullSync(ShareBoxAccountUtils.getAccount(requireActivity()));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        trackingService.trackNotesScreen();
        initializeContext();
        // Paired with unregister in onDestroyView, so sync-finished events are not delivered while
        // the view is gone.
        getShareBoxApplication().getEventBusService().register(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        swipeRefreshLayout.setColorSchemeResources(R.color.cloud, R.color.share);

        // The pull gesture forwards to the fragment's own onRefresh, which starts the sync and
        // handles the offline case.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                NoteFragment.this.onRefresh();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getShareBoxApplication().getEventBusService().unregister(this);
    }

    /******************************************************************************
     * Context
     *****************************************************************************/

    private void initializeContext() {
        // The push happens only when the stack is empty, so creating the view again does not stack
        // a second note context.
        if (mContextStack.isEmpty()) {
            // Set context
            mContextStack.pushNoteContext();
        }
    }

    /******************************************************************************
     * ItemFragment implementation
     *****************************************************************************/
    protected void onSelectionChanged(boolean updateChildren) {

    }

    /**
     * Reload the items.
     */
    protected void loadNotes() {
        // Load notes
        setEmptyView(getString(R.string.NOTE_LOADING), false);
        // restartLoader drops any earlier loader with this id, so a changed sort order is applied.
        // The loading message shown just before stays until onLoadFinished replaces it.
        getLoaderManager().restartLoader(LOADING_NOTES_ID, null, this);
    }

    /******************************************************************************
     * LoaderManager.LoaderCallbacks<Cursor> implementation
     *****************************************************************************/
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ShareBoxLogger.d(this, "onCreateLoader on " + id);
        // Queries every column of the notes table, skips rows whose flag column equals 1, and
        // orders them by getSortOrder.
        return new CursorLoader(requireActivity(),
                NotesContract.NotesColumns.CONTENT_URI,
                null,
                "flag <> 1",
                null,
                getSortOrder());
    }

    /**
     * Builds the SQL ORDER BY clause. DATE returns the most recently modified notes first. COLOR
     * ranks the ten palette constants 0 to 9 and any other color -1, so a note with COLOR3 sorts
     * after those with COLOR0 to COLOR2, and notes with an unlisted color come first.
     */
    private String getSortOrder() {
        switch (mSelectedSortType) {
            case DATE:
                return "modification_date DESC";
            case COLOR:
                return "CASE "
                        + "WHEN color=" + NoteColors.COLOR0
                        + " THEN 0 "
                        + "WHEN color=" + NoteColors.COLOR1
                        + " THEN 1 "
                        + "WHEN color=" + NoteColors.COLOR2
                        + " THEN 2 "
                        + "WHEN color=" + NoteColors.COLOR3
                        + " THEN 3 "
                        + "WHEN color=" + NoteColors.COLOR4
                        + " THEN 4 "
                        + "WHEN color=" + NoteColors.COLOR5
                        + " THEN 5 "
                        + "WHEN color=" + NoteColors.COLOR6
                        + " THEN 6 "
                        + "WHEN color=" + NoteColors.COLOR7
                        + " THEN 7 "
                        + "WHEN color=" + NoteColors.COLOR8
                        + " THEN 8 "
                        + "WHEN color=" + NoteColors.COLOR9
                        + " THEN 9 "
                        + "ELSE -1 END ASC";
            default:
                return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from the details screen forces a full sync so that the edits made
        // there are pushed.
        if (REQUEST_CODE_DETAILS == requestCode && Activity.RESULT_OK == resultCode) {
            // Refresh notes
            NotesSyncUtils.forceFullSync(ShareBoxAccountUtils.getAccount(requireActivity()));
        }
        // An OK result with this request code comes from the delete dialog and carries the notes
        // to delete.
        if (REQUEST_CODE_CONFIRM_DELETE_NOTES == requestCode && Activity.RESULT_OK == resultCode) {
            onConfirmDeleteNotes(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register observer to provider for syncing progress
        mContentProviderHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContentResolver.removeStatusChangeListener(mContentProviderHandle);
    }

    @Override
    public void onRefresh() {
        // The sync is forced whether or not the device is online. In this code the spinner is
        // otherwise stopped only by the sync-finished event in onEvent, so when offline it is
        // stopped at once.
        NotesSyncUtils.forceFullSync(ShareBoxAccountUtils.getAccount(requireActivity()));
        // If offline, do not show spinning icon
        if (!ContextExtensionKt.isOnline(requireContext())) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /******************************************************************************
     * Listener
     *****************************************************************************/
    protected boolean longClickOnNote(View v, int position) {
        // Returning true consumes the long click, so it does not also trigger a normal click.
        selectOrDeselectWithViewUpdate(v, position);
        return true;
    }

    protected void clickOnNote(View v, int position) {
        boolean selection = hasSelection();

        // While a selection exists, a click on a valid position toggles that note. A click with a
        // negative position during selection does nothing. With no selection, the click opens the
        // note.
        if (selection && position >= 0) {
            // Selection mode: select item
            selectOrDeselectWithViewUpdate(v, position);
            return;
        }

        if (!selection) {
            // No selection: show note details
            showNoteDetails(v, position);
        }
    }

    protected void newNote() {
        // Position -1 adds no note extra and a null view adds no animation extras, so the details
        // screen opens for a new note without a launch animation.
        showNoteDetails(null, -1);
        // Tracking
        getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteNew");
    }

    protected void showNoteDetails(View v, int position) {
        // Display details
        Intent intent = new Intent(getActivity(), NoteDetailsActivity.class);

        // A note is attached only for a real position; it is read freshly from the adapter's
        // cursor.
        if (position >= 0) {
            SBNote note = mNotesAdapter.getNote(position);
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.note.note", note);
            // Tracking
            getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteOpen");
        }
        // The source view's screen position and size let the details screen animate out of the
        // tapped item.
        if (v != null) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // Orientation
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.note.orientation",
                    getResources().getConfiguration().orientation);
            // Put screen coordinates in extra data for animation
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.note.left", location[0]);
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.note.top", location[1]);
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.note.width", v.getWidth());
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.note.height", v.getHeight());
        }
        // The result comes back to onActivityResult under REQUEST_CODE_DETAILS.
        startActivityForResult(intent, REQUEST_CODE_DETAILS);
        // Override transitions: we don't want the normal window animation in addition to our
        // custom one
        requireActivity().overridePendingTransition(0, 0);
    }

    /******************************************************************************
     * Selection
     *
     * Method to manage the selection for multi action mode.
     *****************************************************************************/

    private void selectOrDeselectWithViewUpdate(View v, int position) {
        // Toggles the note in mSelection and mirrors the new state on the row view, which must
        // implement Checkable.
        boolean selected = selectOrDeselect(mNotesAdapter.getNote(position));
        ((Checkable) v).setChecked(selected);
    }

    /******************************************************************************
     * Actions
     *****************************************************************************/

    protected void share() {
        // Shares every note in the current selection.
        ShareNoteUtils.share(getActivity(), mSelection);
        // Tracking
        getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteShare");
    }

    /******************************************************************************
     * Cursor Adapter
     *****************************************************************************/
    protected class NotesAdapter extends CursorAdapter {

        /**
         * Date and time formats follow the device's locale and 12/24-hour settings.
         */
        private final DateFormat mDateFormat;
        private final DateFormat mTimeFormat;

        /**
         * A 3 dp shadow converted to pixels once and passed to each new NoteBgDrawable.
         */
        private final int mShadowHeight;

        NotesAdapter(Context context, Cursor c) {
            // Passing true enables the adapter's autoRequery mode.
            super(context, c, true);
            mDateFormat = android.text.format.DateFormat.getDateFormat(context);
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

            mShadowHeight = (int) UIUtils.dpToPixel(requireActivity(), 3.0F);
        }

        /**
         * Moves the cursor to the position through getItem and builds a new SBNote from that row
         * on every call.
         */
        private SBNote getNote(int position) {
            Cursor item = (Cursor) this.getItem(position);
            return SBNote.toNote(item);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.griditem_note, parent, false);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Binding is skipped when the cursor is already closed, so nothing is read from it.
            if (cursor.isClosed()) {
                // Cursor has been closed, view must not be used
                return;
            }

            TextView textContent = (TextView) view.findViewById(R.id.text);
            TextView textDate = (TextView) view.findViewById(R.id.date);
            ImageView textAdd = (ImageView) view.findViewById(R.id.add);

            SBNote note = SBNote.toNote(cursor);
            // Set text, limited to the first 100 characters
            String content = note.getCompactedContent();
            // Long content is cut to its first 100 characters: 250 characters become 100, while 40
            // are kept whole.
            textContent.setText(content.substring(0, Math.min(content.length(), 100)));

            Drawable background = textContent.getBackground();

            // A recycled row keeps its NoteBgDrawable and only changes its color. A new drawable
            // is created only when the background is of another kind.
            if (background != null && background instanceof NoteBgDrawable) {
                // Set color
                ((NoteBgDrawable) background).setBgColor(note.getColor());
            } else {
                textContent.setBackground(new NoteBgDrawable(note.getColor(), mShadowHeight));
            }
            // Set date
            textDate.setText(mDateFormat.format(note.mModificationDate) + " "
                    + mTimeFormat.format(note.mModificationDate));
            // Set add visibility
            textAdd.setVisibility(View.GONE);
            // Selected
            ((Checkable) view).setChecked(isSelected(note));
        }

    }

    /******************************************************************************
     * General UI State Management
     *****************************************************************************/
    private void setEmptyView(String message, boolean showNoNote) {
        //If empty showNoNote
        mTextViewEmptyDetails.setVisibility(showNoNote ? View.VISIBLE : View.GONE);
        // The details text is always rebuilt from NO_NOTE_DETAILS, and only its visibility depends
        // on showNoNote. If the string has no plus sign, the details view keeps its earlier text.
        String text = getString(R.string.NO_NOTE_DETAILS);
        SpannableString spannableString = new SpannableString(text);
        // The first plus sign is replaced by a 24 dp add-note icon: in a text like "Tap + here",
        // pos is 4 and the span covers characters 4 to 5.
        int pos = text.indexOf("+");
        if (pos >= 0) {
            Drawable img = getResources().getDrawable(
                    R.drawable.ic_small_add_note);
            int dpWidth = (int) UIUtils.dpToPixel(requireActivity(), 24.0F);
            img.setBounds(0, 0, dpWidth, dpWidth);
            spannableString.setSpan(new ImageSpan(img), pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextViewEmptyDetails.setText(spannableString);
        }
        mTextViewEmptyMsg.setText(message);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        ShareBoxLogger.d(this, "onLoadFinished called");
        // swapCursor hands the new cursor to the adapter without closing the old one, which is
        // left to the loader.
        if (mNotesAdapter != null && data != null) {
            mNotesAdapter.swapCursor(data);
        }
        // Switches from the loading message to the no-note message, and shows the details line
        // only when the adapter has no rows.
        setEmptyView(getString(R.string.NO_NOTE), mNotesAdapter.isEmpty());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        ShareBoxLogger.d(this, "onLoaderReset called");
        if (mNotesAdapter != null) {
            // The adapter drops its cursor before the loader closes it, so bindView never reads
            // released data.
            mNotesAdapter.swapCursor(null);
        }
    }

    /******************************************************************************
     * Sync change listener
     *****************************************************************************/
    @Override
    public void onStatusChanged(int which) {
        // Update the UI according to the sync status
        onSyncStatusChanged();
    }

    /**
     * An active sync takes priority over a pending one. Each branch updates the empty view through
     * runOnUiThread, because the status callback may arrive off the main thread. Nothing happens
     * when there is no account.
     */
    private void onSyncStatusChanged() {
        Account account = ShareBoxAccountUtils.getAccount(requireActivity());
        if (account != null) {
            // This authority string must match the notes provider, or the checks never report a
            // sync.
            if (ContentResolver.isSyncActive(account,
                    "com.ixlalor.picsbox.notes.provider")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setEmptyView(getString(R.string.NOTE_SYNC_RUNNING), false);
                    }
                });
            } else if (ContentResolver.isSyncPending(account,
                    "com.ixlalor.picsbox.notes.provider")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setEmptyView(getString(R.string.NOTE_SYNC_PENDING), false);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setEmptyView(getString(R.string.NO_NOTE), mNotesAdapter.isEmpty());
                    }
                });
            }
        }
    }

    /**
     * Counts the text lines that fit in an item of the given height after removing padding and
     * button height, using a line height raised by 5 percent. For example, a height of 500, a
     * margin of 20, a button of 80 and a line height of 40 give 42 per line, and 400 / 42 makes 9
     * lines. The result is negative when the height is smaller than margin plus button.
     */
    protected int calcMaxLines(int height) {
        Resources res = getResources();
        int textMargin = res.getDimensionPixelSize(R.dimen.note_textcontent_padding);
        int buttonHeight = res.getDimensionPixelSize(R.dimen.note_button_size);

        TextView textView = new TextView(getActivity());
        textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.note_textcontent_minsize));
        int lineHeight = (int) (textView.getLineHeight() * 1.05);
        int maxLines = (height - textMargin - buttonHeight) / lineHeight;
        ShareBoxLogger.d(this,
                "maxLines: " + (height - textMargin - buttonHeight) + "/" + lineHeight + "=" + maxLines);
        return maxLines;
    }

    /**
     * Delete the specified note (show confirm dialog)
     */
    protected void deleteNote(ArrayList<SBNote> notes) {

        // Exactly one note gets the singular message; any other count, zero included, gets the
        // plural one.
        int resName = notes.size() == 1 ? R.string.NOTE_SINGLE_DELETION_CONFIRM
                : R.string.NOTE_MULTIPLE_DELETION_CONFIRM;
        // Show confirm dialog
        Intent result = new Intent();
        // The notes travel inside the Intent the dialog returns, so the deletion does not depend
        // on the selection still being the same when the user confirms.
        result.putExtra(EXTRA_CONFIRM_DELETE_NOTES, notes);
        BasicDialogFragment dialogFragment = BasicDialogFragment.confirmWarning(
                getString(resName),
                R.string.DELETE,
                result);
        // Targeting this fragment routes the dialog's result to onActivityResult with
        // REQUEST_CODE_CONFIRM_DELETE_NOTES.
        dialogFragment.setTargetFragment(this, REQUEST_CODE_CONFIRM_DELETE_NOTES);
        dialogFragment.show(getFragmentManager(), "confirm_delete_notes");
    }

    /**
     * Called when confirming notes deletion
     *
     * @param data Additionnal data
     */
    private void onConfirmDeleteNotes(Intent data) {
        // A missing Intent or missing extra means there is nothing to delete, and then no sync or
        // tracking happens.
        if (data != null && data.hasExtra(EXTRA_CONFIRM_DELETE_NOTES)) {
            ArrayList<SBNote> notes = data.getParcelableArrayListExtra(EXTRA_CONFIRM_DELETE_NOTES);
            // Deletes the notes locally first, then forces a sync so the server learns of the
            // deletion.
            NotesService.deleteNotes(getActivity(), notes.toArray(new SBNote[0]));
            // Notify sync service
            NotesSyncUtils.forceFullSync(ShareBoxAccountUtils.getAccount(requireActivity()));
            // Tracking
            getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteDelete");
        }
    }

    /**
     * Makes a separate list holding the same notes, so later changes to the selection do not
     * change it.
     */
    protected ArrayList<SBNote> copy(Collection<SBNote> selection) {
        return new ArrayList<SBNote>(selection);
    }

    /**
     * Returns the note's new state: true when it was added, false when it was removed or when it
     * is null. A null note leaves the selection unchanged and fires no callback.
     */
    protected boolean selectOrDeselect(SBNote note) {
        boolean isSelected = false;

        if (note == null) {
            return false;
        }

        // Check selection state
        if (mSelection.contains(note)) {
            // Remove from selection
            mSelection.remove(note);
        } else {
            // Add to selection
            isSelected = true;
            mSelection.add(note);
        }
        // false tells onSelectionChanged that only one row changed, and the caller has already
        // updated that view.
        onSelectionChanged(false);
        return isSelected;
    }

    /**
     * Deselect all notes if selection is not empty.
     */
    protected void clearSelection() {
        // The callback fires only when something was actually deselected.
        if (hasSelection()) {
            mSelection.clear();
            onSelectionChanged(true);
        }
    }

    /**
     * Deselect all notes if the selection size is equal to the note count or
     * select all notes if the selection size does not match the note count.
     */
    protected void selectOrDeselectAll() {
        // Equal sizes are taken to mean that every note is selected. With 5 notes, a selection of
        // 5 is cleared, while a selection of 3 is replaced by all 5. With no notes and no
        // selection, clearSelection does nothing.
        List<SBNote> notes = getAllNotes();
        if (mSelection.size() == notes.size()) {
            clearSelection();
        } else {
            // Select all
            mSelection.clear();
            mSelection.addAll(notes);
            onSelectionChanged(true);
        }
    }

    /**
     * Indicate if the current selection is empty.
     *
     * @return True if not empty, false otherwise
     */
    protected boolean hasSelection() {
        return !mSelection.isEmpty();
    }

    /**
     * Indicate is the specified note is selected or not.
     *
     * @param note The note
     * @return True if the note is selected, false otherwise
     */
    protected boolean isSelected(SBNote note) {
        return mSelection.contains(note);
    }

    protected List<SBNote> getAllNotes() {
        ArrayList<SBNote> allNotes = new ArrayList<SBNote>();
        // Builds a new SBNote from every adapter row, so the cost grows with the number of notes.
        for (int i = 0; i < mNotesAdapter.getCount(); i++) {
            allNotes.add(mNotesAdapter.getNote(i));
        }
        return allNotes;
    }

    @Override
    public void onEvent(EventBusService.Event event) {
        //if we receive a sync finished event => sync finished
        if (event.mEventType == EventBusService.EventType.NOTIFICATION_NOTE_SYNC_FINISHED) {
            // Update UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }
}
