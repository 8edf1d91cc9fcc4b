/*
 * Audits asset split bills. Validators are registered and the bill, entry and subentry fields are
 * loaded first. beginOperationTransaction then passes the bills to a mutex helper, which calls
 * back doFaOp. For each bill, doFaOp sets the split status, converts cards, and backs up and
 * updates the source cards. It then writes the new card numbers back, decides whether a voucher is
 * needed and may generate a clear bill. After the loop it adds missing dynamic-card rows for
 * multi-card splits, saves every bill, and runs the nogenvoucher operation on bills that need no
 * voucher.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.business.clear.ClearBillHDGenerator;
import kd.fi.fa.business.clear.convertor.SplitBill2ClearBillConvertor;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaShareOpUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * 拆分卡片审核
 */
public class FaSplitCardBillAuditOp extends AbstractBizCtrOperationServicePlugIn implements IFaOpHandler {

    // 实物卡片基础实体类型
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_card_real_base");
    private static final Log logger = LogFactory.getLog(FaSplitCardBillAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        MainEntityType splitEntityType = EntityMetadataCache.getDataEntityType("fa_assetsplitbill");
        // assetsplitentry holds the before-split rows, one per depreciation use. All of its item
        // properties are added so that no row field has to be listed by hand.
        EntryProp befEntryProp = (EntryProp)splitEntityType.getProperties().get("assetsplitentry");

        DataEntityPropertyCollection befProps = befEntryProp.getDynamicCollectionItemPropertyType().getProperties();
        for (IDataEntityProperty befProp : befProps) {
            fieldKeys.add(befProp.getName());
        }
        // The after-split rows are a subentry nested inside each before-split row, so their entry
        // property is found among the row's properties rather than the bill's.
        EntryProp aftEntryProp = (EntryProp)befProps.get("subassetsplitentry");

        DataEntityPropertyCollection aftProps = aftEntryProp.getDynamicCollectionItemPropertyType().getProperties();
        for (IDataEntityProperty aftProp : aftProps) {
            fieldKeys.add(aftProp.getName());
        }
        // 单据除分录以外的表头字段
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("splittype");
        fieldKeys.add("splitdate");
        fieldKeys.add("splitperiod");
        fieldKeys.add("split_realcard");
        fieldKeys.add("assetsplitentry");
        fieldKeys.add("biztype");
        fieldKeys.add("voucherflag");
        fieldKeys.add("splitqty");
        fieldKeys.add("isautocarry");
        // Adds the referenced split_realcard's bizstatus as a path built by Fa.dot, so the card's
        // status is loaded together with the bill.
        fieldKeys.add(Fa.dot(new String[]{"split_realcard", "bizstatus"}));
        fieldKeys.add("ismanualcode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Both validators run before the transaction starts, so doFaOp only receives bills that
        // passed them.
        e.addValidator(new FaSplitCardBillAuditValidator());
        e.addValidator(new FaSplitCardBillSubmitCompFieldValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // When the inherited isTaxDepre flag is set, the method returns before calling super, and
        // no card, voucher or clear-bill work happens at all.
        if (isTaxDepre) {
            return;// 税务折旧情况下，不做业务处理
        }
        super.beginOperationTransaction(e);
        //在此记录日志，说明自定义插件beginOpTrans已执行
        logger.info("FaSplitCardBillAuditOpBeginLog进入Begin方法");

        String operationKey = e.getOperationKey();//操作类型
        // The capacity and load factor of 1 fit the single entry stored here, which carries the
        // begin-transaction args to the helper.
        Map<String, Object> otherParams = new HashMap<>(1, 1);
        otherParams.put("beginArgs", e);
        //参数：操作类型、表名、当前数据包、其他参数、当前类实例（doFaOp回调）
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(operationKey, "fa_assetsplitbill", e.getDataEntities(), otherParams, this);

    }

    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // 初始化拆分卡片处理
        FaSplitCardBillAssetCardOp splitCardOp = new FaSplitCardBillAssetCardOp("audit", true, new FaSplitBillAndCardHelper());

        // Sized to the batch, because in the worst case every bill needs no voucher.
        List<DynamicObject> needNoGenVoucherBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            // 单据状态置为已拆分
            FaModiRealStatsUtils.update_splitbill_bizStatus(bill, BizStatusEnum.READY, BizStatusEnum.SPLIT);

            // 信息转换
            String errorMsg = splitCardOp.splitConvertCardProcess(bill);
            // A non-null message from the card conversion throws, which aborts the whole batch
            // inside the transaction, not just this bill.
            if (errorMsg != null) {
                throw new KDBizException(errorMsg);
            }

            // 更新拆分源卡片
            updateSplitCard(bill);

            // 记录前后卡片关系
            writeBackAftSplitEntry(bill);

            // 生成凭证
            boolean isNeedVoucher = getVoucherFlag(bill);
            if (isNeedVoucher) {
                // Bills that need a voucher only get voucherflag "B" here, and it is persisted by
                // the save below. The others are collected for the nogenvoucher operation.
                bill.set("voucherflag", "B");
            } else {
                needNoGenVoucherBills.add(bill);
            }

            // 生成清理单
            generateClearBill(bill);
        }
        // 处理多卡片期间拆分动态对象问题
        switchOutDynamic(Arrays.stream(dataEntities).collect(Collectors.toSet()));


        // 保存
        SaveServiceHelper.save(dataEntities);

        // 不生成凭证的单子执行不生成凭证
        if (!needNoGenVoucherBills.isEmpty()) {
            // Runs only after the save, so the operation works on the stored bills. The two option
            // variables are passed as the string "true".
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            OperationServiceHelper.executeOperate("nogenvoucher", "fa_assetsplitbill",
                    needNoGenVoucherBills.toArray(new DynamicObject[0]), option);
        }
    }

