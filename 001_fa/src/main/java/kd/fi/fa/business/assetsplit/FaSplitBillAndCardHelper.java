/*
 * Builds, without saving, the new asset cards for the non-source rows of an asset split bill, and
 * reports which card fields may differ between those cards and raise vouchers. The constructor
 * loads at most one enabled field-mapping rule per card entity into convertHelpers, which both
 * public methods then read. Each new real card and financial card starts as a clone of the source
 * card; newRealCard and newFinCard stamp identity and status values, copyAftValues brings in
 * non-empty after-split values, and convert lets the mapping rule override last.
 */
package kd.fi.fa.business.assetsplit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.FaCopyFinCardDao.FaCopyFinCardService;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.billmapping.BillFieldMappingConvertHelper;
import kd.fi.fa.business.utils.BillFieldMappingBlackListUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产拆分单转换卡片：拆分后分录的非源卡片行生成新卡片（资产卡片 fa_asset_card：实物卡片 + 各折旧用途的财务卡片分录）。
 * 新卡片复制源卡片，再取拆分后分录上按拆分比例分好的数量、金额及其余 aft_ 字段（去掉前缀即卡片字段，空值保留源卡片的），
 * 最后按启用的字段映射（fa_billfieldmapping，来源 fa_assetsplitbill）覆盖
 */
public class FaSplitBillAndCardHelper {

    private static final String SPLIT_BILL = "fa_assetsplitbill";
    private static final String REAL_CARD = "fa_card_real";
    private static final String FIN_CARD = "fa_card_fin";

    /** 拆分后分录带到实物卡片的字段（数量除外） */
    private static final List<String> REAL_FIELDS = Arrays.asList("assetname", "unit", "assetcat", "remark", "realaccountdate",
            "model", "originmethod", "supplier", "storeplace", "usestatus", "headuseperson", "headusedept", "mgtdept",
            "costcentrer", "productline", "isfacility", "isstoraged");

    /** 拆分后分录带到财务卡片的字段（金额除外） */
    private static final List<String> FIN_FIELDS = Arrays.asList("finaccountdate", "depremethod", "preusingamount",
            "currency", "currencyrate", "workloadunit");

    /** 拆分后分录上按拆分比例分好的金额（拆分前后合计不变） */
    private static final List<String> FIN_AMOUNTS = Arrays.asList("originalval", "accumdepre", "addupyeardepre", "decval",
            "preresidualval", "networth", "netamount", "originalamount", "incometax", "monthorigvalchg", "yearorigvalchg",
            "monthdepre", "monthdeprechg", "monthaccumdeprechg", "depredamount");

    /** 卡片实体 → 拆分单到该卡片的字段映射 */
    private final Map<String, BillFieldMappingConvertHelper> convertHelpers = new HashMap<>(2);

    /**
     * Copies only stored properties and clears the primary key, so every clone must be given its
     * id explicitly, as newRealCard and newFinCard do.
     */
    private final FaCopyFinCardService copyService = new FaCopyFinCardService(true, true);

    public FaSplitBillAndCardHelper() {
        for (String cardEntity : new String[]{REAL_CARD, FIN_CARD}) {
            // Only the rule returned by queryOne is used; when no enabled rule exists for the
            // entity it gets no helper and convert skips it.
            DynamicObject rule = QueryServiceHelper.queryOne("fa_billfieldmapping", "id", new QFilter[]{
                    new QFilter("sourcebill", "=", SPLIT_BILL), new QFilter("targetobj", "=", cardEntity),
                    new QFilter("isenable", "=", true)});
            if (rule != null) {
                convertHelpers.put(cardEntity, new BillFieldMappingConvertHelper(
                        BusinessDataServiceHelper.loadSingleFromCache(rule.getLong("id"), "fa_billfieldmapping")));
            }
        }
    }

