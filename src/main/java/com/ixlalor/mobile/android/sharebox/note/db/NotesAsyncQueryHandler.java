package com.ixlalor.mobile.android.sharebox.note.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import java.lang.ref.WeakReference;

/**
 * Notes query operation handler.
 * 
 * 
 */
public class NotesAsyncQueryHandler extends AsyncQueryHandler {

    /**
     * Implement to listen to query operations.
     * 
     * 
     */
    public static interface AsyncQueryListener {
        /**
         * Called when an asynchronous query is completed.
         * 
         * @param token
         *            the token to identify the query, passed in from
         *            {@link #startQuery}.
         * @param cookie
         *            the cookie object passed in from {@link #startQuery}.
         * @param cursor
         *            The cursor holding the results from the query.
         */
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    /**
     * Held weakly so a pending query does not keep the listener alive after it is gone.
     */
    private WeakReference<AsyncQueryListener> mListener;

    /**
     * Handler class for note related queries
     * 
     * 
     */
    public NotesAsyncQueryHandler(ContentResolver cr) {
        // With this constructor no listener is set; call setQueryListener before a query
        // completes.
        super(cr);
    }

    /**
     * Constructor
     * 
     * @param cr
     * @param listener
     */
    public NotesAsyncQueryHandler(ContentResolver cr, AsyncQueryListener listener) {
        super(cr);
        mListener = new WeakReference<AsyncQueryListener>(listener);
    }

    public void setQueryListener(AsyncQueryListener listener) {
        mListener = new WeakReference<AsyncQueryListener>(listener);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Notify the listener
        final AsyncQueryListener asyncQueryListener = mListener.get();
        // A listener that is still reachable takes ownership of the cursor and must close it.
        if (asyncQueryListener != null) {
            asyncQueryListener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
