/*
 * Validates clear bills before save against the asset books of each bill's organisation, fetched
 * once per org and cached for the batch. Per bill it checks for empty rows, missing or not-enabled
 * books, and the clear date against the books' current period. Per row it then checks the
 * financial and real cards, the partial-clear rule in the card's addition period, and the business
 * date bounds. A missing book, a clear date outside the period, or a row without a real card
 * throws and stops the batch. Other failures add messages to the bill. The tax-depreciation switch
 * skips everything.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.clear.ClearBillGeneratorHelper;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillSaveValidator extends AbstractValidator {

    @SuppressWarnings("unchecked")
    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(this.dataEntities);
        if (isTaxDepre) {
            return;
        }

        // Cache keyed by org id: for example, three bills of org 100 cause a single
        // getAsstBooksByOrg call.
        Map<Long, List<DynamicObject>> orgId2AssetBooks = new HashMap<>(4);
        bills:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int entrySize = dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry").size();
            // An empty bill gets this error, but its remaining checks still run because there is
            // no continue here.
            if (entrySize == 0) {
                // 清理单的分录不能为空
                this.addErrorMessage(dataEntity, ResManager.loadKDString("清理单的分录为空。",
                        "FaClearBillSaveValidator_0", "fi-fa-opplugin", new Object[0]));
            }
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong("org_id");
            Date clearDate = bill.getDate("cleardate");

            // 校验账簿
            List<DynamicObject> assetBooks;
            if (orgId2AssetBooks.containsKey(orgId)) {
                assetBooks = orgId2AssetBooks.get(orgId);
            } else {
                assetBooks = FaBizUtils.getAsstBooksByOrg(orgId);
                orgId2AssetBooks.put(orgId, assetBooks);
            }
            // 校验是否有对应账簿
            if (assetBooks.isEmpty()) {
                // 没有对应账簿，不能操作
                throw new KDBizException(ResManager.loadKDString("没有对应账簿，不能操作。",
                        "FaClearBillSaveValidator_1", "fi-fa-opplugin", new Object[0]));
            }
            // A book with status B ends the checks for this bill, and validation moves on to the
            // next bill in the batch.
            for (DynamicObject dyn : assetBooks) {
                String status = dyn.getString("status");
                // 如果账簿未启用
                if (status.equals("B")) {
                    // Only the first such book is reported for a bill, because the labelled
                    // continue leaves both loops.
                    String errorMsg = String.format(ResManager.loadKDString("资产账簿：%s未启用，请启用后再试", "FaOpUtils_1",
                            "fi-fa-opplugin", new Object[0]), dyn.getString("name"));
                    // 账簿未启用
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                    continue bills;
                }
            }
            // A null clear date skips this check. Otherwise isCurrentDate gets all books, and a
            // false result throws, ending validation for every remaining bill.
            if (clearDate != null) {
                boolean iscurr = FaBizUtils.isCurrentDate(clearDate, assetBooks);
                if (!iscurr) {
                    throw new KDBizException(ResManager.loadKDString("记账日期不在多个账簿当前期间的日期范围内。",
                            "FaClearBillSaveValidator_2", "fi-fa-opplugin", new Object[0]));
                }
            }
            DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");

            // 清理范围的财务卡片为空，不可保存
            List<DynamicObject> finCards = clearEntries.stream().map(v -> v.getDynamicObject("fincard"))
                    .collect(Collectors.toList());
            // Set when any row lacks a financial card. Each such row adds its own message, and
            // then all row checks and the adjust and operable checks are skipped for this bill.
            boolean finCardIsNull = false;
            for (DynamicObject finCard : finCards) {
                if (finCard == null) {
                    this.addMessage(dataEntity, ResManager.loadKDString("财务卡片数据已发生变化，请重新制单。", "FaClearBillSaveValidator_9",
                            "fi-fa-opplugin", new Object[0]));
                    finCardIsNull = true;
                }
            }
            if (!finCardIsNull) {

                // The clear period comes from the first book only; the partial-clear rule below
                // compares card periods with it.
                long clearPeriod = assetBooks.get(0).getLong("curperiod");
                int rowIndex = 0;
                // If two books share a depreuse value, the later book in the list supplies the end
                // date.
                Map<Long, Date> endDates = getEndDateAssbookByOrg(assetBooks);
                for (DynamicObject everyRow : bill.getDynamicObjectCollection("detail_entry")) {
                    // Incremented before any check, so messages carry 1-based row numbers.
                    rowIndex++;
                    DynamicObject realCardObj = everyRow.getDynamicObject("realcard");
                    // A missing real card throws instead of adding a message, so the rest of the
                    // batch is not validated.
                    if (realCardObj == null) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("第%s行，卡片不存在，请先检查数据。",
                                        "FaClearBillSaveValidator_3", "fi-fa-opplugin", new Object[0]), rowIndex));
                    }
                    String number = realCardObj.getString("number");

                    Date realAccountDate = realCardObj.getDate("realaccountdate");
                    Date bizDate = everyRow.getDate("bizdate");
                    long depreuseId = everyRow.getLong(Fa.id("depreuse"));
                    // Falls back to the referenced depreuse object's id so the end-date lookup
                    // below has a key.
                    if (depreuseId == 0) {
                        depreuseId = everyRow.getDynamicObject("depreuse").getLong("id");
                    }
                    DynamicObject finCard = everyRow.getDynamicObject("fincard");
                    String depreuseName = finCard.getString(Fa.dot("depreuse", "name"));

                    long addPeriod = finCard.getLong("period_id");// 新增期间
                    long cardBizPeriod = finCard.getLong("bizperiod_id");// 卡片业务所属期间;

                    boolean clearAll = "1".equals(everyRow.getString("isclearall"));
                    Date finaccountdate = finCard.getDate("finaccountdate");

                    // 是否启用当期拆分
                    boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);

                    // 卡片新增当期不能做部分清理
                    if (addPeriod == cardBizPeriod && clearPeriod == addPeriod && !clearAll && !enableCurPeriodBiz) {// 卡片业务所属期间=新增期间
                        // For example, addPeriod = bizPeriod = clearPeriod = 5, with isclearall
                        // not "1" and split disabled, gives this message and skips the row's date
                        // checks.
                        addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，卡片新增当期不能做部分清理。",
                                "FaClearBillSaveValidator_4", "fi-fa-opplugin", new Object[0]), rowIndex, number,
                                depreuseName));
                        // Each continue stops at the row's first failing check, so a row reports
                        // at most one problem.
                        continue;
                    }
                    // 如果业务日期为空
                    if (bizDate == null) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能为空。",
                                        "FaClearBillSaveValidator_5", "fi-fa-opplugin", new Object[0]), rowIndex, number,
                                        depreuseName));
                        continue;
                    }

                    // 如果业务日期小于实时卡片启用日期
                    if (DateUtil.compareShortDate(bizDate, realAccountDate) < 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能早于启用日期。",
                                        "FaClearBillSaveValidator_6", "fi-fa-opplugin", new Object[0]), rowIndex, number,
                                        depreuseName));
                        continue;
                    }
                    // 如果业务日期小于财务入账日期
                    if (!FaClearSourceEnum.LEASE_TERMINATION.toString()
                            .equalsIgnoreCase(bill.getString("clearsource"))
                            && DateUtil.compareShortDate(bizDate, finaccountdate) < 0) {
                        // Lease-termination bills skip only this financial account date bound; the
                        // start-date and period-end bounds still apply.
                        addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能早于财务入账日期。",
                                                "FaClearBillSaveValidator_7", "fi-fa-opplugin", new Object[0]),
                                        rowIndex, number, depreuseName));
                        continue;
                    }
                    Date endDate = endDates.get(depreuseId);
                    // 会计/税务任意一个账簿业务日期在当前期间结束日期之后，提示错误
                    if (DateUtil.compareShortDate(bizDate, endDate) > 0) {
                        // Only a positive comparison fails, so a business date equal to the period
                        // end date passes.
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能晚于当前期间结束日期。",
                                        "FaClearBillSaveValidator_8", "fi-fa-opplugin", new Object[0]), rowIndex, number,
                                        depreuseName));
                    }
                }
                // Runs after all rows even when some added errors. A non-empty result is added as
                // a message and the operable check is skipped.
                String result = ClearBillGeneratorHelper.getAdjustClearCard(bill);
                if (!result.isEmpty()) {
                    this.addMessage(dataEntity, result);
                } else {
                	try{
                		// Any exception from the operable check becomes an error message on this
                		// bill instead of failing the whole batch.
                		FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "detail_entry", "realcard.masterid", "fa_clearbill");
                	}catch(Exception e ){
                		this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                	}
                }

            }
        }
    }

    /**
     * One map entry per distinct depreuse value, each holding that book's period end date.
     */
    private Map<Long, Date> getEndDateAssbookByOrg(List<DynamicObject> assetBooks) {
        Map<Long, Date> result = new HashMap<>(assetBooks.size());
        for (DynamicObject assetbook : assetBooks) {
            Date endDate = assetbook.getDate("enddate");
            result.put(assetbook.getLong("depreuse"), endDate);
        }
        return result;
    }

}
