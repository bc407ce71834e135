/*
 * Converts JSON values to and from java.util.Date for Gson. Reading accepts either a count of
 * milliseconds or an ISO 8601 string and can return a Date, Timestamp or java.sql.Date. Writing
 * always produces an ISO 8601 string through ISO8601Utils.
 */
package com.ixlalor.mobile.android.sharebox.model.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Date adapter which can parse both long and ISO8601 format.<br>
 * 
 */
public class ISO8601DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

    // to keep a consistent date and time format, every date will be
    // be serialized in the ISO8601 Format (supported by JavaScript).

    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {

        // Objects, arrays and JSON null are rejected before any parsing.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The date should be a string value");
        }

        Date date = deserializeToDate(json);

        // The Date is parsed once and then copied into the subtype Gson asked for through getTime;
        // any other target type is an error.
        if (typeOfT == Date.class) {
            return date;
        } else if (typeOfT == Timestamp.class) {
            return new Timestamp(date.getTime());
        } else if (typeOfT == java.sql.Date.class) {
            return new java.sql.Date(date.getTime());
        } else {
            throw new IllegalArgumentException(getClass() + " cannot deserialize to " + typeOfT);
        }
    }

    @Override
    public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(ISO8601Utils.format(src));
    }

    private Date deserializeToDate(final JsonElement json) {
        try {
            // A numeric value, or a string holding only digits, is read as epoch milliseconds, so
            // 1500 becomes a Date whose getTime is 1500; anything else throws
            // NumberFormatException and falls through to the ISO 8601 parse.
            long timeInMs = json.getAsLong();
            return new Date(timeInMs);
        } catch (NumberFormatException e) {
            try {
                return ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
            } catch (ParseException e1) {
                throw new JsonSyntaxException(json.getAsString(), e1);
            }
        }
    }

}
