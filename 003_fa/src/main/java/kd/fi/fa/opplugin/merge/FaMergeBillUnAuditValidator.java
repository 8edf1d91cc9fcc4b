/*
 * Blocks the un-audit of merge bills that break any of several rules. When the tax-depreciation
 * switch reports true for the batch, no check runs at all. Otherwise the org ids of all bills are
 * gathered once, and one query loads their abandoned asset books (status "D") as "org_depreuse"
 * keys. Each bill is then checked in turn: an abandoned book stops further checks for that bill;
 * otherwise the period rule, the book-consistency rule and the follow-up-business rule each may
 * add an error, and a failing bill does not stop the others.
 */
package kd.fi.fa.opplugin.merge;

import static kd.fi.fa.common.util.Fa.id;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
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
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 合并单 反审核 校验器
 */
public class FaMergeBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }

        // Collecting org ids for the whole batch lets one query serve every bill instead of one
        // query per bill.
        Set<Long> orgIds = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getLong(id("org")))
                .collect(Collectors.toSet());
        // 已废弃过的账簿不允许反审核
        QFilter qFilter = new QFilter("org", "in", orgIds).and("status", "=", "D");
        // Keys are built as org id, underscore, depreciation-use id, e.g. org 100 with depreuse 7
        // gives "100_7"; the lookup for each entry must build the same format.
        Set<String> abandonBookSet = QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "depreuse"), new QFilter[]{qFilter})
                .stream()
                .map(v -> v.getLong("org") + "_" + v.getLong("depreuse"))
                .collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = mergeBill.getDynamicObjectCollection("inentryentity");
            long orgId = mergeBill.getLong(id("org"));
            // One in-entry whose depreciation use hits an abandoned book is enough, so the loop
            // breaks on the first match.
            boolean abandon = false;
            for (DynamicObject entry : entries) {
                String key = orgId + "_" + entry.getLong(id("indepreuse"));
                if (abandonBookSet.contains(key)) {
                    abandon = true;
                    break;
                }
            }
            if (abandon) {
                this.addMessage(dataEntity, ResManager.loadKDString("账簿已经废弃，不允许操作。",
                        "FaReStartRealBillUnAuditValidator_3",
                        "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                // Skipping to the next bill means a bill on an abandoned book reports only this
                // message, not the period or follow-up errors.
                continue;
            }

            // 当前期间与合并的记账日期不在同一期，不能反审核
            DynamicObject mainBookByOrg = FaUtils.getMainBookByOrg(orgId);
            long curPeriodId = mainBookByOrg.getLong("curperiod");
            long mergePeriodId = mergeBill.getLong(id("mergeperiod"));
            // The merge period must equal the main book's current period, e.g. current 202 against
            // merge 201 fails; the cross-book check runs only when they match.
            if (curPeriodId != mergePeriodId) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("当前期间与合并的记账日期不在同一期，不能反审核。",
                                "FaMergeBillUnAuditValidator_0",
                                "fi-fa-opplugin"));
            } else {
                // 校验组织下各账簿的当前期间是否一致
                String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId, true);
                // A null message means the org's books agree; any text returned is shown as the
                // error as-is.
                if (msg != null) {
                    this.addErrorMessage(dataEntity, msg);
                }
            }

            // 审核时间之后，转入的卡片，不允许存在后续单据
            Object realCardPk = mergeBill.getDynamicObject("realcard").getPkValue();
            // Only the header real card is checked, wrapped as a one-element set, together with
            // the bill's own key and audit date.
            Optional<String> checkResult = new FutureBizChecker(mergeBill.getPkValue(), orgId, Collections.singleton(realCardPk),
                    mergeBill.getDate("auditdate"), BusyTypeDetailEnum.REAL_FIN_CHG).checkWhenun();
            // Only the presence of a result matters; its text is not used and a fixed message is
            // shown instead.
            if (checkResult.isPresent()) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("转入的卡片存在后续业务，不能反审核。",
                                "FaMergeBillUnAuditValidator_1",
                                "fi-fa-opplugin"));
            }
        }
    }
}
