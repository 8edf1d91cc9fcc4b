/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

/** A source of rows for {@link Algo#createDataSet}. */
public interface Input {
}
