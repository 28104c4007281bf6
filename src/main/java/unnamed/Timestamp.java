package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time shown as a local date and time: the times of OBEX folder listings ("YYYYMMDDTHHMMSS", with a
 * trailing 'Z' when in UTC) and the dates of archive entries and files.
 */
public final class Timestamp {
    private final Calendar calendar;

    /**
     * Uses the default time zone, so the format methods give local time.
     */
    public Timestamp(Date date) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    /**
     * @return the time of an OBEX listing attribute, or null if it is not one
     */
    public static Timestamp parse(String text) {
        // Needs "YYYYMMDDTHHMMSS" with 'T' at index 8; characters after index 14 are ignored
        // except a final 'Z'.
        if (text == null || text.length() < 15 || text.charAt(8) != 'T') {
            return null;
        }
        try {
            // A trailing 'Z' means the fields are UTC; without it they are read as device-local
            // time.
            Calendar c = Calendar.getInstance(text.endsWith("Z") ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
            c.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
            // Calendar months start at 0, so "03" becomes 2.
            c.set(Calendar.MONTH, Integer.parseInt(text.substring(4, 6)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(6, 8)));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(9, 11)));
            c.set(Calendar.MINUTE, Integer.parseInt(text.substring(11, 13)));
            c.set(Calendar.SECOND, Integer.parseInt(text.substring(13, 15)));
            // Otherwise the milliseconds of the current time, set by getInstance, would remain.
            c.set(Calendar.MILLISECOND, 0);
            return new Timestamp(c.getTime());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** @return the time in milliseconds since 1970 */
    public long getTime() {
        return calendar.getTime().getTime();
    }

    /** @return the date as YYYY-MM-DD */
    public String formatDate() {
        return calendar.get(Calendar.YEAR) + "-" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "-"
                + twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** @return the time as HH:MM:SS */
    public String formatTime() {
        return twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE)) + ":"
                + twoDigits(calendar.get(Calendar.SECOND));
    }

    private static String twoDigits(int n) {
        // Pads 0-9 to two digits, e.g. 7 gives "07"; the year is not padded.
        return n < 10 ? "0" + n : Integer.toString(n);
    }
}
