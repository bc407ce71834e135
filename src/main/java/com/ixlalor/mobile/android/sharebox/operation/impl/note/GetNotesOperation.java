/*
 * Fetches a list of notes as JSON over GET and parses it into note objects.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.note;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.operation.GetJsonHttpOperation;

import java.util.Collections;

import org.json.JSONException;

/**
 * Get list of notes.
 */
public class GetNotesOperation extends GetJsonHttpOperation {

    private static final long serialVersionUID = 3443661465892231850L;

    public GetNotesOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    @Override
    protected Object onSuccessResponse(final String json) {
        try {
            return SBNote.toNotes(json);
        } catch (JSONException e) {
            ShareBoxLogger.e(this, "error while transforming json to note list", e);
        }
        // On a parse failure the error is logged and an empty immutable list is returned rather
        // than null. Adding to that list throws UnsupportedOperationException.
        return Collections.emptyList();
    }
}
