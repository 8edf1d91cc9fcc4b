/*
 * Holds the business status codes of the asset transfer bill; each constant carries the one-letter
 * code that is stored.
 */
package kd.fi.fa.business.constants;

/**
 * 资产调拨单
 */
public class FaAssetTranfer {

	public enum BizStatusEnum {

		/**
		 * 暂存
		 */
		TEMPORARY("A"),

		/**
		 * 已提交
		 */
		SUBMITTED("B"),

		/**
		 * 已签收
		 */
		SIGNED("C");

		private String value;

		private BizStatusEnum(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
