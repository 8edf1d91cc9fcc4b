/*
 * Defines the entity key and the header and entry field keys of the lease-liability
 * interest-exemption record. It also holds camel-case keys, which are kept apart from the
 * lowercase field keys.
 */
package kd.fi.fa.business.constants;

/**
 * 租赁负债期初免息记录
 */
public class FaExemptRecords {
    /**
     * The entity key is the string "fa_leaseliabpay_mdy", so lookups must use this value, not the
     * class name.
     */
    public static final String ENTITY_NAME = "fa_leaseliabpay_mdy";

    public static final String CURRENCY = "currency";

    public static final String LEASE_CONTRACT = "leasecontract";

    public static final String INTEREST_DETAIL_ID = "interestdetailid";

    public static final String ENTRY_ENTITY = "entryentity";

    public static final String SEQ = "seq";

    public static final String DATE = "date";

    public static final String LEASE_LIAB_PAY = "leaseliabpay";

    public static final String LEASE_LIAB_PAY_AFTER = "leaseliabpayafter";

    public static final String AMORTIZATION_PERIOD = "amortizationperiod";

    // 来源类型
    public static final String SOURCE_TYPE = "sourcetype";

    // 修改人
    public static final String MODIFIER= "modifier";

    // 修改时间
    public static final String MODIFY_TIME = "modifytime";

    // 租赁摊销单期初摊销插件生成的明细时，当期还款金额作为备份字段，供未来的清理使用
    public static final String INTEREST_DETAIL_E_ID = "interestdetaileid";

    /**
     * Holds "interestDetailId", which differs only in case from INTEREST_DETAIL_ID
     * ("interestdetailid"); String.equals is case-sensitive, so the two never match each other.
     */
    public static final String FA_INTEREST_DETAIL_ID_KEY = "interestDetailId";

    public static final String LEASE_CONTRACT_ID_KEY = "leaseContractId";

    public static final String LATEST_DATA_INTEREST_DETAIL_ENTRYIDS_KEY = "latestDataInterestDetailEntryIds";

    public static final String AMORTIZATION_PERIOD_ID_KEY = "amortizationPeriodId";

    public static final String LEASE_LIAB_PAY_AFTER_CACHE_KEY = "leaseLiabPayAfterCache";

}
