package kd.fi.fa.common.batch;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * @Desc: 用于从大集合数据中分批处理
 */
public class PartitionSplits {

    public static final int DEFAULT_PARTITION_SIZE = 2000; // 默认分批处理下的单次处理数量

    /**
     * 将集合按区间分批，取出每个区间的集合
     *
     * @param allElements 集合
     * @param partitionSize 区间
     * @return 返回值
     */
    public static <T> List<List<T>> partition(List<T> allElements, int partitionSize) {
        // Guava returns consecutive views of the source list, e.g. 4500 elements at size 2000 give
        // 2000, 2000 and 500. A size of zero or less throws.
        return Lists.partition(allElements, partitionSize);
    }

    /**
     * 将集合按默认区间分批，取出每个区间的集合
     *
     * @param allElements 集合
     * @return 返回值
     */
    public static <T> List<List<T>> partition(List<T> allElements) {
        return Lists.partition(allElements, DEFAULT_PARTITION_SIZE);
    }
}
