/*
 * Answers a set of yes/no questions about whether an organization still has pending records in a
 * given period. The constructor fixes the org, book, depreciation use, current period and date
 * range. Each check builds a QFilter from these values, runs an existence query against one form,
 * and returns a Tuple of the result and a filter that callers can use to list the matching
 * records. Most checks skip records whose status is C, three match by period ID instead of by
 * dates, and two initial-lease checks return false outright for a book that is not the main book.
 */
package kd.fi.fa.business.closebook;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

// 业务控制检查类
public class BizChecker {

    public final Object orgID;
    public final Object bookID;
    public final Object depreuseID;
    public final Object currentPeriodID;
    public final Date beginDate;
    public final Date endDate;
    /**
     * Either queried once by the first constructor or passed in through the second. It gates
     * checkInitLease, checkInitLeaseContractPush and the lease-card part of
     * checkInitLeaseToRealCard.
     */
    public final boolean isMainBook;

    public BizChecker(Object orgID, Object bookID, Object depreuseID, Object currentPeriodID, Date beginDate, Date endDate) {
        this.orgID = orgID;
        this.bookID = bookID;
        this.depreuseID = depreuseID;
        this.currentPeriodID = currentPeriodID;
        this.beginDate = beginDate;
        this.endDate = endDate;
        // This costs one database query per instance. The second constructor avoids it when the
        // caller already knows whether the book is the main book.
        this.isMainBook = QueryServiceHelper.exists("fa_assetbook",
                new QFilter[] {new QFilter("id", QCP.equals, bookID), new QFilter("ismainbook", QCP.equals, Boolean.TRUE)});
    }

    public BizChecker(Object orgID, Object bookID, Object depreuseID, Object currentPeriodID, Date beginDate, Date endDate, boolean isMainBook) {
        this.orgID = orgID;
        this.bookID = bookID;
        this.depreuseID = depreuseID;
        this.currentPeriodID = currentPeriodID;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.isMainBook = isMainBook;
    }

    //common begin
    /**
     * 财务卡片业务日期区间内的记录
     */
    public Tuple<Boolean, QFilter> checkFCard() {

        QFilter filter = new QFilter("org", QCP.equals, orgID);
        filter.and(new QFilter("depreuse", QCP.equals, depreuseID));
        // Both bounds are inclusive, so a card dated exactly on beginDate or endDate is counted.
        // The same holds for the other date-range checks.
        filter.and(new QFilter("finaccountdate", QCP.large_equals, beginDate));
        filter.and(new QFilter("finaccountdate", QCP.less_equals, endDate));
        // The literal "C" is the same string that BillStatus.C.name() yields in the later checks.
        filter.and(new QFilter("billstatus", QCP.not_equals, "C"));
        return new Tuple<>(QueryServiceHelper.exists("fa_card_fin", filter.toArray()), filter);
    }

    /**
     * 业务日期区间内未审核的并入卡片对应的财务卡片
     */
    public Tuple<Boolean,QFilter> checkAssetCard() {
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter("depreuse", QCP.equals, this.depreuseID));
        filter.and(new QFilter("finaccountdate", QCP.large_equals, this.beginDate));
        filter.and(new QFilter("finaccountdate", QCP.less_equals, this.endDate));
        filter.and(new QFilter("billstatus", QCP.not_equals, "C"));
        // Narrows the boolean to finance cards whose real card has mergedcard set.
        filter.and(new QFilter("realcard.mergedcard", QCP.equals, true));

