/*
 * Defines the contract a depreciation driver uses for one financial card. Callers set the option
 * flags and the earlier card versions through the setters, call depre, and then read isNeedDepre,
 * getPredictDepre, getAlterStr and getUpdateDBParam for the result of that run.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一张财务卡片在账簿当前期间的折旧计算（按期间折旧的 DepreCard，按日折旧的 DayDepreCard）。
 */
public interface DepreAlgoInter {

  /** 计算本期折旧，结果写回财务卡片 */
  void depre();

  /** 本期是否需要计提折旧 */
  boolean isNeedDepre();

  /**
   * The financial card that depre reads from and writes its results into.
   */
  DynamicObject getFinCard();

  /**
   * The physical card linked to the financial card.
   */
  DynamicObject getRealCard();

  String getCardNumber();

  /** 本期（预测）折旧额 */
  BigDecimal getPredictDepre();

  /** 卡片的提示信息，非空时整批折旧不保存 */
  String getAlterStr();

  /** 与 DepreBook.updateDB 的 SQL 列顺序一致的参数 */
  Object[] getUpdateDBParam();

  void setIgnoreDecVal(boolean ignoreDecVal);

  void setDispatchDate(Date dispatchDate);

  void setDynamicBeginDate(Date dynamicBeginDate);

  void setInitFromFinCard(boolean initFromFinCard);

  void setClearPreDepre(boolean clearPreDepre);

  void setClearPreBizDate(Date clearPreBizDate);

  void setIgnoreUseStatus(boolean ignoreUseStatus);

  void setBizInfoLst(List<FaBizInfo> bizInfoLst);
}
