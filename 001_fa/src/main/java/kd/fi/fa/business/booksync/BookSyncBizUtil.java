/*
 * Re-points card sync entry rows from one card id to another in a single batch update.
 */
package kd.fi.fa.business.booksync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BookSyncBizUtil {

	private static Log logger = LogFactory.getLog(BookSyncBizUtil.class);

	/**
	 * Each entry moves rows whose fid equals the value to fid equal to the key; a null or empty
	 * map does nothing.
	 */
	public static void updateCardSyncEntryRelation(Map<Object, Object> back2LastCardIdMap) {
		if (back2LastCardIdMap == null || back2LastCardIdMap.isEmpty()) {
			return;
		}
		try {
			List<Object[]> paramList = new ArrayList<>(back2LastCardIdMap.size());
			for (Map.Entry<Object, Object> cardIdRelationEntry : back2LastCardIdMap.entrySet()) {
				paramList.add(new Object[] { cardIdRelationEntry.getKey(), cardIdRelationEntry.getValue() });
			}
			String upSql = "update t_fa_cardsyncentry set fid = ? where fid = ?";
			DB.executeBatch(DBRoute.of("fa"), upSql, paramList);
		} catch (Exception ex) {
			// Failures are only logged, so callers never receive an exception from this update.
			logger.warn("维护同步状态分录错误", ex);
		}

	}

}
