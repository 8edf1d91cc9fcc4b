/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefValue(BigDecimal.ZERO);
    }

    private int scale = 10;

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
        setDefValue(BigDecimal.ZERO);
    }

    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
}
