package kd.fi.fa.business.constants;

/**
 * 资产处置单常量
 */
public class FaDisposal {
    /** 实体标识 */
    public static final String ENTITYNAME = "fa_disposal";
}
