package kd.fi.fa.common.batch;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs an action on each item by itself: a failing item is recorded and the others still run.
 */
public class BatchOneByOne<T, R> {

    private static final Log log = LogFactory.getLog(BatchOneByOne.class);

    private final List<T> items;

    @SafeVarargs
    public BatchOneByOne(T... items) {
        this.items = items == null ? java.util.Collections.emptyList() : Arrays.asList(items);
    }

    public BatchOneByOne(List<T> items) {
        this.items = items;
    }

    /** Runs an action without a result; nameOf names an item in the log of a failure. */
    public BatchResult<T, R> execute(Consumer<T> action, Function<T, String> nameOf) {
        BatchResult<T, R> result = new BatchResult<>();
        for (T item : items) {
            try {
                action.accept(item);
                result.addSuccessInfo(item, null);
            } catch (Exception e) {
                log.error("batch item " + nameOf.apply(item) + " failed", e);
                result.addFailureInfo(item, e);
            }
        }
        return result;
    }
}
