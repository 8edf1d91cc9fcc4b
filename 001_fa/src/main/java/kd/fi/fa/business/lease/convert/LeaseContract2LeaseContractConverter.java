/*
 * Builds header data for renewal contracts from existing lease contracts. The constructor receives
 * a map from source contract id to renewal end date, and convert loads all mapped contracts in one
 * batch. For each loaded contract, convert copies the organisation, asset unit, currency, name,
 * leaser, asset category, asset name, store place, unit and asset amount into a LeaseContractData.
 * The new term runs from the day after the source lease end date to the mapped date. Each result
 * also records the source contract, its entity number and its primary key so it can be linked
 * back.
 */
package kd.fi.fa.business.lease.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同 → 延续合同：新合同沿用原合同的组织、资产、出租人等，租赁期从原合同租赁结束日的次日到延续结束日
 */
public class LeaseContract2LeaseContractConverter extends AbstractLeaseContractConverter {

    /**
     * Entity number used both to load the source contracts and as the recorded source entity
     * number of every result.
     */
    private static final String CONTRACT = "fa_lease_contract";

    /**
     * 原合同id → 延续结束日期
     */
    private final Map<Object, Date> contractDateMap;

    /**
     * The map is kept as given, not copied, so entries changed before convert runs are the ones
     * used.
     */
    public LeaseContract2LeaseContractConverter(Map<Object, Date> contractDateMap) {
        this.contractDateMap = contractDateMap;
    }

    @Override
    public List<LeaseContractData> convert() {
        List<LeaseContractData> list = new ArrayList<>(contractDateMap.size());
        // An empty map returns the empty list at once and never issues a load with an empty id
        // array.
        if (contractDateMap.isEmpty()) {
            return list;
        }
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractDateMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(CONTRACT));
        for (DynamicObject src : contracts) {
            LeaseContractData data = new LeaseContractData();
            data.setOrg(src.getDynamicObject("org"));
            data.setAssetUnit(src.getDynamicObject("assetunit"));
            data.setCurrency(src.getDynamicObject("currency"));
            data.setContractName(src.getString("name"));
            data.setLeaser(src.getDynamicObject("leaser"));
            data.setAssetCat(src.getDynamicObject("assetcat"));
            data.setAssetName(src.getString("assetname"));
            data.setStorePlace(src.getDynamicObject("storeplace"));
            data.setUnit(src.getDynamicObject("unit"));
            BigDecimal assetAmount = src.getBigDecimal("assetamount");
            data.setAssetAmount(assetAmount);
            Date srcEndDate = src.getDate("leaseenddate");
            // A source with no lease end date leaves the start date unset. Otherwise the start is
            // the next day: a source ending on the last day of a month gives a start on the first
            // of the following month.
            if (srcEndDate != null) {
                data.setLeaseStartDate(DateUtil.addDays(srcEndDate, 1));
            }
            // Map keys are plain Objects, so a key boxed as a different type than getPkValue
            // returns would miss. The second lookup retries with the id read as a long, and if
            // both miss the end date stays null.
            Date renewalEndDate = contractDateMap.get(src.getPkValue());
            if (renewalEndDate == null) {
                renewalEndDate = contractDateMap.get(src.getLong("id"));
            }
            data.setLeaseEndDate(renewalEndDate);
            data.setSrcContract(src);
            data.setSrcEntityNumber(CONTRACT);
            data.setSrcBillId(src.getPkValue());
            list.add(data);
        }
        return list;
    }
}
