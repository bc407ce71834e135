/*
 * Album record that ORMLite stores in the album table and that Android can pass between components
 * as a Parcelable. Identity rests on itemId alone, so equals and hashCode ignore every other
 * field. The items list has no DatabaseField, so it travels only in a parcel, and the parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bean to contain album objects.
 * 
 */
@DatabaseTable(tableName = "album")
public class Album implements Parcelable {

    /**
     * Same name as the tableName given in the DatabaseTable annotation.
     */
    public static final String ALBUM_TABLE = "album";

    /**
     * Column names, reused by the DatabaseField annotations below.
     */
    public static final String ID = "id";
    public static final String PARENT_ID = "parentId";
    public static final String IMAGE_COUNT = "imageCount";
    public static final String VIDEO_COUNT = "videoCount";
    public static final String NAME = "name";
    public static final String MODIFICATION_DATE = "modificationDate";
    public static final String PREVIEW = "preview";
    public static final String MEDIUM_LARGE_THUMBNAIL = "mediumLargeThumbnail";
    public static final String READ = "read";
    public static final String PREDOMINANT_COLOR = "predominant_color";

    /**
     * Primary key set by the caller rather than generated by the database.
     */
    @DatabaseField(columnName = Album.ID, id = true)
    public Integer itemId;

    /**
     * Indexed for lookups of albums by their parent.
     */
    @DatabaseField(columnName = Album.PARENT_ID, index = true)
    public Integer parentId;

    @DatabaseField(columnName = Album.IMAGE_COUNT)
    public Integer imageCount;

    @DatabaseField(columnName = Album.VIDEO_COUNT)
    public Integer videoCount;

    @DatabaseField(columnName = Album.NAME)
    public String name;

    @DatabaseField(columnName = Album.MODIFICATION_DATE)
    public Date modificationDate;

    @DatabaseField(columnName = Album.PREVIEW)
    public String preview;

    @DatabaseField(columnName = Album.MEDIUM_LARGE_THUMBNAIL)
    public String mediumLargeThumbnail;

    @DatabaseField(columnName = Album.READ)
    public boolean read;

    @DatabaseField(columnName = Album.PREDOMINANT_COLOR)
    public String predominantColor;

    /**
     * Starts as an empty list so the parcel constructor can fill it in place with readTypedList.
     */
    public List<Item> items = new ArrayList<Item>();

    @Override
    public int hashCode() {
        // Hashes only itemId: an album with id 5 gives 31 * 1 + 5 = 36, and a null id gives 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + (itemId == null ? 0 : itemId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Album)) {
            return false;
        }
        final Album other = (Album) obj;
        if (itemId == null) {
            if (other.itemId != null) {
                return false;
            }
        } else if (!itemId.equals(other.itemId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Album [itemId=" + itemId + ", name=" + name + "]";
    }

    public Album() {

    }


    /**
     * Integer fields go through readValue so a written null comes back as null instead of zero.
     */
    private Album(final Parcel source) {
        this();
        this.itemId = (Integer) source.readValue(Integer.class.getClassLoader());
        this.parentId = (Integer) source.readValue(Integer.class.getClassLoader());
        this.imageCount = (Integer) source.readValue(Integer.class.getClassLoader());
        this.videoCount = (Integer) source.readValue(Integer.class.getClassLoader());
        this.name = source.readString();
        final long modifTime = source.readLong();
        // -1 marks a date that was null when written.
        this.modificationDate = (modifTime == -1 ? null : new Date(modifTime));
        this.preview = source.readString();
        this.mediumLargeThumbnail = source.readString();
        // read travels as a single byte, 1 for true and 0 for false.
        this.read = source.readByte() != 0;
        this.predominantColor = source.readString();
        source.readTypedList(this.items, Item.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Write order is the contract with the parcel constructor; adding a field means adding it
        // at the same position in both.
        dest.writeValue(this.itemId);
        dest.writeValue(this.parentId);
        dest.writeValue(this.imageCount);
        dest.writeValue(this.videoCount);
        dest.writeString(this.name);
        dest.writeLong(this.modificationDate != null ? this.modificationDate.getTime() : -1);
        dest.writeString(this.preview);
        dest.writeString(this.mediumLargeThumbnail);
        dest.writeByte(this.read ? (byte) 1 : (byte) 0);
        dest.writeString(this.predominantColor);
        dest.writeTypedList(this.items);
    }

    /**
     * Required by Parcelable so Android can rebuild albums and album arrays from a parcel.
     */
    public static Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(final Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(final int size) {
            return new Album[size];
        }
    };
}
