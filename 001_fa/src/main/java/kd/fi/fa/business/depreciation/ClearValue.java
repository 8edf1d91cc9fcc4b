/*
 * Carries a card's values captured on one clear bill entry, keyed by that entry and the card's
 * master id. It consists of plain getters and setters plus a toString for reading the values.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

/**
 * 清理参数：清理单分录上清理时点的卡片值（原值、累计折旧、减值准备、预计净残值、已折旧期间数），
 * 重启时按它重新计算折旧。
 */
public class ClearValue {

  /**
   * The two keys are null until set, unlike the amounts below.
   */
  private Long clearBillEntryPk;
  private Long realCardMasterId;
  /**
   * The amounts start at zero rather than null, so an amount never set reads as zero in arithmetic
   * and in toString.
   */
  private BigDecimal clearAssetvalue = BigDecimal.ZERO;
  private BigDecimal clearAddupdepre = BigDecimal.ZERO;
  private BigDecimal clearDecval = BigDecimal.ZERO;
  private BigDecimal clearPreresidualval = BigDecimal.ZERO;
  private BigDecimal clearDepredAmount = BigDecimal.ZERO;

  public Long getClearBillEntryPk() {
    return clearBillEntryPk;
  }

  public void setClearBillEntryPk(Long clearBillEntryPk) {
    this.clearBillEntryPk = clearBillEntryPk;
  }

  public Long getRealCardMasterId() {
    return realCardMasterId;
  }

  public void setRealCardMasterId(Long realCardMasterId) {
    this.realCardMasterId = realCardMasterId;
  }

  public BigDecimal getClearAssetvalue() {
    return clearAssetvalue;
  }

  public void setClearAssetvalue(BigDecimal clearAssetvalue) {
    this.clearAssetvalue = clearAssetvalue;
  }

  public BigDecimal getClearAddupdepre() {
    return clearAddupdepre;
  }

  public void setClearAddupdepre(BigDecimal clearAddupdepre) {
    this.clearAddupdepre = clearAddupdepre;
  }

  public BigDecimal getClearDecval() {
    return clearDecval;
  }

  public void setClearDecval(BigDecimal clearDecval) {
    this.clearDecval = clearDecval;
  }

  public BigDecimal getClearPreresidualval() {
    return clearPreresidualval;
  }

  public void setClearPreresidualval(BigDecimal clearPreresidualval) {
    this.clearPreresidualval = clearPreresidualval;
  }

  public BigDecimal getClearDepredAmount() {
    return clearDepredAmount;
  }

  public void setClearDepredAmount(BigDecimal clearDepredAmount) {
    this.clearDepredAmount = clearDepredAmount;
  }

  @Override
  public String toString() {
    // Prints all seven fields in declaration order, including null keys.
    return "ClearValue{clearBillEntryPk=" + clearBillEntryPk + ", realCardMasterId=" + realCardMasterId
        + ", clearAssetvalue=" + clearAssetvalue + ", clearAddupdepre=" + clearAddupdepre + ", clearDecval="
        + clearDecval + ", clearPreresidualval=" + clearPreresidualval + ", clearDepredAmount=" + clearDepredAmount + "}";
  }
}
