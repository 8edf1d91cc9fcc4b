package kd.fi.fa.business.enums;

/**
 * 折旧分摊明细重算时原明细的处理方式
 */
public enum SplitMode {
    /** 删除原明细，按当前卡片重新生成 */
    DETAILREPLACE,
    /** 汇总已生成凭证时保留原明细，追加冲销明细后再生成新明细；未生成凭证的同 DETAILREPLACE */
    DETAILADDREVERSE
}
