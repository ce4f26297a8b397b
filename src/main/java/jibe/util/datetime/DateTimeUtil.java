package jibe.util.datetime;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateTimeUtil {

    private DateTimeUtil() {
    }

    /**
     * Hours and minutes in the time's own zone, e.g. "14:05".
     */
    public static String printShortTime(DateTime dateTime) {
        return DateTimeFormat.forPattern("HH:mm").print(dateTime);
    }

    /**
     * The date in the default locale's long style, e.g. "December 16, 2026".
     */
    public static String printLongDate(DateTime dateTime) {
        return DateTimeFormat.longDate().print(dateTime);
    }
}
