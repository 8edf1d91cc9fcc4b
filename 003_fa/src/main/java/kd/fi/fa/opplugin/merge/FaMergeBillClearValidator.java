/*
 * Blocks a merge operation when any asset card on a merge bill appears on a clearing bill in the
 * merge period. For each bill, the period comes from the bill itself or from its org's main book.
 * The card ids from FaMergeBillUtils drive one query on fa_clearbill, and the distinct card
 * numbers found are joined into one error for that bill.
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

/**
 * 业务校验：存在清理单
 */
public class FaMergeBillClearValidator extends AbstractValidator {

    @Override
    public void validate() {
        // When FinSwitchUtils reports true for the whole batch, the validator returns at once and
        // no bill is checked.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
            // Without a merge period, the current period of the org's main book is used.
            if (mergePeriod == null) {
                mergePeriod = FaUtils.getMainBookDyByOrg(mergeBill.getDynamicObject("org").getLong("id")).getDynamicObject("curperiod");
            }
            // The card ids come from FaMergeBillUtils and are used as the "in" list of the query
            // below.
            Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            // Both filters must hold: the clearing period equals the merge period's key and the
            // entry's card is one of the bill's cards. Only the card number is read back, one row
            // per matching entry.
            DynamicObjectCollection clearBills = QueryServiceHelper.query(
                    "fa_clearbill",
                    "detail_entry.realcard.number",
                    new QFilter[]{
                            new QFilter("clearperiod", "=", mergePeriod.getPkValue()),
                            new QFilter("detail_entry.realcard.id", "in", realCardIds)
                    }
            );
            // Collecting into a set drops duplicates, so a card on two clearing bills is named
            // once; rows A, A, B give "A、B".
            Set<String> numbers = clearBills.stream()
                    .map(v -> v.getString("detail_entry.realcard.number"))
                    .collect(Collectors.toSet());
            if (!numbers.isEmpty()) {
                String numbersStr = String.join("、", numbers);
                // The count only picks the wording. Two or more numbers use message key _0 and a
                // single number uses _1, and both fill %s with the joined list.
                if (numbers.size() > 1) {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "下列卡片编码：%s 当期存在清理单，不允许做合并业务。",
                                            "FaMergeBillClearValidator_0",
                                            "fi-fa-opplugin",
                                            new Object[]{}),
                                    numbersStr
                            )
                    );
                } else {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "卡片编码：%s 当期存在清理单，不允许做合并业务。",
                                            "FaMergeBillClearValidator_1",
                                            "fi-fa-opplugin",
                                            new Object[]{}),
                                    numbersStr
                            )
                    );
                }
            }
        }
    }

}
