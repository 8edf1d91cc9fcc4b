/*
 * Declares the settlement steps, from input checks to saving rows, plus the rentSettle entry.
 */
package kd.fi.fa.opplugin.lease;

/**
 * 租金结算（摊销与计息）：检查输入、计算、检查结果、保存
 */
public interface IFaRentSettle {

    void beforeGenerate();

    void generateSettleData();

    void afterGenerate();

    void insertSettleData();

    void rentSettle();
}
