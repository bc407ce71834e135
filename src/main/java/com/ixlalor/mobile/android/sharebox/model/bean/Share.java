/*
 * Shared-content record holding id, flags, creation date, items, recipients and thumbnail URLs,
 * passed between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle fields in the same order, with sentinel values standing for a null date
 * and a null type. Identity rests only on the id, which both equals and hashCode use, and
 * countAccessedRecipient tallies the recipients flagged as accessed.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Share */
public class Share implements Parcelable {

    // ////////////////////////// COMMON FIELDS //////////////////////////////////

    /** id. */
    public int id;

    /** If true, recipients are able to add items. */
    public boolean isWritable;

    /** Sharing creation date. */
    public Date creationDate;

    /** State of the sharing. */
    public boolean isEnabled;

    /** List of shared items. */
    public List<Item> items = new ArrayList<Item>();

    /** List of recipients. */
    public List<ShareRecipient> recipients = new ArrayList<ShareRecipient>();

    /** If true, this sharing is secured by password. */
    public boolean isSecured;

    /** Name of the share. */
    public String name;

    /** Number of items in the share. */
    public Integer filesCount;

    /** Number of accesses to the sharing. */
    public int nbAccess;

    /** Type (MAIL, ...). */
    public ShareType type;

    // ////////////////////////// ICONS //////////////////////////////////

    /** Thumbnail url. */
    public String thumbnail;

    /** Medium thumbnail url. */
    public String mediumThumbnail;

    /** Medium large thumbnail url. */
    public String mediumLargeThumbnail;

    /** Preview url. */
    public String preview;

    public Share() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeByte((byte) (isWritable ? 1 : 0));
        // A null date is written as -1 and read back as null.
        dest.writeLong(creationDate != null ? creationDate.getTime() : -1);
        dest.writeByte((byte) (isEnabled ? 1 : 0));
        dest.writeByte((byte) (isSecured ? 1 : 0));
        // The type is written as its ordinal, or -1 for null, and the reader indexes
        // ShareType.values(). Both sides must therefore see the same enum order.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeTypedList(items);
        dest.writeTypedList(recipients);
        dest.writeInt(nbAccess);
        dest.writeString(thumbnail);
        dest.writeString(mediumThumbnail);
        dest.writeString(mediumLargeThumbnail);
        dest.writeString(preview);
        dest.writeString(name);
        // writeValue keeps a null Integer, which writeInt could not, and readValue restores it.
        dest.writeValue(filesCount);
    }

    public static Parcelable.Creator<Share> CREATOR = new Parcelable.Creator<Share>() {
        @Override
        public Share createFromParcel(Parcel in) {
            return new Share(in);
        }

        @Override
        public Share[] newArray(int size) {
            return new Share[size];
        }
    };

    private Share(Parcel in) {
        // Runs the default constructor so items and recipients are empty lists before
        // readTypedList fills them.
        this();
        id = in.readInt();
        isWritable = in.readByte() != 0;
        long date = in.readLong();
        creationDate = date == -1 ? null : new Date(date);
        isEnabled = in.readByte() != 0;
        isSecured = in.readByte() != 0;
        int i = in.readInt();
        type = i == -1 ? null : ShareType.values()[i];
        in.readTypedList(items, Item.CREATOR);
        in.readTypedList(recipients, ShareRecipient.CREATOR);
        nbAccess = in.readInt();
        thumbnail = in.readString();
        mediumThumbnail = in.readString();
        mediumLargeThumbnail = in.readString();
        preview = in.readString();
        name = in.readString();
        filesCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * @return Number of accessed recipients.
     */
    public int countAccessedRecipient() {
        // A null list counts as zero. Otherwise each recipient with accessed set adds one, so
        // three recipients with two accessed give 2.
        if (recipients != null) {
            int i = 0;
            for (ShareRecipient recipient : recipients) {
                if (recipient.accessed) {
                    i++;
                }
            }
            return i;
        }
        return 0;
    }

    @Override
    public String toString() {
        // The output labels isWritable as canAdd and leaves out name, counts and thumbnail URLs.
        return "Share [id=" + id + ", canAdd=" + isWritable + ", creationDate=" + creationDate + ", isEnabled="
                + isEnabled + ", isSecured=" + isSecured + ", type=" + type + ", items=" + items + ", recipients="
                + recipients + "]";
    }

    @Override
    public int hashCode() {
        // Depends only on id, matching equals, so shares with the same id hash alike whatever
        // their other fields; id 5 gives 36.
        return 31 + id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Share)) {
            return false;
        }
        Share other = (Share) obj;
        // Only id is compared; items, recipients and flags are ignored.
        return this.id == other.id;
    }

}
