/*
 * Repoints financial-entry original-card references from current card ids to backup card ids,
 * using one batched SQL update on the fa route with one parameter set per map entry.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 资产卡片财务分录的原始（期初）财务卡片 id 维护。
 */
public class FaAssetCardFinEntryOriginalFinUtils {

  /**
   * 期初卡片第一次折旧时，期初数据留在复制出的备份卡片上：把分录上指向当前卡片的原始财务卡片 id
   * 改为备份卡片 id。key 为备份卡片 id，value 为当前卡片 id。
   */
  public static void updateOriginal4OriginalId(Map<Object, Object> back2CurFinIdMap) {
    if (back2CurFinIdMap == null || back2CurFinIdMap.isEmpty()) {
      return;
    }
    List<Object[]> params = new ArrayList<>(back2CurFinIdMap.size());
    for (Map.Entry<Object, Object> entry : back2CurFinIdMap.entrySet()) {
      // Parameter order follows the SQL: the backup id (key) becomes the new value, and the
      // current id (value) is the one matched.
      params.add(new Object[] {entry.getKey(), entry.getValue()});
    }
    DB.executeBatch(DBRoute.of("fa"), "update t_fa_asset_finentry set foriginalfincardid = ? where foriginalfincardid = ?", params);
  }
}
