/*
 * Row filter that keeps a row only when the value in the field named filterKey is not contained in
 * itemSet, judged by the set's own equals-based lookup.
 */
package kd.fi.fa.algo;

import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * 不存在某集合中的过滤函数
 * @param <T> 字段类型
 */
public class NotInFilterFunction<T> extends FilterFunction {

	private final Set<T> itemSet;
	private final String filterKey;

	public NotInFilterFunction(Set<T> itemSet, String filterKey) {
		this.itemSet = itemSet;
		this.filterKey = filterKey;
	}

	@Override
	public boolean test(Row row) {
		// The cast is unchecked, so a field type differing from the set's element type simply
		// never matches and the row is kept.
		T val = (T) row.get(filterKey);
		if (itemSet.contains(val)) {
			return false;
		}
		return true;
	}

}
