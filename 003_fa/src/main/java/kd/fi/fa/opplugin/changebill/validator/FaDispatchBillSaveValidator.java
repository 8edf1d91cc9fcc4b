/*
 * Validates dispatch bills when they are saved and when they are submitted. For every operation it
 * requires at least one dispatch entry, and operations other than "submit" stop there. On submit,
 * each bill's dispatch date must fall in the current period. The out-org's asset book structure
 * must also pass. Then no card on the bill may have a restart bill in the dispatch period, and the
 * entries must pass the shared operability check. The dispatch period ids are resolved for all
 * bills before the per-bill loop. Finally, checkPeriodType queries the books of all out-orgs and
 * in-orgs at once and requires the books of each depreciation use to share one period type.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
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
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;
import kd.fi.fa.utils.FaOpUtils;

/**
 * description: 调拨单保存校验
 */
public class FaDispatchBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String type = this.getOperateType();

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            int entrySize = dyn.getDynamicObjectCollection("dispatchentry").size();
            // An empty entry list adds an error but does not stop the later checks for this bill.
            if (entrySize == 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录不能为空。", "FaDispatchBillSaveValidator_0", "fi-fa-opplugin",
                        new Object[0])));
            }
        }

        // Only submit goes on to the date, book, restart-bill and period-type checks.
        if (!"submit".equals(type)) {
            return;
        }

        //获得调拨单的出组织账簿的调拨日期期间ID
        Map<String, Long> dispatchBillNo2DispatchPeriodIdMap = getDispatchBillNo2DispatchPeriodIdMap();
        // The period map was built before this loop. It throws when any bill's out-org has no main
        // book, which aborts validation for every bill.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            Date changedate = dyn.getDate("dispatchdate");
            long orgId = dyn.getLong("org_id");
            // The date is checked against the org from "org_id". Failing it adds an error but the
            // remaining checks still run.
            boolean iscurr = FaBizUtils.isCurrentDate(changedate, orgId);
            if (!iscurr) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前业务日期不在多个账簿当前期间的日期范围内。", "FaDispatchBillSaveValidator_1", "fi-fa-opplugin", new Object[0]));
            }

            DynamicObject org = (DynamicObject) dataEntity.getValue("org");
            // A missing out-org throws instead of marking just this bill, so the remaining bills
            // are not validated.
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString("调出核算组织为空", "FaDispatchBillSaveValidator_2", "fi-fa-opplugin",
                        new Object[0]));
            }
            String errorMsg = FaOpUtils.checkAssetBookStruts(org.getLong("id"));
            // When the book structure check returns a message, the restart-bill and operability
            // checks are skipped for this bill.
            if (errorMsg != null) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
            } else {
                DynamicObjectCollection entries = (DynamicObjectCollection) dyn.get("dispatchentry");
                // Maps card id to card number so that flagged ids can be reported by number.
                // Entries without a card are skipped, and a card that appears twice keeps one key.
                Map<Long, String> realCardId2NumberMap = new HashMap<>(entries.size());
                for (DynamicObject dynObj : entries) {
                    DynamicObject realCardDynObj = dynObj.getDynamicObject("realcard");
                    if (Objects.isNull(realCardDynObj)) {
                        continue;
                    }
                    long realCardId = Long.parseLong(realCardDynObj.getPkValue().toString());
                    String realCardNumber = realCardDynObj.getString("number");
                    realCardId2NumberMap.put(realCardId, realCardNumber);
                }

                if (realCardId2NumberMap.size() > 0) {
                    String dispatchBillNo = dyn.getString("billno");
                    // The period is looked up by bill number, so the value is the one stored for
                    // that number while the map was being built.
                    Long dispatchPeriodId = dispatchBillNo2DispatchPeriodIdMap.get(dispatchBillNo);
                    Set<Long> realCardIdSet = realCardId2NumberMap.keySet();
                    // The returned ids are turned back into card numbers through
                    // realCardId2NumberMap for the message.
                    Set<Long> existsFaReStartRealBillRealCardIdSet = CommonCheckUtils.existsFaReStartRealBill(dispatchPeriodId, orgId, realCardIdSet);
                    if (existsFaReStartRealBillRealCardIdSet.size() > 0) {
                        Set<String> numberSet = new HashSet<>(existsFaReStartRealBillRealCardIdSet.size());
                        for (Long realCardId : existsFaReStartRealBillRealCardIdSet) {
                            String number = realCardId2NumberMap.get(realCardId);
                            numberSet.add(number);
                        }
                        // A set joined with a full-width comma gives an unordered list. For
                        // example, flagged cards 11→"A001" and 12→"A002" produce "A001，A002" in
                        // either order.
                        String errorInfo = String.format(ResManager.loadKDString("资产编码“%1$s”调拨当期存在重启单。", "FaDispatchBillSaveValidator_5", "fi-fa-opplugin",
                                new Object[0]), String.join("，", numberSet));
                        this.addErrorMessage(dataEntity, errorInfo);
                    }                }

                try {
                    // This check reports failure by throwing, and the exception's message becomes
                    // an error on this bill alone.
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "dispatchentry", "realcard.masterid", "fa_dispatch");
                } catch (Exception e) {
                    this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                }

            }
        }


        // Runs over all bills, including those that already have errors.
        this.checkPeriodType(this.dataEntities);
    }

    /**
     * 获得调拨单的出组织账簿的调拨日期期间ID
     */
    private Map<String, Long> getDispatchBillNo2DispatchPeriodIdMap() {
        // Maps each bill number to the id of the period that contains its dispatch date, using the
        // period type of the out-org's main book.
        Map<String, Long> map = new HashMap<>(this.dataEntities.length);
        // Caches the main book per org, so several bills from one org look it up once. A missing
        // book is not cached and throws below.
        Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            final String billNo = bill.getString("billno");
            final DynamicObject outOrg = bill.getDynamicObject("org");
            // Bills without an out-org are skipped here, and validate then throws for them.
            if (Objects.isNull(outOrg)) {
                continue;
            }
            final Long orgId = outOrg.getLong("id");
            DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            if (Objects.isNull(mainAssetBookDynObj)) {
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse", "periodtype"));
                if (Objects.nonNull(mainAssetBookDynObj)) {
                    orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
                }
            }

            if (Objects.isNull(mainAssetBookDynObj)) {
                throw new KDBizException(ResManager.loadKDString("不存在主账簿。", "FaDispatchBillSaveValidator_6", "fi-fa-opplugin", new Object[0]));
            }
            final Date dispatchDate = bill.getDate("dispatchdate");
            final long periodTypeId = mainAssetBookDynObj.getLong("periodtype");
            // Resolves the full period that contains the dispatch date under the main book's
            // period type.
            final DynamicObject dispatchPeriod = PeriodUtil.getPeriodFullObjByDate(dispatchDate, periodTypeId);
            final Long dispatchPeriodId = dispatchPeriod.getLong("id");
            map.put(billNo, dispatchPeriodId);
        }
        return map;
    }

    /**
     * For each bill, pools the out-org's and in-org's books and requires every book with the same
     * depreciation use to have the same period type.
     */
    private void checkPeriodType(ExtendedDataEntity[] dataEntities) {
        // Both org ids of every bill go into one list, so all books are fetched in a single query.
        List<Long> orgIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long outOrgId = bill.getLong("org_id");
            long inOrgId = bill.getLong("inorg_id");
            orgIds.add(outOrgId);
            orgIds.add(inOrgId);
        }

        QFilter bookFilter = new QFilter("org", "in", orgIds);
        String selectFields = Fa.comma("org", "depreuse", "periodtype", "depreuse.name");

        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectFields, bookFilter.toArray());
        Map<Long, List<DynamicObject>> orgBookMap = new HashMap<>(assetBooks.size());
        for (DynamicObject book : assetBooks) {
            long orgId = book.getLong("org");
            // Groups the queried books by org for per-bill lookup.
            List<DynamicObject> books = orgBookMap.computeIfAbsent(orgId, k -> new ArrayList<>(4));
            books.add(book);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long outOrgId = bill.getLong("org_id");
            long inOrgId = bill.getLong("inorg_id");

            // 复制调出组织账簿，避免调入账簿累加到共享列表中
            List<DynamicObject> outBooks = new ArrayList<>(orgBookMap.getOrDefault(outOrgId, new ArrayList<>(0)));
            // When the in-org has no books, an error is added and the out-org's books are still
            // compared among themselves.
            List<DynamicObject> inBooks = orgBookMap.get(inOrgId);
            if (inBooks != null) {
                //调入组织无资产账簿时不存在匹配账簿
                outBooks.addAll(inBooks);
            } else {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("调入组织没有资产账簿", "FaDispatchBillSaveValidator_3", "fi-fa-opplugin", new Object[0]));
            }

            // Records the first period type seen for each depreciation use. For example, an out
            // book with use 5 and period type 100 and an in book with use 5 and period type 200
            // give one error naming use 5.
            Map<Long, Long> map = new HashMap(4);
            for (DynamicObject book : outBooks) {
                long depreUseId = book.getLong("depreuse");
                long periodTypeId = book.getLong("periodtype");
                if (!map.containsKey(depreUseId)) {
                    map.put(depreUseId, periodTypeId);
                } else if (map.get(depreUseId) != periodTypeId) {
                    String depreUseName = book.getString("depreuse.name");
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("调入、调出组织资产账簿的期间类型不一致，操作失败：%s。", "FaDispatchBillSaveValidator_4", "fi-fa-opplugin", new Object[0]), depreUseName));
                }
            }
        }
    }

}
