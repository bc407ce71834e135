package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class NotesContract {
    /**
     * Must match the authority the provider is registered under; NotesProvider matches URIs
     * against it.
     */
    public static final String AUTHORITY = "com.ixlalor.picsbox.notes.provider";

    /**
     * Root URI that query results watch for changes, so any change under it refreshes open
     * cursors.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Notes table definition
     * 
     * 
     */
    public static final class NotesColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(NotesContract.CONTENT_URI, "notes");

        public static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixlalor.mobile.android.sharebox.notes";

        public static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.com.ixlalor.mobile.android.sharebox.notes";

        /**
         * SHAREBOX id (_id represent the local database ID)
         */
        public static final String SERVER_ID = "server_id";

        /**
         * Content
         */
        public static final String CONTENT = "content";
        /**
         * Version
         */
        public static final String VERSION = "version";
        /**
         * Modification date (ISO8601 formatted date)
         */
        public static final String MODIFICATION_DATE = "modification_date";
        /**
         * Flag.
         */
        public static final String FLAG = "flag";
        /**
         * Color class.
         */
        public static final String COLOR = "color";

        /**
         * Everything (all columns)
         */
        public static final String[] PROJECTION_ALL = { _ID, SERVER_ID, CONTENT, VERSION, MODIFICATION_DATE, COLOR, FLAG };

        /** Sort order modification date (most recent first) */
        public static final String SORT_ORDER_MODIFICATION_DATE_DESC = MODIFICATION_DATE + " DESC";

        /** Sort order color (group notes by color). */
        public static final String SORT_ORDER_COLOR_ASC = COLOR + " ASC";

        /**
         * Used when a collection query passes no sort order.
         */
        public static final String SORT_ORDER_DEFAULT = SORT_ORDER_MODIFICATION_DATE_DESC;
    }

    /**
     * Returns the URI for a note.
     * 
     * @param id
     * @return
     */
    public static Uri noteUri(int id) {
        // Yields the single-note URI, e.g. id 42 gives .../notes/42, which the provider matches as
        // one row.
        return ContentUris.withAppendedId(NotesColumns.CONTENT_URI, id);
    }
}
