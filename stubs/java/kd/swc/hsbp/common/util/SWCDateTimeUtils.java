package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in of the platform: date formatting and parsing.
 */
public final class SWCDateTimeUtils {

    private SWCDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** Whether the day of the first date is before the day of the second. */
    public static boolean dayBefore(Date first, Date second) {
        return format(first, "yyyyMMdd").compareTo(format(second, "yyyyMMdd")) < 0;
    }
}
