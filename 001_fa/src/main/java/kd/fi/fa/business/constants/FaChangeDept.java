/*
 * Supplies the string keys for the department-change bill: its entity key, its header fields and
 * the fields of its change sub-entry, which cover department, person, place, cost centre and
 * depreciation method before and after the change. Code that reads or writes the bill refers to
 * fields through these constants, so each value must match the entity definition exactly. The
 * class extends FaBill, so inherited keys are also reachable through this name, and any key
 * declared here with the same name hides the inherited one.
 */
package kd.fi.fa.business.constants;

public class FaChangeDept extends FaBill {
  /**
   * Entity key of the bill; every other constant here is a field or entry key inside it.
   */
  public final static String ID = "fa_change_dept";
  public final static String ASSET_ORG = "org";
  public final static String CHANGE_DATE = "changedate";
  public final static String APPLIER = "appliantid";
  public final static String REMARK = "remark";

  public static final String CHANGE_TYPE = "changetype";
  // 变动单子单据分录实体
  public static final String SUB_ENTRY = "changebillentry";
  // 变动单子单据分录entryid
  public static final String ENTRYID = "entry";
  // 变动前
  public static final String BEFORE_CHANGE = "bfrchg";
  // 变动后
  public static final String AFTER_CHANGE = "aftchg";
  // 变动前描述
  public static final String BEFORE_CHANGE_DESC = "bfrchgdesc";
  // 变动后描述
  public static final String AFTER_CHANGE_DESC = "aftchgdesc";
  // 资产基本信息卡片
  public static final String REAL_CARD = "realcard";
  // 变动前使用部门
  public final static String BEFORE_CHANGE_DEPT = "bfrdept";
  // 变动后使用部门
  public final static String AFTER_CHANGE_DEPT = "aftdept";
  // 变动原因分录
  public final static String REASON = "reason";

  // 变动后使用部门
  public final static String M_AFT_HEADUSEDEPT = "m_aft_headusedept";
  // 变动后管理部门
  public final static String M_AFT_MGT_DEPT = "m_aft_mgtdept";
  // 责任人
  public final static String M_AFT_HEADUSEPERSON = "m_aft_headuseperson";

  // 变动前责任人
  public final static String BEFORE_CHANGE_USER = "bfrperson";
  // 变动后责任人
  public final static String AFTER_CHANGE_USER = "aftperson";
  // 变动前存放地点
  public final static String BEFORE_CHANGE_PLACE = "bfrplace";
  // 变动后存放地点
  public final static String AFETR_CHANGE_PLACE = "aftplace";
  // 财务卡片
  public final static String FIN_CARD = "fincard";
  public final static String SOURCEID = "sourceid";
  public final static String BILLSTATUS="billstatus";
  // 使用成本中心
  public static final String M_AFT_COST_CENTER = "m_aft_costcentrer";

  // 变动后新折旧方法
  public static final String M_AFT_DEPRE_METHOD = "m_aft_depremethod";
  // 变动前新折旧方法
  public static final String O_AFT_DEPRE_METHOD = "o_aft_depremethod";
}
