/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

/** A quantity; its unit is the property named by controlPropName. */
public class QtyProp extends DecimalProp {
    private String controlPropName = "unit";

    public QtyProp() {
    }

    public QtyProp(String name) {
        super(name);
    }

    public String getRelatedUnit() { return controlPropName; }
    public String getControlPropName() { return controlPropName; }
    public void setControlPropName(String controlPropName) { this.controlPropName = controlPropName; }
}
