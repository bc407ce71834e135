/*
 * Holds the SQL names and DDL strings for the local notes database. NotesOpenHelper runs the
 * CREATE and DROP statements, and NotesProvider uses the table and column names when it builds its
 * queries.
 */
package com.ixlalor.mobile.android.sharebox.note.db;

interface NotesDbSchema {

    /**
     * Name of the notes database.
     */
    String DB_NAME = "note.db";

    /**
     * Name of the local table.
     */
    String TBL_NOTES = "notes";

    /**
     * These column names must stay equal to the strings in NotesContract.NotesColumns, because the
     * provider passes caller projections, selections and values straight to SQLite.
     */
    String COL_ID = "_id";
    String COL_SERVER_ID = "server_id";
    String COL_CONTENT = "content";
    String COL_VERSION = "version";
    String COL_CREATION_DATE = "creation_date";
    String COL_MODIFICATION_DATE = "modification_date";
    String COL_FLAG = "flag";
    String COL_COLOR = "color";

    // Notes
    String DDL_CREATE_TBL_NOTES = "CREATE TABLE " + TBL_NOTES + " (" + COL_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_SERVER_ID + " TEXT," + COL_CONTENT + " TEXT," + COL_VERSION
            + " INTEGER," + COL_CREATION_DATE + " TEXT," + COL_MODIFICATION_DATE + " TEXT," + COL_FLAG + " INTEGER,"
            + COL_COLOR + " INTEGER)";

    // Indexes
    String DDL_INDEX_DATE = "CREATE INDEX " + TBL_NOTES + "_" + COL_MODIFICATION_DATE + "_idx ON " + TBL_NOTES + "("
            + COL_MODIFICATION_DATE + ");";

    /**
     * Each index is named table_column_idx, so this one is notes__id_idx.
     */
    String DDL_INDEX_ID = "CREATE INDEX " + TBL_NOTES + "_" + COL_ID + "_idx ON " + TBL_NOTES + "(" + COL_ID + ");";

    String DDL_INDEX_SERVERID = "CREATE INDEX " + TBL_NOTES + "_" + COL_SERVER_ID + "_idx ON " + TBL_NOTES + "("
            + COL_SERVER_ID + ");";

    // Drop
    String DDL_DROP_TBL_NOTES = "DROP TABLE IF EXISTS " + TBL_NOTES;
}
