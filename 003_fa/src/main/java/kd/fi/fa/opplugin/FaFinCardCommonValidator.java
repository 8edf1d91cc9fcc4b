/*
 * Checks financial cards before an operation and skips everything when the batch is in
 * tax-depreciation mode. For save and submit it first runs three bulk queries. These map each
 * linked physical card to its dispatch-in bill, that bill to its clearing bill's period, and the
 * period id to the full period record. Each card is then checked for an abandoned book and for a
 * missing or merged physical card. A card created by a dispatch-in must also have its posting date
 * inside the clearing period, and that period must be later than the book's closed-period id.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class FaFinCardCommonValidator extends AbstractValidator {
    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        //实物卡片id，调拨单id
        Map<Long, Long> masterId2SrcBillIdMap = new HashMap<>(getDataEntities().length);
        //调拨单id，清理期间
        Map<Long, Long> srcBillId2ClearPeriodIdMap = new HashMap<>(getDataEntities().length);
        //期间id，期间字典
        Map<Long, DynamicObject> peroid2PeriodDyMap = new HashMap<>(getDataEntities().length);
        // For any other operation key the three maps stay empty, so the dispatch checks below are
        // skipped for every card.
        if (getOperateKey().equals("save") || getOperateKey().equals("submit")) {
            Set<Long> realMasterIds = new HashSet<>(getDataEntities().length);
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                DynamicObject finCard = dataEntity.getDataEntity();
                DynamicObject realCard = finCard.getDynamicObject("realcard");
                if (null != realCard) {
                    realMasterIds.add(realCard.getLong("masterid"));
                }
            }
            //缓存实物卡片的masterId和调拨单id的对应关系
            String selectFields = Fa.comma("masterid", "srcbillid", "srcbillentityname");
            // Only rows with isbak '0' are read. If several rows share a masterid, the last one
            // read wins in the map.
            QFilter[] filters = new QFilter[]{
                    new QFilter("masterid", "in", realMasterIds),
                    new QFilter("isbak", "=", '0')
            };
            DynamicObjectCollection realCardList = QueryServiceHelper.query("fa_card_real", selectFields, filters);
            for (DynamicObject realCard : realCardList){
                String srcBillEneityName = realCard.getString("srcbillentityname");
                // Only cards whose source is a dispatch-in get an entry. Other cards stop in the
                // main loop before the dispatch checks.
                if (srcBillEneityName.equals("fa_dispatch_in")) {
                    masterId2SrcBillIdMap.put(realCard.getLong("masterid"), realCard.getLong("srcbillid"));
                }
            }
            if (masterId2SrcBillIdMap.size() > 0) {
                //缓存调拨单和清理期间的对应关系
                String selectClearFields = Fa.comma("srcbill", "clearsource", "clearperiod");
                QFilter[] clearFilters = new QFilter[]{new QFilter("srcbill", "in", masterId2SrcBillIdMap.values())};
                // If several clearing bills reference the same source bill, the last one returned
                // overwrites the earlier period.
                DynamicObjectCollection clearBillList = QueryServiceHelper.query("fa_clearbill", selectClearFields, clearFilters);
                for (DynamicObject clearBill : clearBillList) {
                    srcBillId2ClearPeriodIdMap.put(clearBill.getLong("srcbill"), clearBill.getLong("clearperiod"));
                }
            }
            if (srcBillId2ClearPeriodIdMap.size() > 0) {
                //缓存期间除id外的其他信息
                Set<Long> periodIds = srcBillId2ClearPeriodIdMap.values().stream().collect(Collectors.toSet());
                DynamicObjectCollection periodList = PeriodUtil.getBdPeriods(periodIds);
                for (DynamicObject periodDy : periodList) {
                    peroid2PeriodDyMap.put(periodDy.getLong("id"), periodDy);
                }
            }
        }
        String insertRealtCardMsg;
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject finCard = dataEntity.getDataEntity();
            DynamicObject realCard = finCard.getDynamicObject("realcard");
            boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
            String entityName = finCard.getDataEntityType().getName();
            boolean isImport = false;
            if (finCard.containsProperty("isimport")) {
                isImport = finCard.getBoolean("isimport");
            }

            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            // A book in status "D" gets a single error, and no other check runs for that card.
            if ("D".equals(assetBook.getString("status"))) {
                addMessage(dataEntity, ResManager.loadKDString("账簿已经废弃，不允许操作。", "FaReStartRealBillUnAuditValidator_3",
                        "fi-fa-opplugin"), ErrorLevel.Error);
                continue;
            }
            if (null == realCard) {
                // An initial financial card that is being imported and not yet saved may lack its
                // physical card. Every other card without one gets an error.
                if ("fa_initcard_fin".equals(entityName) && isImport && (!fromDatabase)) {
                    continue;
                }
                insertRealtCardMsg = ResManager.loadKDString("未找到对应的实物卡片。", "FaFinCardCommonValidator_0", "fi-fa-opplugin");
                addErrorMessage(dataEntity, insertRealtCardMsg);
                continue;
            }
            String sourceType = finCard.getString("sourcetype");
            boolean mergedCard = realCard.getBoolean("mergedcard");

            // Reported for a merged physical card unless the source type is SYNC. The loop goes
            // on, so later checks can add more errors to the same card.
            if(!"SYNC".equals(sourceType) && mergedCard){
                addErrorMessage(dataEntity, ResManager.loadKDString("资产卡片不允许单独操作财务卡片。",
                        "FaFinCardCommonValidator_1", "fi-fa-opplugin"));
                //资产卡片不允许单独操作财务卡片。
            }
            Long srcBillId = masterId2SrcBillIdMap.get(realCard.getLong("masterid"));
            // A missing or zero id means the card has no dispatch-in source, or the operation is
            // not save or submit, so the remaining checks do not apply.
            if (null == srcBillId || srcBillId == 0) {
                continue;
            }
            Long clearPeriodId = srcBillId2ClearPeriodIdMap.get(srcBillId);
            // With no clearing period for the dispatch bill, there is nothing to compare the
            // posting date against.
            if (clearPeriodId == null || clearPeriodId == 0) {
                continue;
            }
            DynamicObject periodDy = peroid2PeriodDyMap.get(clearPeriodId);
            // The period id came from a clearing bill, but no period record was loaded for it.
            if (null == periodDy) {
                insertRealtCardMsg = String.format(ResManager.loadKDString("调拨产生的财务卡片，调拨确认会计期间id“%1$s”找不到数据。", "FaFinCardCommonValidator_2", "fi-fa-opplugin"), clearPeriodId);
                addErrorMessage(dataEntity, insertRealtCardMsg);
                continue;
            }
            Date beginDate = periodDy.getDate("begindate");
            Date endDate = periodDy.getDate("enddate");
            Date finaccountdate = finCard.getDate("finaccountdate");
            String beginDateStr = DateUtil.getShortDate().format(beginDate);
            String endDateStr = DateUtil.getShortDate().format(endDate);
            // Both bounds are inclusive. A posting date equal to the begin or end date passes,
            // while a missing date or one a day past the end fails.
            if (null == finaccountdate || finaccountdate.before(beginDate) || finaccountdate.after(endDate)) {
                insertRealtCardMsg = String.format(ResManager.loadKDString("调拨产生的财务卡片，财务入账日期应在调拨单确认期间内[%1$s，%2$s]。", "FaFinCardCommonValidator_3", "fi-fa-opplugin"), beginDateStr, endDateStr);
                addErrorMessage(dataEntity, insertRealtCardMsg);
            }
            // Reads the book's mxcloseperiod id and compares it numerically with the clearing
            // period id. For example, 5 against 5 gives 5 >= 5 and an error, while a clearing
            // period id of 6 passes.
            DynamicObject mxUnClosePeriodBook = FaBizUtils.getMxUnClosePeriod(new DynamicObject[]{assetBook});
            if (null != mxUnClosePeriodBook) {
                long mxUnClosePeriod = mxUnClosePeriodBook.getLong(Fa.id("mxcloseperiod"));
                if (mxUnClosePeriod >= periodDy.getLong("id")) {
                    insertRealtCardMsg = String.format(ResManager.loadKDString("调拨单“确认期间”（%1$s，%2$s）已关账，不能生成该期间的财务卡片，请反关账后再审核。", "FaFinCardCommonValidator_6", "fi-fa-opplugin"), beginDateStr, endDateStr);
                    addErrorMessage(dataEntity, insertRealtCardMsg);
                }
            }
        }
    }
}
