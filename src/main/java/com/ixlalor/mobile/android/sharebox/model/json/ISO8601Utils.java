/*
 * Converts between Date and ISO 8601 timestamp text without a date formatter. format always writes
 * UTC with three millisecond digits. parse reads the fields left to right through the number and
 * expect helpers, which advance one shared index, then builds a strict calendar in the parsed
 * zone. Any runtime failure while parsing, whether a missing character, a non-digit or a field out
 * of range, comes out as one ParseException.
 */
package com.ixlalor.mobile.android.sharebox.model.json;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * ISO 8601 dates as the server exchanges them: yyyy-MM-dd'T'HH:mm:ss[.SSS] followed by Z, ±hh:mm or
 * ±hhmm. Dates are written in UTC with milliseconds, e.g. 2024-01-31T12:00:00.000Z.
 */
public class ISO8601Utils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static String format(Date date) {
        Calendar c = new GregorianCalendar(UTC, Locale.US);
        c.setTime(date);
        // Locale.US keeps the digits ASCII; Calendar months are 0-based, hence the +1.
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    }

    public static Date parse(String date) throws ParseException {
        return parse(date, new ParsePosition(0));
    }

    /**
     * Parses from pos; on success pos is moved past the date.
     *
     * @throws ParseException if the text there is not such a date
     */
    public static Date parse(String date, ParsePosition pos) throws ParseException {
        // A one-element array lets the helpers move the index, and leaves the last position
        // reached for the error index.
        int[] i = { pos.getIndex() };
        try {
            int year = number(date, i, 4);
            expect(date, i, '-');
            int month = number(date, i, 2);
            expect(date, i, '-');
            int day = number(date, i, 2);
            expect(date, i, 'T');
            int hour = number(date, i, 2);
            expect(date, i, ':');
            int minute = number(date, i, 2);
            expect(date, i, ':');
            int second = number(date, i, 2);
            int millis = 0;
            if (date.charAt(i[0]) == '.') {
                i[0]++;
                int start = i[0];
                while (i[0] < date.length() && Character.isDigit(date.charAt(i[0]))) {
                    i[0]++;
                }
                if (i[0] == start) {
                    throw new IndexOutOfBoundsException();
                }
                // keep milliseconds, drop finer digits
                String fraction = (date.substring(start, i[0]) + "00").substring(0, 3);
                // Pads to at least three digits: ".5" gives "500", so 500 ms, and ".123456" gives
                // "123".
                millis = Integer.parseInt(fraction);
            }
            TimeZone zone;
            char sign = date.charAt(i[0]);
            if (sign == 'Z') {
                i[0]++;
                zone = UTC;
            } else if (sign == '+' || sign == '-') {
                i[0]++;
                int hours = number(date, i, 2);
                // The colon is optional, so +01:30 and +0130 both read as 1 h 30 min.
                if (i[0] < date.length() && date.charAt(i[0]) == ':') {
                    i[0]++;
                }
                int minutes = number(date, i, 2);
                // Example: +01:30 gives (60 + 30) × 60000 = 5,400,000 ms ahead of UTC; a minus
                // sign negates it.
                int offset = (hours * 60 + minutes) * 60000;
                zone = new SimpleTimeZone(sign == '-' ? -offset : offset, "offset");
            } else {
                throw new IndexOutOfBoundsException();
            }
            Calendar c = new GregorianCalendar(zone, Locale.US);
            // Non-lenient, so a field out of range such as month 13 or 30 February fails in
            // getTime instead of rolling over into the next month.
            c.setLenient(false);
            // Clears the current time so that none of its fields survives into the result.
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            c.set(Calendar.MILLISECOND, millis);
            Date result = c.getTime();
            // pos moves only on success; any characters after the zone are left for the caller.
            pos.setIndex(i[0]);
            return result;
        } catch (RuntimeException e) {
            // The error index is where reading stopped, e.g. 4 for "2024/01/31", since a '-' was
            // expected there.
            pos.setErrorIndex(i[0]);
            ParseException parseException = new ParseException("Not an ISO 8601 date: " + date, i[0]);
            parseException.initCause(e);
            throw parseException;
        }
    }

    private static int number(String s, int[] i, int digits) {
        int value = 0;
        for (int end = i[0] + digits; i[0] < end; i[0]++) {
            char ch = s.charAt(i[0]);
            if (!Character.isDigit(ch)) {
                throw new NumberFormatException(s);
            }
            value = value * 10 + (ch - '0');
        }
        return value;
    }

    private static void expect(String s, int[] i, char ch) {
        if (s.charAt(i[0]) != ch) {
            throw new IllegalArgumentException(s);
        }
        i[0]++;
    }
}
