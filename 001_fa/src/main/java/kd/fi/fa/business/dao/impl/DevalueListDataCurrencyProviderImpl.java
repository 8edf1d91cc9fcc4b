package kd.fi.fa.business.dao.impl;

/**
 * 资产减值列表的本位币：与折旧汇总相同，按币种编码取币种。
 */
public class DevalueListDataCurrencyProviderImpl extends DepreSumListDataCurrencyProviderImpl {
}
