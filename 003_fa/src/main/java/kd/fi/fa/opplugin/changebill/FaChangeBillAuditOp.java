/*
 * Runs when an asset change bill is audited. Before the transaction commits, each bill's first
 * changes that fall in a card's creation period have their before values copied into the card's
 * backup fields. The generic operation handling and the inventory record update then run. After
 * the transaction, the hook writes fa_card_dynamic records for rows that change
 * depreciation-related items, and it flags financial cards for depreciation under workload method
 * changes. Both hooks return at once when the inherited isTaxDepre flag is set.
 */
package kd.fi.fa.opplugin.changebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaCardInitFieldUtil;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.cache.CacheHelper;
import kd.fi.fa.cache.CacheModule;
import kd.fi.fa.cache.DistributeCache;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.dto.ChangeInfo;
import kd.fi.fa.utils.FaOpUtils;

public class FaChangeBillAuditOp extends AbstractBusyRecordServicePlugin {

    /**
     * Shared logger for the timing of both transaction hooks and for the card query traced in
     * getChangeInfo.
     */
    private static Log log = LogFactory.getLog(FaChangeBillAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("changedate");
        fieldKeys.add("changetype");
        fieldKeys.add("chtypedetail");
        fieldKeys.add("fieldentry");
        fieldKeys.add("sourcetype");
        fieldKeys.add("depreuse1");
        fieldKeys.add("bizdate1");
        fieldKeys.add("realcard1");
        fieldKeys.add("fincard1");
        fieldKeys.add("field");
        fieldKeys.add("beforevalue");
        fieldKeys.add("aftervalue");
        fieldKeys.add("aftervalue");
        fieldKeys.add("changemode");
        fieldKeys.add("deletemode");
        fieldKeys.add("addmode");
        fieldKeys.add("realentry");
        fieldKeys.add(Fa.dot("realentry", "realcard"));
        fieldKeys.add("finentry");
        fieldKeys.add("realcard");
        fieldKeys.add(Fa.dot("fincard", "id"));
        fieldKeys.add(Fa.dot("fincard", "finaccountdate"));
        fieldKeys.add("bizdate");
        fieldKeys.add("isadjustdepre");
        fieldKeys.add(Fa.dot("fieldentry", "isadjustdepre1"));
        fieldKeys.add(Fa.dot("fieldentry", "realcardmasterid"));
        fieldKeys.add("changeitem");
        fieldKeys.add("basecurrency1");
    }