    /**
     * 生成凭证标记
     *
     * @param splitBill 当前拆分单
     */
    private boolean getVoucherFlag(DynamicObject splitBill) {
        // The helper returns the voucher-relevant field names keyed by card entity; only
        // fa_card_fin and fa_card_real are read here.
        Map<String, Set<String>> needGenVoucherFields4Card = new FaSplitBillAndCardHelper().getNeedGenVoucherFields4Card();
        // 多卡片(财务卡片)需要生成凭证的字段集合
        Set<String> faFinCardNeedGenVoucherFieldSet = needGenVoucherFields4Card.get("fa_card_fin");
        logger.info("财务卡片需要生成凭证的字段: {}", faFinCardNeedGenVoucherFieldSet);

        // 多卡片(实物卡片)需要生成凭证的字段集合
        Set<String> faRealCardNeedGenVoucherFieldSet = needGenVoucherFields4Card.get("fa_card_real");
        logger.info("实物卡片需要生成凭证的字段: {}", faRealCardNeedGenVoucherFieldSet);

        // 校验必要参数, 这两个字段同时为空即认为不需要生成凭证
        if (faFinCardNeedGenVoucherFieldSet.isEmpty() && faRealCardNeedGenVoucherFieldSet.isEmpty()) {
            return Boolean.FALSE;
        }

        // 拆分单分录
        DynamicObjectCollection befEntry = splitBill.getDynamicObjectCollection("assetsplitentry");

        // These id sets are not cleared between before-split rows. Each row therefore adds to the
        // ids gathered from the rows before it.
        Set<Long> aftRealCardIdSet = new HashSet<>(16);
        Set<Long> aftFaFinCardIdSet = new HashSet<>(16);

        boolean realHasNoQuery = true;
        for (DynamicObject bef : befEntry) {
            // 拆分前卡片子分录
            DynamicObjectCollection aftSplitEntry = bef.getDynamicObjectCollection("subassetsplitentry");
            for (DynamicObject aft : aftSplitEntry) {
                // 收集拆分后的实物卡片和财务卡片
                long faRealCardId = aft.getLong(Fa.id("aft_realcard"));
                long faFinCardId = aft.getLong(Fa.id("aft_fincard"));

                aftRealCardIdSet.add(faRealCardId);
                aftFaFinCardIdSet.add(faFinCardId);
            }

            // 拆分后实物卡片数据集
            DataSet aftRealCardDataSet = null;
            // The real-card query runs at most once, on the first row where ids and fields are
            // present, because realHasNoQuery is cleared right after it.
            if (!aftRealCardIdSet.isEmpty() && !faRealCardNeedGenVoucherFieldSet.isEmpty() && realHasNoQuery) {
                String realCardSelectFields = String.join(",", faRealCardNeedGenVoucherFieldSet);

                aftRealCardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_real", realCardSelectFields,
                        new QFilter[]{new QFilter("id", "in", aftRealCardIdSet)}, null);

                // 只需要处理一次
                realHasNoQuery = false;
            }

            // On later rows aftRealCardDataSet stays null, and isGenVoucher returns false for
            // null, so only the one queried set can trigger a voucher.
            if (isGenVoucher(aftRealCardDataSet)) {
                return Boolean.TRUE;
            }

            // 拆分后财务卡片数据集
            DataSet aftFaFinCardDataSet = null;
            // The fin-card query has no run-once flag. It is issued again for each row, over all
            // ids gathered so far.
            if (!aftFaFinCardIdSet.isEmpty() && !faFinCardNeedGenVoucherFieldSet.isEmpty()) {
                String faFinCardSelectFields = String.join(",", faFinCardNeedGenVoucherFieldSet);

                aftFaFinCardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_fin", faFinCardSelectFields,
                        new QFilter[]{new QFilter("id", "in", aftFaFinCardIdSet)}, null);
            }

