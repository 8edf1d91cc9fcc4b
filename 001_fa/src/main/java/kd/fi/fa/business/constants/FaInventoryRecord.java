/*
 * Lists the field keys of the inventory record entity, covering asset identity, book and counted
 * quantities, the counting task and user, and states. BILLSTATE and BILLSTATUS are two distinct
 * keys, "billstate" and "billstatus", even though they share one description.
 */
package kd.fi.fa.business.constants;

public class FaInventoryRecord {

    /**
     * Entity key; the constants below are its fields.
     */
    public static final String ENTITYNAME = "fa_inventory_record";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 一物一码
     */
    public static final String BARCODE = "barcode";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 型号
     */
    public static final String MODEL = "model";
    /**
     * 账面数量
     */
    public static final String BOOKQUANTITY = "bookquantity";
    /**
     * 盘点数量
     */
    public static final String INVENTORYQUANTITY = "inventoryquantity";
    /**
     * 计量单位
     */
    public static final String UNIT = "unit";
    /**
     * 盈亏数量
     */
    public static final String DIFFERENCE = "difference";
    /**
     * 盘点人
     */
    public static final String INVENTORYUSER = "inventoryuser";
    /**
     * 盘点状态
     */
    public static final String INVENTORYSTATE = "inventorystate";
    /**
     * 盘点方式
     */
    public static final String INVENTORYWAY = "inventoryway";
    /**
     * 单据状态
     */
    public static final String BILLSTATE = "billstate";
    /**
     * 盘点时间
     */
    public static final String INVENTORYTIME = "inventorytime";
    /**
     * 原因
     */
    public static final String REASON =  "reason";
    // 盘存方案分录标识
    public static final String INVENTSCHEMEENTRY = "inventschemeentry";
    //盘点任务
    public static final String INVENTORYTASK = "inventorytask";
    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";

    /**
     * This is the only mixed-case key in the class, "realCard"; because String.equals is
     * case-sensitive, it does not match the "realcard" used by FaFinCard and FaClearBill.
     */
    public static final String REALCARD = "realCard";

    public static final String HEADUSEPERSON = "headuseperson";//使用人

}
