/*
 * Collects the string keys by which other code reads and writes the asset split bill. They cover
 * the entity keys, two toolbar button keys, the header fields and their coded option values, and
 * the fields of two entries: one for the card before the split (assetsplitentry, mostly bef_ keys)
 * and one for each card after it (subassetsplitentry, mostly aft_ keys). Every member is a public
 * static final String, so the class keeps no state and needs no call order. Lookups match on the
 * string value, so changing a value affects every caller that uses it, while renaming a Java
 * constant leaves the key itself unchanged.
 */
package kd.fi.fa.business.constants;

/**
 * Extends FaBiz, so any static constants declared there can also be reached through this class,
 * and a field here with the same name would hide the inherited one for code that names this class.
 * The coded values below reuse letters: SPLIT_TYPE_A and BIZ_TYPE_PART_SPLIT are both "A", and
 * SPLIT_TYPE_B and BIZ_TYPE_ALL_SPLIT are both "B". A stored letter alone therefore does not tell
 * which option was chosen; it has to be read together with the field it came from, splittype or
 * biztype.
 */
public class FaSplitCardBill extends FaBiz {
    // 原卡拆分类单据类型
    public static final String ENTITYNAME = "fa_assetsplitbill";
    /**
     * A second entity key beside ENTITYNAME, sharing its fa_ prefix, which none of the field keys
     * in this class carry. Code must refer to it by the name ENTITYNAME_SPLITSECLE as written,
     * while the value it yields is fa_splitscale.
     */
    public static final String ENTITYNAME_SPLITSECLE = "fa_splitscale";
    /**
     * 【均分拆分原卡行】按钮
     */
    public static final String BTN_AVG_SPLIT = "avg_split";

    /**
     * 【按比例拆分原卡行】按钮
     */
    public static final String BTN_SCALE_SPLIT = "scale_split";

    /**
     * 拆分单编号
     */
    public static final String BILLNO = "billno";
    /**
     * 拆分组织
     */
    public static final String ORG = "org";
    /**
     * 要拆分的固定资产卡片
     */
    public static final String SPLIT_REALCARD = "split_realcard";
    /**
     * 拆分日期
     */
    public static final String SPLITDATE = "splitdate";
    /**
     * 拆分期间
     */
    public static final String SPLITPERIOD = "splitperiod";
    /**
     * 申请人
     */
    public static final String APPLIANT = "appliant";
    /**
     * 拆分数量
     */
    public static final String SPLITQTY = "splitqty";
    /**
     * 拆分类型
     */
    public static final String SPLITTYPE = "splittype";
    /**
     * 均分
     */
    public static final String SPLIT_TYPE_A = "A";
    /**
     * 按比例
     */
    public static final String SPLIT_TYPE_B = "B";
    /**
     * 保留原卡行比例
     */
    public static final String SPLITRATE = "splitrate";

    /**
     * 业务类型
     */
    public static final String BIZ_TYPE = "biztype";

    /**
     * 部分拆分
     */
    public static final String BIZ_TYPE_PART_SPLIT = "A";
    /**
     * 全部拆分
     */
    public static final String BIZ_TYPE_ALL_SPLIT = "B";

    /**
     * 是否均分
     */
    public static final String IS_AVG_SPLIT = "isavgsplit";

    /**
     * 是否自动进位
     */
    public static final String IS_AUTO_CARRY = "isautocarry";

    /**
     * 是否需要手工填写条码
     */
    public static final String IS_MANUAL_CODE = "ismanualcode";

    /**
     * 凭证标记
     */
    public static final String VOUCHER_FLAG = "voucherflag";

    /**
     * 备注
     */
    public static final String REMARK = "remark";

