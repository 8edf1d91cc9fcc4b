/*
 * Provides the keys of the financial asset card: its entity and a base-data entity, value and
 * depreciation fields, period fields, entry tabs for depreciation, change, clear and dispatch
 * records, and the ids of related bills. Several constants are aliases for one key; for example,
 * MONTH_WORK_LOAD and ADDITIONAL_DEPRE_AMOUNT both map to "addidepreamount", so a read through
 * either name sees the same field. The class extends FaBill, so inherited keys are reachable here
 * as well.
 */
package kd.fi.fa.business.constants;

public class FaFinCard extends FaBill {
    /**
     * Card entity key; BASEDATA_ENTITYNAME below names a different entity.
     */
    public final static String ENTITYNAME = "fa_card_fin";
    /**
     * 临时表使用的基础信息实体
     */
    public final static String BASEDATA_ENTITYNAME = "fa_card_fin_base";

    /**
     * 已计提月份
     */
    public final static String ACCUM_DEPRE = "accumdepre";

    // 累计使用年数
    public final static String ADDUPYEARDEPRE = "addupyeardepre";

    /**
     * 资产名称
     */
    public final static String ASSET_NAME = "assetname";

    public final static String ORG = "org";
    public final static String ASSETUNIT = "assetunit";
    /**
     * ORIGINAL_VAL ("originalval") and ORIGINAL_AMOUNT ("originalamount") are different fields and
     * must not be swapped.
     */
    public final static String ORIGINAL_VAL = "originalval";
    public final static String CURRENCY = "currency";
    public final static String BASE_CURRENCY = "basecurrency";
    /**
     * This is also the value of ACCUM_WORKLOAD, so the same field is read or written through
     * either name, and setting it through one name changes what the other returns.
     */
    public final static String DEPRED_AMOUNT = "depredamount";

    /**
     * 折旧方法
     */
    public final static String DEPRE_METHOD = "depremethod";

    public static final String DEPRE_DEPT = "depredept";

    public final static String ASSET_BOOK = "assetbook";

    public static final String NUMBER="number";

    public final static String CURRENCY_RATE="currencyrate";

    public final static String FIN_ACCOUNT_DATE= "finaccountdate";//入账日期

    public final static String DEC_VAL= "decval";//减值

    public final static String INCOME_TAX= "incometax";//所得税

    public final static String ISFACILITY= "isfacility";//是否设施

    /**
     * NET_AMOUNT and NET_WORTH are two separate keys on the same card, "netamount" and "networth".
     */
    public final static String NET_AMOUNT= "netamount";//净额
    public final static String NET_WORTH= "networth"; //净值

    public final static String ORIGINAL_AMOUNT = "originalamount";//账套金额

    public final static String OWNER_COMPANY = "ownercompany";//所属公司

    /**
     * PERIOD, CLEAR_PERIOD, BIZ_PERIOD and END_PERIOD are four distinct period fields.
     */
    public final static String PERIOD="period";

    public final static String CLEAR_PERIOD="clearperiod";

    /**
     * Shared with PRETOTAL_WORKLOAD: both map to "preusingamount", so the two names address one
     * field.
     */
    public final static String PRE_USING_AMOUNT="preusingamount";

    public final static  String PRE_RESIDUAL_VAL="preresidualval";//预计残值

    public final static String NETRESIDUALVAL_RATE="netresidualvalrate";//净残值率

    public final static String PUR_ACCUM_DEPRE="puraccumdepre";//采购单据生成的卡片的累计工作量

    public final static  String PUR_ORIGINAL_VAL="puroriginalval";//采购单据生成的卡片的预计总工作量

    /**
     * REAL_CARD and REAL_CARD_MASTERID address two fields, and FaClearBill uses the same two
     * strings.
     */
    public final static String REAL_CARD="realcard";

    public final static String REAL_CARD_MASTERID="realcardmasterid";

    public final static String ISNEEDDEPRE = "isneeddepre";

    public final static String BISSINESS_RECORD_TAB = "flex_bissinessrecord";

    /**
     * The tab keys name entries on the card, distinct from the bill entity keys; for example, the
     * change tab is "entrychangebill".
     */
    public final static String DEPRE_TAB = "depre_entry";//折旧分录

