/*
 * Save operation for asset restart bills. It loads the fields the later steps need and adds three
 * validators. In the transaction it hands the bill's real cards to the status utility with the
 * target RESTARTING, then stamps each bill with its org's main-book current period. It also writes
 * catch-up depreciation into every restart entry. The per-entry amounts are built in
 * getId2CalcResultModelMap, which packs one ClearValue per entry and passes it through
 * depreClearValue2RestartBill. Results are keyed by the clear entry's entrysid and read back in
 * beginOperationTransaction.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.depreciation.ClearValue;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillSaveValidator;
import kd.fi.fa.opplugin.validator.FaDayDepreValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;

public class FaReStartRealBillSaveOp extends AbstractPcLockOperationServicePlugIn {


    private static final Log log = LogFactory.getLog(FaReStartRealBillSaveOp.class);
    /**
     * Source statuses passed with RESTARTING to the status utility on save. It is filled once by
     * the static block below with DELETE and READY, and never changed afterwards.
     */
    private static final List<BizStatusEnum> fromBizStatusList = new ArrayList<>(2);

    static {
        fromBizStatusList.add(BizStatusEnum.DELETE);
        fromBizStatusList.add(BizStatusEnum.READY);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("restartdate");
        fieldKeys.add("org");
        fieldKeys.add("reason");
        fieldKeys.add("restartentity");
        fieldKeys.add("entitydepreuse");
        fieldKeys.add("assetqty");
        fieldKeys.add("clearbillid");
        fieldKeys.add("realcard");
        fieldKeys.add("clearbilldetailid");
        fieldKeys.add("restclearqty");
        fieldKeys.add("restassetvalue");
        fieldKeys.add("restaddupdepre");
        fieldKeys.add("restdecval");
        fieldKeys.add("restpreresidualval");
        fieldKeys.add("addeddepre");
        fieldKeys.add("addeddepreamount");
        fieldKeys.add("restarttype");
        fieldKeys.add("addchangemode");
        fieldKeys.add("restartperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the parent's validators and adds three more. The submit operation extends this
        // method, so any validator added here also runs on submit.
        super.onAddValidators(e);
        e.addValidator(new FaExitTaxEntriesValidator());
        e.addValidator(new FaReStartRealBillSaveValidator());
        e.addValidator(new FaDayDepreValidator());
    }

    /**
     * 业务事务开始后, 事务提交前的逻辑.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 税务折旧操作时不设置业务状态,直接返回.
        if (isTaxDepre) {
            return;
        }
        // The parent's transaction logic runs only for non-tax operations, because the early
        // return above also skips this call.
        super.beginOperationTransaction(e);
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "restartentity", "realcard", BizStatusEnum.RESTARTING, fromBizStatusList);
        // Drops cached entities of the restart bill table right after the status update, so later
        // loads of restart bills in this operation do not come from that cache.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_restartrealbill");
        cacheManager.removeByDt();

        // Main book per org, so bills of the same org look it up once. A null lookup is not
        // cached, so an org with no main book is queried again for each of its bills, and each of
        // those bills fails.
        Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection restartEntity = bill.getDynamicObjectCollection("restartentity");
            Date reStartDate = bill.getDate("restartdate");
            DynamicObject orgDynObj = bill.getDynamicObject("org");
            Long orgId = orgDynObj.getLong("id");
            String orgName = orgDynObj.getString("name");
            DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            if (Objects.isNull(mainAssetBookDynObj)) {
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("id","curperiod"));
                if (Objects.nonNull(mainAssetBookDynObj)){
                    orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
                }
            }
            if (Objects.isNull(mainAssetBookDynObj)) {
                // A missing main book aborts the whole operation with a localized message naming
                // the org, before any entry of that bill is computed.
                throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。", "FaReStartRealBillAuditValidator_0", "fi-fa-opplugin", new Object[0]), orgName));
            }
            Long curPeriodId = mainAssetBookDynObj.getLong("curperiod");
            // restartperiod is the main book's current period at save time, which can differ from
            // the period that contains restartdate.
            bill.set("restartperiod",curPeriodId);

            // Entries are matched to results by the clear detail's entrysid. If two entries share
            // one entrysid, the later result overwrites the earlier one and both entries get the
            // same values.
            Map<Long, CalcResultModel> clearDetailBaseId2CalcResultMap = getId2CalcResultModelMap(restartEntity, reStartDate, orgId);
            for (DynamicObject dynObj : restartEntity) {
                DynamicObject clearBillDetailDynObj = dynObj.getDynamicObject("clearbilldetailid");
                long clearBillEntryPk = clearBillDetailDynObj.getLong("entrysid");
                CalcResultModel calcResultModel = clearDetailBaseId2CalcResultMap.get(clearBillEntryPk);
                // When the calculation returned nothing for this card, the entry keeps whatever
                // addeddepre and addeddepreamount it already had.
                if (Objects.nonNull(calcResultModel)){
                    dynObj.set("addeddepre", calcResultModel.getAddedAccumDepre());
                    dynObj.set("addeddepreamount", calcResultModel.getReStartAddedDepredAmount());
                }

            }

        }
    }

    /**
     * Adds one lock config code to the parent's list; the parent lock plug-in decides how it is
     * applied.
     */
    protected void setPcLockCofig() {
        super.pcLockCofigBillNoList.add("FA_CLEARDETAIL_BASE_CONFIG_01");
    }

    /**
     * 计算清理期间至重启期间上一期间的补提折旧金额，按清理分录主键返回
     */
    private Map<Long,CalcResultModel> getId2CalcResultModelMap(DynamicObjectCollection restartEntity, Date reStartDate, Long orgId) {
        Map<Long,CalcResultModel> result = new HashMap<>(restartEntity.size());
        for (DynamicObject entityDynObj : restartEntity) {
            long depreUseId = entityDynObj.getLong("entitydepreuse.id");
            // The book is found per entry from the org and the entry's depreciation use. Entries
            // on different uses can therefore follow different period types.
            DynamicObject assetBook = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId,depreUseId,"periodtype");
            long periodTypeId = assetBook.getLong("periodtype");
            //计算重启单据记账日期所在期间的上一个期间
            DynamicObject reStartPeriod = PeriodUtil.getPeriodFullObjByDate(reStartDate, periodTypeId);
            long reStartPeriodId = reStartPeriod.getLong("id");
            // Upper end of the catch-up range. For example, a restart date inside period P5 gives
            // P4, so depreciation is computed only up to the period before the restart.
            Long reStartPreviousPeriodId = FaPeriodUtils.getPreviousPeriodId(reStartPeriodId,periodTypeId);
            log.info("重启单记账日期所在期间的上一个期间Id：{}" ,reStartPreviousPeriodId);

            //计算清理分录的原卡的记账日期所在期间Id
            DynamicObject clearBillDetailDynObj = entityDynObj.getDynamicObject("clearbilldetailid");
            Date clearBillEntryBizDate = clearBillDetailDynObj.getDate("bizdate");
            // Lower end of the range: the period holding the clear entry's bizdate. It uses the
            // same period type as the restart period, so both ends belong to one calendar.
            DynamicObject periodFullObjByDate = PeriodUtil.getPeriodFullObjByDate(clearBillEntryBizDate, periodTypeId);
            long clearBillEntryBizPeriodId = periodFullObjByDate.getLong("id");

            //组装入参
            long realCardMasterId = clearBillDetailDynObj.getLong("realcardmasterid");
            long clearBillEntryPk = clearBillDetailDynObj.getLong("entrysid");
            // Carries the amounts recorded on this single clear detail, keyed to its entry pk and
            // real card master, as input for the algorithm.
            ClearValue clearValue = new ClearValue();
            clearValue.setClearBillEntryPk(clearBillEntryPk);
            clearValue.setRealCardMasterId(realCardMasterId);
            clearValue.setClearAssetvalue(clearBillDetailDynObj.getBigDecimal("assetvalue"));
            clearValue.setClearAddupdepre(clearBillDetailDynObj.getBigDecimal("addupdepre"));
            clearValue.setClearDecval(clearBillDetailDynObj.getBigDecimal("decval"));
            clearValue.setClearPreresidualval(clearBillDetailDynObj.getBigDecimal("preresidualval"));
            clearValue.setClearDepredAmount(clearBillDetailDynObj.getBigDecimal("depredamount"));
            log.info("clearValue：{}", clearValue);
            // A fresh one-card map for each entry, so the algorithm runs once per entry rather
            // than once per bill.
            Map<Long, ClearValue> realMasterId2ClrValueMap = new HashMap<>(1);
            realMasterId2ClrValueMap.put(realCardMasterId,clearValue);

            //补提
            Map<Long, CalcResultModel> calcResultMap = depreClearValue2RestartBill(orgId, depreUseId, clearBillEntryBizPeriodId, reStartPreviousPeriodId, realMasterId2ClrValueMap);
            // Can be null if the algorithm returns no row for this card. The null is stored
            // anyway, and the caller skips it.
            CalcResultModel calcResultModel = calcResultMap.get(realCardMasterId);
            result.put(clearBillEntryPk, calcResultModel);

            log.info("补提结果：{}", result);
        }
        return result;
    }

    /**
     * 调用算法类计算补提折旧
     */
    private Map<Long,CalcResultModel> depreClearValue2RestartBill(long orgId, long depreUseId, Long clearBillEntryBizPeriodId, Long reStartPreviousPeriodId, Map<Long, ClearValue> realMasterId2ClrValueMap) {
        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl();
        // The algorithm returns, per real card master id, a map of named amounts for the range
        // from the clear period to the period before the restart.
        Map<Long, Map<String ,BigDecimal>> calcResultMap = dailyDepreImpl.depreClearValue2Restartbill(orgId,depreUseId,clearBillEntryBizPeriodId, reStartPreviousPeriodId, realMasterId2ClrValueMap);
        Map<Long, CalcResultModel> result = new HashMap<>(calcResultMap.size());
        calcResultMap.forEach((realMasterId, resultMap) -> {
            // A missing key becomes zero. Any card present in the algorithm's result therefore
            // gets both amounts as non-null values.
            BigDecimal addedAccumDepre = resultMap.getOrDefault("addedAccumDepre",BigDecimal.ZERO);
            BigDecimal reStartAddedDepredamount = resultMap.getOrDefault("reStartAddedDepredAmount",BigDecimal.ZERO);
            result.put(realMasterId, new CalcResultModel(addedAccumDepre,reStartAddedDepredamount));
        });
        return result;
    }


    /**
     * Catch-up amounts for one card. addedAccumDepre is written to the entry's addeddepre, and
     * reStartAddedDepredAmount to addeddepreamount.
     */
    static class CalcResultModel{
        private BigDecimal addedAccumDepre;
        private BigDecimal reStartAddedDepredAmount;

        /**
         * The second argument is stored as reStartAddedDepredAmount, whatever its parameter name
         * says.
         */
        public CalcResultModel(BigDecimal addedAccumDepre,BigDecimal depredAmount) {
            this.addedAccumDepre = addedAccumDepre;
            this.reStartAddedDepredAmount=depredAmount;
        }

        public BigDecimal getAddedAccumDepre() {
            return addedAccumDepre;
        }

        public void setAddedAccumDepre(BigDecimal addedAccumDepre) {
            this.addedAccumDepre = addedAccumDepre;
        }

        public BigDecimal getReStartAddedDepredAmount() {
            return reStartAddedDepredAmount;
        }

        public void setReStartAddedDepredAmount(BigDecimal reStartAddedDepredAmount) {
            this.reStartAddedDepredAmount = reStartAddedDepredAmount;
        }

        @Override
        public String toString() {
            return "CalcResultModel{" +
                    "addedAccumDepre=" + addedAccumDepre +
                    ", reStartAddedDepredAmount=" + reStartAddedDepredAmount +
                    '}';
        }
    }

}
