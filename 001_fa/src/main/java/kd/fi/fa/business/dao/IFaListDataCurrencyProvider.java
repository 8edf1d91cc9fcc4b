/*
 * Declares a single lookup that loads currencies by their codes and returns them in a map keyed by
 * code.
 */
package kd.fi.fa.business.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public interface IFaListDataCurrencyProvider {
	
	/**
	 * 根据币别编码查询对应的币别
	 * @param currencyNumbers 需要加载的币别编码
	 * @return 币别字典Key是币别编码
	 */
	@SdkDeprecated
	Map<String, DynamicObject> getCurrency(List<String> currencyNumbers);
}
