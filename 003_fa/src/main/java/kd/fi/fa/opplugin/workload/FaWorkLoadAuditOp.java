/*
 * Audits workload records by first copying financial cards and then marking each record's matching
 * financial card as needing depreciation. Records are grouped by organization, depreciation use
 * and period, and each group's real-card ids are passed to one copyFinCards call. A second pass
 * then looks up the financial card for every record through updateFinCard and sets isneeddepre.
 * The changed cards are written in one update. FaWorkLoadAuditValidator runs before this and
 * rejects records that fail its checks.
 */
package kd.fi.fa.opplugin.workload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;

/**
 * 处理审核功能
 */
public class FaWorkLoadAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FaWorkLoadAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These four references are read in beginOperationTransaction, so they must be loaded or
        // getDynamicObject would return nothing to read ids from.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("period");
        fieldKeys.add("realcard");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaWorkLoadAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) { 
     // 1.根据核算组织，折旧用途，期间，查询业务期间后的所有财务卡片
        // 使用map，去重，一次查询完成所有数据的复制。
        DynamicObject[] dataEntities = e.getDataEntities();
        // Groups records so each distinct organization, depreciation use and period triple leads
        // to one copy call instead of one per record.
        Map<String, OrgDepreUse2Real> orgDepreUse2RealMap = new HashMap<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject("org");
            long orgId = org.getLong("id");
            DynamicObject depreUse = dataEntity.getDynamicObject("depreuse");
            long depreUseId = depreUse.getLong("id");
            DynamicObject period = dataEntity.getDynamicObject("period");
            long periodId = period.getLong("id");
            DynamicObject realCard = dataEntity.getDynamicObject("realcard");
            long realCardId = realCard.getLong("id");
            // For example, org 10, use 20 and period 30 give the key "[10]_[20]_[30]", and records
            // sharing all three ids land in the same group.
            String key = String.format("[%s]_[%s]_[%s]", orgId, depreUseId, periodId);
            OrgDepreUse2Real orgDepreUse2Real = orgDepreUse2RealMap.get(key);
            if (orgDepreUse2Real == null) {
                orgDepreUse2Real = new OrgDepreUse2Real();
                orgDepreUse2Real.setOrgId(orgId);
                orgDepreUse2Real.setDepreUseId(depreUseId);
                orgDepreUse2Real.setPeriodId(periodId);
                orgDepreUse2Real.getRealCardIds().add(realCardId);
                orgDepreUse2RealMap.put(key, orgDepreUse2Real);
            } else {
                orgDepreUse2Real.getRealCardIds().add(realCardId);
            }
        }
        // 2.复制财务卡片
        for (OrgDepreUse2Real orgDepreUse2Real : orgDepreUse2RealMap.values()) {
            // Only the period, the depreciation use and the grouped real-card ids reach the copy
            // call; the organization is used only to form the group key.
            FaFinCardDaoFactory.getInstance().copyFinCards(orgDepreUse2Real.getPeriodId(),
                    orgDepreUse2Real.getDepreUseId(), orgDepreUse2Real.getRealCardIds().toArray(), null, null, null);
        }

        // Records without a matching financial card are skipped, so this list can be shorter than
        // dataEntities.
        List<DynamicObject> finCards = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject("org");
            long orgId = org.getLong("id");
            DynamicObject depreUse = dataEntity.getDynamicObject("depreuse");
            long depreUseId = depreUse.getLong("id");
            DynamicObject period = dataEntity.getDynamicObject("period");
            long periodId = period.getLong("id");
            DynamicObject realCard = dataEntity.getDynamicObject("realcard");
            long realCardId = realCard.getLong("id");
            // 3.查询并修改财务卡片的需要折旧属性为是
            DynamicObject finCard = updateFinCard(orgId, depreUseId, periodId, realCardId);
            if (finCard != null) {
                finCards.add(finCard);
            }
        }
        // A single batch update covers all the found cards; if none were found, an empty array is
        // passed.
        SaveServiceHelper.update(finCards.toArray(new DynamicObject[0]));
    }

    /**
     * Holds one group's key ids and the real-card ids collected for it. A real card listed by
     * several records in the same group is added once per record.
     */
    static class OrgDepreUse2Real {
        private long orgId;
        private long depreUseId;
        private long periodId;
        private List<Long> realCardIds = new ArrayList<>(128);

        public long getOrgId() {
            return orgId;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }

        public long getDepreUseId() {
            return depreUseId;
        }

        public void setDepreUseId(long depreUseId) {
            this.depreUseId = depreUseId;
        }

        public long getPeriodId() {
            return periodId;
        }

        public void setPeriodId(long periodId) {
            this.periodId = periodId;
        }

        public List<Long> getRealCardIds() {
            return realCardIds;
        }

        public void setRealCardIds(List<Long> realCardIds) {
            this.realCardIds = realCardIds;
        }
    }

    /**
     * 根据核算组织，折旧用途，期间，实物卡片id，查询财务卡片，并修改是否折旧为是
     * 
     * @return null：未查询到卡片
     */
    private DynamicObject updateFinCard(long orgId, long depreUseId, long periodId, long realCardId) {
        // The originaldata = false filter leaves out rows that have that flag set, so only the
        // other financial card rows for this card, period and use can match.
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("bizperiod", "=", periodId),
                new QFilter("realcardmasterid", "=", realCardId),
                new QFilter("originaldata", "=", Boolean.FALSE) };
        // Only isneeddepre is loaded, which is enough because the caller only sets that field and
        // updates the card.
        DynamicObject finCard = BusinessDataServiceHelper.loadSingle("fa_card_fin", "isneeddepre", filters);
        if (finCard == null) {
            logger.info(String.format("根据核算组织【%s】、折旧用途【%s】、期间【%s】、实物卡片【%s】未查到对应的财务卡片。", orgId, depreUseId, periodId, realCardId));
            return null;
        }
        // Only the in-memory object changes here; the caller writes it to the database with
        // SaveServiceHelper.update.
        finCard.set("isneeddepre", Boolean.TRUE);
        return finCard;
    }
}