    //数据校验方法
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parent validators are kept, and three change-bill validators are added after them.
        super.onAddValidators(e);
        e.addValidator(new FaChangeBillFeatureValidator());
        e.addValidator(new FaChangeBillAuditValidator());
        e.addValidator(new FaChangeBillSubmitCompFieldValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // When isTaxDepre is set, the parent hook and all processing below are skipped.
        if (isTaxDepre) {
            return;
        }
        long start = System.currentTimeMillis();
        super.beginOperationTransaction(e);

        //处理新期初数据中存在变动单的情况
        handleAddNewPeriodChange(e.getDataEntities());

        // This runs after handleAddNewPeriodChange, so the backup values are written to the cards
        // before the generic handling for the "fa_change_dept" entity name runs.
        FaOpUtils.doOp(e, this.getEntityName());

        FaChangeBillUtil.updateInventoryRecord(e.getDataEntities());

        long cost = System.currentTimeMillis() - start;
        log.info("beginOperationTransaction cost [{}] ms", cost);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (isTaxDepre) {
            return;
        }

        long start = System.currentTimeMillis();
        super.endOperationTransaction(e);

        //处理折旧变动项目对应的折旧调整
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.haschangeitem);
        // The depreciation change items come from the distributed cache as a Base64-serialized
        // collection. If the key is absent, an empty fa_change_item collection is used, so no bill
        // matches and no dynamic card is created.
        String dci = distributeCache.get("deprechangeitems");
        DynamicObjectCollection depreChangeItems = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("fa_change_item"), null);
        if (dci != null) {
            depreChangeItems = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(dci);
        }
        // Two lookups are built from the cached items. Ids are compared with the change type's
        // items, and "topic.number" strings are compared with each row's field, so a topic
        // fa_card_fin with number X matches the field "fa_card_fin.X".
        Set<Object> depreChgItemIds = depreChangeItems.stream().map(v -> v.get("id")).collect(Collectors.toSet());
        Set<String> depreChgItemStr = depreChangeItems.stream().
                map(v -> v.getString("topic") + "." + v.getString("number")).collect(Collectors.toSet());
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
        Set<String> dynamicCardSet = new HashSet<>();
        List<DynamicObject> dynamicCards = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            // The asset books of the bill's org are queried once per bill.
            DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "id,depreuse",
                    new QFilter("org",
                            "=", bill.get("org_id")).toArray());
            // Maps each depreciation use to its asset book id. Collectors.toMap throws
            // IllegalStateException if two books of the org share one depreuse.
            Map bookMap = books.stream().collect(Collectors.toMap(v -> v.get("depreuse"), v -> v.get("id")));
            DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_type",
                    "changetypeentry.changeitem changeitem",
                    new QFilter("id", "=", bill.get("changetype_id")).toArray());
            Set<Object> chgItemIds = changeItems.stream().map(v -> v.get("changeitem")).collect(Collectors.toSet());
            // The intersection is taken on a copy, so depreChgItemIds stays whole for the next
            // bill. Dynamic records are made only when the bill's change type shares at least one
            // item with the cached set.
            Set<Object> depreChgItemCopy = new HashSet(depreChgItemIds);
            depreChgItemCopy.retainAll(chgItemIds);
            // 变动类型包含折旧变动项目时才生成动态卡片记录
            if (!depreChgItemCopy.isEmpty()) {
                DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
                Set masterIdSet = new HashSet();
                for (DynamicObject fieldEntry : fieldEntries) {
                    // Real card master ids from every row are gathered, so that existing dynamic
                    // records for all of them come back in one query.
                    masterIdSet.add(fieldEntry.get("realcard1" + ".masterid"));
                }
                // 已存在的fa_card_dynamic数据
                DynamicObjectCollection alreadyDynamic = QueryServiceHelper.query("fa_card_dynamic",
                        String.join(",", "realcard", "depreuse"),
                        new QFilter("realcard", "in", masterIdSet).toArray());

                for (DynamicObject fieldEntry : fieldEntries) {
                    String fullField = fieldEntry.getString("field");
                    // Only rows flagged isadjustdepre1 whose field is a cached depreciation item
                    // produce a record.
                    boolean dynamic = fieldEntry.getBoolean("isadjustdepre" + 1);
                    if (dynamic && depreChgItemStr.contains(fullField)) {
                        Object realCardId = fieldEntry.get("realcard1" + ".masterid");
                        Object depreUseId = fieldEntry.get("depreuse1" + "_id");
                        // A row is skipped when a record with the same real card and depreciation
                        // use already exists.
                        boolean exist = alreadyDynamic.stream().anyMatch(v -> v.get("realcard").equals(realCardId) && v.get("depreuse").equals(depreUseId));
                        if (exist) {
                            continue;
                        }

                        // The key joins real card, depreciation use and bill id, for example
                        // "100:7:555". If two rows of one bill touch the same card and use, only
                        // the first creates a record, and the date comes from that row's bizdate1.
                        String dynamicKey = StringUtils.join(new String[]{realCardId.toString(), depreUseId.toString(), bill.getPkValue().toString()}, ":");
                        if (dynamicCardSet.add(dynamicKey)) {
                            DynamicObject dynamicCard = new DynamicObject(type);
                            dynamicCard.set("realcard", realCardId);
                            dynamicCard.set("assetbook", bookMap.get(depreUseId));
                            dynamicCard.set("depreuse", depreUseId);
                            dynamicCard.set("date", fieldEntry.getDate("bizdate" + 1));
                            dynamicCard.set("entityname", getEntityName());
                            dynamicCard.set("changebillid", bill.getPkValue());
                            dynamicCards.add(dynamicCard);
                        }
                    }
                }
            }
        }
        // The new records of all bills are saved in one call, and only when there is at least one.
        if (!dynamicCards.isEmpty())
            SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));

        // This runs after the dynamic records are saved, within the same hook.
        updateFinCardNeedDepre4WorkloadChg(e.getDataEntities());

        long cost = System.currentTimeMillis() - start;
        log.info("endOperationTransaction cost [{}] ms", cost);
    }

    /**
     * Fixed entity name passed to FaOpUtils.doOp and written as entityname on every dynamic card.
     */
    private String getEntityName() {
        return "fa_change_dept";
    }

    /**
     * Only change items that both generate vouchers and are marked as change items are considered.
     * Each one is keyed by "topic.number" and mapped to its backup field. A duplicate topic.number
     * makes Collectors.toMap throw. Each bill is then handled on its own: first changes are found,
     * then written to the cards.
     */
    private void handleAddNewPeriodChange(DynamicObject[] dataEntities) {
        // 存在变动单的变动项目，才去更新 fa_card_real、fa_card_fin 信息
        String changeItemFields =
                Fa.comma("topic", "number", "backfield");
        QFilter[] changeItemFilters = {
                new QFilter("isgenvoucher", "=", Boolean.TRUE),
                new QFilter("ischange", "=", Boolean.TRUE)
        };
        DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item",
                changeItemFields, changeItemFilters);
        Map<String, String> changeItemMap = changeItems.stream()
                .collect(Collectors.toMap(v -> Fa.dot(v.getString("topic"),
                        v.getString("number")), v -> v.getString("backfield")));

        for (DynamicObject entity : dataEntities) {
            Set<ChangeInfo> changeInfoSet = getChangeInfo(entity, changeItemMap);
            updateInitFields(entity, changeItemMap, changeInfoSet);
        }
    }

    /**
     * Returns the rows of one bill that are the first change of a field within the financial
     * card's own period. The change date must lie between the period's begin and end dates, with
     * both ends included, so a date on the period's last day still counts. The field must be a
     * known change item whose backup value on the stored card still holds its initial marker.
     */
    private Set<ChangeInfo> getChangeInfo(DynamicObject entity, Map<String, String> changeItemMap) {
        // 变动日期
        Date changeDate = entity.getDate("changedate");

        DynamicObjectCollection fieldEntry = entity.getDynamicObjectCollection("fieldentry");
        // All period ids are gathered first, so bd_period is queried once instead of once per row.
        Set<Long> periodIds = fieldEntry.stream().map(v -> v.getDynamicObject(Fa.dot("fincard1", "period")))
                .filter(Objects::nonNull).map(v -> v.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id, begindate, enddate",
                new QFilter("id", "in", periodIds).toArray());
        Map<Long, DynamicObject> periodMap = periods.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        Set<ChangeInfo> changeInfoSet = new HashSet<>(fieldEntry.size());
        for (DynamicObject row : fieldEntry) {
            DynamicObject finCard = row.getDynamicObject("fincard1");
            DynamicObject period = finCard.getDynamicObject("period");
            // Rows whose financial card has no period are skipped.
            if(period == null){
                continue;
            }
            period = periodMap.get(period.getLong("id"));
            Date beginDate = period.getDate("begindate");
            Date endDate = period.getDate("enddate");
            // 变动日期在创建期间内的
            if (changeDate.compareTo(beginDate) >= 0 && changeDate.compareTo(endDate) <= 0) {
                String field = row.getString("field");
                if (!changeItemMap.containsKey(field)) continue;

                DynamicObject realCard = row.getDynamicObject("realcard1");
                // A field reads "entity.property". The first part chooses the real card when it is
                // fa_card_real, and the financial card otherwise. The second part names the
                // property whose type decides how the initial marker is tested.
                String[] split = field.split("\\.");
                DynamicObject card = "fa_card_real".equals(split[0]) ? realCard : finCard;
                DynamicProperty prop = card.getDynamicObjectType().getProperty(split[1]);

                // 把初始字段查询出来
                String initBackField = changeItemMap.get(field);
                log.info("getChangeInfo: queryOne -> entityName：{}; selectFields:{}; filters:{}",
                        split[0], initBackField, JSON.toJSONString(new QFilter("id", "=", card.getPkValue())));
                // The backup field is re-read from the stored card by id, and the result replaces
                // card. From here on, card holds only that field.
                card = QueryServiceHelper.queryOne(split[0], initBackField, new QFilter("id", "=", card.getPkValue()).toArray());
                boolean firstChange;
                // For a decimal property, the value is still initial when it equals
                // FaCardInitFieldUtil.INIT_DECIMAL_VAL. For a base-data property, the marker is
                // -1. Any other property type is never treated as a first change.
                if (prop instanceof DecimalProp) {
                    BigDecimal init = card.getBigDecimal(initBackField);
                    firstChange = (FaCardInitFieldUtil.INIT_DECIMAL_VAL.compareTo(init) == 0);
                } else if (prop instanceof BasedataProp) {
                    long init = card.getLong(initBackField);
                    firstChange = (init == -1);
                } else {
                    continue;
                }
                if (!firstChange) continue;

                long realCardId = realCard.getLong("id");
                long finCardId = finCard.getLong("id");
                // updateInitFields rebuilds this same real card, financial card and field triple
                // from each row to find the rows chosen here.
                changeInfoSet.add(new ChangeInfo(realCardId, finCardId, field));
            }
        }
        return changeInfoSet;
    }

    private void updateInitFields(DynamicObject entity, Map<String, String> changeItemMap,
                                  Set<ChangeInfo> changeInfoSet) {
        // Card ids are split by the entity named in the field. A real-card field adds only the
        // real card id, and any other field adds only the financial card id.
        Set<Long> realCardIds = new HashSet<>(changeInfoSet.size());
        Set<Long> finCardIds = new HashSet<>(changeInfoSet.size());
        for (ChangeInfo changeInfo : changeInfoSet) {
            String field = changeInfo.getField();
            String[] splitField = field.split("\\.");
            if ("fa_card_real".equals(splitField[0])) {
                realCardIds.add(changeInfo.getRealCardId());
            } else {
                finCardIds.add(changeInfo.getFinCardId());
            }
        }
        // Full cards of each kind are loaded in bulk and keyed by id, so that several rows that
        // touch one card set fields on the same object.
        DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardIds.toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_real"));
        Map<Long, DynamicObject> realCard4Update = Arrays.stream(realCards)
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        DynamicObject[] finCards = BusinessDataServiceHelper.load(finCardIds.toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_fin"));
        Map<Long, DynamicObject> finCard4Update = Arrays.stream(finCards)
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        DynamicObjectCollection fieldEntry = entity.getDynamicObjectCollection("fieldentry");
        for (DynamicObject row : fieldEntry) {
            long realCardId = row.getLong(Fa.id("realcard1"));
            long finCardId = row.getLong(Fa.id("fincard1"));
            String field = row.getString("field");
            ChangeInfo changeInfo = new ChangeInfo(realCardId, finCardId, field);
            // Only rows selected by getChangeInfo are written.
            if (!changeInfoSet.contains(changeInfo)) continue;

            String[] split = field.split("\\.");
            DynamicObject card = "fa_card_real".equals(split[0]) ? realCard4Update.get(realCardId) :
                    finCard4Update.get(finCardId);
            String beforeValueStr = row.getString("beforevalue");
            // The before value is stored on the row as a string. It is converted to the card
            // property's type before being put into that item's backup field.
            Object beforeValue = FaChangeBillUtil.parseValue(card.getDynamicObjectType(), split[1],
                    beforeValueStr);
            String initBackField = changeItemMap.get(field);
            card.set(initBackField, beforeValue);
        }

        // Each group of cards is saved once, and only when it holds cards.
        if (!realCard4Update.isEmpty()) {
            SaveServiceHelper.save(realCard4Update.values().toArray(new DynamicObject[0]));
        }
        if (!finCard4Update.isEmpty()) {
            SaveServiceHelper.save(finCard4Update.values().toArray(new DynamicObject[0]));
        }
    }

    /**强制需要折旧处理*/
    private void updateFinCardNeedDepre4WorkloadChg(DynamicObject[] changeBills) {
        Set<Long> workloadChgFinIds = new HashSet<>(16);
        for (DynamicObject changeBill : changeBills) {
            DynamicObject changeType = changeBill.getDynamicObject("changetype");
            boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
            if (isSysPreDepreMethod4Workload) {
                //实物卡片分录
                DynamicObjectCollection realEntries = changeBill.getDynamicObjectCollection("realentry");
                for (DynamicObject realEntry : realEntries) {
                    //财务卡片分录
                    DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
                    for (DynamicObject finEntry : finEntries) {
                        DynamicObject finCard = finEntry.getDynamicObject("fincard");
                        if (null != finCard) {
                            workloadChgFinIds.add(finCard.getLong("id"));
                        }
                    }
                }
            }
        }
        //更新需要折旧的数据
        if (CollectionUtils.isNotEmpty(workloadChgFinIds)) {
            // All collected ids go into one IN clause, and fisneeddepre is set to '1' by direct
            // SQL on the "fa" route rather than through an entity save.
            SqlBuilder updateSql = new SqlBuilder();
            updateSql.append("update t_fa_card_fin set fisneeddepre = '1' where ");
            updateSql.appendIn(" fid ", workloadChgFinIds.toArray(new Long[0]));
            DB.execute(DBRoute.of("fa"), updateSql);
        }
    }
}
