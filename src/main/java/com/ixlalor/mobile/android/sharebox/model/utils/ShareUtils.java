package com.ixlalor.mobile.android.sharebox.model.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareType;

import java.util.Date;

/**
 * Helpers for shares and their recipients.
 */
public class ShareUtils {

    /**
     * @return a sample share, shown as an illustration while the user has none
     */
    public static Share buildFakeShare() {
        Share share = new Share();
        share.creationDate = new Date();
        share.isEnabled = true;
        share.type = ShareType.MAIL;
        share.filesCount = 3;
        share.nbAccess = 5;
        for (int i = 0; i < 3; i++) {
            ShareRecipient recipient = new ShareRecipient();
            recipient.accessed = i < 2;
            share.recipients.add(recipient);
        }
        return share;
    }

    private static String name(String firstName, String lastName, String email) {
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return name.isEmpty() ? email : name;
    }

    /**
     * @return "first last", or the e-mail when the recipient has no name
     */
    public static String getRecipientName(ShareRecipient recipient) {
        return name(recipient.firstName, recipient.lastName, recipient.email);
    }

    /**
     * @return "first last", or the e-mail when the contact has no name
     */
    public static String getSearchContactName(SBContact contact) {
        return name(contact.firstName, contact.lastName, contact.email);
    }

    public static ShareRecipient toShareRecipient(SBContact contact) {
        ShareRecipient recipient = new ShareRecipient();
        recipient.email = contact.email;
        recipient.firstName = contact.firstName;
        recipient.lastName = contact.lastName;
        return recipient;
    }

    /**
     * Opens the phone's contact picker; the result comes back to the activity with requestCode.
     */
    public static void pickPhoneContact(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                requestCode);
    }

    /**
     * Reads the picked contact's first e-mail address and its given and family names (needs
     * READ_CONTACTS).
     *
     * @return the recipient; its e-mail is null when the contact has none
     */
    public static ShareRecipient onPickPhoneContactResult(Activity activity, Intent data) {
        ShareRecipient recipient = new ShareRecipient();
        String contactId = Long.toString(ContentUris.parseId(data.getData()));
        Cursor cursor = activity.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.MIMETYPE, Email.ADDRESS, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME },
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?)",
                new String[] { contactId, Email.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE }, null);
        if (cursor == null) {
            return recipient;
        }
        try {
            while (cursor.moveToNext()) {
                if (Email.CONTENT_ITEM_TYPE.equals(cursor.getString(0))) {
                    if (TextUtils.isEmpty(recipient.email)) {
                        recipient.email = cursor.getString(1);
                    }
                } else {
                    recipient.firstName = cursor.getString(2);
                    recipient.lastName = cursor.getString(3);
                }
            }
        } finally {
            cursor.close();
        }
        return recipient;
    }
}
