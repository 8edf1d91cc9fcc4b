/*
 * Builds a new depreciation-system entity from an integration data map, copying plain fields and
 * the assetpolicy_entry rows through the base helper, so the base class can then save it.
 */
package kd.fi.fa.mservice.isc.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaDepereSystemHandler extends FaTargetDataHandler {
    @Override
    public DynamicObject handle(Map<String, Object> data) {
        DynamicObject depereSystem = BusinessDataServiceHelper.newDynamicObject("fa_depresystem");
        setValueWithMap(depereSystem,data,"assetpolicy_entry");
        return depereSystem;
    }
}
