/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }
}