            if (isGenVoucher(aftFaFinCardDataSet)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * 是否需要生成凭证（去重后不同行数超过1行）
     *
     * @param aftDataSet 待处理数据集
     * @return true-生成凭证
     */
    private boolean isGenVoucher(DataSet aftDataSet) {
        // Receives one of the datasets queried in getVoucherFlag. The query selects only
        // voucher-relevant fields, so after distinct, two cards count as one row when all those
        // fields are equal. Example: after-split cards with originalval 100 and 50 give two
        // distinct rows, so the result is true. Two cards that are both 75 give one row, so it is
        // false.
        if (Objects.isNull(aftDataSet)) {
            return Boolean.FALSE;
        }
        // 去重
        DataSet distinct = aftDataSet.distinct();
        // The finally block closes both the distinct view and the source dataset, including on the
        // early true return.
        try {
            int count = 0;
            while (distinct.hasNext()) {
                distinct.next();
                // 依次遍历，不同行数超过1行便视为需要生成凭证
                if (++count > 1) {
                    return Boolean.TRUE;
                }
            }

            return Boolean.FALSE;
        } finally {
            distinct.close();
            aftDataSet.close();
        }
    }

    /**
     * 回写后拆分卡片编码
     */
    private void writeBackAftSplitEntry(DynamicObject bill) {
        // The new-card ids come only from the first before-split row's subentries. Rows flagged
        // issourcecard are skipped because they keep the existing source card.
        DynamicObjectCollection aftSplitEntry = bill.getDynamicObjectCollection("assetsplitentry").get(0).getDynamicObjectCollection("subassetsplitentry");
        Set<Long> newRealCardIds = aftSplitEntry.stream().filter(v -> !v.getBoolean("issourcecard")).map(v -> v.getLong(Fa.id("aft_realcard"))).collect(Collectors.toSet());
        // Reads the number fields of the new real cards, which already exist at this point because
        // the conversion in doFaOp runs earlier.
        DynamicObjectCollection newCards = QueryServiceHelper.query("fa_card_real", Fa.comma(new String[]{"id", "billno", "number", "barcode", "assetname"}), new QFilter[]{new QFilter("id", "in", newRealCardIds)});

        Map<Long, DynamicObject> id2Card = newCards.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        DynamicObjectCollection befEntry = bill.getDynamicObjectCollection("assetsplitentry");
        for (DynamicObject bef : befEntry) {
            DynamicObjectCollection aftEntry = bef.getDynamicObjectCollection("subassetsplitentry");
            // Every non-source after-split row, in any before-split row, must find its card in
            // id2Card; otherwise the exception below is thrown.
            for (DynamicObject aft : aftEntry) {
                if (aft.getBoolean("issourcecard")) {
                    continue;
                }
                long realCardId = aft.getLong(Fa.id("aft_realcard"));
                DynamicObject realCard = id2Card.get(realCardId);

                // Logs the request trace id and the new-card ids before throwing, so the missing
                // card can be traced.
                if (realCard == null) {
                    logger.error("拆分单审核后卡片找不到，具体操作traceId为：" + RequestContext.get().getTraceId());
                    logger.error("本次拆分新增卡片id集合：" + newRealCardIds.toString());
                    throw new KDBizException(ResManager.loadKDString("拆分异常，拆分新增卡片丢失，请联系管理员。", "FaSplitCardBillAuditOp_0", "fi-fa-opplugin", new Object[0]));
                }

                aft.set("aft_cardbillno", realCard.getString("billno"));
                aft.set("aft_cardnumber", realCard.getString("number"));
                aft.set("aft_barcode", realCard.getString("barcode"));

                // Builds a bare fa_card_real_base object that carries only id and assetname, and
                // sets it as the row's aft_realcard reference.
                DynamicObject realCardBase = (DynamicObject) dataEntityType.createInstance();
                realCardBase.set("id", realCardId);
                realCardBase.set("assetname", realCard.get("assetname"));

                aft.set("aft_realcard", realCardBase);
            }

        }

    }

    /**
     * Backs up the source real card and each source fin card as copies, then writes the source
     * after-split values into the live cards and saves them. Finally it refreshes the depreciation
     * split sums for the source card.
     */
    private void updateSplitCard(DynamicObject bill) {

        Object realPK = bill.getDynamicObject("split_realcard").getPkValue();
        Long orgId = bill.getLong(Fa.id("org"));

        FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
        // The version parameter ties the card copy to this bill's id, entity name and split date.
        cardVersionParameter.setAccountdate(bill.getDate("splitdate"));
        cardVersionParameter.setSrcbillid(bill.getLong("id"));
        cardVersionParameter.setSrcbillentityname("fa_assetsplitbill");

        // 保存拆分前实物卡片
        Map<Object, Object> realCardIdMap = FaRealCardDaoFactory.getInstance().copyCards(new Object[]{realPK}, null, orgId, null, cardVersionParameter);

        // 拆分单分录
        DynamicObjectCollection befRowDys = bill.getDynamicObjectCollection("assetsplitentry");
        // 当前期间
        long periodId = bill.getLong(Fa.id("splitperiod"));

        // One real card object is shared by all rows. If several rows have a source sub-row, each
        // one overwrites assetamount and the last one wins.
        DynamicObject befRealDy = BusinessDataServiceHelper.loadSingle(realPK, "fa_card_real");

        List<DynamicObject> finCards = new ArrayList<>(FaUtils.getInitialCapacity43(befRowDys.size()));
        for (DynamicObject befRowDy : befRowDys) {
            // 保存拆分前财务卡片信息
            copyBefRowCard(befRowDy, realCardIdMap, realPK, periodId);
            // 拆分后分录
            DynamicObjectCollection aftRowDys = befRowDy.getDynamicObjectCollection("subassetsplitentry");
            // 源卡片原始信息
            long befFinId = befRowDy.getLong(Fa.id("bef_fincard"));
            // The id read here is the one copyBefRowCard just wrote into bef_fincard, so that call
            // must come first.
            DynamicObject befFinDy = BusinessDataServiceHelper.loadSingle(befFinId, "fa_card_fin");
            // 折旧额
            BigDecimal depredAmount = befFinDy.getBigDecimal("depredamount");
            // 附加折旧额
            BigDecimal addiDepAmount = befFinDy.getBigDecimal("addidepreamount");
            // 当前折旧额（折旧额-附加折旧额）
            BigDecimal curDepredAmount = depredAmount.subtract(addiDepAmount);
            for (DynamicObject aftRowDy : aftRowDys) {
                // 找到拆分后源卡片信息
                if (aftRowDy.getBoolean("issourcecard")) {
                    // 更新实物卡片中总资产原值
                    befRealDy.set("assetamount", aftRowDy.getBigDecimal("aft_assetamount"));
                    // 更新源卡片信息
                    befFinDy.set("originalval", aftRowDy.getBigDecimal("aft_originalval"));
                    befFinDy.set("accumdepre", aftRowDy.getBigDecimal("aft_accumdepre"));
                    befFinDy.set("addupyeardepre", aftRowDy.getBigDecimal("aft_addupyeardepre"));
                    befFinDy.set("decval", aftRowDy.getBigDecimal("aft_decval"));
                    befFinDy.set("incometax", aftRowDy.getBigDecimal("aft_incometax"));
                    befFinDy.set("preresidualval", aftRowDy.getBigDecimal("aft_preresidualval"));
                    befFinDy.set("networth", aftRowDy.getBigDecimal("aft_networth"));
                    befFinDy.set("netamount", aftRowDy.getBigDecimal("aft_netamount"));
                    befFinDy.set("originalamount", aftRowDy.getBigDecimal("aft_originalamount"));
                    // These change fields accumulate rather than replace. Example: an existing
                    // monthorigvalchg of 0 plus an after-split change of -400 gives -400.
                    befFinDy.set("monthorigvalchg", befFinDy.getBigDecimal("monthorigvalchg").add(aftRowDy.getBigDecimal("aft_monthorigvalchg")));
                    befFinDy.set("yearorigvalchg", befFinDy.getBigDecimal("yearorigvalchg").add(aftRowDy.getBigDecimal("aft_yearorigvalchg")));
                    befFinDy.set("monthdeprechg", befFinDy.getBigDecimal("monthdeprechg").add(aftRowDy.getBigDecimal("aft_monthdeprechg")));
                    befFinDy.set("monthaccumdeprechg", befFinDy.getBigDecimal("monthaccumdeprechg").add(aftRowDy.getBigDecimal("aft_monthaccumdeprechg")));
                    befFinDy.set("depredamount", curDepredAmount);
                    befFinDy.set("addidepreamount", BigDecimal.ZERO);
                    // 本月折旧额设置为0清空
                    befFinDy.set("monthdepre", BigDecimal.ZERO);
                    // Marks the source fin card for depreciation again, since its monthly
                    // depreciation was just cleared to zero.
                    befFinDy.set("isneeddepre", "1");
                }
            }

            // Added even when no source sub-row exists, in which case the card is saved with no
            // changes.
            finCards.add(befFinDy);
        }
        // 保存拆分源实物卡片信息
        SaveServiceHelper.save(new DynamicObject[]{befRealDy});

        // 保存共享信息
        FaShareOpUtils.saveFaShare(Collections.singletonList(befRealDy), "fa_card_real");

        // 拆分源财务卡片信息
        SaveServiceHelper.save(finCards.toArray(new DynamicObject[0]));

        // 父卡片汇总
        Set<Long> realCardIds = new HashSet<>();
        // The set holds only the split source card. The same set is passed for each before-split
        // row's depreciation use, so a repeated use is processed again.
        realCardIds.add(bill.getLong(Fa.id("split_realcard")));
        for (DynamicObject befRowDy : befRowDys) {
            long depreUseId = befRowDy.getLong(Fa.id("bef_depreuse"));
            DepreSplitSum depreSplitSum = new DepreSplitSum();
            depreSplitSum.updateDepreSplit4ChangeBill(orgId, depreUseId, realCardIds);
        }

    }

    /**
     * 拆分前单据分录卡片
     */
    private void copyBefRowCard(DynamicObject befRowDy, Map<Object, Object> realCardIdMap, Object realPK, long periodId) {
        // Copies the fin card for this row's period and depreciation use. It then writes the
        // copy's result back into the row and into the row's source sub-row.
        Object[] realPKs = new Object[]{realPK};
        long depUseId = befRowDy.getLong(Fa.id("bef_depreuse"));
        Map<Long, Map<Long, Long>> finCardIdMap = FaFinCardDaoFactory.getInstance().copyFinCards(periodId, depUseId, realPKs, null, null, realCardIdMap);
        // copyCards was given one source card, so realCardIdMap is expected to have one entry, and
        // its first value is stored as the backup real card.
        befRowDy.set(Fa.id("bef_bakrealcard"), realCardIdMap.values().toArray()[0]);
        Map<Long, Long> finCardIdsByDepUse = finCardIdMap.get(realPK);

        // The nested map is keyed by source real card and then by depreciation use; the id found
        // is stored as the row's bef_fincard.
        Long finCardId = finCardIdsByDepUse.get(depUseId);
        befRowDy.set(Fa.id("bef_fincard"), finCardId);

        DynamicObjectCollection aftSplitEntry = befRowDy.getDynamicObjectCollection("subassetsplitentry");
        // Only the first sub-row flagged issourcecard gets the fin card id; the loop stops there.
        for (DynamicObject aftSplit : aftSplitEntry) {
            if (aftSplit.getBoolean("issourcecard")) {
                aftSplit.set(Fa.id("aft_fincard"), finCardId);
                break;
            }
        }

    }

    /**
     * 处理多卡片拆分期间动态对象在当前拆分单以及当前拆分单之前的问题
     *
     * @param splitBills 当前拆分单数据集
     */
    private void switchOutDynamic(Set<DynamicObject> splitBills) {
        // Runs in three steps: collect the multi-card keys from the bills, drop cards that already
        // have a dynamic row, then create and save the rest. Each step returns early when its
        // result is empty.
        Map<String, Set<Long>> depreUse2CardIdsMap = new HashMap<>(2);
        Map<String, DynamicObject> depUseAndRealCard2SplitBill = new HashMap<>(splitBills.size());

        getAllPartySplitCards(splitBills, depreUse2CardIdsMap, depUseAndRealCard2SplitBill);
        if (depreUse2CardIdsMap.isEmpty()) {
            return;
        }

        Set<String> needSwitchOutData = new HashSet<>(splitBills.size());
        getNeedSwitchOutData(depreUse2CardIdsMap, needSwitchOutData);

        if (needSwitchOutData.isEmpty()) {
            return;
        }

        genDynamicCardsAndSave(depUseAndRealCard2SplitBill, needSwitchOutData);
    }

    /**
     * 生成动态卡片信息并保存
     *
     * @param depUseAndRealCard2SplitBill 账簿_折旧用途_卡片与拆分单的对应关系map
     * @param needSwitchOutData           账簿_折旧用途_卡片集合
     */
    private void genDynamicCardsAndSave(Map<String, DynamicObject> depUseAndRealCard2SplitBill, Set<String> needSwitchOutData) {
        // Creates one fa_card_dynamic row per key that is in both maps. Each row takes its date,
        // id and bill number from the bill mapped to that key.
        List<DynamicObject> depreDynamicLst = new ArrayList<>();

        MainEntityType dynamicCardType = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
        for (Map.Entry<String, DynamicObject> splitEntry : depUseAndRealCard2SplitBill.entrySet()) {
            String key = splitEntry.getKey();
            if (!needSwitchOutData.contains(key)) {
                continue;
            }

            // Keys have the form book_use_card and are built from numeric ids, so splitting on "_"
            // yields exactly three parts. Example: "100_200_300" gives book 100, depreciation use
            // 200 and card 300.
            String[] keyParts = key.split("_");

            Long assetBookId = Long.valueOf(keyParts[0]);
            Long depreUseId = Long.valueOf(keyParts[1]);
            Long realCardId = Long.valueOf(keyParts[2]);

            DynamicObject dynamicCard = new DynamicObject(dynamicCardType);
            DynamicObject splitBill = splitEntry.getValue();

            dynamicCard.set("realcard", realCardId);
            dynamicCard.set("assetbook", assetBookId);
            dynamicCard.set("depreuse", depreUseId);
            dynamicCard.set("date", splitBill.getDate("splitdate"));
            dynamicCard.set("entityname", "fa_assetsplitbill");
            dynamicCard.set("changebillid", splitBill.getPkValue());
            dynamicCard.set("sourcename", splitBill.getString("billno"));

            depreDynamicLst.add(dynamicCard);
        }

        SaveServiceHelper.save(depreDynamicLst.toArray(new DynamicObject[0]));
    }

    /**
     * 获取需要生成动态卡片的数据
     *
     * @param depreUse2CardIdsMap 账簿_折旧用途与卡片集合的对应关系map
     * @param needSwitchOutData   待处理数据（收集用）
     */
    private void getNeedSwitchOutData(Map<String, Set<Long>> depreUse2CardIdsMap, Set<String> needSwitchOutData) {
        // Each key is book_use, and its value is the set of split real cards for that pair.
        for (Map.Entry<String, Set<Long>> entry : depreUse2CardIdsMap.entrySet()) {
            String key = entry.getKey();
            Set<Long> realCardIds = entry.getValue();

            // The filter checks only the asset book and the real card ids, not the depreciation
            // use. Any existing dynamic row in the same book therefore excludes the card.
            DynamicObjectCollection existsDynamicCard = QueryServiceHelper.query("fa_card_dynamic",
                    "realcard", new QFilter[]{
                            new QFilter("assetbook", "=", Long.parseLong(key.split("_")[0])),
                            new QFilter("realcard", "in", realCardIds)});

            Set<Long> existsCardIds = existsDynamicCard.stream().map(v -> v.getLong("realcard")).collect(Collectors.toSet());
            // Removes the cards that already have a dynamic row. This changes the set stored in
            // depreUse2CardIdsMap in place.
            realCardIds.removeAll(existsCardIds);

            if (realCardIds.isEmpty()) {
                continue;
            }

            for (Long realCardId : realCardIds) {
                // Builds keys in the same book_use_card form that getAllPartySplitCards used, so
                // they match the keys of depUseAndRealCard2SplitBill.
                needSwitchOutData.add(key + "_" + realCardId);
            }
        }
    }

    /**
     * 获取当前拆分单所有多卡片拆分卡片情况
     *
     * @param splitBills                  拆分单
     * @param depreUse2CardIdsMap         当前拆分单所有多卡片（拆分和被拆分）
     * @param depUseAndRealCard2SplitBill 账簿_折旧用途_卡片
     */
    private void getAllPartySplitCards(Set<DynamicObject> splitBills, Map<String, Set<Long>> depreUse2CardIdsMap, Map<String, DynamicObject> depUseAndRealCard2SplitBill) {
        // Only bills with biztype "A", compared ignoring case, are gathered. If two bills give the
        // same book_use_card key, the bill seen later in the set replaces the earlier one.
        for (DynamicObject splitBill : splitBills) {
            String bizType = splitBill.getString("biztype");
            if ("A".equalsIgnoreCase(bizType)) {
                //多卡片
                DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
                for (DynamicObject entry : befSplitEntry) {
                    long depreUseId = entry.getLong(Fa.id("bef_depreuse"));
                    // The asset book is read from the row's bef_fincard reference, not from the
                    // bill header.
                    long assetBook = entry.getDynamicObject("bef_fincard").getLong(Fa.id("assetbook"));
                    long realCardId = splitBill.getLong(Fa.id("split_realcard"));

                    // Each book_use pair collects the split real cards of every bill in the batch,
                    // and each set is sized to the number of bills.
                    Set<Long> cardIds = depreUse2CardIdsMap.computeIfAbsent(assetBook + "_" + depreUseId, k -> new HashSet<>(splitBills.size()));
                    cardIds.add(realCardId);

                    String key = assetBook + "_" + depreUseId + "_" + realCardId;
                    depUseAndRealCard2SplitBill.put(key, splitBill);
                }
            }
        }
    }

    /**
     * 生成清理单
     *
     * @param splitCardBill 拆分卡片单据数据包
     */
    private void generateClearBill(DynamicObject splitCardBill) {
        // Called for each bill inside doFaOp, before the batch is saved. It passes only the bill's
        // primary key and entity name to the generator.
        String bizType = splitCardBill.getString("biztype");
        //业务类型为B时生成清理单
        if (!"B".equalsIgnoreCase(bizType)) {
            return;
        }

        // The split-bill convertor is handed to the generator, which builds the clear bill from
        // this bill.
        SplitBill2ClearBillConvertor convertor = new SplitBill2ClearBillConvertor();
        ClearBillHDGenerator generator = new ClearBillHDGenerator(convertor);
        generator.generate(splitCardBill.getPkValue(), "fa_assetsplitbill");
    }
}
