/*
 * Checks, one rule per test, the conversions and helpers the model relies on. These are ISO 8601
 * parsing and formatting, Parcel round trips of Item and SBNote, SBNote's JSON, ContentValues and
 * Cursor forms, password complexity levels and the database upgrade from schema version 3. The
 * roundTrip helper writes a value to a Parcel, reads it back through the type's CREATOR and
 * asserts that the reader consumed exactly the bytes written. Notes pass through the app's own
 * content provider, so the provider and SBNote.toNote are tested together.
 */
package com.ixlalor.mobile.android.sharebox.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.bean.SyncState;
import com.ixlalor.mobile.android.sharebox.model.db.DatabaseHelper;
import com.ixlalor.mobile.android.sharebox.model.json.ISO8601Utils;
import com.ixlalor.mobile.android.sharebox.model.utils.PasswordComplexityCalculator;
import com.ixlalor.mobile.android.sharebox.note.NoteColors;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesContract.NotesColumns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.List;

import static com.ixlalor.mobile.android.sharebox.ui.ComplexityView.HIGH_COMPLEXITY;
import static com.ixlalor.mobile.android.sharebox.ui.ComplexityView.LOW_COMPLEXITY;
import static com.ixlalor.mobile.android.sharebox.ui.ComplexityView.MEDIUM_COMPLEXITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules the beans and helpers written for the missing classes carry. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void iso8601RoundTripZonesAndBadInput() throws ParseException {
        Date date = new Date(1706702400123L);
        // Formatting is in UTC with three millisecond digits and a Z suffix, and parsing that text
        // gives back the same instant.
        assertEquals("2024-01-31T12:00:00.123Z", ISO8601Utils.format(date));
        assertEquals(date, ISO8601Utils.parse(ISO8601Utils.format(date)));

        Date noon = ISO8601Utils.parse("2024-01-31T12:00:00Z");
        // 13:00 at +01:00 and 06:30 at -0530 are both 12:00 UTC, so the offset is accepted with or
        // without a colon and taken off.
        assertEquals(noon, ISO8601Utils.parse("2024-01-31T13:00:00+01:00"));
        assertEquals(noon, ISO8601Utils.parse("2024-01-31T06:30:00-0530"));
        // The fraction is read as a fraction of a second, so ".5" is 500 ms, not 5.
        assertEquals(noon.getTime() + 500, ISO8601Utils.parse("2024-01-31T12:00:00.5Z").getTime());
        // Digits past the third are dropped, so ".123456" gives 123 ms.
        assertEquals(noon.getTime() + 123, ISO8601Utils.parse("2024-01-31T12:00:00.123456Z").getTime());

        // Parsing starts after "date=", five characters in; the 20-character timestamp ends at
        // index 25, on the ';', which is left unread.
        ParsePosition pos = new ParsePosition(5);
        assertEquals(noon, ISO8601Utils.parse("date=2024-01-31T12:00:00Z;", pos));
        assertEquals(25, pos.getIndex());

        // The rejected forms are empty text, a date alone, no zone, a day the month lacks, a space
        // in place of T, a one-digit month, a dot without digits and a one-digit offset.
        for (String bad : new String[] { "", "2024-01-31", "2024-01-31T12:00:00", "2024-02-30T12:00:00Z",
                "2024-01-31 12:00:00Z", "2024-1-31T12:00:00Z", "2024-01-31T12:00:00.Z", "2024-01-31T12:00:00+1" }) {
            pos = new ParsePosition(0);
            try {
                ISO8601Utils.parse(bad, pos);
                fail(bad);
            } catch (ParseException e) {
                // A failed parse leaves the index where it started and records an error index
                // instead.
                assertEquals(0, pos.getIndex());
                assertTrue(bad, pos.getErrorIndex() >= 0);
            }
        }
    }

    @Test
    public void itemParcelRoundTrip() {
        Item item = new Item();
        item.localId = 3;
        item.id = 42;
        item.parentId = 7;
        item.name = "photo.jpg";
        item.mimeType = "image/jpeg";
        // 5 << 32 is past the int range, so the size must be parceled as a long.
        item.size = 5L << 32;
        item.modificationDate = new Date(1706702400123L);
        item.isVersioned = true;
        item.isWritableShare = true;
        item.thumbnail = "/t";
        item.creatorEmail = "a@example.com";
        item.creatorIsMe = false;
        item.localState = ItemLocalState.UPLOADING;
        item.syncState = SyncState.TO_SYNC;
        item.properties = new Item.Properties();
        item.properties.coordinates = "48.85,2.35";
        item.details = "5 GB";

        Item copy = roundTrip(item, Item.CREATOR);
        // Comparing Gson's JSON of both objects checks every field it serializes at once, so a
        // field skipped on either side of the parcel shows up here.
        assertEquals(new Gson().toJson(item), new Gson().toJson(copy));
        assertEquals("5 GB", copy.details);
        // Only creatorEmail was set, yet the copy gives it back through creator.email.
        assertEquals("a@example.com", copy.creator.email);

        // A default Item, with its reference fields null, must also survive the parcel.
        Item empty = roundTrip(new Item(), Item.CREATOR);
        assertEquals(new Gson().toJson(new Item()), new Gson().toJson(empty));
    }

    @Test
    public void noteJsonContentValuesAndCursorForms() throws Exception {
        // The first note carries every field; the second has no id and no colour.
        List<SBNote> notes = SBNote.toNotes("[{\"id\":\"n1\",\"content\":\"Hi\\nthere  you\",\"version\":3,"
                + "\"modificationDate\":\"2024-01-31T13:00:00+01:00\",\"color\":" + NoteColors.COLOR5 + "},"
                + "{\"content\":\"x\",\"modificationDate\":\"2024-01-31T12:00:00Z\"}]");
        SBNote note = notes.get(0);
        assertEquals("n1", note.mServerId);
        assertEquals(3, note.mVersion);
        // The stored date is an instant, so 13:00 at +01:00 equals 12:00 UTC.
        assertEquals(ISO8601Utils.parse("2024-01-31T12:00:00Z"), note.mModificationDate);
        // The newline and the double space each become one space, so "Hi\nthere  you" gives "Hi
        // there you".
        assertEquals("Hi there you", note.getCompactedContent());
        assertEquals(NoteColors.COLOR5, note.getColor());
        // no id, no colour: not on the server, default colour
        assertFalse(notes.get(1).hasServerId());
        assertEquals(NoteColors.defaultColor(), notes.get(1).getColor());
        assertFalse(new JSONObject(notes.get(1).toJSON()).has("id"));
        // JSON from toJSON, read back with toNote, must produce the same JSON.
        assertEquals(note.toJSON(), SBNote.toNote(note.toJSON()).toJSON());
        try {
            // An unreadable date surfaces from toNote as a JSONException.
            SBNote.toNote("{\"content\":\"x\",\"modificationDate\":\"yesterday\"}");
            fail();
        } catch (org.json.JSONException expected) {
        }

        // ContentValues into the provider, back through a cursor (with and without the flag column)
        note.mFlag = 2;
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(NotesColumns.CONTENT_URI,
                note.toContentValues());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            SBNote read = SBNote.toNote(c);
            // The local id read from the cursor is the one the provider put at the end of the
            // returned URI.
            assertEquals(Integer.valueOf(uri.getLastPathSegment()), read.mId);
            assertEquals(note.toJSON(), read.toJSON());
            // The flag of 2 read from the row makes the note one to update.
            assertTrue(read.isToUpdate());
        }
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                NotesColumns.PROJECTION_ALL, null, null, null)) {
            c.moveToFirst();
            assertEquals(2, SBNote.toNote(c).mFlag);
        }
        // A projection without the flag column still reads, and the flag falls back to 0.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {NotesColumns._ID, NotesColumns.SERVER_ID, NotesColumns.CONTENT, NotesColumns.VERSION,
                        NotesColumns.MODIFICATION_DATE, NotesColumns.COLOR}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, SBNote.toNote(c).mFlag);
        }

        SBNote copy = roundTrip(note, SBNote.CREATOR);
        assertEquals(note.toJSON(), copy.toJSON());
        assertEquals(2, copy.mFlag);
        // A null modification date must come back as null.
        assertNull(roundTrip(new SBNote(null, null, 1, "x", null, 0, 0), SBNote.CREATOR).mModificationDate);
    }

    @Test
    public void passwordComplexityLevels() {
        PasswordComplexityCalculator calculator = new PasswordComplexityCalculator();
        // As asserted, four characters are low even with all four kinds of character, and
        // seventeen lowercase letters alone are low. Letters with a digit are medium from eight up
        // to fifteen characters and high from sixteen. Eight characters mixing case and digits are
        // high, as are nine with a space, a symbol and a digit.
        assertEquals(LOW_COMPLEXITY, calculator.getComplexity("aB1!"));
        assertEquals(LOW_COMPLEXITY, calculator.getComplexity("abcdefghijklmnopq"));
        assertEquals(MEDIUM_COMPLEXITY, calculator.getComplexity("abcdefg1"));
        assertEquals(MEDIUM_COMPLEXITY, calculator.getComplexity("abcdefghijklmn1"));
        assertEquals(HIGH_COMPLEXITY, calculator.getComplexity("abcdefghijklmno1"));
        assertEquals(HIGH_COMPLEXITY, calculator.getComplexity("abcDEF12"));
        assertEquals(HIGH_COMPLEXITY, calculator.getComplexity("abc def!1"));
    }

    @Test
    public void databaseUpgradeFromVersion3KeepsCachedItems() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Opening creates the current schema, which the steps below take back to version 3.
        SQLiteDatabase db = helper.getWritableDatabase();
        // back to the version 3 schema: no instant_upload_file, no item and album columns of versions 5 to 8
        db.execSQL("DROP TABLE instant_upload_file");
        for (String column : new String[] {"creator_firstname", "creator_lasttname", "creator_email",
                "creator_initials", "is_writable_share", "predominant_color", "cover", "is_shared_folder",
                "is_shared_folder_child", "creator_is_me"}) {
            db.execSQL("ALTER TABLE item DROP COLUMN " + column);
        }
        db.execSQL("ALTER TABLE album DROP COLUMN predominant_color");
        // This is the one cached row that the upgrade must keep.
        db.execSQL("INSERT INTO item (name) VALUES ('cached.txt')");
        // Setting version 3 and closing makes the next helper find an older stored version, so
        // SQLiteOpenHelper runs the upgrade when it opens the database.
        db.setVersion(3);
        helper.close();

        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Calling getWritableDatabase on the new helper is what triggers the upgrade.
        try (Cursor c = helper.getWritableDatabase().rawQuery("SELECT name FROM item", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("cached.txt", c.getString(0));
        }
        helper.close();
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Without rewinding, reading would start where writing ended.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // Reading must end exactly where writing did, so a field written but not read, or read
        // twice, fails here.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return copy;
    }
}
