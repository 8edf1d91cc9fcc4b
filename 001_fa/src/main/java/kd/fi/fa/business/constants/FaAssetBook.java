/*
 * Defines the string keys of the asset book entity fa_assetbook, added to those inherited from
 * FaBase. They cover organization, base currency, period type and exchange table, main and group
 * book flags, start and current periods, and close status and sub-status. They also cover
 * depreciation settings such as system, category, method, use, residual rate, useful life and
 * policies, plus the entry-date check, the automatic close and open switches, and abandon time and
 * user. Most keys are lowercase, but PC_STATUS and PC_SUB_STATUS hold mixed-case pcStatus and
 * pcSubStatus, and ENABLE_PERIOD holds startperiod, so a Java name does not predict its key.
 */
package kd.fi.fa.business.constants;

/**
 * 资产台账 fa_assetbook
 *
 */
public class FaAssetBook extends FaBase {
	/**
	 * 实体名称
	 */
	public static final String ASSETBOOK_BILL = "fa_assetbook";

	/* ---------------头部信息--------------------- */

	/**
	 * 当前组织
	 */
	public static final String ORG = "org";

	/**
	 * 基准币别
	 */
	public static final String BASE_CURRENCY = "basecurrency";
	/**
	 * 期间类型
	 */
	public static final String PERIOD_TYPE = "periodtype";
	/**
	 * 汇率表
	 */
	public static final String EXCHANGE_TABLE = "exchangetable";

	/**
	 * 是否主账簿
	 */
	public static final String IS_MAINBOOK = "ismainbook";
	/**
	 * 启用期间
	 */
	public static final String ENABLE_PERIOD = "startperiod";

	/**
	 * 当前期间
	 */
	public static final String CURRENT_PERIOD = "curperiod";

	/**
	 * Holds the literal key mxcloseperiod; no other constant in this class shares that value.
	 */
	public static final String MXCLOSE_PERIOD = "mxcloseperiod";

	/**
	 * 结账状态
	 */
	public static final String PC_STATUS = "pcStatus";

	/**
	 * 结账子状态
	 */
	public static final String PC_SUB_STATUS = "pcSubStatus";

	/**
	 * 状态
	 */
	public static final String STATUS = "status";

	/**
	 * 是否集团账簿
	 */
	public static final String ISGROUPBOOK = "isgroupbook";

	/**
	 * 折旧系统分录
	 */
	public static final String DEPRE_SYS_ENTRY = "depresystementry";

	/**
	 * 资产类别
	 */
	public static final String ASSETCAT = "assetcat";

	/**
	 * 折旧方法
	 */
	public static final String DEPRE_METHOD = "depremethod";

	/**
	 * 折旧用途
	 */
	public static final String DEPRE_USE = "depreuse";

	/**
	 * 预计净残值率
	 */
	public static final String NET_RESIDUALVAL_RATE = "netresidualvalrate";

	/**
	 * 预计使用年限
	 */
	public static final String USE_YEAR = "useyear";

	/**
	 * 折旧政策
	 */
	public static final String DEPRE_POLICY = "deprepolicy";

	/**
	 * 减值政策
	 */
	public static final String DEC_POLICY = "decpolicy";

	/**
	 * 是否折旧可抵扣
	 */
	public static final String IS_ALLOW_DEDUCTION = "isallowdeduction";

	/**
	 * 折旧系统
	 */
	public static final String DEPRE_SYSTEM = "depresystem";
	/**
	 * 主ID
	 */
	public static final String MASTER_ID = "masterid";

	/**
	 * 是否校验入账日期
	 */
	public static final String ACCDATE_VALIDATE = "accdatevalidate";

	/**
	 * 是否自动运行期末结账
	 */
	public static final String AUTO_CLOSE = "autoclose";

	/**
	 * 是否自动开账
	 */
	public static final String AUTO_OPEN = "autoopen";

	/**
	 * 废弃时间
	 */
	public static final String ABANDON_TIME = "abandontime";

	/**
	 * 废弃人
	 */
	public static final String ABANDON_USER = "abandonuser";

}
