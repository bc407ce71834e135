/*
 * Sends the held contacts as a JSON body in a POST and parses the server's answer into a new List
 * of SBContact. jsonBody serializes the list when the parent asks for it. onSuccessResponse reads
 * the body as UTF-8 and parses it. A failure in either direction is logged, and the method that
 * failed returns null.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.operation.PostJsonHttpOperation;

import java.util.List;

/**
 * Operation used to modify a remote contact. with filled field.
 */
public class ModifyContactOperation extends PostJsonHttpOperation {
    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * The caller's list is kept by reference and serialized only when jsonBody runs, so changes
     * made to it before then appear in the request.
     */
    private final List<SBContact> mContacts;

    public ModifyContactOperation(final String resourceUrl, final List<SBContact> contacts) {
        super(resourceUrl);
        mContacts = contacts;
    }

    @Override
    protected List<SBContact> onSuccessResponse(HttpRequest request) {
        // The body is parsed immediately after reading; there is no abort check in this method.
        String connection = request.body(HttpRequest.CHARSET_UTF8);

        final List<SBContact> newRemoteContacts;
        try {
            TypeToken<List<SBContact>> SBContactTypeToken = new TypeToken<List<SBContact>>() {
            };
            newRemoteContacts = beanJsonTransformer.transform(connection, SBContactTypeToken);
        } catch (final JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming json to contact list", e);
            // A parse failure gives null instead of an empty list, unlike the GET list operations.
            return null;
        }

        return newRemoteContacts;
    }

    @Override
    protected String jsonBody() {
        try {
            final String jsonBody = beanJsonTransformer.transform(mContacts);
            return jsonBody;
        } catch (final JsonTransformerException e) {
            // The log message embeds the list's toString, so each contact's string form ends up in
            // the warning.
            ShareBoxLogger.w(this, "error while transforming " + mContacts + " into json", e);
            return null;
        }
    }

}
