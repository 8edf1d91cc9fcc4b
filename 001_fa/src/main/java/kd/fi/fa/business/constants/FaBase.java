package kd.fi.fa.business.constants;

/**
 * Field keys every base data entity has.
 */
public class FaBase {
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
}