    /**
     * 拆分前信息分录
     */
    public static final String BEF_SPLITENTRY = "assetsplitentry";
    /**
     * 原实物卡片
     */
    public static final String BEF_REALCARD = "realcard";
    /**
     * 核算维度
     */
    public static final String BEF_DEPREUSE = "bef_depreuse";
    /**
     * 原实物卡片主键
     */
    public static final String BEF_REAL_CARD_MASTERID = "realcardmasterid";
    /**
     * 原卡-单位
     */
    public static final String BEF_UNIT = "bef_unit";
    /**
     * 原卡-资产数量
     */
    public static final String BEF_ASSETAMOUNT = "bef_assetamount";
    /**
     * 原卡-原始卡片
     */
    public static final String BEF_FINCARD = "bef_fincard";
    /**
     * 原卡-本位币
     */
    public static final String BEF_BASECURRENCY = "bef_basecurrency";
    /**
     * 原卡-原值(本币)
     */
    public static final String BEF_ORIGINALVAL = "bef_originalval";
    /**
     * 原卡-累计折旧(本币)
     */
    public static final String BEF_ACCUMDEPRE = "bef_accumdepre";
    /**
     * 原卡-累计年折旧(本币)
     */
    public static final String BEF_ADDUPYYEARDEPRE = "bef_addupyeardepre";
    /**
     * 原卡-累计减值准备(本币)
     */
    public static final String BEF_DECVAL = "bef_decval";
    /**
     * 原卡-预留净残值(本币)
     */
    public static final String BEF_PRERESIDUALVAL = "bef_preresidualval";
    /**
     * 原卡-净值(本币)
     */
    public static final String BEF_NETWORTH = "bef_networth";
    /**
     * 原卡-固定资产净额(本币)
     */
    public static final String BEF_NETAMOUNT = "bef_netamount";
    /**
     * 原卡-固定资产原值(原币)
     */
    public static final String BEF_ORIGINALAMOUNT = "bef_originalamount";
    /**
     * 原卡-是否含税
     */
    public static final String BEF_INCOMETAX = "bef_incometax";
    /**
     * 原卡-本月原值调整(本币)
     */
    public static final String BEF_MONTHORIGVALCHG = "bef_monthorigvalchg";
    /**
     * 原卡-本年原值调整(本币)
     */
    public static final String BEF_YEARORIGVALCHG = "bef_yearorigvalchg";
    /**
     * 原卡-本月折旧(本币)
     */
    public static final String BEF_MONTHDEPRE = "bef_monthdepre";
    /**
     * 原卡-本月折旧调整(本币)
     */
    public static final String BEF_MONTHDEPRECHG = "bef_monthdeprechg";
    /**
     * 原卡-局部清理累计折旧(本币)
     */
    public static final String BEF_PARTCLEARDEPRE = "bef_partcleardepre";
    /**
     * 原卡-原实物卡片备份
     */
    public static final String BEF_BAKREALCARD = "bef_bakrealcard";
    /**
     *原卡-原始卡片备份
     */
    public static final String BEF_BAKFINCARD = "bef_bakfincard";
    /**
     *原卡-折旧变更方式
     */
    public static final String BEF_CHANGE_MODE = "bef_changemode";

    /**
     * 拆分后信息分录
     */
    public static final String AFT_SPLITENTRY = "subassetsplitentry";
    /**
     * 拆分后信息分录生成的实物卡片单据编号
     */
    public static final String AFT_CARDBILLNO = "aft_cardbillno";
    /**
     * 拆分后信息分录生成的实物卡片编码
     */
    public static final String AFT_CARDNUMBER = "aft_cardnumber";
    /**
     * 拆分后信息分录生成的实物卡片
     */
    public static final String AFT_REALCARD = "aft_realcard";
    /**
     * 拆分后信息分录生成的资产名称
     */
    public static final String AFT_ASSETNAME = "aft_assetname";
    /**
     *  新卡-单位
     */
    public static final String AFT_UNIT = "aft_unit";
    /**
     *  新卡-资产数量
     */
    public static final String AFT_ASSETAMOUNT = "aft_assetamount";
    /**
     *  新卡-原始卡片
     */
    public static final String AFT_FINCARD = "aft_fincard";
    /**
     *  新卡-本位币
     */
    public static final String AFT_BASECURRENCY = "aft_basecurrency";
    /**
     *  新卡-原值(本币)
     */
    public static final String AFT_ORIGINALVAL = "aft_originalval";
    /**
     *  新卡-累计折旧(本币)
     */
    public static final String AFT_ACCUMDEPRE = "aft_accumdepre";
    /**
     *  新卡-累计年折旧(本币)
     */
    public static final String AFT_ADDUPYYEARDEPRE = "aft_addupyeardepre";
    /**
     *  新卡-累计减值准备(本币)
     */
    public static final String AFT_DECVAL = "aft_decval";
    /**
     * 新卡-预留净残值(本币)
     */
    public static final String AFT_PRERESIDUALVAL = "aft_preresidualval";
    /**
     * 原卡-经营期
     */
    public static final String BEFORE_PERIOD = "beforeperiod";
    /**
     *  新卡-净值(本币)
     */
    public static final String AFT_NETWORTH = "aft_networth";
    /**
     *  新卡-固定资产净额(本币)
     */
    public static final String AFT_NETAMOUNT = "aft_netamount";
    /**
     *  新卡-固定资产原值(原币)
     */
    public static final String AFT_ORIGINALAMOUNT = "aft_originalamount";
    /**
     *  新卡-是否含税
     */
    public static final String AFT_INCOMETAX = "aft_incometax";
    /**
     *  新卡-本月原值调整(本币)
     */
    public static final String AFT_MONTHORIGVALCHG = "aft_monthorigvalchg";
    /**
     *  新卡-本年原值调整(本币)
     */
    public static final String AFT_YEARORIGVALCHG = "aft_yearorigvalchg";
    /**
     *  新卡-本月折旧额(本币)
     */
    public static final String AFT_MONTHDEPRE = "aft_monthdepre";
    /**
     *  新卡-本月折旧调整额(本币)
     */
    public static final String AFT_MONTHDEPRECHG = "aft_monthdeprechg";
    /**
     *  新卡-清理累计折旧
     */
    public static final String AFT_PARTCLEARDEPRE = "aft_partcleardepre";
    /**
     * 新卡号
     */
    public static final String INDEX = "index";

