package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.List;

/**
 * Share-by-mail request for notes, identified by string ids.
 */
public class ShareByMailNoteCreation extends ShareByMailCreation {

    private static final long serialVersionUID = -3032821277103837246L;

    /** List of note ids to share. */
    public List<String> noteIds;
}
