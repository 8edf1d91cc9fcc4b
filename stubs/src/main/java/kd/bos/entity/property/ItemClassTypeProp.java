/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
    public ItemClassTypeProp() {
        setPropertyType(String.class);
    }

    public ItemClassTypeProp(String name) {
        super(name, String.class);
    }
}
