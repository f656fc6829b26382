/*
 * Date helpers that share a UTC zone and one UTC Calendar. Dates are formatted as
 * "yyyy-MM-dd/HH:mm:ss/zzz" in the JVM's default zone.
 */
package ca.aldevan.util;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Dates {
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    public static final Calendar CALENDAR_UTC = Calendar.getInstance(UTC);
    private static final SimpleDateFormat STANDARD = new SimpleDateFormat(
            "yyyy-MM-dd/HH:mm:ss/zzz");

    public static Date toSQLDate(java.util.Date d) {
        return new Date(d.getTime());
    }

    public static String now() {
        return toString(new java.util.Date());
    }

    public static String toString(java.util.Date d) {
        // SimpleDateFormat keeps state while formatting and is not thread-safe, so every use locks
        // the shared instance.
        synchronized (STANDARD) {
            return STANDARD.format(d);
        }
    }

    /**
     * Clears the time fields in the calendar's own zone.
     */
    public static void toMidnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
