/*
 * Rejects financial asset cards whose real card carries the lease-contract source flag when the
 * card's financial booking date falls outside the accounting period that contains the source lease
 * contract's booking date. validate picks those cards out of the batch and maps each card id to
 * its wrapper entity. checkLease then loads the booking dates of all referenced contracts in one
 * query. For each card it resolves the period from the period type of the card's own asset book,
 * compares the dates, and attaches any error to the entity found through the id map.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

public class LeasePushSubmitFinCardValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(LeasePushSubmitFinCardValidator.class);

    public void validate() {
        // Cards to be checked, sized to the batch so the list need not grow even if every card
        // qualifies.
        final List<DynamicObject> leasePushFinCardList = new ArrayList<>(dataEntities.length);
        // Maps card id back to its wrapper, so checkLease, which works on bare DynamicObjects, can
        // report errors against the right entity.
        final Map<Long, ExtendedDataEntity> idToFin = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finCardDyn = dataEntity.getDataEntity();
            DynamicObject realCard = finCardDyn.getDynamicObject("realcard");
            // A card without a real card cannot be traced to a contract, so it is neither checked
            // nor indexed.
            if (Objects.isNull(realCard)) {
                continue;
            }
            String realCardSourceFlag = realCard.getString("sourceflag");
            if (SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
                leasePushFinCardList.add(finCardDyn);
            }
            // Every card with a real card is indexed, not only lease-sourced ones; later lookups
            // only use the ids of lease-sourced cards.
            idToFin.put(finCardDyn.getLong("id"), dataEntity);
        }
        this.checkLease(leasePushFinCardList, idToFin);
    }

    private void checkLease(List<DynamicObject> leasePushFinCardList, Map<Long, ExtendedDataEntity> idToFin) {
        // When the batch holds no lease-sourced card, nothing is checked and no query is issued.
        if (CollectionUtils.isEmpty(leasePushFinCardList)) {
            return;
        }
        // A set, so that several cards pushed from the same contract put a single id into the
        // query filter.
        final Set<Long> leaseContractIdSet = new HashSet<>(leasePushFinCardList.size());
        for (DynamicObject leasePushFinCard : leasePushFinCardList) {
            DynamicObject realCard = leasePushFinCard.getDynamicObject("realcard");
            if (Objects.isNull(realCard)) {
                continue;
            }
            // srcbillid on the real card is used as the id of the lease contract the card came
            // from.
            long leaseContractId = realCard.getLong("srcbillid");
            leaseContractIdSet.add(leaseContractId);
        }
        String selectFields = Fa.comma("id", "accountdate");
        QFilter[] filters = {new QFilter("id", "in", leaseContractIdSet)};
        // One query for all contracts, fetching only id and accountdate from fa_lease_contract.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fa_lease_contract", selectFields, filters);
        final Map<Long, Date> leaseContractId2AccountDateMap = new HashMap<>(dynamicObjectCollection.size());
        for (DynamicObject leaseContractDyn : dynamicObjectCollection) {
            long id = leaseContractDyn.getLong("id");
            Date accountDate = leaseContractDyn.getDate("accountdate");
            leaseContractId2AccountDateMap.put(id, accountDate);
        }

        for (DynamicObject leasePushFinCard : leasePushFinCardList) {
            DynamicObject realCard = leasePushFinCard.getDynamicObject("realcard");
            if (Objects.isNull(realCard)) {
                continue;
            }
            long leaseContractId = realCard.getLong("srcbillid");
            Date accountDate = leaseContractId2AccountDateMap.get(leaseContractId);
            // A contract missing from the query result, or one without a booking date, lets the
            // card pass without an error.
            if (Objects.isNull(accountDate)) {
                continue;
            }
            DynamicObject assetBook = leasePushFinCard.getDynamicObject("assetbook");
            if (Objects.isNull(assetBook)) {
                continue;
            }
            // The period is resolved with the period type of the card's own asset book, so the
            // same contract date can fall into different periods for cards in books with different
            // period types.
            long periodTypeId = assetBook.getLong("periodtype_id");
            DynamicObject periodFullObjByDate = PeriodUtil.getPeriodFullObjByDate(accountDate, periodTypeId);
            Date startDate = periodFullObjByDate.getDate("begindate");
            Date endDate = periodFullObjByDate.getDate("enddate");
            Date finAccountDate = leasePushFinCard.getDate("finaccountdate");
            if (Objects.isNull(finAccountDate)) {
                continue;
            }
            // Both bounds are inclusive. Example: for a period running from the 1st to the 31st of
            // a month, a card dated the 1st or the 31st passes, while one dated the 1st of the
            // next month gets the error.
            if (!(startDate.compareTo(finAccountDate) <= 0 && finAccountDate.compareTo(endDate) <= 0)) {
                long finCardId = leasePushFinCard.getLong("id");
                // The id is always found here, because validate indexes every card that has a real
                // card, and each card reaching this line has one.
                ExtendedDataEntity dataEntity = idToFin.get(finCardId);
                addErrorMessage(dataEntity, ResManager.loadKDString("来源于租赁合同的财务卡片，财务入账日期必须与合同的记账日期在同一期间。",
                        "LeasePushCardValidator_14", "fi-fa-opplugin"));
            }
        }
    }

    private void checkFinAccountDate(List<DynamicObject> leasePushFinCardList, Map<Long, ExtendedDataEntity> idToFin) {
        if (CollectionUtils.isEmpty(leasePushFinCardList)) {
            return;
        }
        Set<Long> orgIdSet = new HashSet<>(leasePushFinCardList.size());
        for (DynamicObject leasePushFinCard : leasePushFinCardList) {
            long orgId = leasePushFinCard.getLong("org_id");
            orgIdSet.add(orgId);
        }
        Collection<DynamicObject> books = FaUtils.getMainBookDyByOrgIds(orgIdSet);
        Map<Long, DynamicObject> orgId2MaxClosePeriodDynMap = new HashMap<>(4);
        for (DynamicObject book : books) {
            orgId2MaxClosePeriodDynMap.put(book.getLong(Fa.id("org")), book.getDynamicObject("mxcloseperiod"));
        }

        if (CollectionUtils.isEmpty(leasePushFinCardList)) {
            return;
        }
        for (DynamicObject leasePushFinCard : leasePushFinCardList) {
            long orgId = leasePushFinCard.getLong("org_id");
            DynamicObject maxClosePeriodDyn = orgId2MaxClosePeriodDynMap.get(orgId);
            Date finAccountDate = leasePushFinCard.getDate("finaccountdate");
            if (Objects.isNull(maxClosePeriodDyn) || Objects.isNull(finAccountDate)) {
                continue;
            }
            Date beginDate = maxClosePeriodDyn.getDate("begindate");
            Date endDate = maxClosePeriodDyn.getDate("enddate");
            long finCardId = leasePushFinCard.getLong("id");
            if (beginDate.compareTo(finAccountDate) <= 0 && finAccountDate.compareTo(endDate) >= 0) {
                ExtendedDataEntity dataEntity = idToFin.get(finCardId);
                addErrorMessage(dataEntity, ResManager.loadKDString("合同记账日期对应期间已关账，请先执行反关账。", "LeasePushCardValidator_12", "fi-fa-opplugin"));
            }
        }
    }
}
