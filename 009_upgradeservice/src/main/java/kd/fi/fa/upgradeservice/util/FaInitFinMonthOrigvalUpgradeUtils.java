/*
 * Copies each opening financial card's original value into its monthly original-value change,
 * using one SQL update.
 */
package kd.fi.fa.upgradeservice.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 期初财务卡片（期间为0）的本期原值变动取原值，与期初卡片提交时的处理一致。
 */
public class FaInitFinMonthOrigvalUpgradeUtils {

    private static final String UPDATE_SQL = "update t_fa_card_fin set fmonthorigvalchg = foriginalval "
            + "where fperiodid = ? and fmonthorigvalchg = ? and foriginalval <> ?";

    public static void upgradeInitFinMonthOrigvalChg() {
        // Binds period 0 and zero. A card once updated has a nonzero change, so a rerun leaves it
        // alone.
        DB.execute(DBRoute.of("fa"), UPDATE_SQL, new Object[]{0L, 0, 0});
    }
}
