package kd.fi.fa.business.constants;

/**
 * Field keys every FA business bill has: a bill with its org and business date.
 */
public class FaBiz extends FaBill {
    public static final String BIZDATE = "bizdate";
}
