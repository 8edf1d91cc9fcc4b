package kd.fi.fa.business.enums.lease;

/**
 * 利息摊销方案 (system param interest_amortize_schema): the name is stored.
 */
public enum InterestAmortizeSchema {
    /** 按合同日折现率 */
    A,
    /** 按实际日利率 */
    B
}
