/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

public class CacheHint {
    public static CacheHint getDefault() {
        return new CacheHint();
    }
}
