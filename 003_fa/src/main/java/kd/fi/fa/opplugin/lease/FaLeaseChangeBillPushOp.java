/*
 * Pushes each lease change bill into one or two asset change bills (fa_change_dept) inside the
 * operation transaction, submits and audits each new bill at once, then sets the lease bill's
 * pushstatus to "C" and saves it. pushAssetChangeBill runs a fixed sequence: drop lease change
 * items whose values did not really change, map the rest through fa_change_map to asset change
 * items, and check that the asset change bill entry has before/after fields for them. It then
 * splits those items into a depreciation-affecting group and a non-affecting group, and finds the
 * contract's ready real card and its audited fin card. It builds one bill per group, with before
 * values read from the cards and after values read from the after-change contract. Any failed
 * check throws KDBizException, which stops processing before pushstatus is set.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁变更单下推资产变更单
 */

public class FaLeaseChangeBillPushOp extends AbstractOperationServicePlugIn {
    /**
     * Keys of the grouping map, also written into isadjustdepre and isadjustdepre1: "0" marks
     * items that leave depreciation unchanged, "1" marks items that affect it.
     */
    private static final String IS_ADJUST_DEP_RE_0 = "0";
    private static final String IS_ADJUST_DEP_RE_1 = "1";
    /**
     * Used as the real card entity key, as a topic value on change items, and as the key into the
     * tracked target bills of a contract.
     */
    private static final String FA_CARD_REAL = "fa_card_real";
    /**
     * Joined with a change item number to form the field names required on main_changebillentry;
     * item "originalval" needs both m_bef_originalval and m_aft_originalval.
     */
    private static final String M_BEF = "m_bef_";
    private static final String M_AFT = "m_aft_";

    /**
     * Lists every lease change bill field this plugin reads, so the operation loads them onto the
     * data entities used in beginOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("aftcontract");
        fieldKeys.add("befcontract");
        fieldKeys.add("changeitems");
        fieldKeys.add("billno");
        fieldKeys.add("creator");
        fieldKeys.add("remark");
        fieldKeys.add("leasecontract");
        fieldKeys.add("effectivedate");
        fieldKeys.add("auditdate");
        fieldKeys.add("pushstatus");
        fieldKeys.add("amortizationdate");
    }

    /**
     * The validator is registered here and runs before beginOperationTransaction does any pushing.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseChangeBillPushValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Bills are pushed one after another; a throw from any bill stops the loop, so later bills
        // are not pushed and no bill reaches the save below.
        for (DynamicObject bill : bills) {
            pushAssetChangeBill(bill);
            // Set only after pushAssetChangeBill returns, so "C" is written only for bills whose
            // asset change bills were all submitted and audited.
            bill.set("pushstatus", "C");
        }
        // One save covers every bill in the operation and persists the new pushstatus values.
        SaveServiceHelper.save(bills);
    }

    /**
     * 根据租赁变更单下推资产变更单
     */
    public void pushAssetChangeBill(DynamicObject leaseChangeBill) {
        // 获取租赁变更单号
        String leaseChangeBillNo = leaseChangeBill.getString("billno");

        // 第一步：校验租赁变更单变更项，并获取对应的资产变更项
        // 获取租赁变更项
        DynamicObjectCollection leaseChangeItemCollection = getChangeItemCollection(leaseChangeBill);
        // 获取 租赁变更项的 ID 值
        Set<Long> leaseChangeItemSet = leaseChangeItemCollection.stream()
                .map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toSet());

        // 获取 租赁变更单变更项 与资产变更单变更项映射值
        DynamicObjectCollection changeMappingCollection = getAssetChangeFieldByLeaseChange(leaseChangeItemSet, leaseChangeBillNo);
        // 租赁变更项对应的 资产变更项 ID 值
        Set<Long> assetChangeItemSet = changeMappingCollection.stream().map(v -> v.getLong("cardchgitem"))
                .collect(Collectors.toSet());

        // 获取 租赁变更项及资产变更项
        DynamicObjectCollection changeItemCollection = getChangeItemColl(leaseChangeItemSet, assetChangeItemSet);
        // 校验资产变更单上是否存在对应变更字段
        checkAssetChangeBillItem(changeItemCollection);
        // 处理 租赁变更项与资产变更项字段 映射值
        Map<Long, String> changeItemMapping = processChangeItemMapping(changeMappingCollection, changeItemCollection);

        // 第二步：按变更项是否影响折旧进行分组（0：不影响；1：影响）

