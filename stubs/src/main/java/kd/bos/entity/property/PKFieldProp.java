/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp() {
    }

    public ValueComparator getValueComparator() {
        return new ValueComparator();
    }

    /** Tells whether a key value is the empty one (null, 0 or blank). */
    public static class ValueComparator {
        public boolean compareValue(Object value) {
            return value == null || value instanceof Number && ((Number) value).longValue() == 0 || value.toString().trim().isEmpty();
        }
    }

    public PKFieldProp(String name) {
        super(name);
    }
}
