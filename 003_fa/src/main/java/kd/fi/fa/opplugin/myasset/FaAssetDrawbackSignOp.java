/*
 * Sign operation for drawback bills. For each bill, in order, it reloads the bill and saves it as
 * signed with defaulted use departments, then sets fisstoraged to '1' on the bill's real cards
 * through direct SQL. Next it updates the cards' business status and has FaAssetGenChangeBill
 * create a change bill, passing createChangeDeptBill as the conversion. The conversion maps the
 * asset org to a main book, pairs each real card with its financial card, and throws
 * KDBizException when the signer or a financial card is missing. FaAssetDrawbackSignValidator runs
 * first and rejects bills whose org lookup would not give exactly one org.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.dao.factory.FaChangeBillDaoFactory;
import kd.fi.fa.business.service.api.AssetChangeBillGenService;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.AssetChangeDTO;

/**
 * 资产 签收操作
 *
 */
public class FaAssetDrawbackSignOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FaAssetDrawbackSignOp.class);

    /**
     * 获取数据前，需要预先指定加载的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys let beginOperationTransaction read the org, the signer and the entry card
        // fields on the bills passed in; the signing helpers reload the full bill themselves.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assetorg");
        fieldKeys.add("applydate");
        fieldKeys.add("signer");
        fieldKeys.add("assetdrawbackentry");
        fieldKeys.add(Fa.dot("assetdrawbackentry", "realcard"));
        fieldKeys.add(Fa.dot("assetdrawbackentry", "realcard", "masterid"));
        fieldKeys.add(Fa.dot("assetdrawbackentry", "usedept"));
        fieldKeys.add(Fa.dot("assetdrawbackentry", "storekeeper"));
    }

    /**
     * 添加操作校验器
     * 签收校验器：校验资产组织不为空，且能找到唯一对应的核算组织
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaAssetDrawbackSignValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] assetDrawbackBills = e.getDataEntities();
        AssetChangeBillGenService service = FaChangeBillDaoFactory.getGenerateService();

        for (DynamicObject bill : assetDrawbackBills) {
            //执行签收操作
            updateEntity(bill);
            // Runs on the caller's bill, not on the copy that updateEntity reloaded and saved.
            // createChangeDeptBill, passed next, is only called by genChangeBill when the
            // push-and-save parameter is off.
            FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "assetdrawbackentry", "realcard", BizStatusEnum.READY, BizStatusEnum.DRAWBACKING);
            //新增变动单据
            FaAssetGenChangeBill.genChangeBill("fa_asset_drawback", bill, service, this::createChangeDeptBill);
        }
    }

    private void updateEntity(DynamicObject assetDrawback) {
        // Reassigning the parameter makes every change below apply to a freshly loaded full copy,
        // so the caller's bill object is not modified.
        assetDrawback = BusinessDataServiceHelper.loadSingle(assetDrawback.getPkValue(), "fa_asset_drawback");
        assetDrawback.set("signingdate", new Date());
        assetDrawback.set("bizstatus", FaAssetDrawback.BizStatusEnum.SIGNED.getValue());
        // Signing sets the sign date to now, the biz status to SIGNED and the bill status to C,
        // all in one save.
        assetDrawback.set("billstatus", BillStatus.C.name());
        DynamicObjectCollection requiEntries = assetDrawback.getDynamicObjectCollection("assetdrawbackentry");
        // 默认使用部门赋值
        for (DynamicObject entry : requiEntries) {
            FaAssetDrawBackUtils.assetDrawbackEntryUseDept(assetDrawback, entry);
        }

        SaveServiceHelper.save(new DynamicObject[]{assetDrawback});
        logger.info("执行完签收操作");
        //更新实物卡片
        List<Object[]> realCardIdsParam = requiEntries.stream().map(v -> new Object[]{v.get("realcard.id")}).collect(Collectors.toList());
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_real set fisstoraged = '1' where fid in (?)", realCardIdsParam);
        logger.info("执行完更新实物卡片操作");
    }

    private DynamicObject createChangeDeptBill(DynamicObject assetDrawback) {
        // Reloads the full bill by primary key so that fields not prepared by the operation, such
        // as reason, applier and sourcetype, are available.
        assetDrawback = BusinessDataServiceHelper.loadSingle(assetDrawback.getPkValue(),"fa_asset_drawback");
        AssetChangeDTO assetChangeDTO = transferAssetDrawbackToAssetChangeDTO(assetDrawback);
        DynamicObject changeDeptBill = assetChangeDTO.toChangeBill(new Date());
        return changeDeptBill;
    }

    /**
     * 将资产退库单转换成变动单
     */
    private AssetChangeDTO transferAssetDrawbackToAssetChangeDTO(DynamicObject assetDrawback) {
        AssetChangeDTO assetChangeDTO = new AssetChangeDTO();
        assetChangeDTO.setSrcNumber(assetDrawback.getString("billno"));
        assetChangeDTO.setAlias(ResManager.loadKDString("资产退库单", "FaAssetDrawbackSignOp_0", "fi-fa-opplugin", new Object[0]));
        assetChangeDTO.setReason(assetDrawback.getString("reason"));

        DynamicObject assetOrg = assetDrawback.getDynamicObject("assetorg");
        long assetOrgId = assetOrg.getLong("id");

        // Looks up orgs related to the asset org with the same view types and include-self flag
        // that FaAssetDrawbackSignValidator checks; that validator has already required exactly
        // one result.
        OrgRelationParam param = new OrgRelationParam();
        param.setToViewType("09");
        param.setFromViewType("10");
        param.setOrgId(assetOrgId);
        param.setDirectViewType("fromorg");
        param.setIncludeSelf(true);

        List<Long> fromOrgList = OrgUnitServiceHelper.getBizRelationOrgIds(param);

        // 默认配置 如果有多个取第一个
        DynamicObject mainBook = FaBizUtils.loadMainBookByOrgId(fromOrgList.get(0));
        // The main book of the first related org supplies the change bill's org, and that book's
        // id also filters the financial cards below.
        DynamicObject org = mainBook.getDynamicObject("org");

        assetChangeDTO.setOrg(org);

        // 取接收人
        DynamicObjectCollection dynamicObject = assetDrawback.getDynamicObjectCollection("assetdrawbackentry");
        Set<Object> storekeeperIds = new HashSet<>(dynamicObject.size() + 1);
        for (DynamicObject drawbackEntry : dynamicObject) {
            DynamicObject storeDy = drawbackEntry.getDynamicObject("storekeeper");
            if (storeDy != null) {
                storekeeperIds.add(storeDy.getPkValue());
            }
        }

        // The signer is required here: without one, the whole sign fails with the
        // storekeeper-missing message. With one, the signer becomes both receiver and auditor.
        DynamicObject signer = assetDrawback.getDynamicObject("signer");
        if(signer != null){
            storekeeperIds.add(signer.getPkValue());
        }else {
            throw new KDBizException(ResManager.loadKDString("库管员为空，请联系管理员设置。", "FaAssetDrawbackSignOp_1", "fi-fa-opplugin",
                    new Object[0]));
        }
        assetChangeDTO.setReceiver(signer);

        assetChangeDTO.setSourceId(assetDrawback.getLong("id"));
        assetChangeDTO.setCreator(assetDrawback.getDynamicObject("applier"));
        assetChangeDTO.setAuditor(assetDrawback.getDynamicObject("signer"));

        assetChangeDTO.setFromsource("fa_asset_drawback");
        assetChangeDTO.setSourcetype(assetDrawback.getString("sourcetype"));

        DynamicObjectCollection entries = assetDrawback.getDynamicObjectCollection("assetdrawbackentry");
        // A set, so entries that point at the same card master count once; its size is what the
        // final check compares against.
        Set<Long> realCardMasterIds = new HashSet<>(FaUtils.getInitialCapacity43(entries.size()));
        for (DynamicObject entry : entries) {
            realCardMasterIds.add(entry.getLong(Fa.dot("realcard", "masterid")));
        }
        Map<Object, DynamicObject> loadCards = BusinessDataServiceHelper.loadFromCache(realCardMasterIds.toArray(),
                "fa_card_real_base");

        Map<Long, DynamicObject> map = new HashMap<>(entries.size());
        Map<Long, DynamicObject> deptMap = new HashMap<>(entries.size());
        entries.stream().forEach(transferEntry -> {
            DynamicObject realCard1 = transferEntry.getDynamicObject("realcard");
            // The entry's card is replaced by its base card, loaded by master id; entries whose
            // master is not in the cache result are skipped.
            realCard1 = loadCards.get(realCard1.getLong("masterid"));
            if (realCard1 != null) {
                Long pkValue = (Long) realCard1.getPkValue();
                assetChangeDTO.addRealEntry(realCard1);
                // Both maps are keyed by the base card's primary key, so a repeated card keeps the
                // store place and use department of its last entry.
                map.put(pkValue, transferEntry.getDynamicObject("store_place"));
                DynamicObject dept = transferEntry.getDynamicObject("usedept");
                deptMap.put(pkValue, dept);
            }
        });
        assetChangeDTO.setStoreplaceMap(map);
        assetChangeDTO.setDeptMap(deptMap);

        // Returns only financial cards of these masters that belong to the main book and whose
        // endperiod equals the end marker.
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_fin", new QFilter[]
                {
                        new QFilter("realcardmasterid", "in", realCardMasterIds),
                        new QFilter("assetbook", "=", mainBook.getLong("id")),
                        new QFilter("endperiod", "=", 99999999999L),//末期值
                });

        // A null or empty result leaves an empty list, so no entries are added and the count check
        // below throws.
        Collection<DynamicObject> finCards = Collections.emptyList();
        if(finCardMap != null && !finCardMap.isEmpty()){
            finCards = finCardMap.values();
        }

        for (DynamicObject finCard : finCards) {
            long masterId = finCard.getLong("realcardmasterid");
            // Each financial card is matched back to its base card through realcardmasterid.
            DynamicObject realCard = loadCards.get(masterId);
            assetChangeDTO.addFinEntry(realCard, finCard);
            assetChangeDTO.addEntry(realCard, finCard);
        }

        // Fails whenever the count of distinct masters differs from the entries the DTO holds
        // after the addEntry calls, for example three distinct masters when the DTO holds two
        // entries.
        if (realCardMasterIds.size() != assetChangeDTO.getEntries().size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("实物卡片没有找到对应的财务卡片，请检查是否做了未来业务或联系管理员。",
                    "FaAssetDrawbackSignOp_2", "fi-fa-opplugin", new Object[0])));
        }
        return assetChangeDTO;
    }

}
