package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Field-path helpers: "a,b", "a.b", "a_id".
 */
public class Fa {

    public static String comma(String... names) {
        return join(",", names);
    }

    public static String dot(String... names) {
        return join(".", names);
    }

    /** The id field of a reference property: "org" gives "org_id". */
    public static String id(String name) {
        return join("_", name, "id");
    }

    public static String join(String sep, String... names) {
        return String.join(sep, names);
    }

    /** Items joined by sep: (["a", "b"], ",") gives "a,b". */
    public static String join(String[] items, String sep) {
        return String.join(sep, items);
    }

    public static String join(java.util.Collection<?> items, String sep) {
        return items.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(sep));
    }

    /** A new "yyyy-MM-dd" format on each call (SimpleDateFormat is not thread-safe). */
    public static DateFormat getDF() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /** The date without its time of day. */
    public static Date getDFDate(Date date) {
        if (date == null) {
            return null;
        }
        DateFormat df = getDF();
        try {
            return df.parse(df.format(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String fetchStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }
}
