/*
 * Lists the keys of two dispatch entities, "fa_dispatch" and "fa_dispatch_in", together with
 * header fields, the dispatch entry, receiving-side fields and the asset value fields. No constant
 * ties a field key to one of the two entities, so callers must pair each key with the entity they
 * load.
 */
package kd.fi.fa.business.constants;

public class FaDispatchBill extends FaBiz {
    public final static String ENTITYNAME = "fa_dispatch";

    public final static String ENTITYNAME_IN = "fa_dispatch_in";

    public final static String DISPATCH_ENTRY = "dispatchentry";

    public final static String ORG = "org";

    public final static String ASSETUNIT = "assetunit";

    public final static String REMARK = "remark";

    public final static String CHANGEMODE = "changemode";

    public final static String DISPATCH_QTY = "dispatchqty";

    public final static String DISPATCH_FARE = "dispatchfare";

    public final static String DISPATCH_DATE = "dispatchdate";

    public final static String APPLIANT = "appliant";

    public final static String OUTUSER = "outuser";

    public final static String INORG = "inorg";

    public final static String INASSETUNIT = "inassetunit";

    public final static String CURRENCY = "currency";

    public final static String CURRENCYRATE = "currencyrate";

    /**
     * Maps to "measurement", whereas FaClearBill.UNIT maps to "measureunit", so the two UNIT
     * constants are not interchangeable.
     */
    public final static String UNIT = "measurement";

    public final static String IN_ASSETS_USER = "inassetsuser";

    public final static String IN_USE_DEPT = "inusedept";

    public final static String IN_MGT_DEPT = "inmgtdept";

    public final static String IN_COST_CENTER = "incostcentrer";

    public final static String DISPATCHTYPE = "dispatchtype";//调拨类型

    public final static String EVALUATE = "evaluate";//是否需要评估

    public final static String DETAILCURRENCY = "detailcurrency";//明细币别

    public final static String INSTOREPLACE = "instoreplace";

    public final static String INUSESTATUS = "inusestatus";

    /**
     * These value keys reuse the FaFinCard strings where one exists: originalval, networth,
     * netamount, decval and preresidualval all match, but totaldepre has no FaFinCard counterpart.
     */
    public final static String ORIGINAL_VAL = "originalval";//原值

    public final static String TOTAL_DEPRE = "totaldepre";//累计折旧

    public final static String NET_WORTH = "networth";//净值

    public final static String NET_AMOUNT = "netamount";//净额

    public final static String DEC_VAL = "decval";//减值

    public final static String PRE_RESIDUAL_VAL = "preresidualval";//预计净残值
}
