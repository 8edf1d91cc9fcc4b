/*
 * Save plugin for drawback bills. onPreparePropertys adds the fields that
 * beginOperationTransaction reads. That method fills each entry's missing store place from its
 * real card and fills its use department through FaAssetDrawBackUtils. It then updates the cards'
 * business status for all bills. onAddValidators adds the source-flag check on each entry's
 * realcard.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.validator.SourceFlagDataAssetValidator;
import kd.fi.fa.common.util.Fa;

/**
 * 资产退库保存操作
 */
public class FaAssetDrawbackSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys, including nested card fields, make the fields available on the data entities
        // in the later events.
        List<String> keys = e.getFieldKeys();
        keys.add("bizstatus");
        keys.add("signer");
        keys.add("assetdrawbackentry");
        keys.add(Fa.dot("assetdrawbackentry", "realcard"));
        keys.add(Fa.dot("assetdrawbackentry", "store_place"));
        keys.add(Fa.dot("assetdrawbackentry", "realcard", "masterid"));
        keys.add(Fa.dot("assetdrawbackentry", "realcard", "storeplace"));
        keys.add(Fa.dot("assetdrawbackentry", "usedept"));
        keys.add(Fa.dot("assetdrawbackentry", "storekeeper"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryEntityList = bill.getDynamicObjectCollection("assetdrawbackentry");
            for (DynamicObject entryEntity : entryEntityList) {
                DynamicObject store_place = entryEntity.getDynamicObject("store_place");
                // A store place already on the entry is kept, and an entry without a real card is
                // left with none.
                if (store_place == null) {
                    DynamicObject realCard = entryEntity.getDynamicObject("realcard");
                    if (realCard != null) {
                        DynamicObject cardStoreplace = realCard.getDynamicObject("storeplace");
                        // store_place is set by primary key; if the card itself has no store
                        // place, the entry gets 0 rather than null.
                        Object storeplaceId = cardStoreplace == null ? Long.valueOf(0) : cardStoreplace.getPkValue();
                        entryEntity.set("store_place", storeplaceId);
                    }
                }
                // 默认使用部门赋值的顺序：优先取明细行的库管员；其次取单头签收人 userId
                FaAssetDrawBackUtils.assetDrawbackEntryUseDept(bill, entryEntity);
            }
        }
        // Runs once, after every entry of every bill is filled; the sign operation passes the same
        // two statuses in the opposite order.
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "assetdrawbackentry", "realcard", BizStatusEnum.DRAWBACKING, BizStatusEnum.READY);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 源数据标识校验
        e.addValidator(new SourceFlagDataAssetValidator("assetdrawbackentry", null, "realcard"));
    }


}
