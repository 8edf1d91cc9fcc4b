/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.logging.LogFactory;

/** Runs each task at once on the calling thread (a failure is logged, as a pool would). */
public class ThreadPool {
    private final String name;

    public ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LogFactory.getLog(ThreadPool.class).error("task of pool " + name + " failed", e);
        }
    }

    public <T> Future<T> submit(Callable<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        try {
            f.complete(task.call());
        } catch (Exception e) {
            f.completeExceptionally(e);
        }
        return f;
    }

    public void close() {
    }
}
