/*
 * Holds string keys for a page's controls and fields: a radio title and row index, inventory
 * scheme and task fields, an asset unit, an end date and a personal card entry.
 */
package kd.fi.fa.business.constants;

public class FapNewHome {

    /**
     * 单选框标题
     */
    public static final String TITLE = "title";

    /**
     * 盘点方案字段
     */
    public static final String INVENTSCHEME = "inventscheme";
    /**
     * 盘点任务字段
     */
    public static final String INVENTTASK = "inventtask";
    /**
     * 资产计量单位
     */
    public static final String ASSETUNIT = "assetunit";

    public static final String ENDDATE = "enddate";
    /**
     * 个人卡片子面板
     */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * 单选框索引
     */
    public static final String ROWINDEX = "rowindex";

}