        // 获取变更单变更项集合
        DynamicObjectCollection assetChangeItemColl = getAssetChangeItemColl(leaseChangeBillNo,
                assetChangeItemSet, changeItemCollection);
        // The map has at most two keys ("0" and "1"), so at most two asset change bills come from
        // one lease change bill.
        Map<String, DynamicObjectCollection> assetChangeItemIsDepMap = getAssetChangeItemIsDepMap(assetChangeItemColl);

        // 第三步：生成变更单变更项页签且下推对应字段值

        DynamicObject realCard = getRealCard(leaseChangeBill);
        // Both cards are resolved once per lease bill and shared by every bill generated below;
        // the fin card is found through the real card's id.
        DynamicObject finCard = getFinCardByRealCard(leaseChangeBillNo, realCard);

        // 生成资产变更单

        // 可能会生成多张变更单
        List<DynamicObject> changeBillList = new ArrayList<>(4);

        // One asset change bill per group; the creation order follows the map's iteration order.
        for (Map.Entry<String, DynamicObjectCollection> collectionEntry : assetChangeItemIsDepMap.entrySet()) {
            // Builds the bill in memory only; submitAssetChangeBill is the first step that stores
            // it.
            DynamicObject changeBill = generateChangeBillByChangeItems(leaseChangeBill, changeItemMapping,
                    realCard, finCard, collectionEntry);
            // Submit comes first because audit looks the bill up by the id read from this same
            // object.
            submitAssetChangeBill(changeBill);
            auditAssetChangeBill(changeBill);
            // The list is kept so the second bill's audit date can be adjusted after all bills are
            // audited.
            changeBillList.add(changeBill);
        }

