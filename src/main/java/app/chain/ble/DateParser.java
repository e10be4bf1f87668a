/*
 * Supplies the shared UTC TimeZone that ReadStatusParser uses to build device dates, and its
 * static initializer runs one parse of a fixed text with that zone.
 */
package app.chain.ble;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the UTC time zone used for device dates.
 */
final class DateParser {
    static final TimeZone utcZone;

    static {
        utcZone = TimeZone.getTimeZone("UTC");

        // If this parse throws, the exception leaves the static initializer, class initialization
        // fails and utcZone becomes unusable.
        parseDate("2000-01-01T00:00");
    }

    private static Date parseDate(final String dateText) {
        // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe, and
        // Locale.ROOT keeps parsing independent of the default locale.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT);
        format.setTimeZone(utcZone);

        try {
            return format.parse(dateText);
        } catch (final ParseException e) {
            throw new UnsupportedOperationException(String.format("Could not parse date string: %s", dateText), e);
        }
    }
}
