/*
 * Field access abstraction that FinCardCalc reads and writes through. getDynamicObject exposes the
 * underlying entity for direct reads.
 */
package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 切换单据公共接口
*/
public interface IObjWrapper {
	@SdkDeprecated
	public void setValue(String prop,Object val);
	@SdkDeprecated
	public Object getValue(String prop);

	DynamicObject getDynamicObject();
}