    /**
     * 每张新实物卡片（id 取 aft_realcard）一张资产卡片；各拆分前分录（折旧用途）中同一新卡片的行给出其财务卡片（id 取 aft_fincard）
     *
     * @return 拆分后分录行号 → 资产卡片
     */
    public Map<Integer, DynamicObject> splitBillConvert2AssetCardMap(DynamicObject splitBill) {
        Map<Integer, DynamicObject> result = new LinkedHashMap<>();
        DynamicObject srcReal = BusinessDataServiceHelper.loadSingle(splitBill.getLong(Fa.id("split_realcard")), REAL_CARD);
        MainEntityType assetCardType = EntityMetadataCache.getDataEntityType("fa_asset_card");
        // Keyed by the new real card id from aft_realcard, so the rows of that card in every
        // before-split entry (one per depreciation use) attach to one asset card.
        Map<Long, DynamicObject> cards = new HashMap<>();
        for (DynamicObject bef : splitBill.getDynamicObjectCollection("assetsplitentry")) {
            DynamicObject srcFin = BusinessDataServiceHelper.loadSingle(bef.getLong(Fa.id("bef_fincard")), FIN_CARD);
            DynamicObjectCollection aftEntry = bef.getDynamicObjectCollection("subassetsplitentry");
            for (int i = 0; i < aftEntry.size(); i++) {
                DynamicObject aft = aftEntry.get(i);
                // The source card's own row keeps the existing card and produces nothing new.
                if (aft.getBoolean("issourcecard")) {
                    continue;
                }
                long realCardId = aft.getLong(Fa.id("aft_realcard"));
                DynamicObject card = cards.get(realCardId);
                if (card == null) {
                    card = newRealCard(splitBill, srcReal, aft, assetCardType, realCardId);
                    cards.put(realCardId, card);
                    // The key is the 1-based position of the row within the sub-entry where the
                    // card first appears; for sub-rows [source, A, B] in each of two before-split
                    // entries the map is {2: A, 3: B}, and each card ends with two financial rows
                    // numbered 1 and 2.
                    result.put(i + 1, card);
                }
                DynamicObject fin = newFinCard(splitBill, srcFin, aft);
                fin.set("realcard", card);
                DynamicObjectCollection finEntry = card.getDynamicObjectCollection("finentry");
                DynamicObject finRow = finEntry.addNew();
                // seq is the collection size after addNew, so rows are numbered 1, 2, ... in
                // insertion order.
                finRow.set("seq", finEntry.size());
                finRow.set("fincard", fin);
            }
        }
        return result;
    }

    private DynamicObject newRealCard(DynamicObject splitBill, DynamicObject srcReal, DynamicObject aft, MainEntityType type, long id) {
        // Cloning into the asset card type keeps only the source real card properties that type
        // declares.
        DynamicObject card = copyService.clone(type, srcReal);
        // The new card is its own master: masterid equals id.
        card.set("id", id);
        card.set("masterid", id);
        // 编码手工录入时取拆分后分录的，否则为空由编码规则生成
        card.set("billno", aft.getString("aft_cardbillno"));
        card.set("number", aft.getString("aft_cardnumber"));
        card.set("barcode", aft.getString("aft_barcode"));
        card.set("assetamount", aft.getBigDecimal("aft_assetamount"));
        card.set("billstatus", "A");
        card.set("bizstatus", BizStatusEnum.READY.name());
        card.set("sourceflag", SourceFlagEnum.SPLIT.name());
        card.set("srcbillentityname", SPLIT_BILL);
        card.set("srcbillid", splitBill.getPkValue());
        card.set("srcbillnumber", splitBill.getString("billno"));
        card.set("mergedcard", Boolean.TRUE);
        card.set("initialcard", Boolean.FALSE);
        card.set("isbak", Boolean.FALSE);
        card.set("originaldata", Boolean.FALSE);
        // After-split values are copied before convert so the mapping rule, when present,
        // overrides them.
        copyAftValues(aft, card, REAL_FIELDS);
        convert(aft, card, REAL_CARD);
        return card;
    }

