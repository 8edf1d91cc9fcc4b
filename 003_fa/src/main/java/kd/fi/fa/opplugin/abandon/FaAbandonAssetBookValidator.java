/*
 * Decides which asset books may be abandoned. It rejects books that are not enabled, are already
 * abandoned, are not assistant books, are still in their start period, or have business in their
 * current or later periods. Enabled assistant books are checked for that business together in a
 * single FutureBizChecker call. Each entity then gets at most one error, from the first rule it
 * fails.
 */
package kd.fi.fa.opplugin.abandon;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.common.util.Fa;

/**
 * 废弃辅助账簿校验器
 *
 * 1.账簿已启用；
 * 2.账簿是辅助账簿；
 * 3.账簿未废弃；
 *
 */
public class FaAbandonAssetBookValidator extends AbstractValidator {
    @Override
    public void validate() {
        // An assistant book is one whose depreuse is neither the default nor a tax-depreciation
        // use. Only such books with status C are sent to the batch check.
        List<DynamicObject> assistBooks = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity)
                .filter(book -> !book.getDynamicObject("depreuse").getBoolean("default"))
                .filter(book -> !book.getDynamicObject("depreuse").getBoolean("taxdepre"))
                .filter(book -> "C".equals(book.getString("status"))).collect(Collectors.toList());

        // The result maps a book id to an optional message, and a present message means business
        // exists that blocks abandoning.
        Map<Long, Optional<String>> optionalMap = new FutureBizChecker(null, 0L, new HashSet<>(), new Date(), null)
                .checkFutureBizByChgRecords(assistBooks);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject assetBook = dataEntity.getDataEntity();
            DynamicObject depreuse = assetBook.getDynamicObject("depreuse");
            String status = assetBook.getString("status");
            boolean isAssistBook = !depreuse.getBoolean("default") && !depreuse.getBoolean("taxdepre");

            // The checks run in a fixed order. For example, a non-assistant book with status D
            // reports only the already-abandoned message, not the non-assistant one.
            if ("B".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("账簿未启用，无法废弃。", "FaAbandonAssetBookValidator_0", "fi-fa-opplugin"));
            } else if ("D".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("账簿已废弃，不允许重复操作。", "FaAbandonAssetBookValidator_3", "fi-fa-opplugin"));
            } else if (!isAssistBook) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s非辅助账簿，无法废弃。", "FaAbandonAssetBookValidator_1", "fi-fa-opplugin"), assetBook.getString("name")));
            } else {
                long startPeriodId = assetBook.getLong(Fa.id("startperiod"));
                long currentPeriodId = assetBook.getLong(Fa.id("curperiod"));
                // A book whose current period is still its start period is rejected here, and the
                // message points the user to deleting it instead.
                if (startPeriodId == currentPeriodId) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("废弃账簿当前期间等于启用期间，无需废弃，请删除账簿。", "FaAbandonAssetBookValidator_4", "fi-fa-opplugin"));
                } else {
                    // 当前及后续期间存在业务时报错
                    Long key = assetBook.getLong("id");
                    // A book passes when it has no entry in the map or its Optional is empty. That
                    // includes an assistant book whose status is neither B, C nor D, because it
                    // was never sent to the checker.
                    if (optionalMap.containsKey(key)) {
                        Optional<String> optional = optionalMap.get(key);
                        optional.ifPresent(message -> addErrorMessage(dataEntity, String.format(ResManager.loadKDString("废弃账簿当前期间及后续期间存在业务，无法废弃。%s。", "FaAbandonAssetBookValidator_2", "fi-fa-opplugin"), message)));
                    }
                }
            }
        }
    }
}
