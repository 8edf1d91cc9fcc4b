/*
 * Rejects or trims bills whose header or entry rows point at a book from
 * FaBizUtils.loadAbandonAndTaxBooksByOrgIds, which the error text calls abandoned or
 * tax-depreciation books. That set holds "orgId_depreuseId" strings, and every check rebuilds a
 * key of the same shape from the bill. A bill parameter, read per org with an org-less row as a
 * global default, decides whether matching entry rows are removed from the bill or reported as an
 * error. The entity key picks which entry collection and depreciation-use field to read; entities
 * not in the switch are checked on a header field instead.
 */
package kd.fi.fa.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

public class FaExitTaxEntriesValidator extends AbstractValidator {
    /**
     * Bill parameter key read through FaBillParamUtils; its value decides whether matching entry
     * rows are removed or reported.
     */
    private static final String paramKey = "Delete_Abd&DeprTax_Rec";
    @Override
    public void validate() {
        Set<Long> orgIds = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        // An empty set means no bill in the batch can match, so the parameter query and all checks
        // are skipped.
        Set<String> orgDepreIds = FaBizUtils.loadAbandonAndTaxBooksByOrgIds(orgIds);
        if (orgDepreIds.isEmpty()) {
            return;
        }

        List<QFilter> qFilters = new ArrayList<>(2);
        Map<Long,Boolean> resultMap = new HashMap<>(orgIds.size());
        // Org id 0 is added so the query also returns the org-less parameter row used as a global
        // default; when that default is true, 0 also gets an entry in resultMap.
        orgIds.add(0L);
        qFilters.add(new QFilter("org", "in", orgIds));
        DynamicObjectCollection params = FaBillParamUtils.query(paramKey, qFilters);
        if (params != null) {
            // Only the first returned row is examined: if it has no org it is taken as the global
            // setting, otherwise every row is mapped by its own org.
            Optional<DynamicObject> optional = params.stream().findFirst().filter(param -> param.getDynamicObject("org") == null);
            if(optional.isPresent()){
                DynamicObject param = optional.get();
                // A global value of false leaves resultMap empty, so every bill goes to the error
                // branch below.
                if(param.getBoolean("value")){
                    for(Long orgId : orgIds){
                        resultMap.put(orgId,true);
                    }
                }
            }
            else {
                // Collectors.toMap throws IllegalStateException if two returned rows share an org
                // id.
                resultMap = params.stream().collect(Collectors.toMap(v -> v.getLong(Fa.id("org")), v -> v.getBoolean("value")));
            }
         }

        String entityKey = this.getEntityKey();

        // Starts as the header field "depreuse" with no entry name, and the default case keeps it,
        // so unknown entity keys take the header path below.
        String depreUseName = "depreuse";
        String entryName = "";
        switch (entityKey) {
            case "fa_clearbill":
                entryName = "detail_entry";
                depreUseName = "depreuse";
                break;
            case "fa_change_dept":
                entryName = "fieldentry";
                depreUseName = "depreuse1";
                break;
            case "fa_assetsplitbill":
                entryName = "assetsplitentry";
                depreUseName = "bef_depreuse";
                break;
            case "fa_mergebill":
                entryName = "inentryentity";
                depreUseName = "indepreuse";
                break;
            case "fa_restartrealbill":
                entryName = "restartentity";
                depreUseName = "entitydepreuse";
                break;
            default:
                break;
        }

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bizBill = dataEntity.getDataEntity();
            long orgId = bizBill.getLong(Fa.id("org"));
            // Header-level check: org 100 and depreuse id 7 give key "100_7", and a match in
            // orgDepreIds rejects the bill.
            if (StringUtils.isEmpty(entryName)) {
                String key = orgId + "_" + bizBill.getLong(Fa.id(depreUseName));
                if(orgDepreIds.contains(key)){
                    addErrorMessage(dataEntity,ResManager.loadKDString("存在废弃状态账簿或税务折旧账簿记录，不允许提交。", "FaExitTaxEntriesValidator_1",
                            "fi-fa-opplugin"));
                }
                continue;
            }

            DynamicObjectCollection entries = bizBill.getDynamicObjectCollection(entryName);
            // Copied to an effectively final local so the lambdas below can capture it.
            String finalDepreUseName = depreUseName;
            // When the parameter is true for this org, or the global default applied true,
            // matching rows are dropped from the bill's entry collection instead of raising an
            // error.
            if(resultMap.containsKey(orgId) && !Boolean.FALSE.equals(resultMap.get(orgId))){
                entries.removeIf(v ->orgDepreIds.contains(orgId + "_" + v.getLong(Fa.id(finalDepreUseName))));
            }
            else{
                // Otherwise a single matching row is enough to reject the whole bill with one
                // message.
                long count = entries.stream()
                        .filter(v -> orgDepreIds.contains(orgId + "_" + v.getLong(Fa.id(finalDepreUseName)))).count();
                if (count > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("存在废弃状态账簿或税务折旧账簿分录，不允许提交。", "FaExitTaxEntriesValidator_0",
                            "fi-fa-opplugin"));
                }
            }
        }
    }
}
