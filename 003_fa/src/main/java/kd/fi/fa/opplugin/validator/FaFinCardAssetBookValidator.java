/*
 * Rejects cards whose asset book has status BillStatus.B, with a message asking the user to finish
 * initialization first. Two early exits skip all work: a true result from
 * FinSwitchUtils.isTaxDepre4Fin for the batch, and the option variable ignoreAssetBookStatus set
 * to "true". One query covers every book id in the batch.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 校验资产账簿状态是否启用
 */
public class FaFinCardAssetBookValidator extends AbstractValidator {

    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
        if(isTaxDepre){
            return;
        }

        /*
         * ignoreAssetBookStatus 为 true 时不校验账簿状态，直接return
         */
        boolean ignore = getOption().containsVariable("ignoreAssetBookStatus") && "true".equals(getOption().getVariableValue("ignoreAssetBookStatus"));
        if(ignore){
            return;
        }

        // Only bills with a period contribute book ids; if none has a period, no query runs.
        Set<Long> assetBookId = Arrays.stream(dataEntities).filter(v -> v.getDataEntity().getDynamicObject("period")!=null).map(v-> v.getDataEntity().getLong(Fa.id("assetbook"))).collect(Collectors.toSet());
        if (assetBookId.isEmpty()) {
            return;
        }
        DynamicObjectCollection notEnableAssetBooks = QueryServiceHelper.query("fa_assetbook", "id", new QFilter[]{new QFilter("id", "in", assetBookId), new QFilter("status", "=", BillStatus.B.name())});
        if (notEnableAssetBooks.isEmpty()) {
            return;
        }
        Set<Long> notEnableBookIds = notEnableAssetBooks.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            long bookId = dataEntity.getDataEntity().getLong(Fa.id("assetbook"));
            // Matched by book id alone, so a bill without a period is still flagged when another
            // bill in the batch shares its book.
            if (notEnableBookIds.contains(bookId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，资产账簿未启用，请先结束初始化。", "AbstractAssetCardValidator_1",
                        "fi-fa-opplugin"));
            }
        }
    }
}
