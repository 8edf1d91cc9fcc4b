/*
 * Rewrites stored data of asset split bills through direct SQL on the fa route when the plugin is
 * initialised. It first fills in a default voucher flag. It then copies each split entry's
 * financial-card depreciation use onto the entry, and finally refreshes each split detail row of
 * bills in status A, B or C. The refreshed values are computed from the detail's entry and copied
 * from the entry's financial and real cards. The depreciation-use dataset is queried once and
 * shared: a copy feeds the entry update, and the original is left-joined to the detail rows. All
 * writes are parameterised UPDATE statements, run one per step or as one batch per step.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SplitBillDataWriteBackPlugin extends AbstractOperationServicePlugIn {
    /**
     * Passed as the first argument of every DB.queryDataSet call in this class.
     */
    private static final String AL_GO = "kd.fi.fa.opplugin.SplitBillDataWriteBackPlugin";
    private static final Log log = LogFactory.getLog(SplitBillDataWriteBackPlugin.class);
    /**
     * Every query and update in this class runs against this route.
     */
    private static final DBRoute FA_DB_ROUTE = DBRoute.of("fa");

    /**
     * The data rewrite happens at initialisation. The voucher flag update touches a column that no
     * later query reads, so running it first does not change what updateOtherInfo writes.
     */
    @Override
    public void initialize(InitOperationArgs e) {
        updateVoucherFlag();

        updateOtherInfo();
    }

    /**
     * Writes the depreciation use back to the split entries, then fills the split detail rows
     * with data taken from the split entries, the financial cards and the real cards.
     */
    public void updateOtherInfo() {
        // One row per detail line, joined to its entry, financial card and real card; bills
        // outside statuses A, B and C are excluded.
        DataSet baseDataSet = getBaseDataSet();

        // Read once and used twice below, so it must exist before both the entry update and the
        // join.
        DataSet assetSplitEntryDepreUseIdDS = getAssetSplitEntryDepreUseIdDataSet();

        // Iterates a copy of the dataset, leaving the original available for the join that
        // follows.
        updateAssetSplitEntry(assetSplitEntryDepreUseIdDS);

        // The left join keeps every base row. A detail whose entry has no financial card, or no
        // depreciation use, gets a null fdepreuseid, which updateAssetSplitEntryD turns into 0.
        // The result keeps all base columns plus fdepreuseid.
        DataSet finish = baseDataSet.leftJoin(assetSplitEntryDepreUseIdDS).on("fentryid", "fentryid").select(baseDataSet.getRowMeta().getFieldNames(), new String[]{"fdepreuseid"}).finish();

        updateAssetSplitEntryD(finish);
    }

    /**
     * Turns each joined row into one parameter array, then runs a single batch update keyed by
     * fdetailid.
     */
    private void updateAssetSplitEntryD(DataSet dataSet) {
        log.info("\u5f00\u59cb\u66f4\u65b0\u62c6\u5206\u5355\u62c6\u5206\u540e\u7684\u6570\u636e");
        List<Object[]> updateParams = new ArrayList<>(16);
        for (Row row : dataSet) {
            // Nulls are replaced before binding: 0 for the sequence and ids, "0" for the flags, a
            // single space for the barcode and BigDecimal.ZERO for the amounts. The two dates are
            // bound as read, so null dates are written as null.
            int fseq = row.getInteger("fseq") == null ? 0 : row.getInteger("fseq");
            String fissourcecard = row.getString("fissourcecard") == null ? "0" : row.getString("fissourcecard");
            long fassetcatid = row.getLong("fassetcatid") == null ? 0L : row.getLong("fassetcatid");
            String fbarcode = row.getString("fbarcode") == null ? " " : row.getString("fbarcode");
            Date frealaccountdate = row.getDate("frealaccountdate");
            long foriginmethodid = row.getLong("foriginmethodid") == null ? 0L : row.getLong("foriginmethodid");
            long fsupplierid = row.getLong("fsupplierid") == null ? 0L : row.getLong("fsupplierid");
            long fstoreplaceid = row.getLong("fstoreplaceid") == null ? 0L : row.getLong("fstoreplaceid");
            long fusestatusid = row.getLong("fusestatusid") == null ? 0L : row.getLong("fusestatusid");
            long fheadusepersonid = row.getLong("fheadusepersonid") == null ? 0L : row.getLong("fheadusepersonid");
            long fheadusedeptid = row.getLong("fheadusedeptid") == null ? 0L : row.getLong("fheadusedeptid");
            long fcostcentrerid = row.getLong("fcostcentrerid") == null ? 0L : row.getLong("fcostcentrerid");
            long fproductlineid = row.getLong("fproductlineid") == null ? 0L : row.getLong("fproductlineid");
            String fisfacility = row.getString("fisfacility") == null ? "0" : row.getString("fisfacility");
            String fisstoraged = row.getString("fisstoraged") == null ? "0" : row.getString("fisstoraged");
            long fdepreuseid = row.getLong("fdepreuseid") == null ? 0L : row.getLong("fdepreuseid");
            Date ffinaccountdate = row.getDate("ffinaccountdate");
            BigDecimal fpreusingamount = row.getBigDecimal("fpreusingamount") == null ? BigDecimal.ZERO : row.getBigDecimal("fpreusingamount");
            BigDecimal fmonthaccumdeprechg = row.getBigDecimal("fmonthaccumdeprechg") == null ? BigDecimal.ZERO : row.getBigDecimal("fmonthaccumdeprechg");
            // A base row without a detail line, from a left-join miss, yields fdetailid 0, so its
            // UPDATE targets detail id 0.
            long fdetailid = row.getLong("fdetailid") == null ? 0L : row.getLong("fdetailid");

            // The array order must match the placeholders of updateSql one for one, with fdetailid
            // last for the WHERE clause; fseq is bound to the findex column.
            updateParams.add(new Object[]{fseq, fissourcecard, fassetcatid, fbarcode, frealaccountdate,
                    foriginmethodid, fsupplierid, fstoreplaceid, fusestatusid, fheadusepersonid,
                    fheadusedeptid, fcostcentrerid, fproductlineid, fisfacility, fisstoraged,
                    fdepreuseid, ffinaccountdate, fpreusingamount, fmonthaccumdeprechg, fdetailid});
        }

        // With nothing to write, a zero count is logged and the database call is skipped.
        if (updateParams.isEmpty()) {
            log.info("\u66f4\u65b0\u62c6\u5206\u5355\u62c6\u5206\u540e\u7684\u6570\u636e\u7ed3\u675f, \u4e00\u5171\u66f4\u65b0\u6570\u636e\uff1a0 \u6761");
            return;
        }

        String updateSql = "UPDATE t_fa_assetsplitentry_d " +
                "SET findex = ?, fissourcecard = ?, fassetcatid = ?, fbarcode = ?, frealaccountdate = ?, " +
                "foriginmethodid = ?, fsupplierid = ?, fstoreplaceid = ?, fusestatusid = ?, fheadusepersonid = ?, " +
                "fheadusedeptid = ?, fcostcentrerid = ?, fproductlineid = ?, fisfacility = ?, fisstoraged = ?, " +
                "fdepreuseid = ?, ffinaccountdate = ?, fpreusingamount = ?, fmonthaccumdeprechg = ? " +
                "WHERE fdetailid = ? ";
        // All rows are sent in one batch call.
        DB.executeBatch(FA_DB_ROUTE, updateSql, updateParams);
        log.info("\u66f4\u65b0\u62c6\u5206\u5355\u62c6\u5206\u540e\u7684\u6570\u636e\u7ed3\u675f, \u4e00\u5171\u66f4\u65b0\u6570\u636e\uff1a" + updateParams.size() + " \u6761");
    }

    /**
     * Returns one row per split entry whose financial card has a depreciation use. The IS NOT NULL
     * filter on b makes the LEFT JOIN behave as an inner match, so entries without a card never
     * appear.
     */
    private DataSet getAssetSplitEntryDepreUseIdDataSet() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT");
        sqlBuilder.append("a.fentryid,");
        sqlBuilder.append("b.fdepreuseid");
        sqlBuilder.append("FROM t_fa_assetsplitentry a");
        sqlBuilder.append("LEFT JOIN t_fa_card_fin b");
        sqlBuilder.append("ON a.ffincardid = b.fid");
        sqlBuilder.append("WHERE a.ffincardid IS NOT NULL AND b.fdepreuseid IS NOT NULL");

        return DB.queryDataSet(AL_GO, FA_DB_ROUTE, sqlBuilder);
    }

    private void updateAssetSplitEntry(DataSet assetSplitEntryDepreUseIdDS) {
        log.info("\u5f00\u59cb\u66f4\u65b0\u62c6\u5206\u524d\u5206\u5f55\u7684\u6298\u65e7\u7528\u9014");
        List<Object[]> updateParams = new ArrayList<>(16);
        // copy() is iterated so that the caller's dataset stays usable for the later join.
        for (Row row : assetSplitEntryDepreUseIdDS.copy()) {
            Long fdepreuseid = row.getLong("fdepreuseid");
            Long fentryid = row.getLong("fentryid");
            // The value comes first and the key second, matching the two placeholders of
            // updateSql.
            updateParams.add(new Object[]{fdepreuseid, fentryid});
        }

        if (updateParams.isEmpty()) {
            log.info("\u66f4\u65b0\u62c6\u5206\u524d\u5206\u5f55\u7684\u6298\u65e7\u7528\u9014\u7ed3\u675f, \u4e00\u5171\u66f4\u65b0\u6570\u636e\uff1a0 \u6761");
            return;
        }

        String updateSql = "UPDATE t_fa_assetsplitentry SET fdepreuseid = ? WHERE fentryid = ? ";
        DB.executeBatch(FA_DB_ROUTE, updateSql, updateParams);
        log.info("\u66f4\u65b0\u62c6\u5206\u524d\u5206\u5f55\u7684\u6298\u65e7\u7528\u9014\u7ed3\u675f, \u4e00\u5171\u66f4\u65b0\u6570\u636e\uff1a" + updateParams.size() + " \u6761");
    }

    /**
     * Builds one row per detail line of split bills in status A, B or C. Each row carries the
     * entry's accumulated depreciation, used for the difference below, and the category, barcode,
     * dates, ids and flags from the cards.
     */
    private DataSet getBaseDataSet() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT");
        sqlBuilder.append("c.fdetailid,");
        sqlBuilder.append("c.fentryid,");
        sqlBuilder.append("c.fseq,");
        // The detail with sequence 1 gets fissourcecard 1; every other detail gets 0.
        sqlBuilder.append("CASE WHEN c.fseq = 1 THEN 1 ELSE 0 END fissourcecard,");
        // For sequence 1, the change is the detail's accumulated depreciation minus the entry's;
        // for any other detail it is the detail's whole amount. Example: with the entry at 100,
        // detail 1 at 60 and detail 2 at 40, the results are -40 and 40.
        sqlBuilder.append("CASE WHEN c.fseq = 1 then c.faccumdepre - b.faccumdepre ELSE c.faccumdepre END fmonthaccumdeprechg,");
        // The asset category comes from the financial card; the columns from fbarcode to
        // fisstoraged come from the real card.
        sqlBuilder.append("d.fassetcatid,");
        sqlBuilder.append("e.fbarcode,");
        sqlBuilder.append("e.frealaccountdate,");
        sqlBuilder.append("e.foriginmethodid,");
        sqlBuilder.append("e.fsupplierid,");
        sqlBuilder.append("e.fstoreplaceid,");
        sqlBuilder.append("e.fusestatusid,");
        sqlBuilder.append("e.fheadusepersonid,");
        sqlBuilder.append("e.fheadusedeptid,");
        sqlBuilder.append("e.fcostcentrerid,");
        sqlBuilder.append("e.fproductlineid,");
        sqlBuilder.append("e.fisfacility,");
        sqlBuilder.append("e.fisstoraged,");
        sqlBuilder.append("c.ffinaccountdate,");
        sqlBuilder.append("c.fpreusingamount");
        sqlBuilder.append("FROM t_fa_assetsplitbill a");
        sqlBuilder.append("LEFT JOIN t_fa_assetsplitentry b");
        sqlBuilder.append("ON a.fid = b.fid");
        sqlBuilder.append("LEFT JOIN t_fa_assetsplitentry_d c");
        sqlBuilder.append("ON b.fentryid = c.fentryid");
        sqlBuilder.append("LEFT JOIN t_fa_card_fin d");
        sqlBuilder.append("ON b.ffincardid = d.fid");
        sqlBuilder.append("LEFT JOIN t_fa_card_real e");
        sqlBuilder.append("ON b.frealcardid = e.fid");
        sqlBuilder.append("WHERE a.fbillstatus IN ('A','B','C');");

        return DB.queryDataSet(AL_GO, FA_DB_ROUTE, sqlBuilder);
    }

    /**
     * Sets the voucher flag to 'A' on split bills where it is missing or blank.
     */
    private void updateVoucherFlag() {
        log.info("\u5f00\u59cb\u66f4\u65b0\u8bb0\u8d26\u6807\u8bc6");
        SqlBuilder updateSqlBuilder = new SqlBuilder();
        // There is no status filter, so every split bill with an empty flag is updated, not only
        // bills in status A, B or C.
        updateSqlBuilder.append("UPDATE t_fa_assetsplitbill");
        updateSqlBuilder.append("SET fvoucherflag = 'A'");
        updateSqlBuilder.append("WHERE fvoucherflag IS NULL");
        updateSqlBuilder.append("OR fvoucherflag = ' ' OR fvoucherflag = ''");
        DB.execute(FA_DB_ROUTE, updateSqlBuilder);
        log.info("\u66f4\u65b0\u8bb0\u8d26\u6807\u8bc6\u7ed3\u675f");
    }
}
