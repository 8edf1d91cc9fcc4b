/*
 * Rejects asset cards that are not flagged mergedcard, and cards whose org has a main asset book
 * in status B. Orgs are gathered only from cards not marked initialcard and queried in one call.
 * Every card in the batch is then tested against the orgs returned.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.HashSet;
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
import kd.fi.fa.common.util.Fa;

/**
 * @description: 资产卡片操作抽象校验类
 */
public class AbstractAssetCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject assetCard = dataEntity.getDataEntity();
            // A card without the mergedcard flag gets an error but still takes part in the org
            // check below, so it can receive both messages.
            boolean mergedCard = assetCard.getBoolean("mergedcard");
            if (!mergedCard) {
                addErrorMessage(dataEntity, ResManager.loadKDString("非资产卡片，不允许操作。", "AbstractAssetCardValidator_0", "fi-fa-opplugin", new Object[0]));
            }
            boolean isInitCard = assetCard.getBoolean("initialcard");
            if (!isInitCard) {
                orgIds.add(assetCard.getLong(Fa.id("org")));
            }
        }
        // When every card is an initial card, no book query runs.
        if (orgIds.isEmpty()) {
            return;
        }

        // Only main books whose status equals BillStatus.B count, and their orgs form the set each
        // card is checked against.
        DynamicObjectCollection notEnableAssetBooks = QueryServiceHelper.query("fa_assetbook", "org", new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("status", "=", BillStatus.B.name()),
                new QFilter("ismainbook", "=", true)});
        if (notEnableAssetBooks.isEmpty()) {
            return;
        }

        Set<Long> notEnableBookOrgIds = notEnableAssetBooks.stream().map(v -> v.getLong("org")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long orgId = dataEntity.getDataEntity().getLong(Fa.id("org"));
            if (notEnableBookOrgIds.contains(orgId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，资产账簿未启用，请先结束初始化。", "AbstractAssetCardValidator_1", "fi-fa-opplugin", new Object[0]));
            }
        }
    }
}
