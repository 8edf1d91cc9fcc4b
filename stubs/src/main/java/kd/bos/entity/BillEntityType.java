/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

/** A bill: its number is billno, or number when its objects carry no billno. */
public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return getProperty("billno") != null || getProperty("number") == null ? "billno" : "number";
    }

    public String getBillStatus() {
        return "billstatus";
    }
}
