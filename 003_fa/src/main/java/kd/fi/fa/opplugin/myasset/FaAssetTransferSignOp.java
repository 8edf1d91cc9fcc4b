/*
 * Signs asset transfer bills inside the operation transaction. For each bill it reloads the bill
 * and saves it with status C, the SIGNED business status and the signing time as apply date. It
 * then updates the business status of the entries' real cards and hands assetTransferToChangeBill
 * to FaAssetGenChangeBill to produce a change bill. That bill is built from an AssetChangeDTO
 * filled from the reloaded transfer, its main book's org and the financial card matched to each
 * real master card, and the build fails when any master card lacks one.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.dao.factory.FaChangeBillDaoFactory;
import kd.fi.fa.business.service.api.AssetChangeBillGenService;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.AssetChangeDTO;

/**
 * @Description 资产移交单签收操作插件
 */
public class FaAssetTransferSignOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists assetorg for the validator and the entry card fields, with the master id, for the
        // operation; the base method is not called.
        e.getFieldKeys().add("assetorg");
        e.getFieldKeys().add("assettransferentry");
        e.getFieldKeys().add("applydate");

        e.getFieldKeys().add("assettransferentry.realcard");
        e.getFieldKeys().add("assettransferentry.realcard.masterid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the signing validator is registered, and the base method is not called here.
        e.addValidator(new FaAssetTransferSignValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        DynamicObject[] transferBills = beginOperationTransactionArgs.getDataEntities();
        // 服务化接口类
        AssetChangeBillGenService service = FaChangeBillDaoFactory.getGenerateService();
        for (DynamicObject transferBill : transferBills) {
            // The reloaded and saved bill replaces the loop variable, so the status update and the
            // change bill both work on the signed record.
            transferBill = doAuditTransferOp(transferBill);

            // 更新实物卡片的业务状态
            FaModiRealStatsUtils.update_oneBill_bizStatus(transferBill, "assettransferentry", "realcard", BizStatusEnum.READY,
                    BizStatusEnum.TRANSFERING);
            // 生成变动单
            FaAssetGenChangeBill.genChangeBill("fa_asset_transfer", transferBill, service,
                    this::assetTransferToChangeBill);

        }
    }

    private DynamicObject doAuditTransferOp(DynamicObject transferBill) {
        // Reloads the full transfer by key before setting the sign fields, so the save writes a
        // complete bill.
        transferBill = BusinessDataServiceHelper.loadSingle(transferBill.getPkValue(),
                "fa_asset_transfer");

        // applydate is overwritten with the signing time, whatever value the bill held before.
        transferBill.set("applydate", new Date());

        // Sets the transfer's own SIGNED business status and the audited status C, then saves
        // once.
        transferBill.set("bizstatus", FaAssetTranfer.BizStatusEnum.SIGNED.getValue());
        transferBill.set("billstatus", BillStatus.C.name());
        SaveServiceHelper.save(new DynamicObject[] { transferBill });
        return transferBill;
    }

    /**
     * 移交单转异动单
     */
    private DynamicObject assetTransferToChangeBill(DynamicObject assetTransfer) {
        // 转换 AssetChangeDTO 异动对象临时类
        AssetChangeDTO changeInfo = toChangeInfoDTO(assetTransfer);
        // Dates the change bill now.
        return changeInfo.toChangeBill(new Date());

    }

    private AssetChangeDTO toChangeInfoDTO(DynamicObject assetTransfer) {

        // Reloads by key so that the fields read below come from the stored, already signed bill.
        assetTransfer = BusinessDataServiceHelper.loadSingle(assetTransfer.getPkValue(),
                "fa_asset_transfer");

        AssetChangeDTO changeInfo = new AssetChangeDTO();
        changeInfo.setSrcNumber(assetTransfer.getString("billno"));
        changeInfo.setAlias(ResManager.loadKDString("资产移交单", "FaAssetTransferSignOp_0", "fi-fa-opplugin", new Object[0]));
        // No remark is copied from the transfer, so the change bill gets none.
        changeInfo.setRemark(null);
        changeInfo.setReason(assetTransfer.getString("reason"));
        DynamicObject assetOrg = assetTransfer.getDynamicObject("assetorg");
        long assetOrgId = assetOrg.getLong("id");
        // Same org lookup as the requisition: related orgs by view types 09 and 10 from the asset
        // org, itself included; the first id selects the main book, and an empty list throws on
        // get(0).
        OrgRelationParam param = new OrgRelationParam();
        param.setToViewType("09");
        param.setFromViewType("10");
        param.setOrgId(assetOrgId);
        param.setDirectViewType("fromorg");
        param.setIncludeSelf(true);
        List<Long> fromOrgList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        DynamicObject mainBook = FaBizUtils.loadMainBookByOrgId(fromOrgList.get(0));

        DynamicObject org = mainBook.getDynamicObject("org");
        changeInfo.setOrg(org);
        // Receiver and department come from the receiving side of the transfer.
        changeInfo.setReceiver(assetTransfer.getDynamicObject("receiver"));
        changeInfo.setDept(assetTransfer.getDynamicObject("receiver_dpt"));
        changeInfo.setSourceId(assetTransfer.getLong("id"));
        // 创建人的选择移交人
        changeInfo.setCreator(assetTransfer.getDynamicObject("sender"));
        // 审核人选择移交人
        changeInfo.setAuditor(assetTransfer.getDynamicObject("sender"));
        changeInfo.setFromsource("fa_asset_transfer");
        changeInfo.setSourcetype(assetTransfer.getString("sourcetype"));
        // A single header-level storage place is used for every card, unlike the requisition,
        // which takes the place from each entry.
        DynamicObject storeplace = assetTransfer.getDynamicObject("storeplace");
        DynamicObjectCollection transferEntries = assetTransfer
                .getDynamicObjectCollection("assettransferentry");
        // Holds distinct master ids; duplicates collapse, so two entries on one master card need
        // only one financial card.
        Set<Long> realCardMasterIds = new HashSet<>(FaUtils.getInitialCapacity43(transferEntries.size()));
        for (DynamicObject entry : transferEntries) {

            //给后续根据实物主卡找财务子卡逻辑提供key
            realCardMasterIds.add(entry.getLong(Fa.dot("realcard", "masterid")));// 有原单有可能変的是子卡片，要用主卡片master去找
        }
        Map<Object, DynamicObject> loadCards = BusinessDataServiceHelper.loadFromCache(realCardMasterIds.toArray(),
                "fa_card_real_base");//loadCards的key就是主卡片的ids
        //根trans实体获取的原存放地点
        Map<Long/** card **/, DynamicObject> map = new HashMap<Long, DynamicObject>(transferEntries.size());
        transferEntries.stream().forEach(transferEntry -> {
            //实物mckp主键和实物id保持一致。
            DynamicObject realCard1 = transferEntry.getDynamicObject("realcard");
            realCard1 = loadCards.get(realCard1.getLong("masterid"));//trans实物关联子卡ids，如果从masterID map中去取值则为空，因为map的key是主卡自己
            if (realCard1 != null) {
                Long pkValue = (Long) realCard1.getPkValue();
                changeInfo.addRealEntry(realCard1);
                // Every master card that is found maps to the same header storage place.
                map.put(pkValue, storeplace);
            }
        });
        //存放原单据的存放地点，key是实物卡片Pk
        changeInfo.setStoreplaceMap(map);
        //根据实物卡片查询对应的财务卡片
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache(
                "fa_card_fin",
                new QFilter[] { //
                        new QFilter("realcardmasterid", "in", realCardMasterIds),
                        new QFilter("assetbook", "=", Long.valueOf(mainBook.getLong("id"))),
                        new QFilter("endperiod", "=", Long.valueOf(99999999999L))//
                });

        {
            Collection<DynamicObject> finCards = Collections.emptyList();
            // A null or empty result leaves the loop with nothing to process.
            if (finCardMap != null && !finCardMap.isEmpty()) {
                finCards = finCardMap.values();
            }
            for (DynamicObject finCard : finCards) {
                long masterId = finCard.getLong("realcardmasterid");
                DynamicObject realCard = loadCards.get(masterId);//根据财务主卡id去找实物主卡
                // Each financial card adds a financial entry and an entry, keyed to the master
                // real card found by its realcardmasterid.
                changeInfo.addFinEntry(realCard, finCard);
                changeInfo.addEntry(realCard, finCard);
            }
        }

        // Each distinct master id must yield one entry; for example, three masters with financial
        // cards for only two give 3 against 2, and the exception stops the operation.
        if (realCardMasterIds.size() != changeInfo.getEntries().size()) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "实物卡片没有找到对应的财务卡片，请检查是否做了未来业务或联系管理员。", "FaAssetTransferSignOp_1", "fi-fa-opplugin", new Object[0])));

        }
        return changeInfo;
    }
}
