/*
 * Reverses the audit of asset split bills. The source financial and physical cards are restored
 * from the backups taken when the split ran, the cards the split created are deleted, and the
 * vouchers, clearing bills, links and tracking rows tied to each bill are removed.
 * beginOperationTransaction groups the bills by org and calls beginOperationTransactionOneOrg once
 * per org. That method runs deleteClearBill, then finDao.restoreCard with the callback
 * unFinSplitCardHandle, then unRealSplitCard. The callback fills the set of created card ids that
 * every later delete in the method relies on. Both transaction hooks return at once when
 * isTaxDepre is set.
 */
package kd.fi.fa.opplugin.split;

import static kd.fi.fa.common.util.Fa.comma;
import static kd.fi.fa.common.util.Fa.dot;
import static kd.fi.fa.common.util.Fa.id;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.business.utils.FaOperateLogUtil.OpDescriptionInfo;
import kd.fi.fa.business.utils.FaOperateLogUtil.OpNameInfo;
import kd.fi.fa.business.utils.FaShareOpUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;
import kd.fi.fa.opplugin.FaMigrateDateValidator;
import kd.fi.fa.opplugin.realcard.FaRealCardCodeOpUtils;

/**
 * Registers extra validators, then reverses the split inside the operation transaction and clears
 * bill tracker rows after it.
 */
