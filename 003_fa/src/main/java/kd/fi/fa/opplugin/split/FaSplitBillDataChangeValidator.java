/*
 * Checks, before an asset split bill proceeds, that the data it was built from still matches the
 * books and cards. The whole batch is skipped when FinSwitchUtils reports tax depreciation. Each
 * bill that has a split date first has its split period compared with the org's common current
 * book period. That period comes from getAssetBookCurPeriodByOrgId, which throws on missing or
 * inconsistent books and, on submit, flags closed periods. Next, checkCardDataHasChange compares
 * the unit, quantity and amounts stored in the entries with the real and financial cards in the
 * database. Last comes the operability check. Exceptions thrown by the helper or by
 * checkDoOperable are not caught here.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @description 资产拆分单单据数据变化校验器
 */
public class FaSplitBillDataChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // A true result returns before any bill is looked at, so no bill in the batch gets a
        // message from this validator.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        ExtendedDataEntity[] dataEntities = super.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            Date splitDate = splitBill.getDate("splitdate");
            // A bill with no split date skips all three checks below, including the operability
            // check.
            if (splitDate == null) {
                // 未填写拆分日期时不做数据变化校验
                continue;
            }
            // 1、拆分单期间须与核算组织账簿当前期间一致，否则提示“账簿当前期间与拆分单期间发生变化，请重新制单。”
            DynamicObject org = splitBill.getDynamicObject("org");
            long splitPeriodId = splitBill.getLong(Fa.id("splitperiod"));
            // The helper can throw KDBizException. That ends validation of the whole batch, not
            // just of this bill.
            long curPeriodId = getAssetBookCurPeriodByOrgId(dataEntity, org);
            // The period ids are compared as longs, e.g. a split period of 202 while the books are
            // on 203 adds the error. The card checks still run afterwards.
            if (splitPeriodId != curPeriodId) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("账簿当前期间与拆分单期间发生变化，请重新制单。",
                                "FaSplitBillDataChangeValidator_0", "fi-fa-opplugin", new Object[0]));
            }

            // 2、校验卡片信息是否有变化
            checkCardDataHasChange(dataEntity);
            //3、校验拆分分录的卡片是否可操作
            FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "assetsplitentry", Fa.dot(new String[]{"realcard", "masterid"}), "fa_assetsplitbill");

        }

    }

    /**
     * 校验卡片信息是否有发生变化
     *
     * @param dataEntity 待校验的拆分单数据
     */
    private void checkCardDataHasChange(ExtendedDataEntity dataEntity) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObject splitCard = splitBill.getDynamicObject("split_realcard");
        // With no split card, one error is added and the method returns before the entries are
        // looked at.
        if (splitCard == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请先填写被拆分资产。",
                    "FaSplitBillDataChangeValidator_1", "fi-fa-opplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
        // An empty entry list adds an error; the card comparisons run only in the else branch.
        if (befSplitEntry.isEmpty()) {

            this.addErrorMessage(dataEntity, ResManager.loadKDString("拆分前的卡片不能为空。",
                    "FaSplitBillDataChangeValidator_2", "fi-fa-opplugin", new Object[0]));
        } else {
            // 1、校验实物卡片信息
            // 1.1、校验单位、数量是否有发生变化
            DynamicObject realCardInDB = QueryServiceHelper.queryOne("fa_card_real",
                    Fa.comma(new String[]{"unit", "assetamount"}),
                    new QFilter[]{new QFilter("id", "=", splitCard.getPkValue())});
            // 1.2、校验原值、原币金额、减值准备、预计净残值是否有发生变化(通过财务卡片校验)
            Set<Long> finCardIds = befSplitEntry.stream().map(v -> v.getLong(Fa.id("bef_fincard"))).collect(Collectors.toSet());
            // Unit and quantity are compared only against the first entry's bef_unit and
            // bef_assetamount.
            DynamicObject befSplitReal = befSplitEntry.get(0);
            long splitUnitId = befSplitReal.getLong(Fa.id("bef_unit"));
            long unitId = realCardInDB.getLong("unit");
            if (splitUnitId != unitId) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片计量单位发生变化，请重新制单。",
                        "FaSplitBillDataChangeValidator_3", "fi-fa-opplugin", new Object[0]));
            }
            BigDecimal splitAssetAmount = befSplitReal.getBigDecimal("bef_assetamount");
            BigDecimal assetAmount = realCardInDB.getBigDecimal("assetamount");
            // compareTo ignores scale, so a stored 10.00 and a database 10 count as equal, whereas
            // equals would treat them as different.
            if (splitAssetAmount.compareTo(assetAmount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片资产数量发生变化，请重新制单。",
                        "FaSplitBillDataChangeValidator_4", "fi-fa-opplugin", new Object[0]));
            }
            // The financial cards of all entries are loaded in one call, keyed by id. The id set
            // built above removes repeats.
            Map<Object, DynamicObject> finCardId2CardInDB = BusinessDataServiceHelper.loadFromCache(
                    "fa_card_fin",
                    Fa.comma(new String[]{"id", "originalval", "originalamount", "decval", "preresidualval"}),
                    new QFilter[]{new QFilter("id", "in", finCardIds)});
            // The four amounts are checked for every entry. Each mismatch adds a message, so the
            // same message can appear more than once for a bill when several entries differ.
            for (DynamicObject befSplit : befSplitEntry) {
                long finCardId = befSplit.getLong(Fa.id("bef_fincard"));
                DynamicObject finCardInDB = finCardId2CardInDB.get(finCardId);
                // 资产原值校验
                BigDecimal splitOriginalVal = befSplit.getBigDecimal("bef_originalval");
                BigDecimal originalVal = finCardInDB.getBigDecimal("originalval");
                if (splitOriginalVal.compareTo(originalVal) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片资产原值发生变化，请重新制单。",
                            "FaSplitBillDataChangeValidator_5", "fi-fa-opplugin", new Object[0]));
                }
                // 资产原币金额校验
                BigDecimal splitOriginalAmount = befSplit.getBigDecimal("bef_originalamount");
                BigDecimal originalAmount = finCardInDB.getBigDecimal("originalamount");
                if (splitOriginalAmount.compareTo(originalAmount) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片原币金额发生变化，请重新制单。",
                            "FaSplitBillDataChangeValidator_6", "fi-fa-opplugin", new Object[0]));
                }
                // 资产减值准备校验
                BigDecimal splitDecVal = befSplit.getBigDecimal("bef_decval");
                BigDecimal decVal = finCardInDB.getBigDecimal("decval");
                if (splitDecVal.compareTo(decVal) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片减值准备发生变化，请重新制单。",
                            "FaSplitBillDataChangeValidator_7", "fi-fa-opplugin", new Object[0]));
                }
                // 资产预计净残值校验
                BigDecimal splitPreResidualVal = befSplit.getBigDecimal("bef_preresidualval");
                BigDecimal preResidualVal = finCardInDB.getBigDecimal("preresidualval");
                if (splitPreResidualVal.compareTo(preResidualVal) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片预计净残值发生变化，请重新制单。",
                            "FaSplitBillDataChangeValidator_8", "fi-fa-opplugin", new Object[0]));
                }
            }

        }

    }

    /**
     * 获取核算组织账簿的当前期间，要求多账簿当前期间要一致
     * 同时判断是否已关账
     *
     * @param org 核算组织
     * @return 当前期间
     */
    private long getAssetBookCurPeriodByOrgId(ExtendedDataEntity dataEntity, DynamicObject org) {
        // Only books of this org whose status is not "D" and whose depreUseTaxdepre flag is false
        // are loaded.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("org", "=", org.getPkValue()));
        qFilters.add(new QFilter("status", "!=", "D"));
        qFilters.add(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false));
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("fa_assetbook", qFilters.toArray(new QFilter[0]));
        // With no matching book the method throws, so validate stops for the whole batch.
        if (load.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算组织【%s】不存在资产账簿。", "FaSplitBillDataChangeValidator_9", "fi-fa-opplugin", new Object[0]),
                    org.getString("name")));
        }
        // 判断多账簿当前期间是否一致
        long periodId = 0;
        for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
            DynamicObject assetBook = entry.getValue();
            long curPeriodId = assetBook.getLong(Fa.id("curperiod"));
            if (periodId == 0) {
                periodId = curPeriodId;
                continue;
            }
            if (periodId != curPeriodId) {
                throw new KDBizException(String.format(ResManager
                                .loadKDString("核算组织“%s”多账簿当前期间不一致。",
                                        "FaSplitBillDataChangeValidator_10", "fi-fa-opplugin", new Object[0]),
                        org.getString("name")));
            }

        }
        // 是否已关账，已关账不允许新增
        String operateKey = getOperateKey();
        // The closed check runs only for the submit operation. It flags a book whose mxcloseperiod
        // id is at least its curperiod id, e.g. close 12 and current 12. The break caps this at
        // one message per call.
        if ("submit".equals(operateKey)) {
            for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                DynamicObject assetBook = entry.getValue();
                long curPeriodId = assetBook.getLong(Fa.id("curperiod"));
                long mxClosePeriodId = assetBook.getLong(Fa.id("mxcloseperiod"));
                if (mxClosePeriodId >= curPeriodId) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。",
                            "FaOpCommomTis_1", "fi-fa-opplugin", new Object[0]));
                    break;
                }
            }
        }
        // The shared current period is returned even when the closed-period message was added.
        return periodId;
    }

}
