package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ixlalor.mobile.android.sharebox.model.json.ISO8601Utils;
import com.ixlalor.mobile.android.sharebox.note.SBNote;

import java.util.Date;

/**
 * Static helpers that start note writes asynchronously; callers get no completion callback.
 */
public class NotesService {

    public static final int NOTES_VERSION = 1;

    /**
     * Creates a new note with the given content
     * 
     * @param context
     */
    public static void createNote(final Context context, final String content, int color) {
        // content values to be inserted
        SBNote note = new SBNote(null, null, NOTES_VERSION, content, new Date(), 0, color);
        // Insert call is done asynchronously
        new NotesAsyncQueryHandler(context.getContentResolver()).startInsert(-1, null,
                NotesContract.NotesColumns.CONTENT_URI, note.toContentValues());
    }

    /**
     * Deletes the given notes
     * 
     * @param context
     * @param notes
     */
    public static void deleteNotes(final Context context, SBNote... notes) {
        // Notes without a server id are deleted locally; notes with one are only flagged, with
        // flag set to 1.
        String sDelete = null;
        String sUpdate = null;

        // temporary grouping notes to delete/update
        StringBuilder bDelete = new StringBuilder();
        StringBuilder bUpdate = new StringBuilder();

        boolean toDelete = false;
        boolean toUpdate = false;

        bDelete.append(NotesContract.NotesColumns._ID);
        bDelete.append(" IN");
        bDelete.append("(");

        bUpdate.append(NotesContract.NotesColumns._ID);
        bUpdate.append(" IN");
        bUpdate.append("(");

        // grouping notes depending on the server status
        for (SBNote note : notes) {
            if (note.hasServerId()) {
                // Local ids are written straight into an IN list, e.g. ids 3 and 7 give "_id
                // IN(3,7)".
                bUpdate.append(note.mId);
                bUpdate.append(",");
                toUpdate = true;
            } else {
                bDelete.append(note.mId);
                bDelete.append(",");
                toDelete = true;
            }
        }

        // Preparing "where" clauses
        bDelete.setLength(bDelete.length() - 1);
        // Drops the trailing comma; when no note fell in this group it drops the "(" instead, but
        // then the clause is never used.
        bDelete.append(")");
        sDelete = bDelete.toString();

        bUpdate.setLength(bUpdate.length() - 1);
        bUpdate.append(")");
        sUpdate = bUpdate.toString();

        // Asynchronous delete
        final NotesAsyncQueryHandler asyncDelete = new NotesAsyncQueryHandler(context.getContentResolver());

        // Each statement is sent only if at least one note fell in its group.
        if (toDelete) {
            asyncDelete.startDelete(-1, null, NotesContract.NotesColumns.CONTENT_URI, sDelete, null);
        }
        if (toUpdate) {
            final ContentValues values = new ContentValues();
            // Flag 1 marks a note that still exists on the server, so the row is kept until that
            // side is handled.
            values.put(NotesContract.NotesColumns.FLAG, 1);
            asyncDelete.startUpdate(-1, null, NotesContract.NotesColumns.CONTENT_URI, values, sUpdate, null);
        }
    }

    /**
     * Updates a note content
     * 
     * @param context
     * @param noteId
     * @param content
     */
    public static void updateNoteContent(final Context context, int noteId, String content) {
        // content values to be updated
        final ContentValues values = new ContentValues();
        values.put(NotesContract.NotesColumns.CONTENT, content);
        // Stored as ISO 8601 text, whose string order is time order, so the date sort works on
        // text.
        values.put(NotesContract.NotesColumns.MODIFICATION_DATE, ISO8601Utils.format(new Date()));
        // Flag 2 marks a locally modified note.
        values.put(NotesContract.NotesColumns.FLAG, 2);

        // Updates the previous object
        final Uri noteUri = NotesContract.noteUri(noteId);
        final AsyncQueryHandler handler = new NotesAsyncQueryHandler(context.getContentResolver());
        // No extra selection: the note URI alone restricts the update to that row.
        handler.startUpdate(-1, null, noteUri, values, null, null);
    }

    /**
     * Updates a note color
     * 
     * @param context
     * @param noteId
     * @param color
     */
    public static void updateNoteColor(final Context context, int noteId, int color) {
        // content values to be updated
        final ContentValues values = new ContentValues();
        values.put(NotesContract.NotesColumns.COLOR, color);
        // A colour change counts as a modification too, but the modification date is left as it
        // was.
        values.put(NotesContract.NotesColumns.FLAG, 2);

        // Updates the previous object
        final Uri noteUri = NotesContract.noteUri(noteId);
        final AsyncQueryHandler handler = new NotesAsyncQueryHandler(context.getContentResolver());
        handler.startUpdate(-1, null, noteUri, values, null, null);
    }
}
