/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }

    public boolean isPrimaryKey() { return "id".equalsIgnoreCase(getName()); }

    /** The id of a reference ("org_id" beside "org"). */
    public boolean isRefId() { return getName() != null && getName().endsWith("_id"); }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
