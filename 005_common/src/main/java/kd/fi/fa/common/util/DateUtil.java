package kd.fi.fa.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers. Formats are made on each call (SimpleDateFormat is not thread-safe).
 */
public class DateUtil {

    public static SimpleDateFormat getShortDate() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat getLongDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static String formatToString(Date date) {
        return date == null ? null : getShortDate().format(date);
    }

    /** Parses text by the pattern; strict parsing rejects values out of range. */
    public static Date parseDate(String text, String pattern, boolean strict) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(!strict);
        return sdf.parse(text);
    }

    /** The start (00:00:00.000) of the date's day. */
    public static Date stripTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getCurrentDayStart(Date date) {
        return stripTime(date);
    }

    /** The day's start (isEnd false) or its last second 23:59:59 (isEnd true). */
    public static Date getDateFormat(Date date, boolean isEnd) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(stripTime(date));
        if (isEnd) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return c.getTime();
    }

    /** -1, 0 or 1 by the full time. */
    public static int compareDate(Date d1, Date d2) {
        return Integer.signum(d1.compareTo(d2));
    }

    /** -1, 0 or 1 by the day only. */
    public static int compareShortDate(Date d1, Date d2) {
        return compareDate(stripTime(d1), stripTime(d2));
    }

    public static boolean isSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return d1 == d2;
        }
        return compareShortDate(d1, d2) == 0;
    }

    /** Days from the first date to the second (negative when the second is earlier). */
    public static int getDiffDays(Date from, Date to) {
        long diff = stripTime(to).getTime() - stripTime(from).getTime();
        return (int) Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static int getDateField(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    /** January 1st of the date's year, at the day's start. */
    public static Date getMinDateOfYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(stripTime(date));
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }
}
