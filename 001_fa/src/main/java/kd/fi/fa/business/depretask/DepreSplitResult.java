/*
 * Collects the results of split worker threads: a count of generated details and any exceptions.
 * Every method synchronizes on the instance, and getExceptions hands back a copy, so callers can
 * read it while threads are still adding.
 */
package kd.fi.fa.business.depretask;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次折旧分摊（多个线程）的结果：生成的明细数与各线程的异常
 */
public class DepreSplitResult {
    private final List<Throwable> exceptions = new ArrayList<>();
    private int detailCount;

    public synchronized void addException(Throwable e) {
        exceptions.add(e);
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(exceptions);
    }

    public synchronized boolean hasException() {
        return !exceptions.isEmpty();
    }

    public synchronized void addDetailCount(int count) {
        detailCount += count;
    }

    public synchronized int getDetailCount() {
        return detailCount;
    }
}
