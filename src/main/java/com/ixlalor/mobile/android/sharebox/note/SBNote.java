/*
 * Models a note and converts it between three forms: a notes provider row (toContentValues and
 * toNote(Cursor)), the server JSON (toNote and toNotes from text, and toJSON) and an Android
 * parcel. The modification date travels as ISO 8601 text through ISO8601Utils in rows and JSON,
 * and as epoch milliseconds in parcels. The flag carries the sync action read by isToDelete and
 * isToUpdate; notes built from JSON always get flag 0 and no local id.
 */
package com.ixlalor.mobile.android.sharebox.note;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlalor.mobile.android.sharebox.model.json.ISO8601Utils;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A note, as a row of the notes provider and as the server's JSON
 * {"id":"&lt;server id&gt;","content":"…","version":1,"modificationDate":"&lt;ISO 8601&gt;","color":&lt;ARGB int&gt;}.
 * The flag tells what the sync has to do: 0 nothing, 1 delete on the server, 2 update it.
 */
public class SBNote implements Parcelable {

    /**
     * These are the flag values stored in the row; any other value, 0 included, makes both
     * isToDelete and isToUpdate false.
     */
    private static final int FLAG_TO_DELETE = 1;
    private static final int FLAG_TO_UPDATE = 2;

    /** Local id (_id); null until stored. */
    public Integer mId;

    /** Server id; null until created on the server. */
    public String mServerId;

    public int mVersion;

    public String mContent;

    public Date mModificationDate;

    public int mFlag;

    /** ARGB colour; 0 when none was chosen. */
    public int mColor;

    public SBNote(Integer id, String serverId, int version, String content, Date modificationDate, int flag, int color) {
        mId = id;
        mServerId = serverId;
        mVersion = version;
        mContent = content;
        mModificationDate = modificationDate;
        mFlag = flag;
        mColor = color;
    }

    public boolean hasServerId() {
        // An empty server id counts as none, which is the same test toJSON uses to leave out the
        // id.
        return !TextUtils.isEmpty(mServerId);
    }

    public boolean isToDelete() {
        return mFlag == FLAG_TO_DELETE;
    }

    public boolean isToUpdate() {
        return mFlag == FLAG_TO_UPDATE;
    }

    /**
     * @return the note colour, or the default one when none was chosen
     */
    public int getColor() {
        return mColor != 0 ? mColor : NoteColors.defaultColor();
    }

    /**
     * @return the content on one line: each run of white space (line breaks included) becomes one
     *         space
     */
    public String getCompactedContent() {
        // Example: "a\n\n  b " becomes "a b"; a null content gives an empty string.
        return mContent == null ? "" : mContent.replaceAll("\\s+", " ").trim();
    }

    /** Values of the provider row (without _id; the flag is written too). */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(NotesColumns.SERVER_ID, mServerId);
        values.put(NotesColumns.CONTENT, mContent);
        values.put(NotesColumns.VERSION, mVersion);
        // Stored as text so that toNote(Cursor) can parse it back; a null date is stored as SQL
        // NULL.
        values.put(NotesColumns.MODIFICATION_DATE,
                mModificationDate != null ? ISO8601Utils.format(mModificationDate) : null);
        values.put(NotesColumns.FLAG, mFlag);
        values.put(NotesColumns.COLOR, mColor);
        return values;
    }

    /**
     * Reads the note at the cursor's position; a projection without the flag reads flag 0.
     */
    public static SBNote toNote(Cursor cursor) {
        // Unlike the OrThrow calls, getColumnIndex gives -1 for a missing column, which is how the
        // flag defaults to 0.
        int flag = cursor.getColumnIndex(NotesColumns.FLAG);
        String date = cursor.getString(cursor.getColumnIndexOrThrow(NotesColumns.MODIFICATION_DATE));
        try {
            return new SBNote(cursor.getInt(cursor.getColumnIndexOrThrow(NotesColumns._ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(NotesColumns.SERVER_ID)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(NotesColumns.VERSION)),
                    cursor.getString(cursor.getColumnIndexOrThrow(NotesColumns.CONTENT)),
                    date != null ? ISO8601Utils.parse(date) : null, flag < 0 ? 0 : cursor.getInt(flag),
                    cursor.getInt(cursor.getColumnIndexOrThrow(NotesColumns.COLOR)));
        } catch (ParseException e) {
            // A stored date that doesn't parse means a broken row, so it is reported unchecked
            // instead of as a ParseException.
            throw new IllegalStateException("bad date stored for a note: " + date, e);
        }
    }

    private static SBNote toNote(JSONObject json) throws JSONException {
        try {
            // isNull is true both for a missing id and for JSON null. version and color default to
            // 0 and content to an empty string, while a missing modificationDate throws
            // JSONException.
            return new SBNote(null, json.isNull("id") ? null : json.getString("id"), json.optInt("version"),
                    json.optString("content"), ISO8601Utils.parse(json.getString("modificationDate")), 0,
                    json.optInt("color"));
        } catch (ParseException e) {
            // Wrapped so that callers of toNote and toNotes handle a bad date as one more JSON
            // error.
            throw new JSONException(e.getMessage());
        }
    }

    public static SBNote toNote(String json) throws JSONException {
        return toNote(new JSONObject(json));
    }

    public static List<SBNote> toNotes(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<SBNote> notes = new ArrayList<SBNote>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // One bad element fails the whole list; no partial list is returned.
            notes.add(toNote(array.getJSONObject(i)));
        }
        return notes;
    }

    /** The server JSON (the id only when the note has one). */
    public String toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        if (hasServerId()) {
            json.put("id", mServerId);
        }
        json.put("content", mContent);
        json.put("version", mVersion);
        if (mModificationDate != null) {
            json.put("modificationDate", ISO8601Utils.format(mModificationDate));
        }
        // Colour 0 is sent as it is; the default colour is applied only on display, through
        // getColor.
        json.put("color", mColor);
        return json.toString();
    }

    /** Same local id. */
    @Override
    public boolean equals(Object obj) {
        // Only a stored note, one with a non-null local id, can equal another, so notes are never
        // matched by content or server id.
        return obj instanceof SBNote && mId != null && mId.equals(((SBNote) obj).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId;
    }

    @Override
    public String toString() {
        return "SBNote [mId=" + mId + ", mServerId=" + mServerId + ", mFlag=" + mFlag + ", mModificationDate="
                + mModificationDate + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue allows the null local id; createFromParcel reads the fields back in exactly
        // this order.
        dest.writeValue(mId);
        dest.writeString(mServerId);
        dest.writeInt(mVersion);
        dest.writeString(mContent);
        // -1 marks a null date in the parcel.
        dest.writeLong(mModificationDate != null ? mModificationDate.getTime() : -1);
        dest.writeInt(mFlag);
        dest.writeInt(mColor);
    }

    public static final Parcelable.Creator<SBNote> CREATOR = new Parcelable.Creator<SBNote>() {
        @Override
        public SBNote createFromParcel(Parcel in) {
            Integer id = (Integer) in.readValue(Integer.class.getClassLoader());
            String serverId = in.readString();
            int version = in.readInt();
            String content = in.readString();
            long date = in.readLong();
            // Java evaluates arguments left to right, so the first readInt is the flag and the
            // second the colour, matching the write order.
            return new SBNote(id, serverId, version, content, date == -1 ? null : new Date(date), in.readInt(),
                    in.readInt());
        }

        @Override
        public SBNote[] newArray(int size) {
            return new SBNote[size];
        }
    };
}
