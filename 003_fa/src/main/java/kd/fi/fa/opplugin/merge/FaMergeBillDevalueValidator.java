/*
 * Rejects a merge bill when any of its cards has an impairment entry dated within the period after
 * the merge period. FaMergeBillUtils provides that next period and the card ids. One
 * fa_asset_devalue query per bill matches entries by card and by a bizdate between the period's
 * begin and end dates, and the distinct card numbers found form a single error.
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

/**
 * 业务校验：存在减值业务
 */
public class FaMergeBillDevalueValidator extends AbstractValidator {

    @Override
    public void validate() {
        // When FinSwitchUtils reports true for the batch, the validator returns before looking at
        // any bill.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObject nextPeriod = FaMergeBillUtils.getMergeBillNextPeriod(mergeBill);
            // When no next period is returned, the bill is not checked and passes.
            if (nextPeriod != null) {
                Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
                // Each matching impairment entry row returns its card number; the card must be one
                // of this bill's ids.
                DynamicObjectCollection assetDevalues = QueryServiceHelper.query(
                        "fa_asset_devalue",
                        "changebillentry.realcard.number",
                        new QFilter[]{
                                new QFilter("changebillentry.realcard.id", "in", ids),
                                new QFilter("changebillentry.bizdate", ">=", nextPeriod.getDate("begindate")),
                                new QFilter("changebillentry.bizdate", "<=", nextPeriod.getDate("enddate")),
                        }
                );
                // The set keeps each card number once, even if a card has several impairment
                // entries.
                Set<String> numbers = assetDevalues.stream()
                        .map(v -> v.getString("changebillentry.realcard.number"))
                        .collect(Collectors.toSet());
                if (!numbers.isEmpty()) {
                    String numbersStr = String.join("、", numbers);
                    // Two or more distinct cards select the plural text _0, and one card selects
                    // _1. Both insert the numbers joined with "、".
                    if (numbers.size() > 1) {
                        addErrorMessage(
                                dataEntity,
                                String.format(
                                        ResManager.loadKDString("下列卡片编码：%s 存在影响下期的减值业务，不允许做合并业务；",
                                                "FaMergeBillDevalueValidator_0",
                                                "fi-fa-opplugin",
                                                new Object[]{}),
                                        numbersStr
                                )
                        );
                    } else {
                        addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("卡片编码：%s 存在影响下期的减值业务，不允许做合并业务；",
                                                "FaMergeBillDevalueValidator_1",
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

}
