package com.meldelix.sdk.loc.localization;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Formats values for the current localization's language.
 */
public class Formatter {
    private final Localization _localization;

    public Formatter(Localization localization) {
        _localization = localization;
    }

    /**
     * Formats a number with the language's grouping; a value that does not parse is returned as it is.
     */
    public String formatNumber(String value, String type, boolean flag) {
        NumberFormat format = NumberFormat.getInstance(new Locale(_localization.getLanguageCode()));
        try {
            // The input is read as US-style text and written in the language's style, so "1234.5"
            // becomes "1.234,5" for German. Parsing stops at the first character it cannot read,
            // so "12abc" gives "12".
            return format.format(NumberFormat.getInstance(Locale.US).parse(value));
        } catch (ParseException e) {
            return value;
        }
    }
}
