/*
 * Unaudits real cards by deleting the backup original-data copies of the cards, deleting their
 * financial cards unless the assetCardOperate option is present, and then restoring initial fields
 * through the parent. This all happens inside the transaction, after three validators are
 * registered. findOriRealCardIds finds backup copies that share each card's masterid. Those ids
 * are deleted first and also passed to deleteFinCardOnly. As a result, financial cards linked to
 * either the cards or their backups are removed, and the linked real cards are set back to ADD
 * status.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaRealCardValidator;
import kd.fi.fa.opplugin.FaRealCheckClearApplyValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * description: unAudit operation
 */
public class FaRealCardUnAuditOp extends FaAbstractRealCardOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaRealCardUnAuditValidator());
        e.addValidator(new FaRealCardValidator());
        // The clear-apply validator is built with the parent's billEntityType.
        e.addValidator(new FaRealCheckClearApplyValidator(super.billEntityType));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        // Only the presence of the variable matters, not its value; when it is present, financial
        // cards are left in place.
        boolean assetCardOperate = option.containsVariable("assetCardOperate");
        // Backup ids are collected before they are deleted so that deleteFinCardOnly can still
        // match financial cards that point at them.
        Set<Object> oriRealCardIds = findOriRealCardIds(FaOpUtils.getDataEntities(e));
        deleteOriRealCards(oriRealCardIds);
        if (!assetCardOperate) {
            deleteFinCardOnly(e, oriRealCardIds);
        }
        // Initial fields are restored only after both deletions have run.
        super.restoreInitFields(e);
    }

    private void deleteFinCardOnly(BeginOperationTransactionArgs e, Set<Object> oriRealCardIds) {
        try {
            List<DynamicObject> bills = FaOpUtils.getDataEntities(e);
            Set<Object> realIdSet = bills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // The filter set combines the bills' primary keys with the backup card ids.
            realIdSet.addAll(oriRealCardIds);
            DynamicObjectCollection t_fa_card_fin = QueryServiceHelper.query("fa_card_fin", "id,realcard",
                    new QFilter("realcard", "in", realIdSet).toArray());
            // Only real cards that actually have a financial card are reset to ADD; a real card
            // with several financial cards appears more than once in the array.
            Object[] realCardPks = t_fa_card_fin.stream().map(v -> v.getLong("realcard")).toArray();
            FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(realCardPks, BizStatusEnum.ADD);

            Map<Long, Long> finRealMap = new HashMap<>(t_fa_card_fin.size());
            for (DynamicObject faCardFin : t_fa_card_fin) {
                finRealMap.put(faCardFin.getLong("id"), faCardFin.getLong("realcard"));
            }
            // The delete operation runs only when at least one financial card was found.
            if (finRealMap.size() > 0) {
                OperateOption option = OperateOption.create();
                // 删除财务卡片时跳过账簿状态校验
                option.setVariableValue("ignoreAssetBookStatus", "true");
                OperationResult result = OperationServiceHelper.executeOperate("delete",
                        "fa_card_fin", finRealMap.keySet().toArray(), option);
                FaCommonUtils.handleOperationResult(result);
            }

            // Evicts cached entries for the pks that succeeded in this operation, using the entity
            // type of the base dao's empty object.
            IDataEntityType type = FaRealCardDaoFactory.getBaseInstance().getEmptyDynamicObject().getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
            cacheManager.removeByPrimaryKey(getOperationResult().getSuccessPkIds().toArray());
        } catch (Exception ex) {
            throw new KDBizException(new ErrorCode("UNKNOWN_ERR", String.format(
                    ResManager.loadKDString("%s\r\n删除财务卡片失败。", "FaRealCardUnAuditOp_0", "fi-fa-opplugin"),
                    ex.getMessage())));
        }
    }

    private Set<Object> findOriRealCardIds(List<DynamicObject> bills) {
        Set<Object> masterIds = new HashSet<>(bills.size());
        bills.stream().forEach(t -> masterIds.add(t.getLong("masterid")));

        // Backup copies are rows with the same masterid where both isbak and originaldata are
        // true.
        DynamicObjectCollection oriRealCards = QueryServiceHelper.query("fa_card_real",
                Fa.comma("id"),
                new QFilter[]{new QFilter("masterid", "in", masterIds),
                        new QFilter("isbak", "=", Boolean.TRUE),
                        new QFilter("originaldata", "=", Boolean.TRUE)});
        Set<Object> oriRealCardIds = new HashSet<>(oriRealCards.size());
        oriRealCards.stream().forEach(t -> oriRealCardIds.add(t.get("id")));
        return oriRealCardIds;
    }

    private void deleteOriRealCards(Set<Object> oriRealCardIds) {
        DeleteServiceHelper.delete("fa_card_real",
                new QFilter[]{new QFilter("id", "in", oriRealCardIds)});
    }


}
