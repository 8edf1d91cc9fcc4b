/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

/** An amount; its currency is the property named by controlPropName. */
public class AmountProp extends DecimalProp {
    private String controlPropName = "currency";

    public AmountProp() {
    }

    public AmountProp(String name) {
        super(name);
    }

    public String getControlPropName() { return controlPropName; }
    public void setControlPropName(String controlPropName) { this.controlPropName = controlPropName; }
}
