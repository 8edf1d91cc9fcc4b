/*
 * Adds the close-and-open-books entity key and its status, result-link, operator-name and
 * operation-time field keys to the keys inherited from FaAssetBook.
 */
package kd.fi.fa.business.constants;

public class FaCloseOpenBook extends FaAssetBook {

    public final static String ENTITY_NAME = "fa_closeopenbooks";

    /**
     * 资产账簿对象当前结账状态
     */
    public final static String CUR_CLOSE_STATUS = "curclosestatus";

    /**
     * 成功后可以链接到查询结果
     */
    public final static String LINK_TO_RESULT = "linktoresult";

    /**
     * 操作人名称
     */
    public final static String OPT_NAME = "optname";


    /**
     * 操作时间
     */
    public final static String OPT_DATETIME = "optdatetime";


}
