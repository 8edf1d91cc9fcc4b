/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.threads;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        new ThreadPool(name).execute(task);
    }

    public static void executeOnce(String name, Runnable task) {
        new ThreadPool(name).execute(task);
    }
}