    private DynamicObject newFinCard(DynamicObject splitBill, DynamicObject srcFin, DynamicObject aft) {
        DynamicObject fin = copyService.clone(srcFin);
        // The id comes from aft_fincard because the clone's primary key was cleared.
        fin.set("id", aft.getLong(Fa.id("aft_fincard")));
        fin.set("billstatus", "A");
        fin.set("bizperiod", splitBill.get("splitperiod"));
        fin.set("isneeddepre", Boolean.TRUE);
        fin.set("originaldata", Boolean.FALSE);
        fin.set("hasvoucher", Boolean.FALSE);
        // The split amounts are set as they are, null included, unlike copyAftValues, so the new
        // card's amounts do not fall back to the source card's.
        for (String field : FIN_AMOUNTS) {
            fin.set(field, aft.getBigDecimal("aft_" + field));
        }
        // 源卡片的附加折旧、重启折旧不随拆分带到新卡片
        for (String field : new String[]{"addidepreamount", "restartaddeddepre", "restartdepreamount"}) {
            fin.set(field, BigDecimal.ZERO);
        }
        copyAftValues(aft, fin, FIN_FIELDS);
        convert(aft, fin, FIN_CARD);
        return fin;
    }

    /**
     * Empty values (null or an empty string) are skipped so the card keeps what it cloned from the
     * source; for example an empty aft_remark leaves the source remark in place.
     */
    private static void copyAftValues(DynamicObject aft, DynamicObject card, List<String> fields) {
        for (String field : fields) {
            Object value = aft.get("aft_" + field);
            if (value != null && !"".equals(value)) {
                card.set(field, value);
            }
        }
    }

    private void convert(DynamicObject aft, DynamicObject card, String cardEntity) {
        BillFieldMappingConvertHelper helper = convertHelpers.get(cardEntity);
        if (helper != null) {
            Set<String> ignoreFields = BillFieldMappingBlackListUtils.getBlacklist(cardEntity);
            // Adding id to the ignored fields keeps the mapping from overwriting the id already
            // assigned to the card.
            ignoreFields.add("id");
            helper.convert(aft, card, false, true, ignoreFields);
        }
    }

    /**
     * 新卡片之间可能取值不同、且其变动生成凭证（变动项目 fa_change_item.isgenvoucher）的卡片字段：拆分后分录及字段映射带到卡片的字段，
     * 数量、金额除外（拆分前后合计不变）
     *
     * @return fa_card_real / fa_card_fin → 字段
     */
    public Map<String, Set<String>> getNeedGenVoucherFields4Card() {
        // Candidate fields start from the fixed after-split lists; mapping targets are then added
        // minus blacklisted fields, split amounts and assetamount, whose totals the split keeps
        // unchanged.
        Map<String, Set<String>> splitFields = new HashMap<>(2);
        splitFields.put(REAL_CARD, new HashSet<>(REAL_FIELDS));
        splitFields.put(FIN_CARD, new HashSet<>(FIN_FIELDS));
        convertHelpers.forEach((cardEntity, helper) -> {
            Set<String> fields = new HashSet<>(helper.getConfigFields4Target());
            fields.removeAll(BillFieldMappingBlackListUtils.getBlacklist(cardEntity));
            fields.removeAll(FIN_AMOUNTS);
            fields.remove("assetamount");
            splitFields.get(cardEntity).addAll(fields);
        });
        // Both keys are always present, with empty sets when nothing matches.
        Map<String, Set<String>> result = new HashMap<>(2);
        result.put(REAL_CARD, new HashSet<>());
        result.put(FIN_CARD, new HashSet<>());
        // Only change items flagged to generate vouchers count; an item is kept when its topic
        // names the card entity and its number is one of that entity's candidate fields, e.g.
        // topic fa_card_real with number usestatus.
        for (DynamicObject item : QueryServiceHelper.query("fa_change_item", "topic,number",
                new QFilter[]{new QFilter("isgenvoucher", "=", Boolean.TRUE)})) {
            String topic = item.getString("topic");
            String number = item.getString("number");
            if (splitFields.containsKey(topic) && splitFields.get(topic).contains(number)) {
                result.get(topic).add(number);
            }
        }
        return result;
    }
}
