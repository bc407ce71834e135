/*
 * Person a share was sent to, with id, e-mail and names plus access-status fields, passed between
 * Android components as a Parcelable. The three fields annotated ExcludeFromSerialization are
 * still written to and read from the parcel. Equality and hashing use only id and e-mail.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalor.mobile.android.sharebox.model.json.ExcludeFromSerialization;
import com.ixlalor.mobile.android.sharebox.model.json.ISO8601Utils;
import com.ixlalor.mobile.android.sharebox.model.utils.ShareUtils;

import java.text.ParseException;
import java.util.Date;

/** Recipient of a share */
public class ShareRecipient implements Parcelable {

    /** Default constructor. */
    public ShareRecipient() {
        super();
    }

    /** id. */
    public int id;

    /** Email address. */
    public String email;

    /** First name. */
    public String firstName;

    /** Last name. */
    public String lastName;

    /** Indicates if the user has accessed to the shared items */
    @ExcludeFromSerialization
    public boolean accessed;

    @ExcludeFromSerialization
    public boolean linked;

    /** Last access date. */
    @ExcludeFromSerialization
    public Date lastAccessDate;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        // Booleans are written as the ints 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(accessed ? 1 : 0);
        dest.writeInt(linked ? 1 : 0);
        // The date is written as ISO 8601 text, or null when absent, so the reader can tell a
        // missing date apart.
        dest.writeString(lastAccessDate != null ? ISO8601Utils.format(lastAccessDate) : null);
    }

    public static final Parcelable.Creator<ShareRecipient> CREATOR = new Parcelable.Creator<ShareRecipient>() {
        @Override
        public ShareRecipient createFromParcel(Parcel in) {
            return new ShareRecipient(in);
        }

        @Override
        public ShareRecipient[] newArray(int size) {
            return new ShareRecipient[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later field.
     */
    private ShareRecipient(Parcel in) {
        id = in.readInt();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        accessed = in.readInt() == 1;
        linked = in.readInt() == 1;
        final String date = in.readString();
        try {
            lastAccessDate = date != null ? ISO8601Utils.parse(date) : null;
        } catch (ParseException e) {
            // A malformed date string makes unparceling fail with an unchecked RuntimeException
            // wrapping the ParseException, instead of leaving the date null.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return ShareUtils.getRecipientName(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShareRecipient)) {
            return false;
        }
        ShareRecipient that = (ShareRecipient) o;
        // Two recipients are equal when their ids match and their e-mails are both null or equal;
        // names and access fields are ignored.
        return id == that.id && (email != null ? email.equals(that.email) : that.email == null);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal recipients hash alike; for example, id
        // 2 with a null e-mail gives 62.
        int result = id;
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }
}
