/*
 * Runs inside the save, submit and audit transactions of the requisition bill. On save or submit
 * it fills each entry's empty storage place from its real card and passes the event to the shared
 * status helper with COLLECTING then READY. On audit it reloads each bill, stamps the signer and
 * sign date, sets status C and saves, clears the storage flag on the entries' real cards, updates
 * their business status, and hands convertToChangeBill to FaAssetGenChangeBill to build a change
 * bill. onPreparePropertys lists the entry fields that the save branch reads.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaChangeBillDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.service.api.AssetChangeBillGenService;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.SourceFlagDataAssetValidator;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.AssetChangeDTO;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;

/**
 * @Description 资产领用单操作插件
 */

public class FaAssetRequistionOp extends AbstractOperationServicePlugIn {

    /**
     * Lists the entry fields this plugin reads from the operation's data; real_card.storeplace is
     * the value the save branch copies into an empty store_place.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.real_card");
        e.getFieldKeys().add("entryentity.store_place");
        e.getFieldKeys().add("entryentity.real_card.masterid");
        e.getFieldKeys().add("entryentity.real_card.storeplace");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] requisitionBills = e.getDataEntities();
        if (StringUtils.equals(e.getOperationKey(), "audit")) {
            // The list keeps the original entities, because the reloaded objects below replace
            // only the loop variable, so the array set back on the event at the end holds these
            // originals.
            List<DynamicObject> bills = Arrays.asList(e.getDataEntities());
            AssetChangeBillGenService service = FaChangeBillDaoFactory.getGenerateService();
            for (DynamicObject requisitionBill : requisitionBills) {

                // Reloads the full bill by primary key so that fields not listed in
                // onPreparePropertys are present before it is changed and saved.
                requisitionBill = BusinessDataServiceHelper.loadSingle(requisitionBill.getPkValue(),
                        "fa_asset_requisition");
                requisitionBill.set("sign_user", ContextUtil.getUserId());
                requisitionBill.set("sign_date", new Date());

                // Status C is set and saved before the card updates and the change bill, so those
                // later steps run on the already-audited bill within the same transaction.
                requisitionBill.set("billstatus", BillStatus.C.name());
                SaveServiceHelper.save(new DynamicObject[] { requisitionBill });

                // 实物卡片状态
                DynamicObjectCollection requiEntries = requisitionBill
                        .getDynamicObjectCollection("entryentity");
                // Collects one real-card id per entry; if two entries point at the same card, that
                // id appears twice in the array.
                Object[] realCardIds = requiEntries.stream().map(v -> v.get("real_card.id")).toArray();
                // Sets isstoraged to false on every card referenced by the bill's entries.
                FaRealCardDaoFactory.getInstance().update(realCardIds, "isstoraged", false);

                // 更新实物卡片的业务状态
                FaModiRealStatsUtils.update_oneBill_bizStatus(requisitionBill,
                        "entryentity", "real_card", BizStatusEnum.READY,
                        BizStatusEnum.COLLECTING);

                // 生成变动单
                FaAssetGenChangeBill.genChangeBill("fa_asset_requisition", requisitionBill,
                        service, this::convertToChangeBill);
            }
            // Puts the entity array back on the event, rebuilt from the list taken before the
            // loop.
            e.setDataEntities(bills.toArray(new DynamicObject[0]));

        } else if ("submit".equals(e.getOperationKey())|| "save".equals(e.getOperationKey())) {
            // 领用单据，存放地点为空时取实物的存放地点
            for (DynamicObject requisitionBill : requisitionBills) {
                DynamicObjectCollection entryEntityList = requisitionBill
                        .getDynamicObjectCollection("entryentity");
                for (DynamicObject entryEntity : entryEntityList) {
                    // Only an empty store_place is filled, and only when the entry has a real card
                    // that has a storage place; an entry that already has a place keeps it, and
                    // one with no card or no card place stays empty.
                    DynamicObject store_place = entryEntity.getDynamicObject("store_place");
                    if(store_place == null) {//存放地点为空，更新为实物的存放地点
                        DynamicObject realCard = entryEntity.getDynamicObject("real_card");
                        if(realCard != null) {
                            DynamicObject storeplace = realCard.getDynamicObject("storeplace");
                            if(storeplace != null) {
                                entryEntity.set("store_place", storeplace.getPkValue());
                            }
                        }
                    }
                }
            }
            // Runs after the fill for both save and submit, passing COLLECTING then READY, which
            // is the reverse of the order used on audit.
            FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "entryentity", "real_card",
                    BizStatusEnum.COLLECTING, BizStatusEnum.READY);

        }
    }

    /**
     * 单据转异动单
     */
    private DynamicObject convertToChangeBill(DynamicObject reqBill) {
        // Reloads by primary key so every field read below comes from the stored bill, including
        // the status and sign fields saved in the audit loop.
        reqBill = BusinessDataServiceHelper.loadSingle(reqBill.getPkValue(),
                "fa_asset_requisition");

        AssetChangeDTO changeInfo = new AssetChangeDTO();
        changeInfo.setSrcNumber(reqBill.getString("billno"));
        changeInfo.setAlias(ResManager.loadKDString("资产领用单", "FaAssetRequistionOp_0", "fi-fa-opplugin", new Object[0]));
        changeInfo.setRemark(reqBill.getString("remark"));
        changeInfo.setReason(reqBill.getString("apply_reason"));
        DynamicObject assetOrg = reqBill.getDynamicObject("assetorg");
        // Asks the org service for orgs related to the asset org by view types 09 and 10 in the
        // fromorg direction, with the asset org itself included; only the first id picks the main
        // book, and an empty list throws on get(0).
        OrgRelationParam param = new OrgRelationParam();
        param.setToViewType("09");
        param.setFromViewType("10");
        param.setOrgId(assetOrg.getLong("id"));
        param.setDirectViewType("fromorg");
        param.setIncludeSelf(true);
        List<Long> fromOrgList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        DynamicObject mainBook = FaBizUtils.loadMainBookByOrgId(fromOrgList.get(0));

        // The change bill's org comes from the main book, not from the requisition's asset org.
        DynamicObject org = mainBook.getDynamicObject("org");
        changeInfo.setOrg(org);
        // The requesting user is used as receiver, creator and auditor of the change bill.
        changeInfo.setReceiver(reqBill.getDynamicObject("req_user"));
        changeInfo.setDept(reqBill.getDynamicObject("req_department"));
        changeInfo.setSourceId(reqBill.getLong("id"));
        changeInfo.setCreator(reqBill.getDynamicObject("req_user"));
        changeInfo.setAuditor(reqBill.getDynamicObject("req_user"));
        changeInfo.setFromsource("fa_asset_requisition");
        changeInfo.setSourcetype(reqBill.getString("sourcetype"));
        DynamicObjectCollection reqBillEntries = reqBill
                .getDynamicObjectCollection("entryentity");
        // A set, so entries on the same master card count once; for example, entries with master
        // ids 5, 5 and 7 give a set of size 2, and the final check compares that size with the
        // entry count.
        Set<Long> realCardMasterIds = new HashSet<>(FaUtils.getInitialCapacity43(reqBillEntries.size()));
        for (DynamicObject entry : reqBillEntries) {

            realCardMasterIds.add(entry.getLong(Fa.dot("real_card", "masterid")));// 有原单有可能変的是子卡片，要用主卡片master去找
        }
        // Loads the real cards by master id, so the map is keyed by master id and its values are
        // the master cards.
        Map<Object, DynamicObject> loadCards = BusinessDataServiceHelper.loadFromCache(realCardMasterIds.toArray(),
                "fa_card_real_base");
        Map<Long/** card **/, DynamicObject> map = new HashMap<Long, DynamicObject>(reqBillEntries.size());
        reqBillEntries.stream().forEach(reqBillEntry -> {
            DynamicObject realCard1 = reqBillEntry.getDynamicObject("real_card");
            // Looks up the entry's card by its master id; an entry whose master is absent from the
            // cache result is skipped and adds neither a real entry nor a storage place.
            realCard1 = loadCards.get(realCard1.getLong("masterid"));
            if (realCard1 != null) {
                Long pkValue = (Long) realCard1.getPkValue();
                changeInfo.addRealEntry(realCard1);
                // Maps the master card's key to this entry's storage place; when two entries share
                // a master card, the later entry's place wins.
                map.put(pkValue, reqBillEntry.getDynamicObject("store_place"));
            }
        });
        changeInfo.setStoreplaceMap(map);
        // Finds the financial cards for the same master ids in the main book whose endperiod
        // equals 99999999999.
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache(
                "fa_card_fin",
                new QFilter[] { //
                        new QFilter("realcardmasterid", "in", realCardMasterIds),
                        new QFilter("assetbook", "=", Long.valueOf(mainBook.getLong("id"))),
                        new QFilter("endperiod", "=", Long.valueOf(99999999999L))//
                });

        {
            Collection<DynamicObject> finCards = Collections.emptyList();
            // Guards against a null or empty result so that the loop below runs zero times instead
            // of failing.
            if (finCardMap != null && !finCardMap.isEmpty()) {
                finCards = finCardMap.values();
            }
            for (DynamicObject finCard : finCards) {
                long masterId = finCard.getLong("realcardmasterid");
                DynamicObject realCard = loadCards.get(masterId);
                // Each financial card adds a financial entry and an entry for its master real
                // card, and these entries are what the size check counts.
                changeInfo.addFinEntry(realCard, finCard);
                changeInfo.addEntry(realCard, finCard);
            }
        }

        // Fails the operation when the entry count differs from the number of distinct master
        // cards; for example, masters 5 and 7 with a financial card found only for 5 give 2
        // against 1.
        if (realCardMasterIds.size() != changeInfo.getEntries().size()) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "实物卡片没有找到对应的财务卡片，请检查是否做了未来业务或联系管理员。", "FaAssetRequistionOp_1", "fi-fa-opplugin", new Object[0])));

        }
        // Builds the change bill dated now.
        return changeInfo.toChangeBill(new Date());

    }

    /**
     * Registers the source-flag check on entryentity and real_card, and the change-apply check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SourceFlagDataAssetValidator("entryentity", null, "real_card"));
        e.addValidator(new FaChangeApplyValidator());
    }

}
