/*
 * Provides a synchronized two-level cache: a group name selects a map, and each key in it holds
 * the loader's result. Each group and key is loaded at most once until clear.
 */
package kd.fi.fa.business.depreciation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * 对象池：按分组 + 键缓存读取的对象（实体子类型、资产类别等），生命周期同持有者。
 * 第一次取时调用 loader 读取，之后直接返回缓存（loader 返回 null 时也缓存）。
 */
public class ObjectPool<T> {

  private final Map<String, Map<Object, T>> pool = new HashMap<>();

  public synchronized T get(Object key, String group, Function<Object, ? extends T> loader) {
    Map<Object, T> groupMap = pool.computeIfAbsent(group, k -> new HashMap<>());
    // Because the check uses containsKey, a null result is cached and not reloaded.
    if (!groupMap.containsKey(key)) {
      groupMap.put(key, loader.apply(key));
    }
    return groupMap.get(key);
  }

  public synchronized void clear() {
    pool.clear();
  }
}
