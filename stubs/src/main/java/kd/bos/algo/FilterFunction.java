/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

public abstract class FilterFunction {
    public abstract boolean test(Row row);
}
