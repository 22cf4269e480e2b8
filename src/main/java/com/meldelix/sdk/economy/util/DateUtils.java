package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.EconomyManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes dates in the ISO 8601 form the server uses, in UTC: 2014-03-01T12:30:00Z.
 */
public class DateUtils {
    /**
     * The Z is literal text, not a zone pattern, so the output is only right with the UTC zone set
     * below.
     */
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * A new format on every call because SimpleDateFormat isn't thread-safe.
     */
    private static SimpleDateFormat newFormat() {
        // Locale.US keeps ASCII digits whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(ISO8601_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns the date as ISO 8601 text, or null for a null date.
     */
    public static String dateToISO8601(Date date) {
        return date == null ? null : newFormat().format(date);
    }

    /**
     * Returns the date of the ISO 8601 text, or null when the text is null or not such a date.
     */
    public static Date dateFromISO8601(String text) {
        if (text == null) {
            return null;
        }
        try {
            return newFormat().parse(text);
        } catch (ParseException e) {
            // Text that doesn't parse gives null, not an exception.
            return null;
        }
    }

    public static String currentDateStringInISO8601() {
        return dateToISO8601(new Date());
    }

    /**
     * Returns the server's corrected time as ISO 8601 text.
     */
    public static String getServerTimeString() {
        return dateToISO8601(EconomyManager.getSharedManager().getServerTime());
    }
}
