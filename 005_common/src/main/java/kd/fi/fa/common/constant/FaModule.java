package kd.fi.fa.common.constant;

/**
 * 固定资产模块
 */
public interface FaModule {

    /** 公共 **/
    public static final String COMMON = "fi-fa-common";

    /** 界面 **/
    public static final String FORMPLUGIN = "fi-fa-formplugin";

    /** 操作 **/
    public static final String OPPLUGIN = "fi-fa-opplugin";

    /** 前台业务服务 **/
    public static final String BUSINESS = "fi-fa-business";

    /** 报表 **/
    public static final String REPORT = "fi-fa-report";

    /** 后台业务服务**/
    public static final String MSERVICE = "fi-fa-mservice";
}
