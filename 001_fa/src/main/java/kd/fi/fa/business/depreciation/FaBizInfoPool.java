/*
 * Reads, in one query, the fa_card_fin versions of a set of physical-card master ids for the
 * book's depreciation use, limited to business periods below the current period id. It groups them
 * into FaBizInfo lists keyed by master id.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 账簿的业务数据池：按实物卡片 masterid 读取本账簿折旧用途下、当前期间之前生效过的财务卡片版本。
 */
public class FaBizInfoPool {

  private final DepreBook depreBook;

  public FaBizInfoPool(DepreBook depreBook) {
    this.depreBook = depreBook;
  }

  public Map<Object, List<FaBizInfo>> getBizData(Set<Object> realCardMasterIds) {
    Map<Object, List<FaBizInfo>> result = new HashMap<>(realCardMasterIds.size());
    // Empty input returns an empty map without running a query.
    if (realCardMasterIds.isEmpty()) {
      return result;
    }
    QFilter[] filters = new QFilter[] {
        new QFilter("realcardmasterid", "in", realCardMasterIds),
        new QFilter("depreuse", "=", depreBook.getDepreUse().getPkValue()),
        new QFilter("bizperiod", "<", depreBook.getCurPeriod().getLong("id"))
    };
    String fields = Fa.comma("realcardmasterid", "bizperiod", "endperiod", "originalval", "accumdepre", "monthdepre", "decval");
    for (DynamicObject row : QueryServiceHelper.query("fa_card_fin", fields, filters)) {
      FaBizInfo info = new FaBizInfo(row.getLong("bizperiod"), row.getLong("endperiod"), nvl(row.getBigDecimal("originalval")),
          nvl(row.getBigDecimal("accumdepre")), nvl(row.getBigDecimal("monthdepre")), nvl(row.getBigDecimal("decval")));
      // Keys are Long values from getLong, so lookups must use Long keys; Integer or String ids
      // will not match. Within a list, versions keep the query's row order.
      result.computeIfAbsent(row.getLong("realcardmasterid"), k -> new ArrayList<>()).add(info);
    }
    return result;
  }

  /**
   * Null amounts become zero, so every FaBizInfo value can be used in arithmetic without null
   * checks.
   */
  private static BigDecimal nvl(BigDecimal v) {
    return v == null ? BigDecimal.ZERO : v;
  }
}
