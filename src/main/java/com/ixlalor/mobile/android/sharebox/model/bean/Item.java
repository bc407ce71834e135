package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A file or folder of the account. The server sends it as JSON (keys = field names); the local
 * database keeps it in table "item", keyed by localId. The creator* fields are flat copies of the
 * creator, gathered into {@link #creator} by {@link #fillCreator()}.
 */
@DatabaseTable(tableName = "item")
public class Item implements Parcelable {

    /** Local key; null until the item is stored. */
    @DatabaseField(generatedId = true)
    public Integer localId;

    /** Server id; null while a new file is uploading. */
    @DatabaseField(index = true)
    public Integer id;

    /** Server id of the parent folder; null for the root. */
    @DatabaseField(index = true)
    public Integer parentId;

    @DatabaseField
    public String name;

    @DatabaseField(columnName = "isDirectory")
    public boolean isDir;

    @DatabaseField
    public String mimeType;

    @DatabaseField
    public long size;

    @DatabaseField
    public Date modificationDate;

    @DatabaseField
    public String sha1;

    @DatabaseField
    public Integer filesCount;

    @DatabaseField
    public Integer foldersCount;

    @DatabaseField
    public String thumbnail;

    @DatabaseField
    public String mediumThumbnail;

    @DatabaseField
    public String mediumLargeThumbnail;

    @DatabaseField
    public String preview;

    @DatabaseField
    public String stream;

    @DatabaseField
    public String document;

    @DatabaseField
    public String shareLink;

    @DatabaseField
    public boolean isGalleryable;

    @DatabaseField
    public boolean isVersioned;

    @DatabaseField(columnName = "is_shared_folder")
    public boolean isSharedFolder;

    @DatabaseField(columnName = "is_shared_folder_child")
    public boolean isSharedFolderChild;

    @DatabaseField(columnName = "is_writable_share")
    public boolean isWritableShare;

    @DatabaseField(columnName = "creator_email")
    public String creatorEmail;

    @DatabaseField(columnName = "creator_firstname")
    public String creatorFirstname;

    @DatabaseField(columnName = "creator_lasttname")
    public String creatorLastname;

    @DatabaseField(columnName = "creator_initials")
    public String creatorInitials;

    @DatabaseField(columnName = "creator_is_me")
    public Boolean creatorIsMe;

    @DatabaseField(columnName = "predominant_color")
    public String predominantColor;

    @DatabaseField
    public String cover;

    /** Client only: upload state of the local copy. */
    @DatabaseField
    public ItemLocalState localState;

    /** Client only: favourite synchronisation state; null when never set. */
    @DatabaseField
    public SyncState syncState;

    /** Extra server data, e.g. the coordinates of geotagged items. Not stored. */
    public Properties properties;

    /** Client only: cached text of the details line. Not stored. */
    public transient String details;

    /** Client only: built by {@link #fillCreator()}. Not stored. */
    public transient ItemCreator creator;

    public static class Properties {
        /** "latitude,longitude" */
        public String coordinates;
    }

    public Item() {
    }

    public void fillCreator() {
        creator = new ItemCreator();
        creator.email = creatorEmail;
        creator.firstName = creatorFirstname;
        creator.lastName = creatorLastname;
        creator.initials = creatorInitials;
        creator.isMe = creatorIsMe;
    }

    public boolean hasSyncState() {
        return syncState != null && syncState != SyncState.NO_SYNC;
    }

    public boolean isToSync() {
        return syncState == SyncState.TO_SYNC;
    }

    public boolean isSynced() {
        return syncState == SyncState.SYNCED;
    }

    public boolean hasAllImgTransformations() {
        return thumbnail != null && mediumThumbnail != null && mediumLargeThumbnail != null && preview != null;
    }

    /**
     * @return a stable adapter id: the server id, or the negated local id of an item not yet on the
     *         server
     */
    public long id() {
        return id != null ? id : localId != null ? -localId : 0;
    }

    /**
     * Same server id when both have one; otherwise same local id, so that an uploading item equals
     * the server item that replaces it.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Item)) {
            return false;
        }
        Item other = (Item) obj;
        if (id != null && other.id != null) {
            return id.equals(other.id);
        }
        return localId != null && localId.equals(other.localId);
    }

    /** Constant: equality may rest on either the server id or the local id, so no field is shared by all equal items. */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "Item [id=" + id + ", localId=" + localId + ", name=" + name + ", syncState=" + syncState + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(localId);
        dest.writeValue(id);
        dest.writeValue(parentId);
        dest.writeString(name);
        dest.writeByte((byte) (isDir ? 1 : 0));
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeLong(modificationDate != null ? modificationDate.getTime() : -1);
        dest.writeString(sha1);
        dest.writeValue(filesCount);
        dest.writeValue(foldersCount);
        dest.writeString(thumbnail);
        dest.writeString(mediumThumbnail);
        dest.writeString(mediumLargeThumbnail);
        dest.writeString(preview);
        dest.writeString(stream);
        dest.writeString(document);
        dest.writeString(shareLink);
        dest.writeBooleanArray(new boolean[] { isGalleryable, isVersioned, isSharedFolder, isSharedFolderChild,
                isWritableShare });
        dest.writeString(creatorEmail);
        dest.writeString(creatorFirstname);
        dest.writeString(creatorLastname);
        dest.writeString(creatorInitials);
        dest.writeValue(creatorIsMe);
        dest.writeString(predominantColor);
        dest.writeString(cover);
        dest.writeString(localState != null ? localState.name() : null);
        dest.writeString(syncState != null ? syncState.name() : null);
        dest.writeString(properties != null ? properties.coordinates : null);
        dest.writeString(details);
    }

    private Item(Parcel in) {
        localId = (Integer) in.readValue(Integer.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        parentId = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        isDir = in.readByte() != 0;
        mimeType = in.readString();
        size = in.readLong();
        long date = in.readLong();
        modificationDate = date == -1 ? null : new Date(date);
        sha1 = in.readString();
        filesCount = (Integer) in.readValue(Integer.class.getClassLoader());
        foldersCount = (Integer) in.readValue(Integer.class.getClassLoader());
        thumbnail = in.readString();
        mediumThumbnail = in.readString();
        mediumLargeThumbnail = in.readString();
        preview = in.readString();
        stream = in.readString();
        document = in.readString();
        shareLink = in.readString();
        boolean[] flags = in.createBooleanArray();
        isGalleryable = flags[0];
        isVersioned = flags[1];
        isSharedFolder = flags[2];
        isSharedFolderChild = flags[3];
        isWritableShare = flags[4];
        creatorEmail = in.readString();
        creatorFirstname = in.readString();
        creatorLastname = in.readString();
        creatorInitials = in.readString();
        creatorIsMe = (Boolean) in.readValue(Boolean.class.getClassLoader());
        predominantColor = in.readString();
        cover = in.readString();
        String state = in.readString();
        localState = state == null ? null : ItemLocalState.valueOf(state);
        state = in.readString();
        syncState = state == null ? null : SyncState.valueOf(state);
        String coordinates = in.readString();
        if (coordinates != null) {
            properties = new Properties();
            properties.coordinates = coordinates;
        }
        details = in.readString();
        fillCreator();
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
