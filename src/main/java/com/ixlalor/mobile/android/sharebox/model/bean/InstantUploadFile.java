/*
 * Local file picked up for Instant Upload, stored by ORMLite in the instant_upload_file table,
 * passed as a Parcelable and exposed through the transfer center item observable interface.
 * Equality and hashing depend on path only. Upload progress and its callback live only in memory:
 * neither is a database column nor written to the parcel, and the parcel also omits thumbnailPath
 * and status, which therefore come back null.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterServiceItemObservable;

import java.io.File;
import java.util.Date;

/**
 * A file used with the Instant Upload feature
 *
 */

@DatabaseTable(tableName = InstantUploadFile.INSTANT_UPLOAD_FILE_TABLE)
public class InstantUploadFile implements Parcelable, TransferCenterServiceItemObservable {
    /**
     * Prefix that thumbnailUri puts in front of thumbnailPath to form a file URI.
     */
    public static final String FILE_URI_SCHEME = "file://";

    /** DatabaseTable name **/
    public static final String INSTANT_UPLOAD_FILE_TABLE = "instant_upload_file";

    /** Id column name **/
    public static final String ID = "id";

    /** Path column name **/
    public static final String PATH = "name";

    /** Length column name **/
    public static final String LENGTH = "length";

    /** Date column name **/
    public static final String DATE = "date";

    /** Item Id column name **/
    public static final String ITEM_ID = "itemId";

    /** LocalId column name **/
    public static final String LOCAL_ID = "localId";

    /** Sha1 column name **/
    public static final String SHA1 = "sha1";

    /** Status column name **/
    public static final String STATUS = "status";

    /** Thumbnail path column name **/
    public static final String THUMBNAIL_PATH = "thumbnail_path";

    /** File Id **/
    @DatabaseField(columnName = ID, generatedId = true)
    public Integer fileId;

    /** Local path of this file */
    @DatabaseField(columnName = PATH)
    public String path;

    /** Length, in byte */
    @DatabaseField(columnName = LENGTH)
    public Long length;

    /** Modification date */
    @DatabaseField(columnName = DATE)
    public Date date;

    /** Sharebox id of this file */
    @DatabaseField(columnName = ITEM_ID)
    public Integer itemId;

    /** Media store internal id of this file */
    @DatabaseField(columnName = LOCAL_ID)
    public Long localId;

    /** Sha1 */
    @DatabaseField(columnName = SHA1, index = true)
    public String sha1;

    /** Path to thumbnail of this file */
    @DatabaseField(columnName = THUMBNAIL_PATH)
    public String thumbnailPath;

    /** Status of this file */
    @DatabaseField(columnName = STATUS)
    public Status status;

    /**
     * Upload state saved in the status column.
     */
    public enum Status {
        /** The file needs to be uploaded to server */
        TO_UPLOAD,

        /** A transfer task is uploading this file */
        UPLOADING,

        /** This file has been uploaded successfully */
        UPLOADED,

        /** The file upload failed */
        UPLOAD_FAILED
    }

    /**
     * Lists every persisted field, but not progress or the cached File.
     */
    @Override
    public String toString() {
        return "InstantUploadFile{" +
                "fileId=" + fileId +
                ", path='" + path + '\'' +
                ", length=" + length +
                ", date=" + date +
                ", itemId=" + itemId +
                ", localId=" + localId +
                ", sha1='" + sha1 + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", status=" + status +
                '}';
    }

    /**
     * Two entries match when their paths are equal or both null; the getClass check keeps
     * subclasses from matching.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final InstantUploadFile that = (InstantUploadFile) o;

        return !(this.path != null ? !this.path.equals(that.path) : that.path != null);

    }

    /**
     * Uses the same path as equals, so equal entries hash alike; a null path hashes to 0.
     */
    @Override
    public int hashCode() {
        return this.path != null ? this.path.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeInt and writeLong unbox fileId and localId, so both must be non-null before
        // parcelling, unlike length and itemId which go through writeValue.
        dest.writeInt(this.fileId);
        dest.writeString(this.path);
        dest.writeValue(this.length);
        // -1 stands for a null date, and the constructor turns it back into null.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeValue(this.itemId);
        dest.writeLong(this.localId);
        dest.writeString(this.sha1);
    }

    public InstantUploadFile() {
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; thumbnailPath, status and progress
     * keep their defaults.
     */
    private InstantUploadFile(final Parcel source) {
        this.fileId = source.readInt();
        this.path = source.readString();
        this.length = (Long) source.readValue(Long.class.getClassLoader());
        final long date = source.readLong();
        this.date = (date == -1 ? null : new Date(date));
        this.itemId = (Integer) source.readValue(Integer.class.getClassLoader());
        this.localId = source.readLong();
        this.sha1 = source.readString();
    }

    /**
     * Required by Parcelable so Android can rebuild entries and entry arrays from a parcel.
     */
    public static Parcelable.Creator<InstantUploadFile> CREATOR = new Parcelable.Creator<InstantUploadFile>() {
        @Override
        public InstantUploadFile createFromParcel(final Parcel source) {
            return new InstantUploadFile(source);
        }

        @Override
        public InstantUploadFile[] newArray(final int size) {
            return new InstantUploadFile[size];
        }
    };

    @Override
    public String thumbnailUri() {
        return FILE_URI_SCHEME + this.thumbnailPath;
    }

    @Override
    public String name() {
        // The File is built from path once and then reused, so a later change to path does not
        // change the returned name.
        if (this.mFile == null) {
            this.mFile = new File(this.path);
        }
        return this.mFile.getName();
    }

    /**
     * Cache for name(); not persisted or parcelled.
     */
    public File mFile;
    private float mProgress;
    private Runnable mOnProgressCallback;

    /**
     * Stores the value and then runs the registered callback, if any, on the calling thread.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        fireOnProgressChanged();
    }

    @Override
    public float progress() {
        return mProgress;
    }

    @Override
    public void setOnProgressChangedCallback(Runnable callback) {
        // Only one callback is held; setting a new one replaces the previous.
        mOnProgressCallback = callback;
    }

    @Override
    public void removeOnProgressCallback() {
        mOnProgressCallback = null;
    }

    /**
     * Does nothing when no callback is registered or it was removed.
     */
    private void fireOnProgressChanged() {
        if (mOnProgressCallback != null) {
            mOnProgressCallback.run();
        }
    }
}
