/*
 * Holds the names of fixed-asset bill parameters, with no default values. They cover data
 * migration and thread pool switches, split bill and current-period options, change bill
 * generation and list range, upgrade data handling, a by-day depreciation switch for non-lease
 * cards, and depreciation forecast display options.
 */
package kd.fi.fa.business.constants;

/**
 * Keys mix camelCase, dotted lowercase and upper case, as in NO_LEASE_CARD_WITH_DAY_DEPRE, so a
 * new or changed key must be copied exactly.
 */
public class FaBillParamConstants {

    /**
     * 启用异构系统数据迁移-连接实现类-云服务
     */
    public static final String ENABLE_HETEROGENEOUS_SYS_DATA_MIGRATE_CONNECTION_IMPL_SERVICE_CLOUD = "enableHeterogeneousSysDataMigrateConnectionImplServiceCloud";

    /**
     * 启动平台异步线程池
     */
    public static final String ENABLE_PLATFORM_THREAD_POOL = "enableplatformthreadpool";

    /**
     * 拆分单允许选择非当前期间
     */
    public static final String SPLIT_CURRENTPERIOD_ENABLE = "split.currentperiod.enable";

    /**
     * 当前期间业务提示方式
     */
    public static final String CURPERIOD_BIZ_PROMPTING_MODE = "currentperiod.biz.prompting.mode";

    /**
     * BOTP生成变更单参数
     */
    public static final String GEN_CHANGE_BILL_FOR_BOTP = "genChangeBillForBOTP";

    /**
     * 变动类型明细升级数据处理
     */
    public static final String UPGRADE_BUSY_CHG_TYPEDETAIL = "fa_upgrade_busy_chg_typedetail";

    /**
     * 折旧预测折旧结束时是否显示最后一期数据
     */
    public static final String DEPREFORECAST_DEPREEND_SHOWLASTDATA = "depreforecast.depreend.showlastdata";

    /**
     * 非租赁卡片按天折旧参数
     */
    public static final String NO_LEASE_CARD_WITH_DAY_DEPRE = "NO_LEASE_CARD_WITH_DAY_DEPRE";

    /**
     * 折旧预测是否显示零值
     */
    public static final String DEPREFORECAST_ZERO_SHOW = "depreforecast.zero.show";

    /**
     * 变更单列表查询默认范围
     */
    public static final String CHANGEBILL_LIST_DEFAULT_RANGE = "changebill.list.default.range";

    /**
     * 折旧预测是否显示工作量
     */
    public static final String DEPREFORECAST_SHOW_WORKLOAD = "depreforecast.show.workload";
}
