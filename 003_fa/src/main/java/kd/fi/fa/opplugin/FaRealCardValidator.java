/*
 * Checks real asset cards before un-audit. An initialization card is rejected. Unless the
 * operation option carries the assetCardOperate variable, a card is also rejected when any of its
 * financial cards is not in status A. Financial card statuses are fetched for all entities in one
 * batch before the per-entity loop.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaRealCardValidator extends AbstractValidator {

    @Override
    public void validate() {

        OperateOption option = this.getOption();
        // Only the presence of the variable matters, not its value; when it is present, the batch
        // query is skipped and the list stays empty.
        boolean assetCardOperate = option.containsVariable("assetCardOperate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 存在非暂存状态财务卡片的实物卡片
        List<Long> realCardsHasUnStagingFin = new LinkedList<>();
        if(!assetCardOperate){
            List<Long> realCardPks = new ArrayList<>(dataEntities.length);

            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject realCard = dataEntity.getDataEntity();
                // The primary key is cast to Long, so real cards are expected to carry Long keys.
                realCardPks.add((Long)realCard.getPkValue());;
            }
            realCardsHasUnStagingFin = getRealCardsHasUnStagingFin(realCardPks);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            boolean initCard = realCard.getBoolean("initialcard");
            // The initialcard check comes first, so an initialization card gets only that message,
            // even if its financial cards are not in status A.
            if (initCard) {
                this.addMessage(dataEntity, ResManager.loadKDString("初始化实物卡片不能进行反审核", "FaRealCardValidator_0", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
            }else if(!assetCardOperate && realCardsHasUnStagingFin.contains(realCard.getPkValue())){
                this.addMessage(dataEntity, getValidateContext().getOperateName(), ResManager.loadKDString("实物卡片对应的财务卡片不是暂存状态，不能进行反审核。", "FaRealCardValidator_1", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
            }
        }
    }

    /**
     * 查询存在非暂存状态财务卡片的实物卡片
     */
    private List<Long> getRealCardsHasUnStagingFin(List<Long> realCardPks) {
            List<Long> realCardsHasUnStagingFin = new LinkedList<>();
            String fields = Fa.comma("billstatus", "realcardmasterid");
            // A single query covers all keys. A real card with several non-A financial cards is
            // added once per row, which contains handles without trouble.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_fin", fields,  new QFilter[]{
                    new QFilter("realcardmasterid", "in", realCardPks)}, null);
            try {
            for (Row row : dataSet) {
                Long realMasterId = row.getLong("realcardmasterid");
                String finStatus = row.getString("billstatus");
                if(!BillStatus.A.name().equals(finStatus)){
                    realCardsHasUnStagingFin.add(realMasterId);
                }
            }
            } finally {
                // Closing in finally releases the DataSet even when reading a row throws.
                dataSet.close();
            }
            return realCardsHasUnStagingFin;
    }
}
