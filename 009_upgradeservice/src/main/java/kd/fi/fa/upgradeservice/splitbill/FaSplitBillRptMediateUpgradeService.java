/*
 * Corrects the change mode stored on report mediate rows that came from asset split bills.
 * upgradeSplitBillRptMediate reads t_fa_rpt_mediate rows with source type fa_assetsplitbill and
 * change type '2', grouping their fids by split bill id and asset number. It then reads the split
 * bill entry details for those bills and card numbers and batch-sets each grouped row's
 * fchangemodeid to the entry's foriginmethodid. beforeExecuteSqlWithResult runs this once and
 * reports the outcome as an UpgradeResult.
 */
package kd.fi.fa.upgradeservice.splitbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class FaSplitBillRptMediateUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(FaSplitBillRptMediateUpgradeService.class);

    /**
     * Both queries and the batch update go through this fa route.
     */
    private static final DBRoute DB_ROUTE_FA = DBRoute.of("fa");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try {
            upgradeSplitBillRptMediate();
            result.setSuccess(true);
            log.info("UPGRADE_SPLIT_BILL_RPT_MEDIATE_SUCCESS");
        } catch (Exception ex) {
            result.setSuccess(false);
            log.info("UPGRADE_SPLIT_BILL_RPT_MEDIATE_ERROR");
            // Any Exception is reported through the result, with the stack trace appended to the
            // error text, instead of being thrown.
            result.setErrorInfo("UPGRADE_SPLIT_BILL_RPT_MEDIATE_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(ex));
        }

        return result;
    }

    /**
     * 针对拆出单，更新报表中间表异动方式为拆出单上的异动方式。
     */
    private void upgradeSplitBillRptMediate() {
        // 获取拆出单的ids
        Set<Long> splitBillIds = new HashSet<>(2000);
        Set<String> assetNumbers = new HashSet<>(2000);
        // Keyed by "billId,assetNumber": for example, fsourceid 500 and fassetnumber A1 give
        // "500,A1". The set holds every report row fid for that pair, so repeated fids collapse.
        Map<String, Set<Long>> wrongRptMediateMap = new HashMap<>(2000);
        String sql = "SELECT fid,fsourceid,fassetnumber FROM t_fa_rpt_mediate WHERE fsourcetype = 'fa_assetsplitbill' AND fchangetype = '2'";
        try (DataSet rptMediateDs = DB.queryDataSet("FaSplitBillRptMediateUpgradeService.queryRptMediate", DB_ROUTE_FA, sql)) {
            for (Row row : rptMediateDs) {
                Long splitBillId = row.getLong("fsourceid");
                splitBillIds.add(splitBillId);
                String assetNumber = row.getString("fassetnumber");
                assetNumbers.add(assetNumber);
                Long rptMediateId = row.getLong("fid");
                String key = splitBillId + "," + assetNumber;
                wrongRptMediateMap.computeIfAbsent(key, v -> new HashSet<>()).add(rptMediateId);
            }
        }

        // With no matching report rows there is nothing to update, and returning here keeps the IN
        // lists below from being built empty.
        if (splitBillIds.size() == 0) {
            return;
        }

        List<Object[]> rptMediateUpdateParams = new ArrayList<>(wrongRptMediateMap.size());
        // 一次性查询出所有拆出单分录的结果集
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select a.fid,c.fcardnumber,c.foriginmethodid from t_fa_assetsplitbill a ");
        sb.append(" inner join t_fa_assetsplitentry b on a.fid = b.fid ");
        sb.append(" inner join t_fa_assetsplitentry_d c on c.fentryid = b.fentryid where ");
        sb.appendIn(" a.fid ", new ArrayList<>(splitBillIds));
        // The two IN filters are independent, so a card number from one bill can match an entry of
        // another bill; the map lookup below discards such pairs.
        sb.appendIn(" and c.fcardnumber ", new ArrayList<>(assetNumbers));
        try (DataSet splitBillDs = DB.queryDataSet("FaSplitBillRptMediateUpgradeService.querySplitBill", DB_ROUTE_FA, sb)) {
            for (Row row : splitBillDs) {
                Long splitBillId = row.getLong("fid");
                String cardNumber = row.getString("fcardnumber");
                Long changeModeId = row.getLong("foriginmethodid");
                // Example: entry fid 500, card A1 and foriginmethodid 7 find the set {10} and
                // queue [7, 10], in the update statement's parameter order.
                Set<Long> rptMediateIds = wrongRptMediateMap.get(splitBillId + "," + cardNumber);
                if (rptMediateIds != null) {
                    for (Long rptMediateId : rptMediateIds) {
                        rptMediateUpdateParams.add(new Object[] {changeModeId, rptMediateId});
                    }
                }
            }
        }
        if (rptMediateUpdateParams.size() > 0) {
            sql = "update t_fa_rpt_mediate set fchangemodeid = ? where fid = ?";
            DB.executeBatch(DB_ROUTE_FA, sql, rptMediateUpdateParams);
        }
    }
}