    /**
     * 新卡-资产计量单位
     */
    public static final String AFT_ASSET_UNIT = "aft_assetunit";
    /**
     * 新卡-所属组织
     */
    public static final String AFT_ORG = "aft_org";
    /**
     * 拆分后实物卡片是否源卡
     */
    public static final String IS_SOURCE_CARD = "issourcecard";
    /**
     * 新卡核算维度
     */
    public static final String AFT_DEPREUSE = "aft_depreuse";
    /**
     * 新卡类别
     */
    public static final String AFT_ASSETCAT = "aft_assetcat";
    /**
     * 新卡备注
     */
    public static final String AFT_REMARK = "aft_remark";
    /**
     * 条码
     */
    public static final String AFT_BAR_CODE = "aft_barcode";
    /**
     * 图片字段
     */
    public static final String AFT_PICTURE_FIELD = "aft_picturefield";
    /**
     * 实物入账日期
     */
    public static final String AFT_REAL_ACCOUNT_DATE = "aft_realaccountdate";
    /**
     * 型号
     */
    public static final String AFT_MODEL = "aft_model";
    /**
     * 来源
     */
    public static final String AFT_ORIGIN_METHOD = "aft_originmethod";
    /**
     * 供应商
     */
    public static final String AFT_SUPPLIER = "aft_supplier";
    /**
     * 存放地点
     */
    public static final String AFT_STORE_PLACE = "aft_storeplace";
    /**
     * 使用状态
     */
    public static final String AFT_USE_STATUS = "aft_usestatus";
    /**
     * 责任人
     */
    public static final String AFT_HEAD_USE_PERSON = "aft_headuseperson";
    /**
     * 责任部门
     */
    public static final String AFT_HEAD_USE_DEPT = "aft_headusedept";
    /**
     * 管理部门
     */
    public static final String AFT_MGT_DEPT = "aft_mgtdept";
    /**
     * 成本中心
     */
    public static final String AFT_COST_CENTER = "aft_costcentrer";
    /**
     * 产品线
     */
    public static final String AFT_PRODUCT_LINE = "aft_productline";
    /**
     * 是否设施
     */
    public static final String AFT_IS_FACILITY = "aft_isfacility";
    /**
     * 是否入库
     */
    public static final String AFT_IS_STORAGED = "aft_isstoraged";
    /**
     * 财务入账日期
     */
    public static final String AFT_FIN_ACCOUNT_DATE = "aft_finaccountdate";
    /**
     * 折旧方法
     */
    public static final String AFT_DEPRE_METHOD = "aft_depremethod";
    /**
     * 预计使用量
     */
    public static final String AFT_PRE_USING_AMOUNT = "aft_preusingamount";
    /**
     * 已计提工作量
     */
    public static final String AFT_DEPRED_AMOUNT = "aft_depredamount";
    /**
     * 币别
     */
    public static final String AFT_CURRENCY = "aft_currency";
    /**
     * 汇率
     */
    public static final String AFT_CURRENCY_RATE = "aft_currencyrate";
    /**
     * 月度累计折旧调整
     */
    public static final String AFT_MONTH_ACCUM_DEPRE_CHG = "aft_monthaccumdeprechg";
    /**
     * 工作量单位
     */
    public static final String AFT_WORKLOAD_UNIT = "aft_workloadunit";

    /**
     * 拆分卡片引导
     */
    public static final String FA_SPLIT_CARD_GUIDE = "fa_splitcardguide";

    /**
     * This key and the next two follow FA_SPLIT_CARD_GUIDE and have neither a bef_ nor an aft_
     * prefix, so nothing in their values ties them to either entry.
     */
    public static final String ENABLE_DEP = "enabledep";
    /**
     * Differs from ENABLE_DEP only by the decval part, the same word the bef_decval and aft_decval
     * fields carry. Keep the two values distinct, because two constants with one value would point
     * any lookup by key at the same field.
     */
    public static final String ENABLE_DEC_VAL = "enabledecval";
    /**
     * The last key in the class, closeguide, shares the guide word with FA_SPLIT_CARD_GUIDE
     * (fa_splitcardguide) but not its fa_ prefix, so the two are separate strings and one cannot
     * stand in for the other.
     */
    public static final String CLOSE_GUIDE = "closeguide";
}
