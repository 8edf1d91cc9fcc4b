/*
 * Shows readable dimension names in the fa_storekeeper list and passes the role filter on to
 * opened bills. beforePackageData maps each field key of storekeeperentry and manager_entry to its
 * localized display name. It then rewrites each row's dimension (role "1") or manage_dimension
 * (role "2") as a comma-joined list of those names. beforeShowBill reads the list's "role" filter
 * and passes "2", or otherwise "1", as the custom param "role" that FaStoreKeeperPlugin reads on
 * new data.
 */
package kd.fi.fa.formplugin.myasset.storekeeper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.property.EntryProp;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;

/**
 * 资产组织维度列表插件<br>
 *
 */
public class StoreKeeperListPlugin extends AbstractListPlugin {

    @Override
    public void beforePackageData(BeforePackageDataEvent e){
        // 获取单据对象集合
        DynamicObjectCollection pageData = e.getPageData();
        if (pageData == null) {
            return;
        }
        // 获取资产组织设置实体
        MainEntityType storeKeeperEntityType = EntityMetadataCache.getDataEntityType("fa_storekeeper");
        // One map serves both entries. A key present in both gets the manager_entry name, because
        // that entry is read second.
        Map<String, String> dimensionMap = new HashMap<>();
        // 得到库房管理维度
        IDataEntityType entryType = ((EntryProp) storeKeeperEntityType.getProperty("storekeeperentry")).getItemType();
        DataEntityPropertyCollection propertys = entryType.getProperties();
        for (IDataEntityProperty property : propertys) {
            LocaleString displayName = property.getDisplayName();
            // Properties without a display name never enter the map, so their keys are dropped
            // from the output.
            if (displayName != null) {
                String key = property.getName();
                String value = displayName.getLocaleValue();
                dimensionMap.put(key, value);
            }
        }
        // 得到管理维度
        IDataEntityType manageEntryType = ((EntryProp) storeKeeperEntityType.getProperty("manager_entry")).getItemType();
        DataEntityPropertyCollection managePropertys = manageEntryType.getProperties();
        for (IDataEntityProperty property : managePropertys) {
            LocaleString displayName = property.getDisplayName();
            if (displayName != null) {
                String key = property.getName();
                String value = displayName.getLocaleValue();
                dimensionMap.put(key, value);
            }
        }
        for (DynamicObject obj : pageData) {
            // Rows with any role other than "1" or "2" keep their stored value unchanged.
            if ("1".equals(obj.getString("role"))){
                String dimension = obj.getString("dimension");
                if (StringUtils.isEmpty(dimension)) {
                    continue;
                }
                String[] split = dimension.split(",");
                StringBuilder dimensionValue = new StringBuilder();
                for (String item : split) {
                    String value = dimensionMap.get(item);
                    if (value != null) {
                        // Keys with no display name are dropped, empty segments included. For
                        // example, ",x,y," becomes "X,Y".
                        dimensionValue.append(dimensionValue.length() > 0 ? "," : "").append(value);
                    }
                }
                // Only the page data about to be displayed is rewritten.
                obj.set("dimension", dimensionValue.toString());
            } else if ("2".equals(obj.getString("role"))){
                // Same key-to-name conversion as above, applied to manage_dimension.
                String dimension = obj.getString("manage_dimension");
                if (StringUtils.isEmpty(dimension)) {
                    continue;
                }
                String[] split = dimension.split(",");
                StringBuilder dimensionValue = new StringBuilder();
                for (String item : split) {
                    String value = dimensionMap.get(item);
                    if (value != null) {
                        dimensionValue.append(dimensionValue.length() > 0 ? "," : "").append(value);
                    }
                }
                obj.set("manage_dimension", dimensionValue.toString());
            }
        }
        // The rewritten collection is set back before the base class packages it.
        e.setPageData(pageData);
        super.beforePackageData(e);
    }

    /**
     * 打开表单前
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        super.beforeShowBill(e);
        // The default is "1" and stays so when there is no role filter or its first value is not
        // "2".
        String filterValue = "1";
        Map<String, List<ControlFilter>> FiltersListMap =getControlFilters().getFiltersListMap();
        if (FiltersListMap != null) {
            List<ControlFilter> role = FiltersListMap.get("role");
            if (role != null &&!role.isEmpty()){
                // Only the first value of the first role filter is considered.
                String value = role.get(0).getValue().get(0).toString();
                if ("2".equals(value)) {
                    filterValue = "2";
                }
            }
        }
        e.getParameter().setCustomParam("role",filterValue);
    }
}
