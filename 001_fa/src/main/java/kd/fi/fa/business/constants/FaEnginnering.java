/*
 * Holds the keys for the engineering bill: its entity key and header fields, the main asset entry,
 * an entry that adds assets through the bill, and an entry that changes assets the bill already
 * created, with before and change values for original value and residual value. A separate
 * purchase-bill entity key sits at the end. Values are exact field strings that sometimes differ
 * from the constant names, so callers must go by the value.
 */
package kd.fi.fa.business.constants;

public class FaEnginnering extends FaBill{

    //工程项目

    //实体

    public final static String ENTITYNAME="fa_engineeringbill";

    public final static String BILLNO="billno";

    public final static String ASSETUNIT = "assetunit";

    public final static String ORG="org";

    public final static String BUSINESSDATE="businessdate";

    public final static String BUILDWAY = "buildway";

    public final static String REMARK = "remark";

    //分录

    public final static String ASSETCAT = "assetcat";

    public final static String ASSETNAME = "assetname";

    public final static String UNIT = "unit";

    public final static String ASSETQTY = "assetqty";

    public final static String ASSETQTYCREATE = "assetqtycreate";

    public final static String MODEL = "model";

    public final static String STOREPLACE = "storeplace";

    public final static String USEDEPARTMENT = "usedepartment";

    public final static String BUSINESSTYPE = "businesstype";

    public final static String BASECURRENCY = "basecurrency";

    /**
     * Key of the main asset entry, one of three entry keys here along with ASSETSENTRYADD and
     * ASSETSENTRYCHANGE.
     */
    public final static String ASSETSENTRY = "assetsentry";

    public final static String SUPPLIER = "supplier";

    public final static String CONSTRACTAMOUNT = "constractamount";

    public final static String MATERIALAMOUNT = "materialamount";

    public final static String EQUIPMENTAMOUNT = "equipmentamount";

    public final static String OTHERAMOUNT = "otheramount";

    public final static String TOTALAMOUNT = "totalamount";

    public final static String ENTRYREMARK = "entryremark";

    //通过分录新增资产事项

    public final static String ASSETSENTRYADD = "assetsentryadd";

    /**
     * Maps to "dproject", while CHANGE_BDPROJECT maps to "change_bdproject"; match fields by these
     * values, not by the constant names.
     */
    public final static String BDPROJECT = "dproject";

    public final static String TARGET = "target";

    public final static String ORIGINALVAL = "originalval"; // 初次新增时的原值

    //修改的
    public final static String NEW_ASSETCAT = "new_assetcat";

    public final static String NEW_ASSETNAME = "new_assetname";

    public final static String NEW_UNIT = "new_unit";

    public final static String NEW_ASSETQTY = "new_assetqty";

    public final static String NEW_MODEL = "new_model";

    public final static String NEW_STOREPLACE = "new_storeplace";

    public final static String NEW_USEDEPARTMENT = "new_usedepartment";

    public final static String MGT_DEPT = "mgtdept"; // 管理部门

    public final static String ASSETSENTRYCHANGE = "assetsentrychange";

    /**
     * Maps to "addassetqtycreate", which has no new_ prefix, unlike the new_ keys above it.
     */
    public final static String NEW_ADDASSETQTYCREATE = "addassetqtycreate";

    public final static String CHANGE_BDPROJECT = "change_bdproject";

    public final static String REALCARDID="realcardid";

    public final static String CHANGE_TARGET = "change_target";

    public final static String CHANGE_UNIT = "change_unit";

    public final static String CHANGE_BILLNO = "change_billno";

    public final static String CHANGE_ASSETNAME = "change_assetname";

    /**
     * Before-change keys carry the bef_ prefix and their counterparts carry the change_ prefix,
     * for example bef_originalval and change_originalval.
     */
    public final static String BEF_ORIGINALVAL = "bef_originalval";

    public final static String BEF_PRERESIDUALVAL = "bef_preresidualval";

    public final static String CHANGE_ORIGINALVAL = "change_originalval";

    public final static String CHANGE_PRERESIDUALVAL = "change_preresidualval";

    public final static String REASON = "reason";

    public final static String ISADJUSTDEPRE = "isadjustdepre";

    /**
     * BIZDATE is distinct from BUSINESSDATE: the keys "bizdate" and "businessdate" address
     * different fields.
     */
    public final static String BIZDATE = "bizdate";

    public final static String REALID = "realid";

    public final static String FINCARDID = "fincardid";

    /**
     * Names another entity, "fa_purchasebill_iep", rather than a field of the engineering bill.
     */
    public final static String IEP_ENTITYNAME="fa_purchasebill_iep";

    public final static String PRODUCT_LINE="productline";
}
