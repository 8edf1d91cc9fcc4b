/*
 * Checks merge bills before the merge goes ahead and rejects cards that have
 * depreciation-affecting changes which conflict with the merge period. It uses the bill's merge
 * period, or the org main book's current period when the bill has none. The merge card itself is
 * checked for depreciation changes dated after the period. The other cards on the bill are checked
 * for changes in the period that either affect depreciation with a date outside the period, or are
 * non-depreciation changes on a depreciation-related item. Each failing bill gets an error message
 * listing the card numbers, and nothing is checked when tax depreciation applies.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaUtils;

public class FaMergeBillChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Under tax depreciation no bill gets an error.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if(isTaxDepre){
            return;
        }
        // 1.校验资产是否存在影响下期折旧的变更。2.校验卡片当期是否存在业务日期不在当期的影响折旧变更单。3.校验影响折旧的非折旧信息变更
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
            // Without a merge period on the bill, the org's main book supplies its current period,
            // which then bounds both queries.
            if (mergePeriod == null) {
                // 根据组织的主账簿取当前期间
                DynamicObject org = mergeBill.getDynamicObject("org");
                DynamicObject mainBookByOrg = FaUtils.getMainBookDyByOrg(org.getLong("id"));
                mergePeriod = mainBookByOrg.getDynamicObject("curperiod");
            }
            DynamicObject realCard = mergeBill.getDynamicObject("realcard");
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            // 资产校验
            if (realCard != null) {
                // 被合并的资产必须无影响下期折旧的变更单
                boolean exists = QueryServiceHelper.exists("fa_change_dept", new QFilter[]{
                        new QFilter("fieldentry.realcard1", "=", realCard.getPkValue()),
                        new QFilter("fieldentry.isadjustdepre1", "=", true),
                        new QFilter("fieldentry.bizdate1", ">", mergePeriod.getDate("enddate")),
                });
                if (exists) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码“%s”存在影响下期折旧变更，不允许做合并业务。", "FaMergeBillChangeValidator_0", "fi-fa-opplugin"), realCard.getString("number")));
                }

                // The merge card is removed here, so the period query below checks only the other
                // cards.
                ids.remove(realCard.getPkValue());
            }
            // 查询当期变更单中存在跨期影响折旧变更或影响折旧的非折旧信息变更的卡片
            // 获取所有折旧信息变更项目
            Set<Object> depreChangeItemIds = FaUtils.getDepreChangeItem();
            // Finds change bills dated inside the period for these cards. A match needs either a
            // depreciation-adjusting row whose business date lies before or after the period, or a
            // non-adjusting row whose change item is a depreciation change item.
            DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", "fieldentry.realcard1.number", new QFilter[]{
                    new QFilter("changedate", ">=", mergePeriod.getDate("begindate")),
                    new QFilter("changedate", "<=", mergePeriod.getDate("enddate")),
                    new QFilter("fieldentry.realcard1", "in", ids)
                            // 1.影响折旧的跨期变更
                            .and(new QFilter("fieldentry.isadjustdepre1", "=", true)
                                    .and(new QFilter("fieldentry.bizdate1", ">", mergePeriod.getDate("enddate")).or(new QFilter("fieldentry.bizdate1", "<", mergePeriod.getDate("begindate")))) // 适用日期在下期或者在上期
                                    // 2. 影响折旧的非折旧信息变更
                                    .or(new QFilter("fieldentry.isadjustdepre1", "=", false).and(new QFilter("changeitem.fbasedataid.id", "in", depreChangeItemIds))))
            });
            // 卡片编码去重
            Set<String> numbers = changeBills.stream().map(v -> v.getString("fieldentry.realcard1.number")).collect(Collectors.toSet());
            if (!numbers.isEmpty()) {
                String numbersStr = String.join("、", numbers);
                // More than one card uses the quoted message with "、" between numbers, and exactly
                // one card uses the unquoted form.
                if (numbers.size() > 1) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("卡片编码“%s”当期存在追溯调整或未来适用的业务日期不在当期的变更业务单，不允许做合并业务。",
                                    "FaMergeBillChangeValidator_1", "fi-fa-opplugin"), numbersStr));
                } else {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("卡片编码：%s 当期存在追溯调整或未来适用的业务日期不在当期的变更业务单，不允许做合并业务。",
                                    "FaMergeBillChangeValidator_2", "fi-fa-opplugin"), numbersStr));
                }
            }

        }

    }

}