public class FaSplitCardBillUnAuditOp extends AbstractBizCtrOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FaSplitCardBillUnAuditOp.class);

    /**
     * Financial card fields handed to finDao.restoreCard for the card that unFinSplitCardHandle
     * receives. The callback writes originalval through monthaccumdeprechg and isneeddepre, and
     * reads monthaccumdeprechg before subtracting from it, so each of these must stay listed.
     */
    private static final String[] SELECTOR = new String[] {"id", "originalval", "accumdepre",
            "addupyeardepre", "decval", "preresidualval", "networth", "netamount", "originalamount",
            "incometax", "monthorigvalchg", "yearorigvalchg", "monthdepre", "monthdeprechg",
            "isneeddepre", "depredamount", "bizperiod", "org", "depreuse","addidepreamount",
            "monthaccumdeprechg"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("splitperiod");
        fieldKeys.add("billstatus");
        fieldKeys.add("splittype");
        fieldKeys.add("splitdate");
        fieldKeys.add("split_realcard");
        fieldKeys.add("assetsplitentry");
        fieldKeys.add("createtime");
        fieldKeys.add("modifytime");
        fieldKeys.add("biztype");
        fieldKeys.add("voucherflag");

        // 前资产属性
        fieldKeys.add(dot("assetsplitentry", "realcard"));
        fieldKeys.add(dot("assetsplitentry", "bef_depreuse"));
        fieldKeys.add(dot("assetsplitentry", "bef_assetamount"));
        fieldKeys.add(dot("assetsplitentry", "bef_fincard"));
        fieldKeys.add(dot("assetsplitentry", "bef_originalval"));
        fieldKeys.add(dot("assetsplitentry", "bef_accumdepre"));
        fieldKeys.add(dot("assetsplitentry", "bef_addupyeardepre"));
        fieldKeys.add(dot("assetsplitentry", "bef_decval"));
        fieldKeys.add(dot("assetsplitentry", "bef_preresidualval"));
        fieldKeys.add(dot("assetsplitentry", "bef_networth"));
        fieldKeys.add(dot("assetsplitentry", "bef_netamount"));
        fieldKeys.add(dot("assetsplitentry", "bef_originalamount"));
        fieldKeys.add(dot("assetsplitentry", "bef_incometax"));
        fieldKeys.add(dot("assetsplitentry", "bef_monthorigvalchg"));
        fieldKeys.add(dot("assetsplitentry", "bef_yearorigvalchg"));
        fieldKeys.add(dot("assetsplitentry", "bef_monthdepre"));
        fieldKeys.add(dot("assetsplitentry", "bef_monthdeprechg"));
        fieldKeys.add(dot("assetsplitentry", "bef_bakrealcard"));
        fieldKeys.add(dot("assetsplitentry", "realcardmasterid"));

        // 后资产属性
        fieldKeys.add("subassetsplitentry");
        fieldKeys.add(dot("subassetsplitentry", "aft_realcard"));
        fieldKeys.add(dot("subassetsplitentry", "aft_cardnumber"));
        fieldKeys.add(dot("subassetsplitentry", "aft_cardbillno"));
        fieldKeys.add(dot("subassetsplitentry", "aft_unit"));
        fieldKeys.add(dot("subassetsplitentry", "aft_fincard"));
        fieldKeys.add(dot("subassetsplitentry", "aft_basecurrency"));
        fieldKeys.add(dot("subassetsplitentry", "aft_assetamount"));
        fieldKeys.add(dot("subassetsplitentry", "aft_originalval"));
        fieldKeys.add(dot("subassetsplitentry", "aft_accumdepre"));
        fieldKeys.add(dot("subassetsplitentry", "aft_addupyeardepre"));
        fieldKeys.add(dot("subassetsplitentry", "aft_decval"));
        fieldKeys.add(dot("subassetsplitentry", "aft_preresidualval"));
        fieldKeys.add(dot("subassetsplitentry", "aft_networth"));
        fieldKeys.add(dot("subassetsplitentry", "aft_netamount"));
        fieldKeys.add(dot("subassetsplitentry", "aft_originalamount"));
        fieldKeys.add(dot("subassetsplitentry", "aft_incometax"));
        fieldKeys.add(dot("subassetsplitentry", "aft_monthorigvalchg"));
        fieldKeys.add(dot("subassetsplitentry", "aft_yearorigvalchg"));
        fieldKeys.add(dot("subassetsplitentry", "aft_monthdepre"));
        fieldKeys.add(dot("subassetsplitentry", "aft_monthdeprechg"));
        fieldKeys.add(dot("subassetsplitentry", "issourcecard"));
        fieldKeys.add("aft_barcode");
        fieldKeys.add("aft_monthaccumdeprechg");
        fieldKeys.add("ismanualcode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // FaMigrateDateValidator and FaSplitCardBillUnAuditValidator are added on top of the base
        // validators, so a bill they reject never reaches beginOperationTransaction.
        super.onAddValidators(e);
        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new FaSplitCardBillUnAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // 纳税调整资产无需反审核
        if (isTaxDepre) {
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();

        // Groups by org because all bills of one org share the asset books that
        // beginOperationTransactionOneOrg loads once. For example, bills A and B in org 1 and bill
        // C in org 2 give two calls, with lists [A, B] and [C].
        Map<Long, List<DynamicObject>> group = Stream.of(dataEntities)
                .collect(Collectors.groupingBy(v -> v.getLong(id("org"))));

        Set<Map.Entry<Long, List<DynamicObject>>> entrySet = group.entrySet();

        for (Map.Entry<Long, List<DynamicObject>> entry : entrySet) {
            beginOperationTransactionOneOrg(entry.getKey(), entry.getValue());
        }

        // 删除拆分生单凭证
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        // Runs on all bills together, after every org's cards have been restored.
        OperationServiceHelper.executeOperate("backnogenvoucher", "fa_assetsplitbill", dataEntities, option);

        super.beginOperationTransaction(e);

        // Each row binds one bill primary key to the single placeholder, so executeBatch runs each
        // delete once per bill. It removes the t_fa_card_real_lk and t_fa_card_real_tc rows whose
        // fsid is that bill.
        List<Object[]> splitBillPks = Arrays.stream(dataEntities).map(v -> new Object[] {v.getPkValue()}).collect(Collectors.toList());
        DB.executeBatch(
            DBRoute.of("fa"),
            "delete from t_fa_card_real_lk where fsid in (?)",
            splitBillPks);

        DB.executeBatch(
            DBRoute.of("fa"),
            "delete from t_fa_card_real_tc where fsid in (?)",
            splitBillPks);
    }

    /**
     * Reverses the split for the bills of one org. It first restores the source cards and collects
     * the ids of the created cards. It then deletes those cards with their financial cards,
     * shares, asset cards, attachments and dynamics, restores the backed-up physical cards and
     * deducts the split opening amounts.
     */
    private void beginOperationTransactionOneOrg(long orgId, List<DynamicObject> bills) {
        // Primary keys of the bills, used to delete the fa_card_dynamic rows they produced.
        Set<Object> billIds = new HashSet<>(bills.size());

        // 需要删除的被清空实物卡片ID集合、同时也是拆分生成的后卡片id
        Set<Long> realIdCreatedBySplit = new HashSet<>();

        // Maps each backup physical card id to the live physical card id it restores.
        // realDao.restoreCards receives this map together with bakRealIds.
        Map<Object, Object> befAndAftMap = new HashMap<>();
        List<Object> bakRealIds = new ArrayList<>();

        IFaFinCardDao finDao = FaFinCardDaoFactory.getInstance();

        // 按照组织反审核，拆分前、拆分后使用的账簿一定是一样的
        DynamicObjectCollection books = FaBizUtils.getAsstBookFieldsByOrg(orgId,
                comma(new String[] {"id", "depreuse", "curperiod"}));
        // Keyed by asset book id. A financial card whose book is not among this org's books fails
        // the lookup and aborts with KDBizException.
        Map<Long, DynamicObject> bookMap = new HashMap<>(4);
        for (DynamicObject book : books) {
            bookMap.put(book.getLong("id"), book);
        }

        List<Long> srcBillIdList = new ArrayList<>(bakRealIds.size());

        // Bill-level work runs in this order: the clearing bill is removed first, then the
        // physical card status is reset, then each before-split row with a backup card is
        // restored.
        for (DynamicObject bill : bills) {
            deleteClearBill(bill);
            billIds.add(bill.getPkValue());
            srcBillIdList.add(bill.getLong("id"));
            // Passes SPLIT as the current status and READY as the target status for the bill's
            // physical cards.
            FaModiRealStatsUtils.update_splitbill_bizStatus(bill, BizStatusEnum.SPLIT, BizStatusEnum.READY);
            DynamicObjectCollection befRowDys = bill.getDynamicObjectCollection("assetsplitentry");
            // Read once per bill and handed to the callback. When it is false, the card numbers,
            // bill numbers and barcodes on the created rows are blanked.
            boolean isManualCode=bill.getBoolean("ismanualcode");
            for (DynamicObject befRowDy : befRowDys) {
                DynamicObject befBakRealDy = befRowDy.getDynamicObject("bef_bakrealcard");
                DynamicObject befBakFinDy = befRowDy.getDynamicObject("bef_fincard");

                if (befBakRealDy == null) {
                    // 不清空的情况，直接跳过
                    continue;
                }

                Long bakRealId = befBakRealDy.getLong("id");
                bakRealIds.add(bakRealId);
                // Uses befBakFinDy without a null check, so any row that has a backup physical
                // card must also carry bef_fincard.
                long realCardId = befBakFinDy.getLong(id("realcard"));
                befAndAftMap.put(bakRealId, realCardId);

                // 资产账簿id
                long assetBookId = befBakFinDy.getDynamicObject("assetbook").getLong("id");
                DynamicObject book = bookMap.get(assetBookId);
                if (book == null) {
                    throw new KDBizException(ResManager.loadKDString("拆分卡片数据异常，请检查。",
                        "FaSplitCardBillUnAuditOp_0", "fi-fa-opplugin"));
                }
                // Restores the financial card at the book's current period and depreciation use.
                // The callback then overwrites the restored card's amounts with the row's bef_
                // values and adds the created physical card ids to realIdCreatedBySplit.
                finDao.restoreCard(book.getLong("curperiod"), book.getLong("depreuse"), new Object[] {realCardId},
                    v -> unFinSplitCardHandle(befRowDy, v, realIdCreatedBySplit, isManualCode), SELECTOR);
                // Clears both the id and the reference so that the save below stores the row
                // without a backup card link.
                befRowDy.set(id("bef_bakrealcard"), 0);
                befRowDy.set("bef_bakrealcard", null);
            }
            bill.set("voucherflag", "B");
        }

        // Sets the source physical cards' asset amounts back before the bills are saved.
        unRealSplitCard(bills);

        // Works only because every restoreCard callback above has already filled
        // realIdCreatedBySplit.
        DeleteServiceHelper.delete("fa_depresplitsetup", new QFilter("realcard", "in", realIdCreatedBySplit).toArray());

        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));

        DeleteServiceHelper.delete("fa_card_dynamic",
                new QFilter[] {new QFilter("entityname", "=", "fa_assetsplitbill"), new QFilter("changebillid", "in", billIds)});

        IFaRealCardDao realDao = FaRealCardDaoFactory.getInstance();
        // Queried before finDao.delete removes these cards. The array is needed for share
        // deletion, the operation log and the final DepreSplitSum.deduct call.
        DynamicObject[] finDynamics = finDao.query(new QFilter("realcard.masterid", "in", realIdCreatedBySplit));

        FaShareOpUtils.deleteFaShare(Arrays.asList(finDynamics),"fa_card_fin");

        OpNameInfo opNameInfo = new OpNameInfo("delete",
                new MultiLangEnumBridge("删除", "FaSplitCardBillUnAuditOp_1", "fi-fa-opplugin"));

        // Holds the comma-joined card numbers for the log text, and stays an empty string when no
        // financial card matched.
        String numbers4Fin = "";
        if (finDynamics != null && finDynamics.length > 0) {
            numbers4Fin = Arrays.stream(finDynamics).map(dyn -> dyn.getString("number")).collect(Collectors.joining(","));
        }
        OpDescriptionInfo opDescriptionInfo = new OpDescriptionInfo(
                new MultiLangEnumBridge("删除财务卡片，编号为：%s",
                        "FaSplitCardBillUnAuditOp_2", "fi-fa-opplugin"),
                new String[] {numbers4Fin});
        FaOperateLogUtil.addLog("fa_card_fin", null, opNameInfo, opDescriptionInfo);

        finDao.delete(new QFilter("realcard.masterid", "in", realIdCreatedBySplit));
        DynamicObject[] realDynamics = realDao.query(new QFilter("id", "in", realIdCreatedBySplit.toArray()));
        // Recycles codes and deletes shares for all queried cards. It uses the asset unit read
        // from the first card in the result.
        if (realDynamics != null && realDynamics.length > 0) {
            DynamicObject realCard = realDynamics[0];
            long assetUnitId = realCard.getLong(id("assetunit"));
            FaRealCardCodeOpUtils.batchRecycleCodeAndDelShare(assetUnitId, realDynamics);
        }

        String numbers4Real = "";
        if (realDynamics != null && realDynamics.length > 0) {
            numbers4Real = Arrays.stream(realDynamics).map(dyn -> dyn.getString("number")).collect(Collectors.joining(","));
        }
        OpDescriptionInfo opDescriptionInfo4DelReal = new OpDescriptionInfo(
                new MultiLangEnumBridge("实物卡片（编号：%s）已删除。",
                        "FaSplitCardBillUnAuditOp_3", "fi-fa-opplugin"),
                new String[] {numbers4Real});
        FaOperateLogUtil.addLog("fa_card_real", null, opNameInfo, opDescriptionInfo4DelReal);

        // Deletes the asset cards, attachments and card dynamics of the created physical cards.
        DeleteServiceHelper.delete("fa_asset_card", new QFilter[] {new QFilter("masterid", "in", realIdCreatedBySplit)});
        AttachmentServiceHelper.batchRemove("fa_card_real",
            realIdCreatedBySplit.stream().collect(Collectors.toList()));
        DeleteServiceHelper.delete("fa_card_dynamic",
            new QFilter[] {new QFilter("realcard", "in", realIdCreatedBySplit)});

        // Records the split bill ids and the entity name as the source of the card versions that
        // restoreCards writes.
        FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
        cardVersionParameter.setSrcBillIdList(srcBillIdList);
        cardVersionParameter.setSrcbillentityname("fa_assetsplitbill");
        // Brings the backed-up physical cards back through befAndAftMap, passing SPLIT as the
        // status. This call comes after the created cards are gone.
        realDao.restoreCards(bakRealIds.toArray(), befAndAftMap, BizStatusEnum.SPLIT, null, null,cardVersionParameter);

        // 扣减拆分期初数据
        new DepreSplitSum().deduct(finDynamics, true, false);
    }

    /**
     * Acts only when biztype equals "B", ignoring case. It looks up the clearing bill that has
     * this bill as srcbill and SPLIT as clearsource, unaudits it, then deletes it.
     * handleOperationResult checks each operation's result.
     */
    private void deleteClearBill(DynamicObject bill) {
        String bizType = bill.getString("biztype");

        if ("B".equalsIgnoreCase(bizType)) {
            Long billId = bill.getLong("id");

            DynamicObject clearBill = QueryServiceHelper.queryOne("fa_clearbill", "id", new QFilter[] {
                    new QFilter("srcbill", "=", billId), new QFilter("clearsource", "=", FaClearSourceEnum.SPLIT.name())});

            // With no matching clearing bill there is nothing to undo.
            if (clearBill == null) {
                return;
            }

            // Holds exactly one id, so each operation acts on a single clearing bill.
            Set<Long> clearBillIds = Collections.singleton(clearBill.getLong("id"));
            OperateOption operate = OperateOption.create();
            operate.setVariableValue("unAuditFromSplit", "true");
            operate.setVariableValue("ishasright", String.valueOf(true));
            OperationResult result =
                    OperationServiceHelper.executeOperate("unaudit", "fa_clearbill", clearBillIds.toArray(new Long[0]), operate);

            FaCommonUtils.handleOperationResult(result);

            // 删除残值录入单
            operate = OperateOption.create();
            operate.setVariableValue("deleteClearBillByUnAudit", "true");
            operate.setVariableValue("ishasright", "true");
            result = OperationServiceHelper.executeOperate("delete", "fa_clearbill", clearBillIds.toArray(new Long[0]), operate);
            FaCommonUtils.handleOperationResult(result);
        }
    }

    /**
     * Restore callback for one before-split row. Created subentry rows are detached from their
     * cards and their card ids collected. The restored financial card then gets back the amounts
     * that were saved on the row before the split.
     */
    private void unFinSplitCardHandle(DynamicObject befRowDy, DynamicObject befFinDy, Set<Long> realIdCreatedBySplit,
                                      boolean isManualCode) {
        DynamicObjectCollection aftRowDys = befRowDy.getDynamicObjectCollection("subassetsplitentry");
        // Stays zero when the row has no source-card subentry, and then the
        // accumulated-depreciation change is left as it was.
        BigDecimal aftMonthAccDepChg = BigDecimal.ZERO;
        for (DynamicObject aftRowDy : aftRowDys) {
            if (!aftRowDy.getBoolean("issourcecard")) {
                // 源卡片就是拆分之前的卡片
                DynamicObject aftRealDy = aftRowDy.getDynamicObject("aft_realcard");
                // A subentry with no physical card contributes id 0 to the set.
                long aftRealId = aftRealDy == null ? 0 : aftRealDy.getLong("id");
                realIdCreatedBySplit.add(aftRealId);
                aftRowDy.set(id("aft_fincard"), 0);
                aftRowDy.set("aft_fincard", null);
                aftRowDy.set(id("aft_realcard"), 0);
                aftRowDy.set("aft_realcard", null);
                if(!isManualCode){
                    aftRowDy.set("aft_cardbillno", "");
                    aftRowDy.set("aft_cardnumber", "");
                    aftRowDy.set("aft_barcode", "");
                }
            } else {
                // If several subentries are flagged as the source card, the value from the last
                // one is used.
                aftMonthAccDepChg = aftRowDy.getBigDecimal("aft_monthaccumdeprechg");
            }
        }

        BigDecimal befOriginalVal = befRowDy.getBigDecimal("bef_originalval");
        BigDecimal befAccumDepre = befRowDy.getBigDecimal("bef_accumdepre");
        BigDecimal befAddUpYearDepre = befRowDy.getBigDecimal("bef_addupyeardepre");
        BigDecimal befDecVal = befRowDy.getBigDecimal("bef_decval");
        BigDecimal befPreResidualVal = befRowDy.getBigDecimal("bef_preresidualval");
        BigDecimal befNetWorth = befRowDy.getBigDecimal("bef_networth");
        BigDecimal befNetAmount = befRowDy.getBigDecimal("bef_netamount");
        BigDecimal befOriginalAmount = befRowDy.getBigDecimal("bef_originalamount");
        BigDecimal befIncomeTax = befRowDy.getBigDecimal("bef_incometax");
        BigDecimal befMonthOrigValChg = befRowDy.getBigDecimal("bef_monthorigvalchg");
        BigDecimal befYearOrigValChg = befRowDy.getBigDecimal("bef_yearorigvalchg");
        BigDecimal befMonthDepreChg = befRowDy.getBigDecimal("bef_monthdeprechg");

        befFinDy.set("originalval", befOriginalVal);
        befFinDy.set("accumdepre", befAccumDepre);
        befFinDy.set("addupyeardepre", befAddUpYearDepre);
        befFinDy.set("decval", befDecVal);
        befFinDy.set("preresidualval", befPreResidualVal);
        befFinDy.set("networth", befNetWorth);
        befFinDy.set("netamount", befNetAmount);
        befFinDy.set("originalamount", befOriginalAmount);
        befFinDy.set("incometax", befIncomeTax);
        befFinDy.set("monthorigvalchg", befMonthOrigValChg);
        befFinDy.set("yearorigvalchg", befYearOrigValChg);
        // The monthly depreciation is reset to zero rather than taken from the row, and
        // isneeddepre is set to "1".
        befFinDy.set("monthdepre", BigDecimal.ZERO);
        befFinDy.set("monthdeprechg", befMonthDepreChg);
        // Removes the source card's post-split change from the current total. For example, a
        // current value of 300 and a source row value of 120 leave 180.
        befFinDy.set("monthaccumdeprechg", befFinDy.getBigDecimal("monthaccumdeprechg").subtract(aftMonthAccDepChg));
        befFinDy.set("isneeddepre", "1");
    }

    /**
     * 取消拆分实物卡片
     */
    private void unRealSplitCard(List<DynamicObject> bills) {

        // 需要更新的老原值实物卡片
        Map<Long, BigDecimal> realCardId2AssetAmount = new HashMap<>(FaUtils.getInitialCapacity43(bills.size()));

        // Reads only the first before-split entry of each bill and maps its realcardmasterid to
        // bef_assetamount. A later bill with the same card replaces the earlier amount.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection befSplitEntry = bill.getDynamicObjectCollection("assetsplitentry");
            if (befSplitEntry == null || befSplitEntry.isEmpty()) {
                continue;
            }
            DynamicObject befEntry = befSplitEntry.get(0);
            BigDecimal befSplitAssetAmount = befEntry.getBigDecimal("bef_assetamount");
            realCardId2AssetAmount.put(befEntry.getLong("realcardmasterid"), befSplitAssetAmount);
        }

        // 实物卡片恢复老值
        DynamicObject[] splitRealCards =
                BusinessDataServiceHelper.load(realCardId2AssetAmount.keySet().toArray(new Object[0]),
                        EntityMetadataCache.getDataEntityType("fa_card_real"));
        // The ids in the map are the same ids that were used to load the cards, so the containsKey
        // check only skips an id whose value does not match the map key.
        for (DynamicObject splitRealCard : splitRealCards) {
            long realCardId = splitRealCard.getLong("id");
            if (realCardId2AssetAmount.containsKey(realCardId)) {
                splitRealCard.set("assetamount", realCardId2AssetAmount.get(realCardId));
            }
        }
        // Saves all loaded cards in one call.
        SaveServiceHelper.save(splitRealCards);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (isTaxDepre) {
            return;
        }
        Set<Object> splitBillPks = Arrays.stream(e.getDataEntities()).map(v -> v.getPkValue()).collect(Collectors.toSet());

        DeleteServiceHelper.delete("botp_billtracker", new QFilter[]{new QFilter("sbillid", "in", splitBillPks)});
    }
}
