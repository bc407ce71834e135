/*
 * Exposes the notes table as a content provider, where UriMatcher maps a URI to either the whole
 * notes collection or one note by numeric id, and each operation runs on the NotesOpenHelper
 * database. Each write notifies observers on its own, except inside applyBatch, where a
 * thread-local flag suppresses those notifications and one root change is sent after the whole
 * transaction succeeds.
 */
package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Notes content provider.
 * 
 * 
 */
public class NotesProvider extends ContentProvider {

    private static final int NOTES_URI_CODE = 0;

    private static final int NOTE_URI_CODE = 1;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(NotesContract.AUTHORITY, "notes", NOTES_URI_CODE);
        // The # wildcard matches only digits, so for NOTE_URI_CODE the last path segment is a
        // numeric id, as in notes/42.
        sUriMatcher.addURI(NotesContract.AUTHORITY, "notes/#", NOTE_URI_CODE);
    }

    private NotesOpenHelper mHelper;

    /**
     * The flag is per thread, so only the thread running applyBatch skips per-row notifications,
     * while other threads calling the provider meanwhile still notify.
     */
    private final ThreadLocal<Boolean> mIsInBatchMode = new ThreadLocal<Boolean>();

    @Override
    public boolean onCreate() {
        mHelper = new NotesOpenHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {

        case NOTES_URI_CODE:
            return NotesContract.NotesColumns.DIR_TYPE;
        case NOTE_URI_CODE:
            return NotesContract.NotesColumns.ITEM_TYPE;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
        case NOTES_URI_CODE:
            qb.setTables(NotesDbSchema.TBL_NOTES);
            // A collection query with no explicit sort returns the most recently modified notes
            // first.
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = NotesContract.NotesColumns.SORT_ORDER_MODIFICATION_DATE_DESC;
            }
            break;
        // SQLiteQueryBuilder ANDs the appended id condition with any caller selection, so notes/7
        // with selection flag = ? reads rows where _id = 7 and flag = ?.
        case NOTE_URI_CODE:
            qb.setTables(NotesDbSchema.TBL_NOTES);
            // limit query to one row at most:
            qb.appendWhere(NotesDbSchema.COL_ID + " = " + uri.getLastPathSegment());
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Cursors watch the root authority URI, which is an ancestor of every URI the write
        // methods notify, so any note change or finished batch reaches them.
        c.setNotificationUri(getContext().getContentResolver(), NotesContract.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != NOTES_URI_CODE) {
            throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, and then null is returned and nobody is
        // notified. On success rowId becomes the new note's URI, such as notes/15.
        final long rowId = db.insert(NotesDbSchema.TBL_NOTES, null, initialValues);
        if (rowId > 0) {
            final Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            if (!isInBatchMode()) {
                // Notify observers:
                getContext().getContentResolver().notifyChange(rowUri, null);
            }
            return rowUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case NOTES_URI_CODE:
            count = db.delete(NotesDbSchema.TBL_NOTES, selection, selectionArgs);
            break;
        case NOTE_URI_CODE:
            // Scopes the delete to the id from the URI, so notes/7 with selection flag = 1 gives
            // _id = 7 AND flag = 1.
            String segment = NotesDbSchema.COL_ID + " = " + uri.getLastPathSegment();
            if (!TextUtils.isEmpty(selection)) {
                segment = segment + " AND " + selection;
            }
            count = db.delete(NotesDbSchema.TBL_NOTES, segment, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Observers of the URI that was passed in are notified only when rows were actually
        // removed outside a batch.
        if (count > 0 && !isInBatchMode()) {
            // Notify observers:
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case NOTES_URI_CODE:
            count = db.update(NotesDbSchema.TBL_NOTES, values, selection, selectionArgs);
            break;
        case NOTE_URI_CODE:
            String segment = NotesDbSchema.COL_ID + " = " + uri.getLastPathSegment();
            if (!TextUtils.isEmpty(selection)) {
                segment = segment + " AND " + selection;
            }
            count = db.update(NotesDbSchema.TBL_NOTES, values, segment, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        if (count > 0 && !isInBatchMode()) {
            // Notify observers:
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // The flag must be set before the operations run, because super.applyBatch dispatches each
        // one back into insert, update or delete on this same thread.
        mIsInBatchMode.set(true);
        db.beginTransaction();
        try {
            final ContentProviderResult[] results = super.applyBatch(operations);
            // This is reached only if every operation succeeded. If one throws, endTransaction in
            // finally rolls all of them back and no root notification is sent.
            db.setTransactionSuccessful();
            // Notify change:
            getContext().getContentResolver().notifyChange(NotesContract.CONTENT_URI, null);
            return results;
        } finally {
            // Cleared in finally so later calls on this thread notify normally, even after a
            // failed batch.
            mIsInBatchMode.remove();
            db.endTransaction();
        }
    }

    private boolean isInBatchMode() {
        // get() is null on threads that never entered a batch, and the null check avoids unboxing
        // it.
        return mIsInBatchMode.get() != null && mIsInBatchMode.get();
    }
}
