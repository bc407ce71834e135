/*
 * Runs a two-way sync of notes between the server, reached through the operation service, and the
 * local notes content provider. It fetches the server's notes, pushes local notes that have no
 * server id, then matches local notes that have a server id against the server list. Each match is
 * inserted, updated or deleted locally, or pushed or deleted on the server, and local notes the
 * server no longer has are deleted. Local changes are only queued while this runs and are applied
 * in one batch in the finally block, after which a sync-finished event is posted. Cancellation
 * sets a volatile flag that is checked between steps and inside each loop.
 */
package com.ixlalor.mobile.android.sharebox.note.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FailOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FatalOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotesSyncAdapter extends AbstractThreadedSyncAdapter {

    @SuppressWarnings("serial")
    private static final class StopSyncException extends Exception {

        private StopSyncException() {
            super();
        }

        private StopSyncException(String message) {
            super(message);
        }

        private StopSyncException(String message, Throwable cause) {
            super(message, cause);
        }

        private StopSyncException(Throwable cause) {
            super(cause);
        }

    }

    private OperationService mOperationService;
    private EventBusService eventBusService;
    /**
     * Set by onSyncCanceled and read while the sync runs, which can happen on different threads,
     * so it is volatile to make the write visible. It is reset to false at the end of every sync.
     */
    private volatile boolean mStopSync;

    /**
     * The services are read once from the application object, so the application context must be a
     * ShareBoxApplication or the cast fails.
     */
    public NotesSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        initServices();
    }

    private void initServices() {
        final ShareBoxApplication app = (ShareBoxApplication) getContext().getApplicationContext();
        this.mOperationService = app.getOperationService();
        this.eventBusService = app.getEventBusService();
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        ShareBoxLogger.d(this, "onSyncCanceled called");
        // This does not interrupt a server call already in progress. The sync stops only at its
        // next flag check.
        this.mStopSync = true;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        ShareBoxLogger.d(this, "onPerformSync called");

        List<SBNote> remoteNotes;
        List<SBNote> localNotesWithoutServerId;
        List<SBNote> localNotesWithServerId;
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Map<String, SBNote> localNotesByServerId;

        try {
            // STEP 0: stop sync if syncCanceled is true
            stopSyncIfNecessary();

            // STEP 1: fetch remote notes
            try {
                // On failure nothing is queued yet, so the finally block applies nothing and only
                // posts the finished event.
                remoteNotes = getRemoteNotes();
            } catch (OperationException e) {
                ShareBoxLogger.e(this, "error while syncing", e);
                syncResult.stats.numIoExceptions++;
                return;
            }
            ShareBoxLogger.i(this, "remote notes retrieved: " + (remoteNotes != null ? remoteNotes.size() : "null"));
            // STEP 0: stop sync if syncCanceled is true
            stopSyncIfNecessary();

            // STEP 2 on local db: check elements to create on server (local notes without server_id filled)
            try {
                // A RemoteException from the provider is recorded as a parse exception rather than
                // an I/O exception.
                localNotesWithoutServerId = getLocalNotesWithoutServerId(provider);
            } catch (RemoteException e) {
                ShareBoxLogger.e(this, "error while syncing", e);
                syncResult.stats.numParseExceptions++;
                return;
            }
            ShareBoxLogger.i(this,
                    "local notes without serverId retrieved: " + (localNotesWithoutServerId != null ? localNotesWithoutServerId.size() : "null"));
            // STEP 0: stop sync if syncCanceled is true
            stopSyncIfNecessary();

            // notes created on server are counted as updates of the local db
            int countUpdate = 0;
            // The remote list was fetched before this loop, so notes created here are not in it.
            // Their local updates are only queued, so the step-3 query still sees them without a
            // server id, and neither later step touches them again.
            for (SBNote localNoteNotCreatedOnServer : localNotesWithoutServerId) {
                // STEP 0: stop sync if syncCanceled is true
                if (mStopSync)
                    break;

                try {
                    ShareBoxLogger.v(this, "remote note to create on server: " + localNoteNotCreatedOnServer);
                    final SBNote createdNote = mOperationService.createNoteSynchronous(localNoteNotCreatedOnServer);
                    // A note returned without a server id queues nothing and stays local-only, so
                    // it is retried on the next sync. A failure for one note is logged and the
                    // loop moves on to the next.
                    if (createdNote != null && createdNote.hasServerId()) {
                        ContentValues cv = createdNote.toContentValues();
                        operations.add(ContentProviderOperation.newUpdate(NotesContract.noteUri(localNoteNotCreatedOnServer.mId)).withValues(cv)
                                .build());
                        countUpdate++;
                        ShareBoxLogger.v(this, "remote note created on server: " + createdNote);
                    }
                } catch (OperationException e) {
                    ShareBoxLogger.e(this, "error while creating notes on server", e);
                }
            }
            // STEP 0: stop sync if syncCanceled is true
            stopSyncIfNecessary();

            // STEP 3 on local db: local notes with server_id filled
            try {
                localNotesWithServerId = getLocalNotesWithServerId(provider);
            } catch (RemoteException e) {
                ShareBoxLogger.e(this, "error while syncing", e);
                syncResult.stats.numParseExceptions++;
                return;
            }
            ShareBoxLogger.i(this,
                    "local notes with serverId retrieved: " + (localNotesWithServerId != null ? localNotesWithServerId.size() : "null"));
            // STEP 0: stop sync if syncCanceled is true
            stopSyncIfNecessary();
            // Queued operations are not applied yet, so this map holds the database state from
            // before this sync.
            localNotesByServerId = asNoteByServerId(localNotesWithServerId);

            // STEP 4: iterate on remote notes to find it on phone and create/update/delete
            int countDeletion = 0;
            int countInsertion = 0;

            for (SBNote remoteNote : remoteNotes) {
                // STEP 0: stop sync if syncCanceled is true
                if (mStopSync)
                    break;

                // Removing the match leaves only local notes whose server id the server no longer
                // lists, and those are deleted after the loop.
                final SBNote localNote = localNotesByServerId.remove(remoteNote.mServerId);
                final ContentValues values = remoteNote.toContentValues();
                ShareBoxLogger.v(this, "localNote: " + (localNote == null ? "null" : localNote));
                ShareBoxLogger.v(this, "remoteNote: " + remoteNote);

                if (localNote == null) {
                    // Entry new to phone
                    ShareBoxLogger.v(this, "create local note cause onserver/notonlocal");
                    operations.add(ContentProviderOperation.newInsert(NotesContract.NotesColumns.CONTENT_URI).withValues(values).build());
                    countInsertion++;
                    continue;
                }

                // Resolve modificationDate comparison issues by putting the milliseconds to 0
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(localNote.mModificationDate);
                calendar.set(Calendar.MILLISECOND, 0);
                localNote.mModificationDate = calendar.getTime();

                calendar.setTime(remoteNote.mModificationDate);
                calendar.set(Calendar.MILLISECOND, 0);
                remoteNote.mModificationDate = calendar.getTime();

                if (localNote.isToDelete()) {
                    ShareBoxLogger.v(this, "delete note on server cause isToDelete");
                    try {
                        // The local row is deleted only when the server reports success. Otherwise
                        // the row stays marked for deletion and is tried again on the next sync.
                        if (mOperationService.deleteNoteSynchronous(localNote)) {
                            ShareBoxLogger.v(this, "delete note on local cause deleted on server");
                            operations.add(ContentProviderOperation.newDelete(NotesContract.noteUri(localNote.mId)).build());
                        }
                    } catch (OperationException e) {
                        ShareBoxLogger.e(this, "error while deleting note on server", e);
                    }
                    continue;
                }

                // Local copy older than remote, or not modified on phone
                // => UPDATE LOCAL
                if ((!localNote.mModificationDate.after(remoteNote.mModificationDate) && !remoteNote.mModificationDate
                        .equals(localNote.mModificationDate)) || !localNote.isToUpdate()) {
                    ShareBoxLogger.v(this, "update local note cause remote.modificationDate>local.modificationDate");
                    operations.add(ContentProviderOperation.newUpdate(NotesContract.noteUri(localNote.mId)).withValues(values).build());
                    countUpdate++;
                    continue;
                }

                ShareBoxLogger.v(this, "update remote note cause local.modificationDate(" + localNote.mModificationDate.getTime()
                        + ")>=remote.modificationDate(" + remoteNote.mModificationDate.getTime() + ")");
                try {
                    // This branch queues no local operation and does not add to any count.
                    mOperationService.updateNoteSynchronous(localNote);
                } catch (OperationException e) {
                    ShareBoxLogger.e(this, "error while deleting note on server", e);
                }
            }

            // STEP 0: stop sync if syncCanceled is true
            stopSyncIfNecessary();

            // STEP what's remaining in localById map was deleted on server.
            // => DELETE FROM LOCAL
            final Collection<SBNote> localNotesWithServerIdToDelete = localNotesByServerId.values();
            ShareBoxLogger.i(this, "local notes to delete: " + localNotesWithServerIdToDelete.size());
            for (SBNote localNoteToDelete : localNotesWithServerIdToDelete) {
                // STEP 0: stop sync if syncCanceled is true
                if (mStopSync)
                    break;

                ShareBoxLogger.v(this, "delete local note cause notonserver");
                operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(NotesContract.NotesColumns.CONTENT_URI, Integer.toString(localNoteToDelete.mId)))
                        .build());
                countDeletion++;
            }

            // The counts are set only if no StopSyncException was thrown. They count queued
            // operations, so they can include work that a failed batch never applied.
            syncResult.stats.numInserts = countInsertion;
            syncResult.stats.numDeletes = countDeletion;
            syncResult.stats.numUpdates = countUpdate;
        } catch (StopSyncException e) {
            // proceed to finally block and end syncing
            ShareBoxLogger.i(this, "Notes syncing has been cancelled");
        } finally {
            // reset syncCanceled to false when not syncing
            this.mStopSync = false;

            // Applying the batch even after a cancel or an early return keeps server ids from
            // notes already created on the server. Without that, the local rows would still lack a
            // server id, and the next sync would create those notes again.
            if (!operations.isEmpty()) {
                ShareBoxLogger.i(this, "Syncing notes on local db (" + operations.size() + " ops. to perform)");

                try {
                    provider.applyBatch(operations);
                } catch (RemoteException e) {
                    ShareBoxLogger.e(this, "error while syncing notes", e);
                    syncResult.stats.numIoExceptions++;
                } catch (OperationApplicationException e) {
                    ShareBoxLogger.e(this, "error while syncing notes", e);
                    syncResult.stats.numIoExceptions++;
                }
            }

            // The event is posted whether the sync completed, was cancelled or failed.
            eventBusService.post(EventBusService.EventType.NOTIFICATION_NOTE_SYNC_FINISHED);
        }
    }

    /**
     * Notes without a server id are skipped. If two notes share a server id, the one that comes
     * later in the list replaces the earlier one.
     */
    private static Map<String, SBNote> asNoteByServerId(List<SBNote> notes) {
        final Map<String, SBNote> byServerIds = new HashMap<String, SBNote>();
        for (SBNote note : notes) {
            if (!note.hasServerId()) {
                continue;
            }
            byServerIds.put(note.mServerId, note);
        }
        return byServerIds;
    }

    private List<SBNote> getRemoteNotes() throws FailOperationException, FatalOperationException {
        return mOperationService.getNotesSynchronous();
    }

    private List<SBNote> getLocalNotesWithoutServerId(ContentProviderClient provider) throws RemoteException {
        return fetchLocalNotesFromCursor(provider.query(NotesContract.NotesColumns.CONTENT_URI, null, "server_id IS NULL", null, null));
    }

    private List<SBNote> getLocalNotesWithServerId(ContentProviderClient provider) throws RemoteException {
        return fetchLocalNotesFromCursor(provider.query(NotesContract.NotesColumns.CONTENT_URI, null, "server_id IS NOT NULL", null, null));
    }

    /**
     * The cursor is always closed, and a null cursor gives an empty list. Reading stops early once
     * the sync is cancelled, which returns a partial list. The caller's next stopSyncIfNecessary
     * then throws, so that partial list is not used.
     */
    private List<SBNote> fetchLocalNotesFromCursor(Cursor c) {
        final List<SBNote> notes;
        try {
            notes = new ArrayList<SBNote>();
            if (c != null) {
                while (c.moveToNext() && !this.mStopSync) {
                    notes.add(SBNote.toNote(c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return notes;
    }

    private void stopSyncIfNecessary() throws StopSyncException {
        if (this.mStopSync) {
            throw new StopSyncException();
        }
    }

}
