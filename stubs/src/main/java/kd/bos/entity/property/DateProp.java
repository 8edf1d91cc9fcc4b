/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp() {
        setPropertyType(java.util.Date.class);
    }

    public DateProp(String name) {
        super(name, java.util.Date.class);
    }
}
