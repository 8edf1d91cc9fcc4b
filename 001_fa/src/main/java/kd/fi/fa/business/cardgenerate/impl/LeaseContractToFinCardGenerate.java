/*
 * Builds financial cards for physical cards that came from lease contracts and fills their amounts
 * from the source contract. generate lets the base class create the cards and maps each physical
 * card to its contract through getOriginalVal. For each card that has a contract it sets the lease
 * liability amounts, the original value, the expected usage periods, the accounting date, the
 * expected residual value, net worth and net amount, plus the depreciation method for day-based
 * contracts. After the loop, setPaymentItemAmountToFinCards adds amounts mapped from the
 * contracts' payment rules. Cards whose physical card has no resolvable contract are returned
 * without these values.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;

/**
 * 由租赁合同生成的实物卡片生成财务卡片：原值为使用权资产，预计使用期间为折旧期间，入账日期为合同入账日期，
 * 租赁负债金额与付款项目映射的金额写入财务卡片
 */
public class LeaseContractToFinCardGenerate extends AbstractFinCardGenerate {

    /**
     * 付款规则金额字段：含税金额-税额
     */
    private static final String TAX_INCLUSIVE_SUB_TAX = "taxInclusiveAmountSubTaxAmount";

    @Override
    protected List<DynamicObject> generate(List<DynamicObject> dynamicInventory,
                                           Map<Object, DynamicObject[]> orgAssetbooksMap, MainEntityType finCardType,
                                           DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard) {
        List<DynamicObject> finCards = getFinCardDynamicObject(dynamicInventory, orgAssetbooksMap, finCardType, billHeadType,
                realCardTableId, finCardAndrealCard);
        Map<Long, DynamicObject> contractMap = getOriginalVal(dynamicInventory);
        // Loaded on the first day-based contract and reused for later cards, so the lookup runs at
        // most once per call.
        DynamicObject dayDepreMethod = null;
        for (DynamicObject finCard : finCards) {
            DynamicObject contract = contractMap.get(finCard.getDynamicObject("realcard").getLong("id"));
            if (contract == null) {
                continue;
            }
            setLeaseAmount(finCard, contract);
            BigDecimal originalVal = contract.getBigDecimal("leaseassets");
            setValToCard(finCard, "originalval", originalVal);
            setValToCard(finCard, "preusingamount", contract.getLong("depremonths"));
            setValToCard(finCard, "finaccountdate", contract.getDate("accountdate"));
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            DynamicObject assetCat = finCard.getDynamicObject("assetcat");
            if (assetCat != null) {
                // The residual value is derived from the book, the category, the book's base
                // currency and the new original value. A null result leaves the card's current
                // value.
                BigDecimal preResidualVal = FinCardCalc.getPreResidualVal(assetBook, assetCat,
                        assetBook.getDynamicObject("basecurrency"), originalVal);
                if (preResidualVal != null) {
                    setValToCard(finCard, "preresidualval", preResidualVal);
                }
            }
            // The wrapper reads the card's current fields, so net worth and net amount have to
            // follow the original value and residual value assignments above.
            IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
            setValToCard(finCard, "networth", FinCardCalc.setNetWorth(objWrapper));
            setValToCard(finCard, "netamount", FinCardCalc.setNetAmount(objWrapper));
            // Only contracts whose depretype equals the DAY enum value get the method of type
            // "51"; other cards keep the method they already have.
            if (LeaseContractDepreTypeEnum.DAY.getValue().equals(contract.getString("depretype"))) {
                if (dayDepreMethod == null) {
                    dayDepreMethod = BusinessDataServiceHelper.loadSingle("fa_depremethod", new QFilter[]{new QFilter("type", "=", "51")});
                }
                setValToCard(finCard, "depremethod", dayDepreMethod);
            }
        }
        // Runs after the loop and resolves the contracts again itself. Any payment item mapped to
        // a field set above overwrites that field.
        setPaymentItemAmountToFinCards(finCards, dynamicInventory);
        return finCards;
    }