    public final static String CHANGE_TAB = "entrychangebill";//变动单

    public final static String CLEAR_TAB = "entryclearbill";//清理单

    public final static String DISPATCH_TAB = "dispatch_entry";//调拨单

    public final static String BIZ_PERIOD="bizperiod";

    public final static String END_PERIOD="endperiod";

    public final static String ASSET_CAT="assetcat";

    public final static String ISDYNAMIC="isdynamic";

    /**
     * Holds "fa", not a field key.
     */
    public final static String APPID="fa";

    public final static String FID="fid";

    /**
     * 本月折旧
     */
    public final static String MONTH_DEPRE = "monthdepre";

    /**
     * 本次累计已折旧
     */
    public final static String HIS_ADD_DEPRE_AMT = "hisadddepreamt";

    /**
     * 当期折旧
     */
    public final static String CUR_MONTH_DEPRE = "curmonthdepre";

    /**
     * 重启累计折旧
     */
    public final static String RESTART_ADDED_DEPRE = "restartaddeddepre";


    /**
     * 本月原值变动
     */
    public final static String CUR_VAL_CHG = "monthorigvalchg";

    /**
     * 本月折旧变动
     */
    public final static String CUR_DEPRE_CHG = "monthdeprechg";

    /**
     * 当年变动
     */
    public final static String YEAR_VAL_CHG = "yearorigvalchg";

    /**
     * 本月累计折旧变动
     */
    public final static String CUR_ACCUM_DEPRE_CHG = "monthaccumdeprechg";

    /**
     * 月折旧率
     */
    public final static String MONTH_DEPRERATE = "monthdeprerate";

    /**
     * 凭证名称：凭证id-凭证期间
     */
    public final static String HAS_VOUHER = "hasvoucher";

    /**
     * 资产折旧用途码表
     */
    public final static String DEPREUSE = "depreuse";

    /**
     * 追加折旧
     */
    public final static String ADDITIONAL_DEPRE_AMOUNT = "addidepreamount";

    /**
     * 折旧方法重启-重启折旧额
     */
    public final static String RESTART_DEPRE_AMOUNT = "restartdepreamount";

    //拆分单id
    public final static String SPLIT_BILL="spli_billid";

    //拆分后生成的固定资产卡片
    public final static String SPLIT_AFTER_CARD="spli_afterid";

    //变动单id
    public final static String CHANGE_BILL_ID="changebillid";

    //清理单id
    public final static String CLEAR_BILL_ID="clearbillid";

    //调拨单id
    public final static String DISPATCH_BILL_ID="dispatchbillid";

    //减值单id
    public final static String DEVALUE_ID="devalueid";

    //折旧调整单id
    public final static String DEPRE_ADJUST_ID="depreadjustid";

    // 合并单id
    public final static String MERGE_BILL_ID="mergebillid";

    //工作量单位
    public final static String WORKLOAD_UNIT="workloadunit";

    //工作量法每期工作量
    public final static String MONTH_WORK_LOAD="addidepreamount";

    //累计已使用工作量
    public final static String PRETOTAL_WORKLOAD="preusingamount";

    //折旧方法重启-重启累计工作量
    public final static String ACCUM_WORKLOAD="depredamount";

    public final static String ORIGINALDATA="originaldata";//基准货币原币汇率

    public final static String CURDEPRORIGINALVAL = "curdeproriginalval"/*当期折旧原值*/;

    public final static String CLEAR_SOURCEBILL = "clearsourcebill";

    //业务状态
    public final static String BIZSTATUS = "bizstatus";

    /**
     * Uses the same string, "sourcetype", as FaExemptRecords.SOURCE_TYPE, although the two belong
     * to different entities.
     */
    public final static String SOURCE_TYPE = "sourcetype";

    //租赁负债原值
    public final static String LEASE_DEBT_ORIGIN="leasedebtorigin";
    //租赁负债本期初余额
    public final static String LEASE_DEBT_PRESENT="leasedebtpresent";
    //未确认融资费用
    public final static String NO_CONFIRM_FINAN_COST="noconfirmfincost";

    /**
     * 合同信息
     */
    public static final String CONTRACT_INFO = "contract_info";

    // 计算用预计残值
    public final static String CAL_PRE_RESIDUAL_VAL = "calpreresidualval";
}
