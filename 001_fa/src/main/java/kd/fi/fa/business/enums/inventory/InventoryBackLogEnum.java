package kd.fi.fa.business.enums.inventory;

/**
 * 盘点记录的盘点状态（inventorystate）与盘点方式（inventoryway）取值
 */
public class InventoryBackLogEnum {
    /** 盘点状态：已盘点 */
    public static final String A = "A";
    /** 盘点状态：未盘点 */
    public static final String B = "B";
    /** 盘点状态：已生成盘点差异 */
    public static final String C = "C";
    /** 盘点方式：手工确认 */
    public static final String D = "D";
}
