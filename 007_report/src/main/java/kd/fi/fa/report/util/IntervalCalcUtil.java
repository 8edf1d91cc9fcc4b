/*
 * Intersects closed Long[] intervals: {1,5} and {3,9} give {3,5}, while {1,2} and {3,4} give null.
 */
package kd.fi.fa.report.util;

/**
 * 闭区间计算：区间以 Long[]{起, 止} 表示。
 */
public class IntervalCalcUtil {

    /**
     * 两个闭区间的交集；不相交时返回 null。
     */
    public static Long[] intersection(Long[] a, Long[] b) {
        long start = Math.max(a[0], b[0]);
        long end = Math.min(a[1], b[1]);
        return start <= end ? new Long[]{start, end} : null;
    }
}
