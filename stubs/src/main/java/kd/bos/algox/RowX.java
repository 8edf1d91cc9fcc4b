/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algox;

/** A row of values being filled by index. */
public class RowX {
    private final Object[] values;

    public RowX(int size) {
        values = new Object[size];
    }

    public void set(int index, Object value) { values[index] = value; }
    public Object get(int index) { return values[index]; }
    public Object[] values() { return values; }

}
