/*
 * Holds the card comparison values stored on a bill entry: style plus original value, impairment
 * provision and estimated net residual value. The three amounts start at zero, so unset values
 * read as 0 rather than null.
 */
package kd.fi.fa.business.model;

import java.math.BigDecimal;

/**
 * 单据分录上保存的卡片比较值快照（style S1：原值、减值准备、预计净残值），审核 / 反审核时与财务卡片比较。
 */
public class CompFieldsValuesPo {

  /**
   * Unlike the amounts, style has no default and is null until set.
   */
  private String style;
  private BigDecimal originalval = BigDecimal.ZERO;
  private BigDecimal decval = BigDecimal.ZERO;
  private BigDecimal preresidualval = BigDecimal.ZERO;

  public String getStyle() {
    return style;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public BigDecimal getOriginalval() {
    return originalval;
  }

  public void setOriginalval(BigDecimal originalval) {
    this.originalval = originalval;
  }

  public BigDecimal getDecval() {
    return decval;
  }

  public void setDecval(BigDecimal decval) {
    this.decval = decval;
  }

  public BigDecimal getPreresidualval() {
    return preresidualval;
  }

  public void setPreresidualval(BigDecimal preresidualval) {
    this.preresidualval = preresidualval;
  }
}
