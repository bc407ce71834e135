/*
 * Turns raw values into display text: byte counts into localized size units, milliseconds into
 * clock-style durations, Date objects into the device's chosen date and time formats, and
 * six-digit year-month strings into a capitalized month name with the year. Unit labels are read
 * from string resources on the first call to formatLength with a non-null Context and then reused.
 * One StringBuilder and the SimpleDateFormat instances are static, so every call shares the same
 * objects.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;

import com.ixlalor.mobile.android.sharebox.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting utils.
 */
public class FormatUtils {

    /**
     * Binary units: each step is 1024 times the one before.
     */
    private static final long KB = 1024L;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;
    private static final long TB = GB * 1024;

    /**
     * Uses the default locale's decimal separator; the static block below limits it to one
     * fraction digit.
     */
    private static final NumberFormat FILE_SIZE_NUMBER_FORMAT = NumberFormat.getInstance();


    /**
     * Reset at the start of every formatLength call and reused for each result.
     */
    private static StringBuilder sLengthBuilder = new StringBuilder();

    /**
     * Filled lazily from the first non-null Context passed to formatLength; later calls keep these
     * labels even if the locale changes.
     */
    private static String ZERO_BYTE_STR = null;
    private static String BYTES_STR = null;
    private static String KBYTE_STR = null;
    private static String MBYTE_STR = null;
    private static String GBYTE_STR = null;

    /**
     * Reads a four-digit year followed by a two-digit month; MONTH_YEAR_FORMAT then prints the
     * full month name and the year.
     */
    private static final SimpleDateFormat DATE_PARSER = new SimpleDateFormat("yyyyMM");
    private static final SimpleDateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    private static final SimpleDateFormat jjmmaa_hhmm_FORMAT = new SimpleDateFormat("ddMMyy-HHmm", Locale.getDefault());

    static {
        FILE_SIZE_NUMBER_FORMAT.setMaximumFractionDigits(1);
    }

    /**
     * Returns a human readable string representing a length.
     *
     * @param context Android Context.
     * @param length  length to format
     * @return human readable length
     */
    public static String formatLength(Context context, long length) {

        // A null context returns an empty string before any label is loaded.
        if (context == null) {
            return "";
        }

        if (ZERO_BYTE_STR == null)
            ZERO_BYTE_STR = "0 " + context.getString(R.string.BYTE);

        if (BYTES_STR == null)
            BYTES_STR = context.getString(R.string.BYTE);

        if (KBYTE_STR == null)
            KBYTE_STR = context.getString(R.string.KBYTE);

        if (MBYTE_STR == null)
            MBYTE_STR = context.getString(R.string.MBYTE);

        if (GBYTE_STR == null)
            GBYTE_STR = context.getString(R.string.GBYTE);

        sLengthBuilder.setLength(0);

        // Kilobytes use integer division while megabytes and gigabytes keep one decimal: 1536
        // gives "1 " plus the KB label, and 1572864 gives "1.5" plus the MB label. Zero returns
        // the cached zero string, and a negative length also lands in this first branch.
        if (length < KB) {
            if (length == 0) {
                return ZERO_BYTE_STR;
            }
            sLengthBuilder.append(Long.toString(length));
            sLengthBuilder.append(" ");
            sLengthBuilder.append(BYTES_STR);
        } else if (length < MB) {
            sLengthBuilder.append(length / KB);
            sLengthBuilder.append(" ");
            sLengthBuilder.append(KBYTE_STR);
        } else if (length < GB) {
            sLengthBuilder.append(FILE_SIZE_NUMBER_FORMAT.format(length / (double) MB));
            sLengthBuilder.append(" ");
            sLengthBuilder.append(MBYTE_STR);
        } else {
            sLengthBuilder.append(FILE_SIZE_NUMBER_FORMAT.format(length / (double) GB));
            sLengthBuilder.append(" ");
            sLengthBuilder.append(GBYTE_STR);
        }

        return sLengthBuilder.toString();
    }

    /**
     * Divides both sides by 1000 until the width fits in an int, keeping roughly the same ratio: a
     * width of 5,000,000,000 becomes 5,000,000. Only the width is tested.
     */
    public static int[] transformSizeToInts(final long width, final long height) {
        long widthL = width;
        long heightL = height;
        while (widthL > (long) Integer.MAX_VALUE) {
            widthL /= 1000;
            heightL /= 1000;
        }
        return new int[]{(int) widthL, (int) heightL};
    }

    public static String formatPercentage(double percentage) {
        // The percent instance multiplies by 100, so 0.25 formats as "25%" in the default locale's
        // style.
        return NumberFormat.getPercentInstance().format(percentage);
    }

    public static String formatDateTime(Context context, Date date) {
        // These Android helpers follow the date and time format the user picked in system
        // settings, reached through the context.
        java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(context);
        return dateformat.format(date) + " " + timeformat.format(date);
    }

    public static String formatDate(Context context, Date date) {
        java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(context);
        return dateformat.format(date);
    }

    public static String formatMediumDate(Context context, Date date) {
        java.text.DateFormat dateformat = android.text.format.DateFormat.getMediumDateFormat(context);
        return dateformat.format(date);
    }

    public static String formatTime(Context context, Date date) {
        java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(context);
        return timeformat.format(date);
    }

    public static String formatDuration(long millis) {
        // 3,725,000 ms gives 3725 s, formatted as "1:02:05"; hours are not padded and are not
        // wrapped at 24.
        long secs = millis / 1000;
        return String.format("%d:%02d:%02d", secs / 3600, (secs % 3600) / 60, (secs % 60));
    }

    public static String formatMinutes(long millis) {
        long secs = millis / 1000;
        // Hours are dropped, so 3,725,000 ms gives "02:05".
        return String.format("%02d:%02d", (secs % 3600) / 60, (secs % 60));
    }

    public static String formatMonthYear(String dateStr) {
        try {
            // An unparsable string returns "". The first letter is capitalized because some
            // locales write month names in lowercase.
            Date date = DATE_PARSER.parse(dateStr);
            return TextUtils.capitalizeFirstLetter(MONTH_YEAR_FORMAT.format(date));
        } catch (ParseException e) {
            return "";
        }
    }

    public static String formatJJMMAAHHMM(Date date) {
        // Two-digit day, month and year, a hyphen, then 24-hour hours and minutes.
        return jjmmaa_hhmm_FORMAT.format(date);
    }
}