        // The returned filter is not the one that was queried. It uses the
        // finentry.fincard.finaccountdate path and drops the depreuse and merged-card conditions,
        // so it only fits forms that have those fields.
        QFilter jumpFilter = new QFilter("org", QCP.equals, this.orgID);
        jumpFilter.and(new QFilter("billstatus", QCP.not_equals, "C"));
        jumpFilter.and(new QFilter("finentry.fincard.finaccountdate", QCP.large_equals, this.beginDate));
        jumpFilter.and(new QFilter("finentry.fincard.finaccountdate", QCP.less_equals, this.endDate));
        return new Tuple<>(QueryServiceHelper.exists("fa_card_fin", filter.toArray()), jumpFilter);
    }

    /**
     * 变更单，变更日期区间内的记录
     */
    public Tuple<Boolean,QFilter> checkChange() {
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter("changedate", QCP.large_equals, this.beginDate));
        filter.and(new QFilter("changedate", QCP.less_equals, this.endDate));
        filter.and(new QFilter("billstatus", QCP.not_equals, BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_change_dept", filter.toArray()), filter);
    }

    /**
     * 拆分单，拆分日期区间内的记录
     */
    public Tuple<Boolean, QFilter> checkSplitCard() {
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter("splitdate", QCP.large_equals, this.beginDate));
        filter.and(new QFilter("splitdate", QCP.less_equals, this.endDate));
        filter.and(new QFilter("billstatus", QCP.not_equals, BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_assetsplitbill", filter.toArray()), filter);
    }

    /**
     * 清理单，清理日期区间内的记录
     */
    public Tuple<Boolean, QFilter> checkClear() {
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter("cleardate", QCP.large_equals, this.beginDate));
        filter.and(new QFilter("cleardate", QCP.less_equals, this.endDate));
        filter.and(new QFilter("billstatus", QCP.not_equals, BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_clearbill", filter.toArray()), filter);
    }

    /**
     * 按折旧用途+期间判断单据
     */
    private Tuple<Boolean, QFilter> checkByDepreuseAndPeriod(String depreuseField, String periodField, String formnumber) {
        // Matches one period exactly by ID rather than by a date range. Callers name their own
        // depreuse and period fields; for example, checkDevalue passes devalueperiod.
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter(depreuseField, QCP.equals, this.depreuseID));
        filter.and(new QFilter(periodField, QCP.equals, this.currentPeriodID));
        filter.and(new QFilter("billstatus", QCP.not_equals, BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists(formnumber, filter.toArray()), filter);
    }

    //common end

    //devalue begin
    /**
     * 减值准备，本期内的记录
     */
    public Tuple<Boolean, QFilter> checkDevalue() {
        return checkByDepreuseAndPeriod("depreuse", "devalueperiod", "fa_asset_devalue");
    }
    //devalue end


    //worksum begin
    /**
     * 折旧调整单，本期内的记录
     */
    public Tuple<Boolean, QFilter> checkDepreAdjust() {
        return checkByDepreuseAndPeriod("depreuse", "period", "fa_depreadjustbill");
    }

    /**
     * 工作量，本期内的记录
     */
    public Tuple<Boolean, QFilter> checkWorkLoad() {
        return checkByDepreuseAndPeriod("depreuse", "period", "fa_workload");
    }

    /**
     * 租赁变更单，生效日期不晚于期末的记录
     */
    public Tuple<Boolean, QFilter> checkLeaseChangeBill() {
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        // There is only an upper bound, so any non-C lease change bill effective on or before
        // endDate counts, including those dated in earlier periods.
        filter.and(new QFilter("effectivedate", QCP.less_equals, this.endDate));
        filter.and(new QFilter("billstatus", QCP.not_equals, BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_lease_change_bill", filter.toArray()), filter);
    }

    /**
     * 调度清理及初始化租赁合同生成的未审核实物卡片
     */
    public Tuple<Boolean, QFilter> checkInitLeaseToRealCard() {
        // Selects non-C real cards whose source bill is the source of a DISPATCH clear bill in the
        // current period.
        String dispatchConfirmCardSql = "select a.fid from t_fa_card_real a "
                + "inner join t_fa_clrbill b on a.fsrcbillid = b.fsourcebillid and b.fclearperiodid = ? and b.fclearsource = 'DISPATCH' "
                + "where a.forgid = ? and a.fbillstatus != 'C'";
        // Opened before the try block so that the finally block closes it even if loading the
        // lease init or the second query throws.
        DataSet confirmCards = DB.queryDataSet("UnFinishedBizChecker#checkInitLeaseToRealCard#dispatch", new DBRoute("fa"),
                dispatchConfirmCardSql, new Object[]{this.currentPeriodID, this.orgID});
        // A set, so a card found by both queries is counted once.
        Set<Long> realCardIds = new HashSet<>(8);

        try {
        if (this.isMainBook) {
            // orgID must print as a number, or parseLong throws NumberFormatException.
            DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(Long.parseLong(this.orgID.toString()));
            // Stays -1 when the organization has no lease init record, so the comparison below
            // fails unless the current period ID is -1.
            Long startPeriodId = -1L;
            if (leaseInit != null) {
                startPeriodId = leaseInit.getLong(Fa.id("startperiod"));
            }
            // Long.equals is true only when currentPeriodID is itself a Long with the same value.
            // An Integer or String with the same number makes this false.
            if (startPeriodId.equals(this.currentPeriodID)) {
                String initLeasePushCardSql = "select fid from t_fa_card_real where forgid = ? and fbillstatus != 'C' and fsourceflag = 'INITLEASECONTRACT'";
                DataSet leasePushCards = DB.queryDataSet("UnFinishedBizChecker#checkInitLeaseToRealCard#lease", new DBRoute("fa"), initLeasePushCardSql,
                        new Object[]{this.orgID});
                try {
                    while (leasePushCards.hasNext()) {
                        realCardIds.add(leasePushCards.next().getLong("fid"));
                    }
                } finally {
                    leasePushCards.close();
                }
            }
        }

        while (confirmCards.hasNext()) {
            realCardIds.add(confirmCards.next().getLong("fid"));
        }
        } finally {
            confirmCards.close();
        }

        // An empty set gives false together with an in-filter over no IDs.
        return new Tuple<>(!realCardIds.isEmpty(), new QFilter("id", QCP.in, realCardIds));
    }

    /**
     * 仅主账簿检查
     */
    public Tuple<Boolean, QFilter> checkInitLease() {
        if (!this.isMainBook) {
            // "1 != 1" is always false, so a caller that lists records with this filter gets no
            // rows.
            return new Tuple<>(false, QFilter.of("1 != 1", new Object[0]));
        }

        //本期内的租赁合同
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter("sysswitchdate", QCP.large_equals, this.beginDate));
        filter.and(new QFilter("sysswitchdate", QCP.less_equals, this.endDate));
        // This form is filtered on the status field, not on billstatus.
        filter.and(new QFilter("status", QCP.not_equals, BillStatus.C.name()));
        filter.and(new QFilter("isexempt", QCP.equals, Boolean.FALSE));
        filter.and(new QFilter("sourcetype", QCP.equals, "B"));
        return new Tuple<>(QueryServiceHelper.exists("fa_lease_contract_init", filter.toArray()), filter);
    }

    /**
     * 本期内需生成资产的初始化租赁合同，仅主账簿检查
     */
    public Tuple<Boolean, QFilter> checkInitLeaseContractPush() {
        if (!this.isMainBook) {
            return new Tuple<>(false, QFilter.of("1 != 1", new Object[0]));
        }

        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter("sysswitchdate", QCP.large_equals, this.beginDate));
        filter.and(new QFilter("sysswitchdate", QCP.less_equals, this.endDate));
        // Unlike checkInitLease, there is no status condition: any in-range contract with
        // assetqtycreate = 1 matches.
        filter.and(new QFilter("assetqtycreate", QCP.equals, 1));
        filter.and(new QFilter("isexempt", QCP.equals, Boolean.FALSE));
        filter.and(new QFilter("sourcetype", QCP.equals, "B"));
        return new Tuple<>(QueryServiceHelper.exists("fa_lease_contract_init", filter.toArray()), filter);
    }

    /**
     * 合并单未审核
     */
    public Tuple<Boolean, QFilter> checkMergeBill() {
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter("mergedate", QCP.large_equals, this.beginDate));
        filter.and(new QFilter("mergedate", QCP.less_equals, this.endDate));
        filter.and(new QFilter("billstatus", QCP.not_equals, BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_mergebill", filter.toArray()), filter);
    }

    /**
     * 已审核的清理申请单未生成清理单
     */
    public Tuple<Boolean, QFilter> checkExitApplyNotGenClear() {
        QFilter filter = new QFilter("org", QCP.equals, this.orgID);
        filter.and(new QFilter("auditdate", QCP.large_equals, this.beginDate));
        filter.and(new QFilter("auditdate", QCP.less_equals, this.endDate));
        // This is the inverse of the other checks. It matches status-C apply bills in range by
        // audit date whose isgenclearbill is still false.
        filter.and(new QFilter("billstatus", QCP.equals, BillStatus.C));
        filter.and(new QFilter("isgenclearbill", QCP.equals, Boolean.FALSE));
        return new Tuple<>(QueryServiceHelper.exists("fa_clearapplybill", filter.toArray()), filter);
    }

    /**
     * 重启单未审核
     */
    public Tuple<Boolean, QFilter> checkRestartBill() {
        QFilter qFilter = new QFilter("org", QCP.equals, this.orgID);
        // The string overload of and adds the same conditions that the QFilter-object form used
        // elsewhere adds.
        qFilter.and("billstatus", QCP.not_equals, "C");
        qFilter.and("restartdate", QCP.large_equals, this.beginDate);
        qFilter.and("restartdate", QCP.less_equals, this.endDate);
        return new Tuple<>(QueryServiceHelper.exists("fa_restartrealbill", qFilter.toArray()), qFilter);
    }
}
