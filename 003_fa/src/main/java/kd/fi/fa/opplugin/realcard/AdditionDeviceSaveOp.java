/*
 * Saves the accessory-equipment list of real asset cards, keeping each card's isfacility flag, the
 * fa_additiondevrecord records and the t_fa_facility rows in step. A validator rejects a bill
 * whose card billstatus is not "C" or whose business status is neither ADD nor READY; it reads the
 * two card fields requested in onPreparePropertys. beginOperationTransaction then corrects the
 * flag, looks up records whose id equals the card id, and calls handleFirstModifyCard for cards
 * without one. For cards that have such a record, it re-keys the old facility rows to a new bill
 * id and swaps creator and creation time between the bill and the record. It then moves the bill's
 * entries onto the card's facility_entry and saves the cards.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

/**
 * <b>AdditionDeviceSaveOp</b> 附属设备保存的插件扩展类
 * ： 附属设备列表保存，维护附属设备列表到实物卡片分录、附属设备记录
 *
 */
public class AdditionDeviceSaveOp extends AbstractOperationServicePlugIn {
    /**
     * The validator reads bizstatus and billstatus through realcard, so both card fields are
     * requested here for the data packet.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("realcard.bizstatus");
        e.getFieldKeys().add("realcard.billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The two checks are independent, so a card that fails both gets two error
                // messages.
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject realcard = dataEntity.getDataEntity().getDynamicObject("realcard");
                    String bizStatus = realcard.getString("bizstatus");
                    String billStatus = realcard.getString("billstatus");
                    if (!"C".equals(billStatus)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("卡片不是审核状态，不可进行该操作。", "AdditionDeviceSaveOp_0", "fi-fa-opplugin", new Object[0]));
                    }
                    BizStatusEnum bizStatusEnum = BizStatusEnum.getBizStatusEnum(bizStatus);
                    // The result of getBizStatusEnum is compared by identity, and any result other
                    // than these two constants is rejected.
                    if (BizStatusEnum.ADD != bizStatusEnum && BizStatusEnum.READY != bizStatusEnum) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("卡片正在做其它业务，不可进行该操作。", "AdditionDeviceSaveOp_1", "fi-fa-opplugin", new Object[0]));
                    }

                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 1. 获取实物卡片
        Set<Long> cardIds = new HashSet<>(e.getDataEntities().length);
        // Each entry is {newFlag, cardId}, matching the two placeholders of the update below.
        List<Object[]> needUpFlagCards = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject realcard = dataEntity.getDynamicObject("realcard");
            long cardId = realcard.getLong("masterid");
            cardIds.add(cardId);
            boolean isFacility = realcard.getBoolean("isfacility");
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            // 是否有附属设备表
            if (isFacility && entryentity.size() == 0) {
                // Only cards whose flag disagrees with their entry count are updated: a facility
                // card saved with zero rows is cleared, and a non-facility card saved with rows is
                // set. Cards where flag and rows already agree are left alone.
                needUpFlagCards.add(new Object[]{false, cardId});
            } else if (!isFacility && entryentity.size() > 0) {
                needUpFlagCards.add(new Object[]{true, cardId});
            }
        }
        // An empty batch is skipped, so no update runs when no flag changes.
        if (needUpFlagCards.size() > 0) {
            DB.executeBatch(DBRoute.of("fa"),
                    "update t_fa_card_real set fisfacility = ? where fid = ?",
                    needUpFlagCards);
        }
        // 2. 原来是否存在附属设备
        DynamicObject[] existsRecordIds = BusinessDataServiceHelper.load("fa_additiondevrecord",
                "id,realcard",
                new QFilter[]{
                        new QFilter("realcard", "in", cardIds),
                        QFilter.of("id = realcard")});
        // The filter above keeps only records whose id equals their card id, so there is at most
        // one such record per card.
        Set<Long> rids = new HashSet<>(existsRecordIds.length);
        for (DynamicObject existsRecordCard : existsRecordIds) {
            long rid = existsRecordCard.getLong("id");
            rids.add(rid);
        }
        MainEntityType recordEntityType = MetadataServiceHelper.getDataEntityType("fa_additiondevrecord");
        // The first load fetched only id and realcard. Reloading by id with the full entity type
        // brings in createtime and creater, which the swap below needs.
        DynamicObject[] existsRecordCards = BusinessDataServiceHelper.load(rids.toArray(new Object[0]),
                recordEntityType);
        // The map is keyed by the record's realcard.masterid, the same value as cardId above.
        // Collectors.toMap throws IllegalStateException if two records share one masterid.
        Map<Long, DynamicObject> existsRecordCardMap = Arrays.stream(existsRecordCards)
                .collect(Collectors.toMap(r -> r.getLong("realcard.masterid"), r -> r));

        // 3. 不存在的附属设备的实物卡片，维护原始数据
        handleFirstModifyCard(e, recordEntityType, existsRecordCardMap);
        if (existsRecordCardMap.size() == 0) {
            return;
        }

        // 4. 存在的附属设备的实物卡片
        List<Object[]> upIdParamList = new ArrayList<>(existsRecordCardMap.size());
        List<DynamicObject> upRecords = new ArrayList<>(existsRecordCardMap.size());
        Set<Long> upCardIds = new HashSet<>();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject realcard = dataEntity.getDynamicObject("realcard");
            long cardId = realcard.getLong("masterid");
            if (existsRecordCardMap.containsKey(cardId)) {
                upCardIds.add(cardId);
                // The bill gets a fresh id, and the batch update below moves the t_fa_facility
                // rows stored under the card id to that id.
                long id = DBServiceHelper.genGlobalLongId();
                dataEntity.set("id", id);
                upIdParamList.add(new Object[]{id, cardId});

                DynamicObject preRecord = existsRecordCardMap.get(cardId);
                Date preCreateTime = preRecord.getDate("createtime");
                Object preCreater = preRecord.get("creater");

                Date createTime = dataEntity.getDate("createtime");
                Object creater = dataEntity.get("creater");

                // Creator and creation time are swapped: the bill takes the existing record's
                // values and the record takes the bill's. Example: a record by user 7 at T1 and a
                // bill by user 9 at T2 end as bill 7/T1 and record 9/T2.
                dataEntity.set("createtime", preCreateTime);
                dataEntity.set("creater", preCreater);

                preRecord.set("createtime", createTime);
                preRecord.set("creater", creater);
                upRecords.add(preRecord);
            }
        }

        // upIdParamList and upRecords grow together, so this one size check guards both the
        // re-keying and the record save.
        if (upIdParamList.size() > 0) {
            // 更新附属设备表实物卡片对应的附属设备单据主键
            DB.executeBatch(DBRoute.of("fa"),
                    "update t_fa_facility set fid = ? where fid = ?",
                    upIdParamList);

            // 更新附属设备记录的实际操作人
            SaveServiceHelper.save(upRecords.toArray(new DynamicObject[0]));
        }

        // Only cards that matched an existing record are reloaded in full, so their facility_entry
        // can be rewritten and saved.
        DynamicObject[] loadCards = BusinessDataServiceHelper.load(upCardIds.toArray(new Object[0]),
                MetadataServiceHelper.getDataEntityType("fa_card_real"));
        Map<Long, DynamicObject> cardMap = Arrays.stream(loadCards)
                .collect(Collectors.toMap(card -> card.getLong("masterid"), card -> card));
        List<DynamicObject> upCards = new ArrayList<>(existsRecordCardMap.size());
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject realcard = dataEntity.getDynamicObject("realcard");
            long cardId = realcard.getLong("masterid");
            if (existsRecordCardMap.containsKey(cardId)) {
                // A card id missing from the reload is skipped, so its entries stay on the bill.
                DynamicObject card = cardMap.get(cardId);
                if (card != null) {
                    DynamicObjectCollection cardEntry = card.getDynamicObjectCollection("facility_entry");
                    // The card's entries are replaced, not merged: the existing rows are dropped
                    // and one new row is added for each bill entry row.
                    cardEntry.clear();
                    DynamicObjectCollection copyEntry = dataEntity.getDynamicObjectCollection("entryentity");
                    DataEntityPropertyCollection properties = cardEntry.getDynamicObjectType().getProperties();
                    for (DynamicObject srcRow : copyEntry) {
                        DynamicObject destRow = cardEntry.addNew();
                        for (IDataEntityProperty property : properties) {
                            // The id property is not copied, so each new row keeps its own id
                            // instead of the bill row's.
                            if ("id".equals(property.getName())) {
                                continue;
                            }
                            destRow.set(property.getName(), srcRow.get(property.getName()));
                        }
                    }
                    // The bill's entries are emptied after the copy, so the rows remain only on
                    // the card that is saved below.
                    copyEntry.clear();
                    upCards.add(card);
                }
            }
        }

        if (upCards.size() > 0) {
            SaveServiceHelper.save(upCards.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 处理第一次修改的卡片的保存
     * 1. 卡片附属设备关联记录不存在
     * 2. 处理附属设备关联记录的原始数据
     * 3. 附属设备表的单据主键替换成实物卡片主键
     *
     * @param e
     * @param recordEntityType
     * @param existsRecordCardMap 目前存在的实物卡片附属设备关联记录
     */
    private void handleFirstModifyCard(BeginOperationTransactionArgs e,
                                       MainEntityType recordEntityType,
                                       Map<Long, DynamicObject> existsRecordCardMap) {
        // The initial capacity is the number of bills without a record. For example, with 5 bills
        // and 2 records found, both lists start at 3.
        int totalCnt = e.getDataEntities().length;
        List<DynamicObject> needSaveFirstRecords = new ArrayList<>(totalCnt - existsRecordCardMap.size());
        List<Object[]> firstUpParamList = new ArrayList<>(totalCnt - existsRecordCardMap.size());
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject realcard = dataEntity.getDynamicObject("realcard");
            long cardId = realcard.getLong("masterid");

            // 当前记录不存在
            if (!existsRecordCardMap.containsKey(cardId)) {
                long id = DBServiceHelper.genGlobalLongId();
                // The bill takes the card id itself as its id. The generated id goes only to the
                // new record and to the re-keying parameters.
                dataEntity.set("id", cardId);

                // The new record holds the card's creator and creation time, read from realcard,
                // under the generated id.
                DynamicObject originRecord = new DynamicObject(recordEntityType);
                originRecord.set("id", id);
                // 原始附属设备记录的实物卡片主键
                originRecord.set("realcard", cardId);
                // 保存实际操作人
                originRecord.set("creater", realcard.get("creater_id"));
                // 原始创建时间
                originRecord.set("createtime", realcard.get("createtime"));
                needSaveFirstRecords.add(originRecord);

                // Each pair moves t_fa_facility rows from fid = card id to the new record's id;
                // for example, {90001, 1001} moves the rows of card 1001 to 90001.
                firstUpParamList.add(new Object[]{id, cardId});
            }
        }

        // The records are saved first, and then the facility rows are re-keyed to the new record
        // ids.
        if (needSaveFirstRecords.size() > 0) {
            // 保存原始附属设备关联记录
            SaveServiceHelper.save(needSaveFirstRecords.toArray(new DynamicObject[0]));
            // 更新附属设备表实物卡片对应的附属设备单据主键
            DB.executeBatch(DBRoute.of("fa"),
                    "update t_fa_facility set fid = ? where fid = ?",
                    firstUpParamList);
        }
    }

}
