/*
 * Opens the notes SQLite database through SQLiteOpenHelper. It creates the table and its three
 * indexes on first use and rebuilds them from scratch when the schema version rises.
 */
package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotesOpenHelper extends SQLiteOpenHelper {

    private final static String NAME = NotesDbSchema.DB_NAME;

    /**
     * Raising this makes onUpgrade run on existing installs, and onUpgrade drops every stored
     * note.
     */
    private final static int VERSION = 1;

    public NotesOpenHelper(final Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(NotesDbSchema.DDL_CREATE_TBL_NOTES);
        db.execSQL(NotesDbSchema.DDL_INDEX_DATE);
        db.execSQL(NotesDbSchema.DDL_INDEX_ID);
        db.execSQL(NotesDbSchema.DDL_INDEX_SERVERID);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // On the notes database, upgrade means delete and recreate.
        db.execSQL(NotesDbSchema.DDL_DROP_TBL_NOTES);
        onCreate(db);
    }

    /**
     * Deletes all note records.
     */
    public void clearDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause removes every row but keeps the table and indexes. This call
        // bypasses NotesProvider, so no content observers are told.
        db.delete(NotesDbSchema.TBL_NOTES, null, null);
    }

}
