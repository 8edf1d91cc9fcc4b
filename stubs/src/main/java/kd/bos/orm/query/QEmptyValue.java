/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.orm.query;

/** The value of a filter that was left empty. */
public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "";
    }
}
