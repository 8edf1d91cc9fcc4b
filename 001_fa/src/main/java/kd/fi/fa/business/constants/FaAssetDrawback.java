/*
 * Gathers the entity and field keys of the asset drawback bill: applicant and organization fields,
 * store place, reason, and signing details. It also covers status fields, the drawback entry with
 * its real card, amount and use status, and the store place entry. The inner enum supplies the
 * business status codes. FaBill, which this class extends, supplies any further keys. STOREPLACE
 * and STORE_PLACE differ only by an underscore in the Java name, but they hold different keys,
 * new_storeplace and store_place.
 */
package kd.fi.fa.business.constants;

public class FaAssetDrawback extends FaBill {
	/**
	 * 退库单实体名称
	 */
	public static final String ENTITY_NAME = "fa_asset_drawback";
	/**
	 * Second entity key: the drawback entity key with an _admin suffix.
	 */
	public static final String ENTITY_NAME_ADMIN = "fa_asset_drawback_admin";

	/**
	 * 申请日期
	 */
	public static final String APPLY_DATE = "applydate";

	/**
	 * 资产组织
	 */
	public static final String ASSET_ORG = "assetorg";
	/**
	 * 申请人
	 */
	public static final String APPLIER = "applier";
	/**
	 * 申请人所属组织
	 */
	public static final String APPLIER_ORG = "applierorg";
	/**
	 * 申请人所属部门
	 */
	public static final String APPLIER_DEPT = "applierdept";
	/**
	 * 申请人电话
	 */
	public static final String APPLIER_TELEPHONE = "appliertelephone";
	/**
	 * 经办人
	 */
	public static final String OPERATOR = "operator";

	// 新仓库
	public static final String STOREPLACE = "new_storeplace";

	/**
	 * 仓库
	 */
	public static final String STORE_PLACE = "store_place";
	/**
	 * 退库原因
	 */
	public static final String REASON = "reason";
	/**
	 * 签收人
	 */
	public static final String SIGNER = "signer";
	/**
	 * 签收日期
	 */
	public static final String SIGNING_DATE = "signingdate";

	/**
	 * 业务状态
	 */
	public static final String BIZSTATUS = "bizstatus";

	/**
	 * 单据状态
	 */
	public static final String BILLSTATUS = "billstatus";

	/**
	 * 退库单分录标识
	 */
	public static final String ASSET_DRAWBACK_ENTRY = "assetdrawbackentry";

	/**
	 * 退库分录实物卡片
	 */
	public static final String REAL_CARD = "realcard";

	/**
	 * 退库数量
	 */
	public static final String AMOUNT = "amount";

	/**
	 * 使用状态
	 */
	public static final String USE_STATUS = "usestatus";

	/**
	 * 仓位分录标识
	 */
	public static final String STOREPLACE_ENTRY = "storeplace_entry";

	public static final String COMMENT = "comment";

	// 业务来源类型字段名称
	public static final String BILL_SOURCETYPE = "sourcetype";

	/**
	 * Key picturefield, which does not follow from the constant's name.
	 */
	public static final String USERPICTURE = "picturefield";
	/**
	 * 仓管员
	 */
	public static final String STOREKEEPER = "storekeeper";

	/**
	 * 使用部门
	 */
	public static final String USE_DEPT = "usedept";

	/**
	 * Business status codes: A for temporary save, B for submitted, C for signed; getValue returns
	 * the letter.
	 */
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
