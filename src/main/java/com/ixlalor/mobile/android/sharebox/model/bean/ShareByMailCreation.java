package com.ixlalor.mobile.android.sharebox.model.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Fields common to every share-by-mail request; subclasses add what is shared.
 */
public class ShareByMailCreation implements Serializable {

    private static final long serialVersionUID = -3032821277103837246L;

    /** Recipients. */
    public List<ShareRecipient> shareRecipients;

    /** True if the mail must be sent. */
    public boolean notify;

    /** Title of the e-mail. */
    public String msgTitle;

    /** Body of the e-mail. */
    public String msgBody;

}
