/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefValue(Boolean.FALSE);
    }

    public BooleanProp(String name) {
        super(name, Boolean.class);
        setDefValue(Boolean.FALSE);
    }
}
