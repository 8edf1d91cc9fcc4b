/*
 * Builds and parses the card comparison-value snapshot as JSON text. genCompfieldsvStyleS1 copies
 * three amounts from a financial card into a CompFieldsValuesPo tagged S1 and serialises it with
 * fastjson. convert turns the text back into that object, returning null for anything it cannot
 * use.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.CompFieldsValuesPo;

/**
 * 卡片比较值快照（compfieldsv）的生成与解析，JSON 文本。
 */
public class CompFieldsValuesUtils {

  /**
   * Style tag written into each snapshot built here; convert rejects a snapshot that has no style.
   */
  public static final String STYLE_S1 = "S1";

  /** 取财务卡片的原值、减值准备、预计净残值生成 S1 快照 */
  public static String genCompfieldsvStyleS1(DynamicObject finCard) {
    CompFieldsValuesPo po = new CompFieldsValuesPo();
    po.setStyle(STYLE_S1);
    // Missing amounts are stored as zero, so a snapshot generated here carries no null amounts.
    po.setOriginalval(nvl(finCard.getBigDecimal("originalval")));
    po.setDecval(nvl(finCard.getBigDecimal("decval")));
    po.setPreresidualval(nvl(finCard.getBigDecimal("preresidualval")));
    return JSON.toJSONString(po);
  }

  /** 解析快照；空文本或无法解析时返回 null */
  public static CompFieldsValuesPo convert(String compFieldsValues) {
    if (compFieldsValues == null || compFieldsValues.trim().isEmpty()) {
      return null;
    }
    try {
      CompFieldsValuesPo po = JSON.parseObject(compFieldsValues, CompFieldsValuesPo.class);
      // Text that parses to no object, or to one without a style, is rejected the same way as
      // malformed text; fastjson parse errors are runtime exceptions and are caught below.
      return po == null || po.getStyle() == null ? null : po;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static BigDecimal nvl(BigDecimal value) {
    return value == null ? BigDecimal.ZERO : value;
  }
}
