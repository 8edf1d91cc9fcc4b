/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
