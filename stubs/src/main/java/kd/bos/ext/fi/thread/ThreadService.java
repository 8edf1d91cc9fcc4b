/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.threads.ThreadPool;

/** Runs tasks of a type; the stand-in runs them at once on the calling thread. */
public class ThreadService {
    public static void execute(Runnable task, TaskType type) {
        new ThreadPool(type.name()).execute(task);
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return new ThreadPool(type.name()).submit(task);
    }
}
