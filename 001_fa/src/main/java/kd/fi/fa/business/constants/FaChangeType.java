/*
 * Collects the keys of the change-type base data entity and its change-item entry, plus two fixed
 * type numbers, "0001" and "0002", that code can match against a record's number field.
 */
package kd.fi.fa.business.constants;

/**
 * 变动类型
 */
public class FaChangeType {
  public static final String ENTITY_NAME = "fa_change_type";
  // 影响范围
  public static final String EFFECT_SCOPE = "eft_scope";
  // 编码
  public static final String NUMBER = "number";
  // 名称
  public static final String NAME = "name";
  // 启用
  public static final String ENABLE = "enable";
  public static final String IS_SYSTEM = "issystem";
  // 工作量法编码
  public static final String DEPREMETHOD_WORKLOAD_NUMBER = "0001";
  // 使用权资产租赁事项
  public static final String USUFRUCT_ASSETS_CHG_NUMBER = "0002";

  // 变动类型分录实体
  public static final String CHANGE_TYPE_ENTRY = "changetypeentry";
  // 拼接变动类型的变动项
  public static final String CHANGE_ITEM = "changeitem";


}
