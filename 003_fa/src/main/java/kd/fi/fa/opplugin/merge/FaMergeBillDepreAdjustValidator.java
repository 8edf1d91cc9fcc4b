/*
 * Rejects a merge bill when any of its asset cards has a depreciation adjustment bill in the merge
 * period. Each bill's period comes from the bill or, if that is empty, from the org's main book.
 * The card ids from FaMergeBillUtils drive one query on fa_depreadjustbill per bill, and the
 * distinct card numbers found are joined into a single error for that bill.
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
 * 业务校验：存在折旧调整单
 */
public class FaMergeBillDepreAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        // If FinSwitchUtils reports true for the batch, the method returns before any bill is
        // checked.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
            // Without a merge period, the current period of the org's main book is used instead,
            // so the org must then be set.
            if (mergePeriod == null) {
                mergePeriod = FaUtils.getMainBookDyByOrg(mergeBill.getDynamicObject("org").getLong("id")).getDynamicObject("curperiod");
            }
            // These ids form the "in" list, so only adjustment entries for this bill's own cards
            // can match.
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            // The adjustment's period must equal the merge period's key. Each matching entry row
            // returns its card number.
            DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query(
                    "fa_depreadjustbill",
                    "entryentity.realcard.number",
                    new QFilter[]{
                            new QFilter("period", "=", mergePeriod.getPkValue()),
                            new QFilter("entryentity.realcard.id", "in", ids)
                    }
            );
            // The set removes repeats, so a card adjusted on several rows is listed once.
            Set<String> numbers = depreAdjustBills.stream()
                    .map(v -> v.getString("entryentity.realcard.number"))
                    .collect(Collectors.toSet());
            // Any returned row fails the bill. Only one error is added per bill, however many
            // cards match.
            if (!depreAdjustBills.isEmpty()) {
                String numbersStr = String.join("、", numbers);
                // More than one distinct number selects the plural text _0; otherwise the
                // single-card text _1 is used, with the joined numbers filling %s.
                if (numbers.size() > 1) {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "下列卡片编码：%s 当期存在折旧调整，不允许做合并业务；",
                                            "FaMergeBillDepreAdjustValidator_0",
                                            "fi-fa-opplugin",
                                            new Object[]{}),
                                    numbersStr
                            )
                    );
                } else {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "卡片编码：%s 当期存在折旧调整，不允许做合并业务；",
                                            "FaMergeBillDepreAdjustValidator_1",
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