        // 生成多张变更单时调整审核日期
        updateAuditDateByMoreChangeBill(changeBillList);
    }

    /**
     * 获取租赁变更项,并排除掉以下项
     * 1、付款规则变更但使用权资产金额未发生变化，排除
     * 2、租赁结束日期且对应的折旧期间数未发生变化，排除
     */
    private DynamicObjectCollection getChangeItemCollection(DynamicObject leaseChangeBill) {
        DynamicObjectCollection leaseChangeItemCollection = new DynamicObjectCollection();
        leaseChangeItemCollection.addAll(leaseChangeBill.getDynamicObjectCollection("changeitems"));

        // Removal edits a copy of the bill's changeitems collection, so the bill saved by
        // beginOperationTransaction keeps all its items.
        Iterator<DynamicObject> iterator = leaseChangeItemCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject leaseChangeItem = iterator.next();
            // The base data row behind each entry; its number decides whether the special checks
            // below apply.
            DynamicObject baseData = leaseChangeItem.getDynamicObject("fbasedataid");
            String number = baseData.getString("number");
            if ("payruleentryentity".equals(number)) {
                DynamicObject befContract = leaseChangeBill.getDynamicObject("befcontract");
                DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
                // A null leaseassets counts as zero, so before null and after 0 compare equal and
                // the payment-rule item is removed.
                BigDecimal befDecimal = befContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : befContract.getBigDecimal("leaseassets");
                BigDecimal aftDecimal = aftContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : aftContract.getBigDecimal("leaseassets");
                // 使用权资产金额未发生变化，移除掉
                if (befDecimal.compareTo(aftDecimal) == 0) {
                    iterator.remove();
                }
            } else if ("leaseenddate".equals(number)) {
                DynamicObject befContract = leaseChangeBill.getDynamicObject("befcontract");
                DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
                // A lease end date change with equal month counts, e.g. 36 before and 36 after, is
                // removed even though the date itself moved.
                int befDepReMonths = befContract.getInt("depremonths");
                int aftDepReMonths = aftContract.getInt("depremonths");
                // 租赁结束日期且对应的折旧期间数未发生变化，移除掉
                if (befDepReMonths == aftDepReMonths) {
                    iterator.remove();
                }
            }
        }
        // Also thrown when the bill had no change items at all, since the copy then starts empty.
        if (leaseChangeItemCollection.isEmpty()) {
            String leaseChangeBillNo = leaseChangeBill.getString("billno");
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”变更前后的值未发生变化，不能下推资产变更单。",
                    "FaLeaseChangeBillPushOp_0", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return leaseChangeItemCollection;
    }

    /**
     * 获取 租赁变更单变更项 与资产变更单变更项映射值
     */
    private static DynamicObjectCollection getAssetChangeFieldByLeaseChange(Set<Long> leaseChangeItemSet, String leaseChangeBillNo) {
        // 获取 租赁变更项 与资产变更项 映射值
        DynamicObjectCollection changeMappingCollection = QueryServiceHelper.query("fa_change_map",
                "leasechgitem, cardchgitem", new QFilter[]{new QFilter("leasechgitem", "in", leaseChangeItemSet)});

        // Thrown only when no lease item has any mapping; lease items that have no mapping row
        // simply produce no asset change item.
        if (changeMappingCollection.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”租赁变更项对应的资产变更项不存在，不能下推资产变更单。",
                    "FaLeaseChangeBillPushOp_1", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return changeMappingCollection;
    }

    /**
     * 获取 租赁变更项及资产变更项
     */
    private DynamicObjectCollection getChangeItemColl(Set<Long> leaseChangeItemSet, Set<Long> assetChangeItemSet) {
        // Lease and asset change items live in the same fa_change_item table, so one query over
        // the union of both id sets returns both kinds.
        Set<Long> changeItemSet = new HashSet<>(16);
        changeItemSet.addAll(leaseChangeItemSet);
        changeItemSet.addAll(assetChangeItemSet);
        // Rows carry id, number and topic, which the checking, mapping, grouping and field-entry
        // steps all read.
        return QueryServiceHelper.query("fa_change_item", Fa.comma("id", "number", "topic"),
                new QFilter[]{new QFilter("id", "in", changeItemSet)});
    }

    /**
     * 校验资产变更单上是否存在对应变更字段
     */
    private static void checkAssetChangeBillItem(DynamicObjectCollection changeItemCollection) {
        // key：变更项编号，value：topic
        Map<String, String> mappingChangeItemMap = new HashMap<>(8);
        // Only items whose topic is the real card or the fin card are checked; lease items with
        // other topics never enter the map.
        for (DynamicObject changeItem : changeItemCollection) {
            if (FA_CARD_REAL.equals(changeItem.getString("topic")) ||
                    "fa_card_fin".equals(changeItem.getString("topic"))) {
                mappingChangeItemMap.put(changeItem.getString("number"), changeItem.getString("topic"));
            }
        }
        // Field keys of the main_changebillentry entity on the asset change bill, used to look for
        // the m_bef_ and m_aft_ fields.
        Set<String> changeBillFields = EntityMetadataCache.getDataEntityType("fa_change_dept").getAllEntities()
                .get("main_changebillentry").getFields().keySet();
        Set<String> changeBillLessDataSet = new HashSet<>(4);
        for (Map.Entry<String, String> mappingChangeItem : mappingChangeItemMap.entrySet()) {
            String key = mappingChangeItem.getKey();
            String value = mappingChangeItem.getValue();
            // Both fields must exist; if either is missing, the item's display name is taken from
            // its own card entity for the message.
            if (!changeBillFields.contains(M_BEF + key) ||
                    !changeBillFields.contains(M_AFT + key)) {
                // 记录缺少的变更项名称
                changeBillLessDataSet.add(EntityMetadataCache.getDataEntityType(value).getAllEntities()
                        .get(value).getProperties().get(key).getDisplayName().toString());
            }
        }
        // All missing names are reported together, e.g. two missing items give one message with
        // "A, B".
        if (!changeBillLessDataSet.isEmpty()) {
            String changeBillLessData = String.join(", ", changeBillLessDataSet);
            throw new KDBizException(String.format(ResManager.loadKDString("资产变更单上不存在“%s”，不能下推资产变更单。",
                    "FaLeaseChangeBillPushOp_2", "fi-fa-opplugin", new Object[0]), changeBillLessData));
        }
    }

    /**
     * 处理 租赁变更项与资产变更项字段 映射值
     */
    private static Map<Long, String> processChangeItemMapping(DynamicObjectCollection changeMappingCollection,
                                                              DynamicObjectCollection changeItemCollection) {
        // key：资产变更项 ID，value：租赁变更项编号
        Map<Long, String> mappingMap = new HashMap<>(8);
        // Compares each queried item id with the mapping's leasechgitem, so asset item rows never
        // match; if two lease items map to the same asset item, the later match overwrites the
        // earlier.
        for (DynamicObject changeItem : changeItemCollection) {
            for (DynamicObject changeMapping : changeMappingCollection) {
                if (changeItem.getLong("id") == changeMapping.getLong("leasechgitem")) {
                    mappingMap.put(changeMapping.getLong("cardchgitem"), changeItem.getString("number"));
                }
            }
        }
        return mappingMap;
    }

    /**
     * 获取 资产变更项
     */
    private DynamicObjectCollection getAssetChangeItemColl(String leaseChangeBillNo, Set<Long> assetChangeItemSet,
                                                           DynamicObjectCollection changeItemCollection) {
        // Keeps only the rows whose ids came from the mapping, dropping the lease items from the
        // combined query result.
        DynamicObjectCollection assetChangeItemColl = new DynamicObjectCollection();
        for (DynamicObject changeItem : changeItemCollection) {
            if (assetChangeItemSet.contains(changeItem.getLong("id"))) {
                assetChangeItemColl.add(changeItem);
            }
        }
        // Reached when mapped asset item ids are absent from fa_change_item; it reuses the same
        // message key as the mapping check.
        if (assetChangeItemColl.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”租赁变更项对应的资产变更项不存在，不能下推资产变更单。",
                    "FaLeaseChangeBillPushOp_1", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return assetChangeItemColl;
    }

    /**
     * 获取 变更单变更项集合
     * <p>
     * 0：不影响；1：影响
     */
    private static Map<String, DynamicObjectCollection> getAssetChangeItemIsDepMap(DynamicObjectCollection assetChangeItemColl) {

        // “使用权资产原值增加”变更项
        Set<Long> changeItemIds4UsufructAssetsChg = FaChangeTypeUtils.getChangeItems4UsufructAssetsChg();

        // Items missing from both the depreciation check and the usufruct set go to "0";
        // everything else goes to "1".
        Map<String, DynamicObjectCollection> assetChangeItemIsDepMap = new HashMap<>(8);
        // 资产变更项转为 Map
        for (DynamicObject changeItem : assetChangeItemColl) {
            Long changeItemId = changeItem.getLong("id");
            // An item in the usufruct set lands in group "1" even when this check is false.
            boolean isDep = ChangeItemSelectValidator.isDepreChangeItem(changeItem);
            // 不是影响折旧的变更项并且也不是“使用权资产原值增加”变更项
            if (!isDep && !changeItemIds4UsufructAssetsChg.contains(changeItemId)) {
                DynamicObjectCollection noImpact = assetChangeItemIsDepMap.get(IS_ADJUST_DEP_RE_0);
                // Creates the group's collection on its first item; later items are added to the
                // same collection.
                if (noImpact == null || noImpact.isEmpty()) {
                    noImpact = new DynamicObjectCollection();
                    assetChangeItemIsDepMap.put(IS_ADJUST_DEP_RE_0, noImpact);
                }
                noImpact.add(changeItem);
            } else {
                DynamicObjectCollection impact = assetChangeItemIsDepMap.get(IS_ADJUST_DEP_RE_1);
                if (impact == null || impact.isEmpty()) {
                    impact = new DynamicObjectCollection();
                    assetChangeItemIsDepMap.put(IS_ADJUST_DEP_RE_1, impact);
                }
                impact.add(changeItem);
            }
        }
        return assetChangeItemIsDepMap;
    }

    /**
     * 获取实物卡片
     */
    private DynamicObject getRealCard(DynamicObject leaseChangeBill) {
        DynamicObject leaseContract = leaseChangeBill.getDynamicObject("leasecontract");
        long leaseContractId = leaseContract.getLong("id");
        String leaseChangeBillNo = leaseChangeBill.getString("billno");
        // Follows tracked push links from the lease contract; real card ids sit under the
        // fa_card_real key of the result.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_contract", new Long[]{leaseContractId});
        HashSet<Long> cardIds = targetBills.get("fa_card_real");
        if (cardIds == null || cardIds.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”对应的合同生成的实物卡片不存在，不能下推资产变更单。",
                    "FaLeaseChangeBillPushOp_3", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        QFilter[] readCardFilter = {new QFilter("id", "in", cardIds)};
        // Null here means none of the tracked ids could be loaded as a real card.
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache(FA_CARD_REAL, readCardFilter);
        if (realCard == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”对应的合同生成的实物卡片不存在，不能下推资产变更单。",
                    "FaLeaseChangeBillPushOp_3", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        // The real card's bizstatus must equal the READY enum name; any other status stops the
        // push.
        if (!BizStatusEnum.READY.name().equals(realCard.getString("bizstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的合同生成的实物卡片不是就绪状态，不能下推资产变更单",
                    "FaLeaseChangeBillPushOp_4", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return realCard;
    }

    /**
     * 获取财务卡片
     */
    private DynamicObject getFinCardByRealCard(String leaseChangeBillNo, DynamicObject realCard) {
        // The fin card is matched by realcardmasterid together with the fixed endperiod value
        // shown.
        QFilter[] finCardFilter = {new QFilter("realcardmasterid", "=", realCard.getLong("id")),
                new QFilter("endperiod", "=", 99999999999L)};
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_fin", finCardFilter);
        // Exactly one fin card must match; zero or several both throw.
        if (finCardMap.size() != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的合同生成的实物卡片下推财务卡片不唯一",
                    "FaLeaseChangeBillPushOp_5", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        DynamicObject finCard = null;
        // With exactly one entry in the map, this loop just picks out that single card.
        for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : finCardMap.entrySet()) {
            finCard = dynamicObjectEntry.getValue();
        }
        // The fin card must be audited, meaning billstatus equals the C enum name.
        if (finCard == null || !BillStatus.C.name().equals(finCard.getString("billstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的合同不存在关联卡片或关联卡片未审核，不需要下推资产变更单",
                    "FaLeaseChangeBillPushOp_6", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return finCard;
    }

    /**
     * 根据变更项值生成变更单
     */
    private DynamicObject generateChangeBillByChangeItems(DynamicObject leaseChangeBill, Map<Long, String> changeItemMapping,
                                                          DynamicObject realCard, DynamicObject finCard, Map.Entry<String, DynamicObjectCollection> collectionEntry) {

        DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
        // The after-change contract's org sets the new bill's org and picks the main book that
        // supplies the change date.
        DynamicObject org = aftContract.getDynamicObject("org");
        DynamicObject mainBookByOrg = getMainBookByOrg(org.getLong("id"));

        // 取业务日期，根据主账簿当前期间取
        Date startDate  = mainBookByOrg.getDate(Fa.dot("curperiod", "begindate"));
        // 取摊销开始日期，如果晚于当前期间开始日期才用摊销开始日期
        Date amortizationDate = leaseChangeBill.getDate("amortizationdate");
        // Uses the later of the main book's current period start and the amortization date, with
        // the time stripped. A period starting on the 1st with amortization on the 15th gives the
        // 15th; a null or earlier amortization date gives the period start.
        Date changeDate = startDate;
        if(amortizationDate != null && amortizationDate.after(startDate)){
            changeDate = amortizationDate;
        }
        changeDate = DateUtil.stripTime(changeDate);

        String isAdjustDep = collectionEntry.getKey();

        // 如果生效日期等于起始确认日期或租赁期开始日期，则不调整折旧
        if (IS_ADJUST_DEP_RE_1.equals(isAdjustDep)) {
            Date effectiveDate = leaseChangeBill.getDate("effectivedate");
            Date initConfirmDate = aftContract.getDate("initconfirmdate");
            Date leaseTermStartDate = aftContract.getDate("leasetermstartdate");
            if (effectiveDate.compareTo(initConfirmDate) == 0 || effectiveDate.compareTo(leaseTermStartDate) == 0) {
                isAdjustDep = IS_ADJUST_DEP_RE_0;
            }
        }

        DynamicObjectCollection assetChangeItemColls = collectionEntry.getValue();
        // 实例化变更单
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_change_dept");
        // A new blank asset change bill in memory; nothing is stored until the submit operation
        // runs.
        DynamicObject changeBill = new DynamicObject(type);

        changeBill.set("org", org);
        changeBill.set("changedate", changeDate);
        changeBill.set("appliantid", leaseChangeBill.get("creator"));
        changeBill.set("remark", leaseChangeBill.getString("remark"));
        // Starts in status A so that the submit and audit operations can move it forward.
        changeBill.set("billstatus", BillStatus.A);
        changeBill.set("sourcetype", '4');
        changeBill.set("sourceid", leaseChangeBill.getLong("id"));

        // 变更类型，优先获取“使用权资产原值增加”变更类型
        Long changeTypeId = getChangeType4UsufructAssetsChg(assetChangeItemColls);
        // Falls back to a change type built from the group's item ids when the system usufruct
        // type does not apply or is not found.
        if (changeTypeId == null) {
            Set<Long> changItemIdSet = assetChangeItemColls.stream().map(v -> v.getLong("id"))
                    .collect(Collectors.toSet());
            changeTypeId = getChangeType4ChangItem(changItemIdSet);
        }
        changeBill.set(Fa.id("changetype"), changeTypeId);

        // 获取变更单变更项页签
        DynamicObjectCollection assetChangeItemCollection = changeBill.getDynamicObjectCollection("changeitem");
        // One changeitem row per asset item; both the base data object and its id field are
        // filled.
        for (DynamicObject changeItem : assetChangeItemColls) {
            DynamicObject assetChangeItemObject = assetChangeItemCollection.addNew();
            assetChangeItemObject.set("fbasedataid", changeItem);
            assetChangeItemObject.set("fbasedataid_id", changeItem.getLong("id"));
        }
        DynamicObjectCollection fieldEntryCollection = changeBill.getDynamicObjectCollection("fieldentry");

        // One field entry per asset item, in the same order as the group's collection, with seq
        // starting at 1.
        for (int i = 0; i < assetChangeItemColls.size(); i++) {
            generateChangeBillFieldEntry(leaseChangeBill, changeItemMapping,
                    realCard, finCard, isAdjustDep, assetChangeItemColls,
                    fieldEntryCollection, i);
        }
        // 实物卡片页签 realentry
        DynamicObjectCollection realEntryCollection = changeBill.getDynamicObjectCollection("realentry");
        // Exactly one real card row with one fin card row beneath it; get(0) below is the row
        // added here.
        DynamicObject realEntry = realEntryCollection.addNew();
        realEntry.set("seq", 1);
        realEntry.set("realcard", realCard);
        // 财务卡片页签 finentry
        DynamicObject realEntryChild = realEntryCollection.get(0);
        // 获取所有财务卡片页签
        DynamicObjectCollection finEntry = realEntryChild.getDynamicObjectCollection("finentry");
        DynamicObject fin = finEntry.addNew();
        fin.set("seq", 1);
        fin.set("fincard", finCard);
        // The fin row's currency comes from the fin card's basecurrency, while the field entries
        // fill currency1 and basecurrency1 separately.
        fin.set("currency", finCard.getDynamicObject("basecurrency"));
        fin.set("depreuse", finCard.getDynamicObject("depreuse"));
        // May be "0" even for the depreciation group, after the effective-date check above.
        fin.set("isadjustdepre", isAdjustDep);
        fin.set("bizdate", leaseChangeBill.getDate("effectivedate"));

        // 添加源单关联信息
        MainEntityType changeBillType = EntityMetadataCache.getDataEntityType("fa_change_dept");
        // The row type of the billhead_lk link entry, needed to create a link row for the lease
        // change bill.
        DynamicObjectType billHeadType = ((EntryProp) changeBillType.getProperty("billhead_lk")).getDynamicCollectionItemPropertyType();

        // The lease change bill's table id and primary key identify the source of the new bill in
        // its link entry.
        Long changeBillTableId = EntityMetadataCache.loadTableDefine("fa_lease_change_bill", "fa_lease_change_bill").getTableId();
        // 添加租赁变更单 ID 信息
        DynamicObjectCollection billHeads = changeBill.getDynamicObjectCollection("billhead_lk");
        DynamicObject billHead = new DynamicObject(billHeadType);
        billHead.set("billhead_lk_stableid", changeBillTableId);
        // Both the source bill id and the source row id are the lease bill's primary key, since
        // the link is at header level.
        billHead.set("billhead_lk_sbillid", leaseChangeBill.getPkValue());
        billHead.set("billhead_lk_sid", leaseChangeBill.getPkValue());
        billHead.set("seq", 1);
        billHeads.add(billHead);
        return changeBill;
    }

    /**
     * 生成变更单变更项页签且下推对应字段值
     */
    private void generateChangeBillFieldEntry(DynamicObject leaseChangeBill, Map<Long, String> changeItemMapping,
                                              DynamicObject realCard, DynamicObject finCard, String isAdjustDep,
                                              DynamicObjectCollection assetChangeItemColls,
                                              DynamicObjectCollection fieldEntryCollection, int i) {
        DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
        DynamicObject fieldEntry = fieldEntryCollection.addNew();
        // seq follows the loop index, so the first item gets 1.
        fieldEntry.set("seq", i + 1);
        fieldEntry.set("realcard1", realCard);
        fieldEntry.set("assetnumber", realCard.getString("number"));
        fieldEntry.set("depreuse1", finCard.getDynamicObject("depreuse"));
        fieldEntry.set("currency1", finCard.getDynamicObject("currency"));
        fieldEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
        fieldEntry.set("fincard1", finCard);
        DynamicObject changeItem = assetChangeItemColls.get(i);
        String changeItemNumber = changeItem.getString("number");
        // Written as topic.number, e.g. fa_card_fin.originalval.
        String field = Fa.dot(changeItem.getString("topic"), changeItem.getString("number"));
        fieldEntry.set("field", field);

        boolean isDynamic;

        // 生成变更之前的值
        if (FA_CARD_REAL.equals(changeItem.getString("topic"))) {
            // When the card property holds a DynamicObject (a base data reference), the id form of
            // the field is read, so the before value is an id rather than an object.
            isDynamic = realCard.getDataEntityType().getProperties().get(changeItem.getString("number"))
                    .getPropertyType().isAssignableFrom(DynamicObject.class);
            if (isDynamic) {
                fieldEntry.set("beforevalue", realCard.get(Fa.id(changeItem.getString("number"))));
            } else {
                fieldEntry.set("beforevalue", realCard.get(changeItem.getString("number")));
            }
        } else {
            // Every topic other than the real card is read from the fin card.
            isDynamic = finCard.getDataEntityType().getProperties().get(changeItem.getString("number"))
                    .getPropertyType().isAssignableFrom(DynamicObject.class);
            if (isDynamic) {
                fieldEntry.set("beforevalue", finCard.get(Fa.id(changeItem.getString("number"))));
            } else {
                fieldEntry.set("beforevalue", finCard.get(changeItem.getString("number")));
            }
        }

        // 生成变更之后的值
        String leaseField = changeItemMapping.get(changeItem.getLong("id"));
        // For payment rule or discount rate changes, the value depends on the asset item: original
        // liability, present liability, their difference (e.g. 1200 − 1000 = 200 for unconfirmed
        // finance cost), or the right-of-use asset amount for any other item.
        if ("payruleentryentity".equals(leaseField) // 付款金额
                || "discountrate".equals(leaseField)) { // 折现率
            BigDecimal decimalVal;
            switch (changeItemNumber) {
                case "leasedebtorigin":
                    decimalVal = aftContract.getBigDecimal("leaseliabori");
                    break;
                case "leasedebtpresent":
                    decimalVal = aftContract.getBigDecimal("leaseliab");
                    break;
                case "noconfirmfincost":
                    decimalVal = aftContract.getBigDecimal("leaseliabori").subtract(aftContract.getBigDecimal("leaseliab"));
                    break;
                default:
                    decimalVal = aftContract.getBigDecimal("leaseassets");
                    break;
            }
            fieldEntry.set("aftervalue", decimalVal);
        } else if ("leaseenddate".equals(leaseField)) {
            // A lease end date change is pushed as the after contract's depreciation month count,
            // not as a date.
            fieldEntry.set("aftervalue", aftContract.get("depremonths"));
        } else {
            // Reuses isDynamic from the card property, so the id form is read from the after
            // contract whenever the card field is a base data reference.
            if (isDynamic) {
                fieldEntry.set("aftervalue", aftContract.get(Fa.id(leaseField)));
            } else {
                fieldEntry.set("aftervalue", aftContract.get(leaseField));
            }
        }

        fieldEntry.set("reason", leaseChangeBill.getString("remark"));
        // Field entries carry the same adjust flag as the fin card row, including any change to
        // "0" made by the effective-date check.
        fieldEntry.set("isadjustdepre1", isAdjustDep);
        fieldEntry.set("bizdate1", leaseChangeBill.getDate("effectivedate"));
    }

    /**
     * 生成多张变更单时，将第二张变更单的审核日期延后一秒
     */
    private static void updateAuditDateByMoreChangeBill(List<DynamicObject> changeBillList) {
        // Only index 1 is touched; the grouping map limits the list to two bills.
        if (changeBillList.size() > 1) {
            Long changeBillId = changeBillList.get(1).getLong("id");
            // The audit date is read back from the stored record because the audit operation, not
            // this code, set it.
            DynamicObject changeBill = BusinessDataServiceHelper.loadSingleFromCache("fa_change_dept",
                    "auditdate", new QFilter[]{new QFilter("id", "=", changeBillId)});
            Date date = changeBill.getDate("auditdate");
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Adds one second, e.g. 10:00:00 becomes 10:00:01, so the two bills' audit times
            // differ.
            c.add(Calendar.SECOND, 1);
            changeBill.set("auditdate", c.getTime());
            SaveServiceHelper.update(changeBill);
        }
    }

    /**
     * 提交资产变更单
     */
    private static void submitAssetChangeBill(DynamicObject changeBill) {
        OperateOption option = OperateOption.create();
        // Operation variables for submit; the audit call passes only ishasright.
        option.setVariableValue("WF", "FALSE");
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult saveResult = OperationServiceHelper.executeOperate("submit", "fa_change_dept", new DynamicObject[]{changeBill}, option);
        // On failure, the result's message and every error or validation message are joined into
        // one exception, which stops the remaining groups and the lease bill's status update.
        if (!saveResult.isSuccess()) {
            List<IOperateInfo> allError = saveResult.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            String msg = String.format("%s%s%s",
                    ResManager.loadKDString("提交资产变更单失败。", "FaLeaseChangeBillPushOp_7", "fi-fa-opplugin", new Object[0]),
                    saveResult.getMessage(), errorInfo.toString());
            throw new KDBizException(msg);
        }
    }


    /**
     * 审核生成的变更单
     */
    public static void auditAssetChangeBill(DynamicObject changeBill) {
        // 审核生成的变更单
        Long changBillId = changeBill.getLong("id");
        // Audit is run by id, so the bill must already be stored by the submit step.
        Set<Long> changBillIds = new HashSet<>(2);
        changBillIds.add(changBillId);

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));

        OperationResult operationResult = OperationServiceHelper.executeOperate("audit",
                "fa_change_dept", changBillIds.toArray(),
                option);
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allError = operationResult.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            // The audit message puts a hyphen between the result message and the detail messages,
            // unlike the submit message.
            String msg = String.format("%s%s-%s",
                    ResManager.loadKDString("审核资产变更单失败。", "FaLeaseChangeBillPushOp_8", "fi-fa-opplugin", new Object[0]),
                    operationResult.getMessage(), errorInfo.toString());
            throw new KDBizException(msg);
        }
    }

    /**
     * 根据变更项 ID 值获取变更类型
     * <p>
     * 优先取包含全部变更项的变更类型，否则取第一个变更类型
     */
    private static Long getChangeType4ChangItem(Set<Long> changItemIdSet) {
        // 获取变更类型
        Long targetTypeId = null;
        // One row per matching type entry, so a type appears once for each requested item it
        // lists.
        DynamicObjectCollection changeTypes = QueryServiceHelper.query("fa_change_type", Fa.comma(
                        "id", "changetypeentry.changeitem"),
                new QFilter[]{new QFilter("changetypeentry.changeitem", "in", changItemIdSet)});
        if (CollectionUtils.isEmpty(changeTypes)) {
            throw new KDBizException(ResManager.loadKDString("租赁变更项目在资产变更类型中不存在，不能下推资产变更单。",
                    "FaLeaseChangeBillPushOp_9", "fi-fa-opplugin", new Object[0]));
        }
        // Collects, for each type, the requested items it contains.
        Map<Long, Set<Long>> typeId2ItemIdsMap = new HashMap<>(16);
        for (DynamicObject changeType : changeTypes) {
            Long changeTypeId = changeType.getLong("id");
            Long changeItemId = changeType.getLong("changetypeentry.changeitem");
            Set<Long> itemIds = typeId2ItemIdsMap.get(changeTypeId);
            if (itemIds == null) {
                itemIds = new HashSet<>();
                typeId2ItemIdsMap.put(changeTypeId, itemIds);
            }
            itemIds.add(changeItemId);
        }
        // A type qualifies only if it covers every requested item; if several do, the one visited
        // last in the map's iteration order wins.
        for (Map.Entry<Long, Set<Long>> entry : typeId2ItemIdsMap.entrySet()) {
            Set<Long> itemIds = entry.getValue();
            if (itemIds.containsAll(changItemIdSet)) {
                targetTypeId = entry.getKey();
            }
        }
        // With no covering type, the type of the first returned row is used.
        if (targetTypeId == null) {
            targetTypeId = changeTypes.get(0).getLong("id");
        }
        return targetTypeId;
    }

    /**
     * 变更项包含财务卡片原值时，获取系统“使用权资产原值增加”变更类型
     */
    private static Long getChangeType4UsufructAssetsChg(DynamicObjectCollection assetChangeItemColls) {
        boolean isContainsOriginalValChg = false;
        for (DynamicObject changeItem : assetChangeItemColls) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            // Only a fin card originalval item triggers the system usufruct change type.
            if ("fa_card_fin".equals(topic) && "originalval".equals(number)) {
                isContainsOriginalValChg = true;
            }
        }
        if (isContainsOriginalValChg) {
            // 系统类型 “使用权资产原值增加” 0002
            DynamicObject sysUsufructAssetsChg = QueryServiceHelper.queryOne("fa_change_type",
                    "id",
                    new QFilter[]{new QFilter("issystem", "=", true),
                            new QFilter("number", "=", "0002")});
            // Returns null when the system type is absent, so the caller falls back to
            // getChangeType4ChangItem.
            return sysUsufructAssetsChg == null ? null : sysUsufructAssetsChg.getLong("id");
        }
        return null;
    }

    /**
     * 按照组织维度获取主帐簿
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        // Filters on the main book flag and the org; queryOne returns the current period's begin
        // and end dates for the match.
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        QFilter orgF = new QFilter("org", "=", orgId);
        return QueryServiceHelper.queryOne("fa_assetbook", Fa.comma(Fa.dot("curperiod", "enddate"),
                Fa.dot("curperiod", "begindate")), new QFilter[]{mainF, orgF});
    }
}
