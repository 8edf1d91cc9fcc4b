/*
 * Static helpers used by merge bill operations, all reading the same bill shape: a header with
 * org, realcard and mergeperiod, a list of in-entries (inentryentity), each holding its own list
 * of out-entries (outentryentity). The id helpers walk this two-level shape and collect card ids,
 * with sets removing duplicates. updateMergePeriod fills the merge period from each org's main
 * book, and getMergeBillNextPeriod falls back to that same current period when the field is still
 * empty. genFinCardSnapshot4MergeBill reuses getMergeBillFinCardIds, copies each loaded financial
 * card into a new change-backup object and hangs it on the entries as the before or after state.
 * processMergeBillCompField stores comparison-field values per entry from freshly loaded cards.
 */
package kd.fi.fa.opplugin.merge;

import static kd.fi.fa.common.util.Fa.id;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;

/**
 * @description: 合并单操作插件工具类
 */
public class FaMergeBillUtils {

    /**
     * 补全单据头上的合并的期间
     */
    public static void updateMergePeriod(DynamicObject[] dataEntities) {
        // Distinct org ids are gathered first so the main books for the whole batch are fetched in
        // one call.
        Set<Long> orgIds = new HashSet<>(4);
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong(id("org")));
        }
        DynamicObjectCollection books = FaUtils.getMainBookByOrgIds(orgIds);
        Map<Long, Long> orgIdToCurPeriodId = new HashMap<>(4);
        for (DynamicObject book : books) {
            // The map holds one current period per org; bills of the same org all receive that
            // value.
            orgIdToCurPeriodId.put(book.getLong("org"), book.getLong("curperiod"));
        }

        for (DynamicObject dataEntity : dataEntities) {
            // If an org has no main book, the lookup yields null and mergeperiod is cleared.
            // getMergeBillNextPeriod falls back to the current period of the org's main book.
            dataEntity.set(id("mergeperiod"), orgIdToCurPeriodId.get(dataEntity.getLong(id("org"))));
        }
    }

    /**
     * 获取合并单，相关的真实卡片id(主键)集合
     */
    public static Set<Long> getMergeBillRealCardIds(DynamicObject mergeBill) {
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        // 取第一条分录
        DynamicObject inEntry = inEntryEntity.get(0);
        DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
        // Capacity is out-entries plus one for the header card, with load factor 1, so all ids fit
        // without rehashing.
        Set<Long> realCardIds = new HashSet<>(outEntryEntity.size() + 1, 1f);
        DynamicObject realCard = mergeBill.getDynamicObject("realcard");
        if (realCard != null) {
            realCardIds.add(realCard.getLong("id"));
        }

        // Collected into a set, so an out-card listed twice is added once.
        Set<Long> outRealCardIds = outEntryEntity.stream().map(v -> v.getLong("OUTREALCARDMASTERID")).collect(Collectors.toSet());
        realCardIds.addAll(outRealCardIds);
        return realCardIds;
    }

    /**
     * 获取合并单，相关的财务卡片id(主键)集合
     */
    public static Set<Long> getMergeBillFinCardIds(DynamicObject mergeBill) {
        // Both in-cards and out-cards from every in-entry go into one set, so a card appearing on
        // several rows is loaded and snapshotted once.
        Set<Long> finCardIds = new HashSet<>(16);
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntryEntity) {
            finCardIds.add(inEntry.getLong(id("infincard")));
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntryEntity) {
                finCardIds.add(outEntry.getLong(id("outfincard")));
            }
        }
        return finCardIds;
    }

    /**
     * 获取合并期间的下一期间
     */
    public static DynamicObject getMergeBillNextPeriod(DynamicObject mergeBill) {
        DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
        long mergePeriodId;
        // 合并期间可能为null
        if (mergePeriod == null) {
            // Fallback when the bill has no merge period yet: the current period of the org's main
            // book is used instead.
            mergePeriodId = FaUtils.getMainBookByOrg(mergeBill.getLong(id("org"))).getLong("curperiod");
        } else {
            mergePeriodId = mergePeriod.getLong("id");
        }
        // The period record is taken from the cache by id, and the neighbour query with offset 1
        // gives the period following it.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(mergePeriodId, "bd_period");
        return FaBizUtils.queryNeighborPeriodByDo(period, 1);
    }

    /**
     * 构造合并单单据上的财务卡片快照数据
     * 当期已经折旧的，需要减去实际折旧的数
     */
    public static Map<Long, DynamicObject> genFinCardSnapshot4MergeBill(DynamicObject bill, boolean isBefore) {
        long orgId = bill.getLong(id("org"));
        DynamicObject mainBook = FaUtils.getMainBookByOrg(orgId);
        // The main book is loaded before the empty check because its current period drives the
        // depreciation adjustment below.
        Set<Long> finCardIds = getMergeBillFinCardIds(bill);
        Map<Long, DynamicObject> result = new HashMap<>(finCardIds.size());
        if (finCardIds.isEmpty()) {    // 防止传入空集合，导致没必要操作数据库
            return result;
        }
        MainEntityType changeBakFinType = MetadataServiceHelper.getDataEntityType("fa_changebak_fin");
        DynamicObject[] finCards = BusinessDataServiceHelper.load(finCardIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
        // Only cards that actually load get snapshots; the id count comes from the loaded array,
        // not from the requested id set.
        int length = finCards.length;
        if (length > 0) {
            long curPeriodId = mainBook.getLong("curperiod");
            String tableName = changeBakFinType.getAlias();
            // One new id per loaded card is reserved in a single batch for the backup table;
            // snapshotIds[i] belongs to finCards[i].
            long[] snapshotIds = DB.genLongIds(tableName, length);
            for (int i = 0; i < length; i++) {
                DynamicObject finCard = finCards[i];
                DynamicObject fCardSnapshot = new DynamicObject(changeBakFinType);
                // Every property of the backup type is filled, either by one of the special cases
                // below or by a same-name copy from the card.
                DataEntityPropertyCollection properties = fCardSnapshot.getDynamicObjectType().getProperties();
                fCardSnapshot.set("id", snapshotIds[i]);
                for (IDataEntityProperty property : properties) {
                    String propertyName = property.getName();
                    if ("id".equalsIgnoreCase(propertyName)) {
                        fCardSnapshot.set(propertyName, snapshotIds[i]);
                        continue;
                    }
                    // These two properties tie the snapshot to the merge bill and to the source
                    // card rather than copying card data.
                    if ("changebillid".equalsIgnoreCase(propertyName)) {
                        fCardSnapshot.set(propertyName, bill.getPkValue());
                        continue;
                    }
                    if ("cardid".equalsIgnoreCase(propertyName)) {
                        fCardSnapshot.set(propertyName, finCard.getPkValue());
                        continue;
                    }
                    if ("accumdepre".equalsIgnoreCase(propertyName)) {
                        // 当期已经折旧的，需要减去实际折旧的数
                        DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
                        // A card without a business period takes the unadjusted branch.
                        if (bizPeriod != null && curPeriodId == bizPeriod.getLong("id")) {
                            BigDecimal monthDepre = finCard.getBigDecimal("monthdepre");
                            // Example: accumdepre 1000 and monthdepre 50 with the card's bizperiod
                            // equal to the current period gives a snapshot of 950 and monthdepre
                            // 0; otherwise 1000 and 50 are copied unchanged.
                            BigDecimal newAccumDepre = finCard.getBigDecimal(propertyName).subtract(monthDepre);
                            fCardSnapshot.set(propertyName, newAccumDepre);
                            fCardSnapshot.set("monthdepre", 0);
                        } else {
                            fCardSnapshot.set(propertyName, finCard.get(propertyName));
                            fCardSnapshot.set("monthdepre", finCard.getBigDecimal("monthdepre"));
                        }
                        continue;
                    }
                    // depredamount is never copied onto the snapshot, and monthdepre is set with
                    // accumdepre.
                    if ("depredamount".equalsIgnoreCase(propertyName) || "monthdepre".equalsIgnoreCase(propertyName)) {
                        // Without this skip, the generic copy would overwrite the adjusted
                        // monthdepre of 0 whenever monthdepre follows accumdepre in the property
                        // order.
                        continue;
                    }
                    fCardSnapshot.set(propertyName, finCard.get(propertyName));
                }
                // Keyed by the card's id, so entries can find their snapshot regardless of load
                // order.
                result.put(finCard.getLong("id"), fCardSnapshot);
            }

            // 将快照放到合并单的各分录上
            DynamicObjectCollection inEntryEntity = bill.getDynamicObjectCollection("inentryentity");
            // isBefore picks which pair of fields is written, so the before and after states need
            // separate calls; a card that did not load leaves the field set to null.
            for (DynamicObject inEntry : inEntryEntity) {
                Long inFinCardId = inEntry.getLong(id("infincard"));
                DynamicObject inSnapshot = result.get(inFinCardId);
                if (isBefore) {
                    inEntry.set("beforeinfin", inSnapshot);
                } else {
                    inEntry.set("afterinfin", inSnapshot);
                }

                DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
                for (DynamicObject outEntry : outEntryEntity) {
                    Long outFinCardId = outEntry.getLong(id("outfincard"));
                    DynamicObject outSnapshot = result.get(outFinCardId);
                    if (isBefore) {
                        outEntry.set("beforeoutfin", outSnapshot);
                    } else {
                        outEntry.set("afteroutfin", outSnapshot);
                    }
                }
            }
        }
        // When no card loads, the map is empty and the entries are left untouched.
        return result;
    }

    /**
     * 生成入账的真实卡片主键的清单
     */
    public static Object[] getInRealCardIds(DynamicObject mergeBill, long depreUseId) {
        Set<Object> realCardPKs = new HashSet<>();
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntryEntity) {
            DynamicObject inDepreUse = inEntry.getDynamicObject("indepreuse");
            // An in-entry with no depreciation use matches every requested use; e.g. for use 7,
            // rows with 7 or none are taken and a row with 8 is skipped.
            if (inDepreUse == null || inDepreUse.getLong("id") == depreUseId) {
                realCardPKs.add(inEntry.get("inrealcardmasterid"));
            }
        }
        // The set removes repeated card keys; the array order follows the hash set and is not the
        // entry order.
        return realCardPKs.toArray();
    }

    /**
     * 生成出账的真实卡片主键的清单
     */
    public static Object[] getOutRealCardIds(DynamicObject mergeBill, long depreUseId) {
        Set<Object> realCardPKs = new HashSet<>();
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntryEntity) {
            DynamicObject inDepreUse = inEntry.getDynamicObject("indepreuse");
            // Same depreciation-use filter as getInRealCardIds, but the out-card keys of the
            // matching in-entries' nested rows are collected.
            if (inDepreUse == null || inDepreUse.getLong("id") == depreUseId) {
                DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
                Set<Object> outRealCards = outEntryEntity.stream().map(v -> v.get("OUTREALCARDMASTERID")).collect(Collectors.toSet());
                realCardPKs.addAll(outRealCards);
            }
        }
        return realCardPKs.toArray();
    }


    /**
     * 根据入账、出账分录对应财务卡片上的比较字段，生成分录上比较字段的快照数据
     */
    public static void processMergeBillCompField(DynamicObject bill) {
        // A first pass gathers the ids of every referenced card, skipping empty references, so all
        // cards load in one call.
        Set<Long> finCardIds = new HashSet<>(16);
        DynamicObjectCollection inEntryEntity = bill.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntryEntity) {
            DynamicObject inFinCard = inEntry.getDynamicObject("infincard");
            if (inFinCard != null) {
                finCardIds.add(inFinCard.getLong("id"));
            }
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntryEntity) {
                DynamicObject outFinCard = outEntry.getDynamicObject("outfincard");
                if (outFinCard != null) {
                    finCardIds.add(outFinCard.getLong("id"));
                }
            }
        }
        Map<Long, DynamicObject> finCardMap = new HashMap<>(finCardIds.size());
        // The load is skipped when no entry references a card.
        if (CollectionUtils.isNotEmpty(finCardIds)) {
            DynamicObject[] finCardRecords = BusinessDataServiceHelper.load(finCardIds.toArray(),
                    EntityMetadataCache.getDataEntityType("fa_card_fin"));
            // Entries look up the fully loaded record by id instead of using the reference held on
            // the entry itself.
            Arrays.stream(finCardRecords).forEach(t -> finCardMap.put(t.getLong("id"), t));
        }

        // 遍历单据逻辑
        for (DynamicObject inEntry : inEntryEntity) {
            // 入账
            DynamicObject inFinCard = inEntry.getDynamicObject("infincard");
            if (inFinCard != null) {
                DynamicObject actualInFinCard = finCardMap.get(inFinCard.getLong("id"));
                // The comparison-field value is generated from the loaded in-card and stored on
                // the in-entry; out-entries get the same treatment below.
                inEntry.set("incompfieldsv", CompFieldsValuesUtils.genCompfieldsvStyleS1(actualInFinCard));
            }
            // 出账
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntryEntity) {
                DynamicObject outFinCard = outEntry.getDynamicObject("outfincard");
                if (outFinCard != null) {
                    DynamicObject actualOutFinCard = finCardMap.get(outFinCard.getLong("id"));
                    // Each out-entry gets its value from its own loaded out-card; an entry with no
                    // card keeps its previous value.
                    outEntry.set("outcompfieldsv", CompFieldsValuesUtils.genCompfieldsvStyleS1(actualOutFinCard));
                }
            }
        }
    }
}
