/*
 * Sends an edited note to the server as a JSON PUT and turns the JSON response body into the
 * updated note. The constructor stores the note, jsonBody serializes it for the request, and
 * onSuccessResponse parses the reply.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl.note;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

import org.json.JSONException;

/**
 * Update a note operation.
 */
public class UpdateNoteOperation extends PutJsonHttpOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    private SBNote mNote;

    public UpdateNoteOperation(final String resourceUrl, SBNote note) {
        super(resourceUrl);
        this.mNote = note;
    }

    @Override
    protected SBNote onSuccessResponse(final HttpRequest httpRequest) {
        try {
            // The body is read as UTF-8. If it is not valid note JSON, the error is logged and
            // null is returned instead of a note.
            return SBNote.toNote(httpRequest.body("UTF-8"));
        } catch (JSONException e) {
            ShareBoxLogger.e(this, "error while transforming json to note", e);
        }
        return null;
    }

    @Override
    protected String jsonBody() {
        try {
            return mNote.toJSON();
        } catch (JSONException e) {
            ShareBoxLogger.w(this, "error while transforming " + mNote + " into json", e);
            return null;
        }
    }
}
