/*
 * Wraps the platform CloneUtils in a small service that copies financial card objects and saves
 * arrays of them; the clone flags are fixed per instance, so one service copies every card the
 * same way.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财务卡片复制：折旧前的备份卡片、账簿同步的目标卡片都由它复制和保存。
 */
public class FaCopyFinCardDao {

  public static class FaCopyFinCardService {

    private final CloneUtils cloneUtils;

    /**
     * @param onlyDbProperty 只复制存库的属性
     * @param clearPrimaryKeyValue 清空复制出的主键（由调用方另行赋 id）
     */
    public FaCopyFinCardService(Boolean onlyDbProperty, Boolean clearPrimaryKeyValue) {
      this.cloneUtils = new CloneUtils(onlyDbProperty, clearPrimaryKeyValue);
    }

    public DynamicObject clone(DynamicObject finCard) {
      return (DynamicObject) cloneUtils.clone(finCard);
    }

    /** 按给定的实体类型复制：只复制该类型含有的属性 */
    public DynamicObject clone(DynamicObjectType type, DynamicObject finCard) {
      DynamicObject copy = clone(finCard);
      // With a target type that has properties, a fresh object of that type receives only the
      // copied values whose names it declares; a null or property-less type returns the plain
      // copy.
      if (type != null && !type.getProperties().isEmpty()) {
        DynamicObject typed = new DynamicObject(type);
        for (String name : copy.getValues().keySet()) {
          if (type.getProperties().containsKey(name)) {
            typed.set(name, copy.get(name));
          }
        }
        return typed;
      }
      return copy;
    }

    public Object[] saveService(DynamicObject[] finCards) {
      return SaveServiceHelper.save(finCards);
    }
  }
}
