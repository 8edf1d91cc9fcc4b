/*
 * Defines the keys of the lease change bill, covering the contract, the effective and amortization
 * dates, the before, after and backup contract references, and a push status with three
 * single-letter values.
 */
package kd.fi.fa.business.constants;

/**
 * 租赁变更单
 *
 */
public class FaLeaseChangeBill extends FaBill {
    /**
     * 单据名称
     */
    public static final String ENTITY_NAME = "fa_lease_change_bill";

    /**
     * 单据编号
     */
    public static final String BILL_NO = "billno";

    /**
     * 资产核算组织
     */
    public static final String ORG = "org";

    /**
     * 租赁合同
     */
    public static final String LEASE_CONTRACT = "leasecontract";

    /**
     * 变更生效日期
     */
    public static final String EFFECTIVE_DATE = "effectivedate";

    /**
     * 变更项（列表）
     */
    public static final String CHANGE_ITEMS = "changeitems";

    /**
     * 摊销日期
     */
    public static final String AMORTIZATION_DATE = "amortizationdate";

    /**
     * 摊销期间
     */
    public static final String AMORTIZATION_PERIOD = "amortizationperiod";

    /**
     * 备注
     */
    public static final String REMARK = "remark";

    /**
     * 变更前合同
     */
    public static final String BEF_CONTRACT = "befcontract";

    /**
     * 变更后合同
     */
    public static final String AFT_CONTRACT = "aftcontract";

    /**
     * 变更后合同.变更备份
     */
    public static final String CHANGE_BAK_CONTRACT = "changebakcontract";

    /**
     * 同步至资产卡片
     */
    public static final String PUSH_STATUS = "pushstatus";

    /**
     * PUSH_STATUS_A, PUSH_STATUS_B and PUSH_STATUS_C are values grouped with PUSH_STATUS, not
     * field keys, and any comparison against them must use the exact uppercase letters.
     */
    public static final String PUSH_STATUS_A = "A";


    public static final String PUSH_STATUS_B = "B";


    public static final String PUSH_STATUS_C = "C";

}
