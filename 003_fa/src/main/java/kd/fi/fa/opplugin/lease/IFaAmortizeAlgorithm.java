/*
 * Implemented by classes that add settlement rows to a collection they hold.
 */
package kd.fi.fa.opplugin.lease;

/**
 * 摊销与计息方案：把结算行写入构造时给出的结算数据集合
 */
public interface IFaAmortizeAlgorithm {

    void generateSettleData();
}
