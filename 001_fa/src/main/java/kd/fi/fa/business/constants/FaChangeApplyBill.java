/*
 * Defines the keys of the change apply bill: its entity name, a cache key for a change map, and
 * header fields for organization, applicant, department and statuses. It also holds the toolbar
 * and add-row control keys and the main change entry with its real card. Each entry field comes as
 * a before/after pair with bef_ and aft_ prefixes on the same suffix. The pairs cover asset name,
 * unit, supplier, category, use status, use and management departments, user, store place,
 * in-store flag, origin method, purchase date, quantity and cost center. STATUS names the
 * billstatus field, while STATUS_NOT_GENERATED, STATUS_GENERATED and STATUS_CLOSED are the bill
 * status codes A, B and C.
 */
package kd.fi.fa.business.constants;

/**
 * Several Java names differ from their keys. APPLIER is appliantid and APPLY_ORG is applydept. The
 * department pair uses headusedept, the user pair headuseperson, the in-store pair isstoraged and
 * the cost center pair costcentrer, so code should use the constants rather than retype keys. The
 * entry key main_changebillentry equals FaChangeBill.KEY_MAIN_CHANGEBILL_ENTITY. This class
 * extends no base class, so it exposes only the keys declared in it.
 */
public class FaChangeApplyBill {
    /**
     * 变动申请单-map缓存
     */
    public static final String CHANGE_MAP_CACHE = "change_map_cache";


    /**
     * 实体名称
     */
    public static final String ENTITY_NAME = "fa_change_apply";


    /**
     * 变动类别
     */
    public static final String CHANGETYPE = "changetype";


    /**
     * 变动子项
     */
    public static final String CHANGEITEM = "changeitem";

    /**
     * 组织
     */
    public static final String ORG = "org";

    /**
     * 申请人
     */
    public static final String APPLIER = "appliantid";

    /**
     * 申请部门
     */
    public static final String APPLY_ORG = "applydept";

    /**
     * 单据状态
     */
    public static final String STATUS = "billstatus";

    /**
     * 业务状态
     */
    public static final String BIZSTATUS = "bizstatus";

    /**
     * 单据状态 未生成
     */
    public static final String STATUS_NOT_GENERATED = "A";

    /**
     * 单据状态 已生成
     */
    public static final String STATUS_GENERATED = "B";

    /**
     * 单据状态 已关闭
     */
    public static final String STATUS_CLOSED = "C";

    /**
     * 单据操作-工具栏
     */
    public static final String CHANGE_TOOLBAR = "main_change_toolbarap";

    /**
     * 单据操作--》增行
     */
    public static final String ADDROW = "main_add_row";

    /**
     * 变动单分录
     */
    public static final String ENTRY_ENTITY_NAME = "main_changebillentry";

    /**
     * 实物卡片
     */
    public static final String REALCARD = "realcard";

    /**
     * 变动前资产名称
     */
    public static final String BEFORE_ASSETNAME = "bef_assetname";
    /**
     * 变动后资产名称
     */
    public static final String AFTER_ASSETNAME = "aft_assetname";

    /**
     * 变动前计量单位
     */
    public static final String BEFORE_UNIT = "bef_unit";
    /**
     * 变动后计量单位
     */
    public static final String AFTER_UNIT = "aft_unit";

    /**
     * 变动前供应商
     */
    public static final String BEFORE_SUPPLIER = "bef_supplier";
    /**
     * 变动后供应商
     */
    public static final String AFTER_SUPPLIER = "aft_supplier";

    /**
     * 变动前资产类别
     */
    public static final String BEFORE_ASSETCATEGORY = "bef_assetcat";
    /**
     * 变动后资产类别
     */
    public static final String AFTER_ASSETCATEGORY = "aft_assetcat";

    /**
     * 变动前使用状态
     */
    public static final String BEFORE_USESTATUS = "bef_usestatus";
    /**
     * 变动后使用状态
     */
    public static final String AFTER_USESTATUS = "aft_usestatus";

    /**
     * 变动前使用部门
     */
    public static final String BEFORE_USERDEPT = "bef_headusedept";
    /**
     * 变动后使用部门
     */
    public static final String AFTER_USERDEPT = "aft_headusedept";

    /**
     * 变动前管理部门
     */
    public static final String BEFORE_MGTDEPT = "bef_mgtdept";
    /**
     * 变动后管理部门
     */
    public static final String AFTER_MGT_DEPT = "aft_mgtdept";

    /**
     * 变动前使用人
     */
    public static final String BEFORE_USEPERSON = "bef_headuseperson";
    /**
     * 变动后使用人
     */
    public static final String AFTER_USEPERSON = "aft_headuseperson";

    /**
     * 变动前存放地点
     */
    public static final String BEFORE_STOREPLACE = "bef_storeplace";
    /**
     * 变动后存放地点
     */
    public static final String AFTER_STOREPLACE = "aft_storeplace";

    /**
     * 变动前是否在库
     */
    public static final String BEFORE_ISSTOREAGED = "bef_isstoraged";
    /**
     * 变动后是否在库
     */
    public static final String AFTER_ISSTOREAGED = "aft_isstoraged";

    /**
     * 变动前资产来源方式
     */
    public static final String BEFORE_ORIGINMETHOD = "bef_originmethod";
    /**
     * 变动后资产来源方式
     */
    public static final String AFTER_ORIGINMETHOD = "aft_originmethod";


    /**
     * 变动前购置日期
     */
    public static final String BEFORE_ACCOUNTDATE = "bef_realaccountdate";
    /**
     * 变动后购置日期
     */
    public static final String AFTER_ACCOUNTDATE = "aft_realaccountdate";

    /**
     * 变动前资产数量
     */
    public static final String BEFORE_ASSETAMOUNT = "bef_assetamount";
    /**
     * 变动后资产数量
     */
    public static final String AFTER_ASSETAMOUNT = "aft_assetamount";


    /**
     * 变动前成本中心
     */
    public static final String BEFORE_COSTCENTER = "bef_costcentrer";
    /**
     * 变动后成本中心
     */
    public static final String AFTER_COSTCENTER = "aft_costcentrer";
}
