/*
 * Builds lease liability balance records, one per amortization period, from a lease contract's
 * interest detail entries. Either constructor fills a map holding the contract header and a list
 * of entry maps. genLeaseDebitBalance sorts the entries and sums interest and payment per period
 * in a first pass. A second pass emits each period's record carrying the running totals of the
 * periods after it. An optional amortization period id cuts both passes short. The upgrade flag
 * picks whether the records are fa_lease_debit_balance entities or plain maps.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;

public class FaLeaseDebitBalanceGenerator {

    /**
     * Zero means no cut-off; otherwise period ids are compared numerically, and processing stops
     * once periods at or below this id are reached.
     */
    private Long amortizationPeriodId = 0L;
    /**
     * When true, output goes to plain maps instead of entity objects.
     */
    private boolean isUpgrade = false;
    /**
     * When true, entries with source type B are left out of the sums.
     */
    private boolean isExcludeTermData = false;

    public FaLeaseDebitBalanceGenerator(DynamicObject interestDetail, Long amortizationPeriodId) {
        if (amortizationPeriodId != null) {
            this.amortizationPeriodId = amortizationPeriodId;
        }
        // The interestDetail4Map initializer runs before this body even though it is declared
        // further down, so the map already exists here.
        interestDetail4Map.put("org", interestDetail.getLong("org.id"));
        interestDetail4Map.put("leasecontract", interestDetail.getLong("leasecontract.id"));
        interestDetail4Map.put("dailyrate", interestDetail.getBigDecimal("dailyrate"));
        interestDetail4Map.put("currency", interestDetail.getLong("currency.id"));
        interestDetail4Map.put("masterid", interestDetail.getLong("leasecontract.masterid"));
        //生成利息详情
        DynamicObjectCollection detailEntry = interestDetail.getDynamicObjectCollection("detailentry");
        List<Map<String, Object>> detailList = new ArrayList<>(detailEntry.size());
        interestDetail4Map.put("detailentry", detailList);
        for (DynamicObject detail : detailEntry) {
            // Capacity 11 with load factor 1.0 fits the eleven keys below without a rehash.
            Map<String, Object> detailMap = new HashMap<>(11, 1.0f);
            detailList.add(detailMap);
            detailMap.put("seq", detail.getLong("seq"));
            detailMap.put("date", detail.getDate("date"));
            detailMap.put("leaseliabpay", detail.getBigDecimal("leaseliabpay"));
            detailMap.put("beginbalance", detail.getBigDecimal("beginbalance"));
            detailMap.put("leaseliabint", detail.getBigDecimal("leaseliabint"));
            detailMap.put("endbalance", detail.getBigDecimal("endbalance"));
            detailMap.put("realdailyrate", detail.getBigDecimal("realdailyrate"));
            detailMap.put("sourcetype", detail.getString("sourcetype"));
            detailMap.put("latestdata", detail.getBoolean("latestdata"));
            detailMap.put("amortizationperiod", detail.getLong("amortizationperiod.id"));
            detailMap.put("contractversion", detail.getString("contractversion"));
        }
    }

    /**
     * The given map is used as is, not copied, so genLeaseDebitBalance sorts the caller's detail
     * list in place; it needs the same keys the other constructor writes.
     */
    public FaLeaseDebitBalanceGenerator(Map<String, Object> interestDetail4His, Long amortizationPeriodId) {
        this.interestDetail4Map = interestDetail4His;
        if (amortizationPeriodId != null) {
            this.amortizationPeriodId = amortizationPeriodId;
        }
    }

    //利息明细，用于快速生成利息详情
    private Map<String, Object> interestDetail4Map = new HashMap<>(12);

    public void setUpgrade(boolean upgrade) {
        isUpgrade = upgrade;
    }

    public void setExcludeTermData(boolean excludeTermData) {
        isExcludeTermData = excludeTermData;
    }

    public Map<String, Object> genLeaseDebitBalance() {
        //生成租赁负债余额前，对利息明细进行排序：先按摊销期间倒序，同期间再按日期升序。
        List<Map<String, Object>> detailEntry = (List<Map<String, Object>>) interestDetail4Map.get("detailentry");
        // Descending period order puts later periods first and makes each period's entries
        // contiguous for grouping; every entry needs a non-null amortizationperiod and date, or
        // the comparator throws.
        detailEntry.sort((v1, v2) -> {
            Long amortizationperiodV1 = (Long) v1.get("amortizationperiod");
            Long amortizationperiodV2 = (Long) v2.get("amortizationperiod");
            if (amortizationperiodV1.longValue() == amortizationperiodV2.longValue()) {
                Date dateV1 = (Date) v1.get("date");
                Date dateV2 = (Date) v2.get("date");
                return dateV1.compareTo(dateV2);
            } else {
                return amortizationperiodV2.compareTo(amortizationperiodV1);
            }
        });

        //根据利息明细生成租赁负债余额
        List<Long> amortizationperiodList = new ArrayList<>(240);
        Map<Long, Object[]> amortizationperiod2Data = new HashMap<>(240);
        BigDecimal leaseliabintSumInPeriod = BigDecimal.ZERO;
        BigDecimal leaseliabpaySumInPeriod = BigDecimal.ZERO;
        Long amortPeriodId = 0L;
        Date deadlinedate = null;
        // Trace with periods 30, 20, 10 and a cut-off of 20: entering 20 sets step to 1, entering
        // 10 sets it to 0, and the loop breaks on the next entry, so period 10 holds only its
        // first entry.
        int step = 2;
        for (Map<String, Object> intDetail : detailEntry) {
            //过了摊销期间后，不再往下进行
            if (step == 0) {
                break;
            }
            boolean latestdata = (Boolean) intDetail.get("latestdata");
            if (!latestdata) {
                continue;
            }

            //条款变更日的不生成负债余额
            String sourceType = (String) intDetail.get("sourcetype");
            if (isExcludeTermData && sourceType.equals(InterestDetailSourceType.B.name())) {
                continue;
            }

            //摊销期间id
            Long amortizationperiodIdTemp = (Long) intDetail.get("amortizationperiod");
            // Entries of the current period add to its sums; a new period id first flushes the
            // previous group, then starts fresh sums from this entry.
            if (amortPeriodId.longValue() == amortizationperiodIdTemp.longValue()) {
                leaseliabintSumInPeriod = leaseliabintSumInPeriod.add((BigDecimal) intDetail.get("leaseliabint"));
                leaseliabpaySumInPeriod = leaseliabpaySumInPeriod.add((BigDecimal) intDetail.get("leaseliabpay"));
            } else {
                // amortPeriodId still 0 means nothing has been grouped yet, so there is nothing to
                // flush.
                if (amortPeriodId.longValue() != 0L) {
                    amortizationperiod2Data.put(amortPeriodId, new Object[]{deadlinedate, leaseliabintSumInPeriod, leaseliabpaySumInPeriod});
                    amortizationperiodList.add(amortPeriodId);
                }
                leaseliabintSumInPeriod = (BigDecimal) intDetail.get("leaseliabint");
                leaseliabpaySumInPeriod = (BigDecimal) intDetail.get("leaseliabpay");
                amortPeriodId = amortizationperiodIdTemp;
                if (amortizationPeriodId != 0L && amortPeriodId <= amortizationPeriodId) {
                    step--;
                }
            }
            // Dates ascend within a period, so this ends as the date of the period's last included
            // entry.
            deadlinedate = (Date) intDetail.get("date");
        }
        //最后一期
        amortizationperiod2Data.put(amortPeriodId, new Object[]{deadlinedate, leaseliabintSumInPeriod, leaseliabpaySumInPeriod});
        amortizationperiodList.add(amortPeriodId);

        //生成数据，或保存，或前端显示用数据
        BigDecimal leaseliabintSum = BigDecimal.ZERO;
        BigDecimal leaseliabpaySum = BigDecimal.ZERO;
        List<DynamicObject> leaseDebitBalanceList = new ArrayList<>(amortizationperiodList.size());
        List<Map<String, Object>> leaseDebitBalanceMapList = new ArrayList<>(amortizationperiodList.size());

        Long orgId = (Long) interestDetail4Map.get("org");
        Long currencyId = (Long) interestDetail4Map.get("currency");
        Long leasecontractMasterId = (Long) interestDetail4Map.get("masterid");
        // The second pass visits periods in the same descending order and emits records until the
        // cut-off period is written.
        step = 1;
        Long minAmortizationperiodId = 0L;
        for (Long curAmortizationperiodId : amortizationperiodList) {
            if (step == 0) {
                continue;
            }

            Object[] arr = amortizationperiod2Data.get(curAmortizationperiodId);
            Date deadlinedate2 = (Date) arr[0];
            if (!isUpgrade) {
                MainEntityType leaseDebitBalanceType = EntityMetadataCache.getDataEntityType("fa_lease_debit_balance");
                DynamicObject leaseDebitBalanceDy = new DynamicObject(leaseDebitBalanceType);
                leaseDebitBalanceList.add(leaseDebitBalanceDy);
                leaseDebitBalanceDy.set("org", orgId);
                leaseDebitBalanceDy.set("leasecontract", leasecontractMasterId);
                leaseDebitBalanceDy.set("currency", currencyId);
                leaseDebitBalanceDy.set("contractmasterid", leasecontractMasterId);
                leaseDebitBalanceDy.set("amortizationperiod", curAmortizationperiodId);
                leaseDebitBalanceDy.set("deadlinedate", deadlinedate2);
                // The balance is set before this period's own amounts are added, so each period
                // holds the totals of the later periods: 30 gets 0, and 20 gets period 30's sums.
                leaseDebitBalanceDy.set("interestbalance", leaseliabintSum);
                leaseDebitBalanceDy.set("leaseliaboribalbance", leaseliabpaySum);
            } else {
                Map<String, Object> leaseDebitBalanceMap = new HashMap<>(6, 1.0f);
                leaseDebitBalanceMapList.add(leaseDebitBalanceMap);
                leaseDebitBalanceMap.put("org", orgId);
                leaseDebitBalanceMap.put("leasecontract", leasecontractMasterId);
                leaseDebitBalanceMap.put("currency", currencyId);
                leaseDebitBalanceMap.put("contractmasterid", leasecontractMasterId);
                leaseDebitBalanceMap.put("amortizationperiod", curAmortizationperiodId);
                leaseDebitBalanceMap.put("deadlinedate", deadlinedate2);
                leaseDebitBalanceMap.put("interestbalance", leaseliabintSum);
                leaseDebitBalanceMap.put("leaseliaboribalbance", leaseliabpaySum);
            }

            //到达摊销期间后不再处理后续期间
            BigDecimal leaseliabintSumInPeriod2 = (BigDecimal) arr[1];
            BigDecimal leaseliabpaySumInPeriod2 = (BigDecimal) arr[2];
            leaseliabintSum = leaseliabintSum.add(leaseliabintSumInPeriod2);
            leaseliabpaySum = leaseliabpaySum.add(leaseliabpaySumInPeriod2);
            minAmortizationperiodId = curAmortizationperiodId;
            // Once the cut-off period is emitted, step reaches 0 and later periods are skipped;
            // without a cut-off, minAmortizationperiodId ends as the last period visited.
            if (amortizationPeriodId.longValue() != 0L && curAmortizationperiodId <= amortizationPeriodId) {
                step--;
            }
        }

        // Both lists are always present and one of them is empty, depending on isUpgrade.
        Map<String, Object> result = new HashMap<>(2, 1.0f);
        result.put("minAmortizationperiodId", minAmortizationperiodId);
        result.put("leaseDebitBalanceList", leaseDebitBalanceList);
        result.put("leaseDebitBalanceMapList", leaseDebitBalanceMapList);
        return result;
    }
}