    /**
     * 实物卡片的来源租赁合同（新增或初始化合同）
     *
     * @return 实物卡片id → 租赁合同
     */
    public static Map<Long, DynamicObject> getOriginalVal(List<DynamicObject> realCards) {
        // Groups source bill ids by source entity name, so the contracts of each entity are
        // fetched with one batch load.
        Map<String, Set<Object>> entityIds = new HashMap<>(2);
        for (DynamicObject realCard : realCards) {
            String entity = realCard.getString("srcbillentityname");
            long srcBillId = realCard.getLong("srcbillid");
            // A card with an empty source entity name or a zero source id is skipped and gets no
            // entry in the result.
            if (entity != null && !entity.isEmpty() && srcBillId != 0L) {
                entityIds.computeIfAbsent(entity, k -> new HashSet<>(realCards.size())).add(srcBillId);
            }
        }
        Map<String, DynamicObject> contracts = new HashMap<>(realCards.size());
        for (Map.Entry<String, Set<Object>> entry : entityIds.entrySet()) {
            for (DynamicObject contract : BusinessDataServiceHelper.load(entry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(entry.getKey()))) {
                // The key joins the entity name and the id, so equal ids from different entities
                // do not collide. Example: fa_lease_contract with id 42 becomes
                // "fa_lease_contract42".
                contracts.put(entry.getKey() + contract.getLong("id"), contract);
            }
        }
        Map<Long, DynamicObject> result = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            // Each card rebuilds the same key. A card whose contract was not returned by the load
            // is left out of the map.
            DynamicObject contract = contracts.get(realCard.getString("srcbillentityname") + realCard.getLong("srcbillid"));
            if (contract != null) {
                result.put(realCard.getLong("id"), contract);
            }
        }
        return result;
    }

    /**
     * 财务卡片的租赁金额：应付债款（追溯）= 租赁负债原值，应付债款（入账币）= 租赁负债，未确认融资费用 = 二者之差
     */
    public static void setLeaseAmount(DynamicObject finCard, DynamicObject contract) {
        // Both liability values are used directly in the subtraction. Example: an original
        // liability of 1000 and a present liability of 950 give an unrecognized financing cost of
        // 50.
        BigDecimal leaseLiabOri = contract.getBigDecimal("leaseliabori");
        BigDecimal leaseLiab = contract.getBigDecimal("leaseliab");
        finCard.set("leasedebtorigin", leaseLiabOri);
        finCard.set("leasedebtpresent", leaseLiab);
        finCard.set("noconfirmfincost", leaseLiabOri.subtract(leaseLiab));
    }

    /**
     * 付款项目的金额映射：合同付款规则各行按其付款项目（fa_payment_item）映射的规则金额字段取数，
     * 按映射的财务卡片字段汇总写入
     */
    public static void setPaymentItemAmountToFinCards(List<DynamicObject> finCards, List<DynamicObject> realCards) {
        Map<Long, DynamicObject> contractMap = getOriginalVal(realCards);
        // Gathers the payment item ids referenced by every contract's rule rows, so their field
        // mapping is read with one query. If no item is referenced, nothing is written.
        Set<Long> payItemIds = new HashSet<>(8);
        for (DynamicObject contract : contractMap.values()) {
            for (DynamicObject rule : contract.getDynamicObjectCollection("payruleentryentity")) {
                DynamicObject payItem = rule.getDynamicObject("rule_payitem");
                if (payItem != null) {
                    payItemIds.add(payItem.getLong("id"));
                }
            }
        }
        if (payItemIds.isEmpty()) {
            return;
        }
        Map<Long, String[]> fieldMap = new HashMap<>(payItemIds.size());
        for (DynamicObject item : QueryServiceHelper.query("fa_payment_item", "id,amount_field,fincard_amount_field",
                new QFilter[]{new QFilter("id", "in", payItemIds)})) {
            String amountField = item.getString("amount_field");
            String finCardField = item.getString("fincard_amount_field");
            // Items that lack either the source amount field or the target card field are left out
            // of the mapping, so their rule rows are skipped below.
            if (amountField != null && !amountField.isEmpty() && finCardField != null && !finCardField.isEmpty()) {
                fieldMap.put(item.getLong("id"), new String[]{amountField, finCardField});
            }
        }
        for (DynamicObject finCard : finCards) {
            DynamicObject contract = contractMap.get(finCard.getDynamicObject("realcard").getLong("id"));
            if (contract == null) {
                continue;
            }
            // Built anew for each card and kept in insertion order, so card fields are set in the
            // order their first rule row appeared.
            Map<String, BigDecimal> amounts = new LinkedHashMap<>(4);
            for (DynamicObject rule : contract.getDynamicObjectCollection("payruleentryentity")) {
                DynamicObject payItem = rule.getDynamicObject("rule_payitem");
                String[] fields = payItem == null ? null : fieldMap.get(payItem.getLong("id"));
                if (fields == null) {
                    continue;
                }
                // The special field name yields amount minus tax amount, for example 1130 minus
                // 130 gives 1000. Any other name is read directly as a decimal field of the rule
                // row.
                BigDecimal amount = TAX_INCLUSIVE_SUB_TAX.equals(fields[0])
                        ? rule.getBigDecimal("amount").subtract(rule.getBigDecimal("taxamount"))
                        : rule.getBigDecimal(fields[0]);
                // Rows mapped to the same card field are summed. Example: rows of 500 and 300
                // mapped to one field write 800.
                amounts.merge(fields[1], amount, BigDecimal::add);
            }
            // Only fields with at least one contributing row are set; the card's other fields keep
            // their values.
            amounts.forEach(finCard::set);
        }
    }
}
