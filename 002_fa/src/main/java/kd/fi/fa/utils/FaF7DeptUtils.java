/*
 * Limits use-department and org lookups on asset forms, and fills a use-department field from a
 * user's admin org. The org's department-sharing flag picks the path. When the flag is false,
 * departments are limited to those from queryEnableDeptByOrg for the asset unit. That list is
 * either passed to the F7 list as the "range" parameter or used as a membership test before a
 * default is written. When the flag is true, the user's department is written without that test.
 * Other helpers force single selection or limit orgs to those returned by getFromOrgs for the
 * asset unit.
 */
package kd.fi.fa.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 固定资产使用部门相关的过滤
 *
 */
public class FaF7DeptUtils {
    /**
     * Key of the F7 custom parameter that carries the allowed department id list.
     */
    public static final String RANGE = "range";

    /**
     * With a null assetOrg, no range is set, so this method leaves the list unnarrowed.
     */
    private static void deptSelect(BeforeF7SelectEvent evt, DynamicObject assetOrg) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (assetOrg != null) {
            Long assetOrgId = assetOrg.getLong("id");
            List<Long> resultList = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetOrgId);
            listShowParameter.setCustomParam(RANGE, resultList);
        }
    }

    /**
     * 使用部门
     *
     * @param evt
     * @param org       核算组织
     * @param assetUnit 资产组织对象
     */
    @SdkDeprecated
    public static void beforeDeptSelect(BeforeF7SelectEvent evt, DynamicObject org, DynamicObject assetUnit) {

        // 单一控制：true：不分配 false：分配
        boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(org);
        // 控制，根据资产组织使用者，将部门过虑出来
        if (!departSharing) {
            // The department range is applied only when sharing is off.
            deptSelect(evt, assetUnit);
        }
    }


    /**
     * 设置基础资料单选
     *
     * @param basedataEdit
     */
    public static void setBaseDataSingleSelect(BasedataEdit basedataEdit) {
        // This registers a listener rather than changing a dialog now open, so each later F7 open
        // of the field is forced to single selection.
        basedataEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });
    }

    /**
     * 组织委托资产组织
     *
     * @param listener
     * @param model
     */
    @SdkDeprecated
    public static void orgDelegateAssetUnit(BeforeF7SelectEvent listener,
                                            IDataModel model) {
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        ListShowParameter params = (ListShowParameter) listener
                .getFormShowParameter();
        // Filters are appended to the list filter parameter, not to the event's custom filters as
        // in the cost-center helper.
        List<QFilter> qFilters = params.getListFilterParameter().getQFilters();
        if (assetUnit == null) {
            // "1 != 1" matches no row, so with no asset unit chosen the list shows nothing instead
            // of every org.
            qFilters.add(QFilter.of("1 != 1"));
        } else {
            // 组织委托资产组织
            List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09",
                    assetUnit.getLong("id"), "10", true);
            // Org ids are restricted to the list getFromOrgs returns for the asset unit id.
            qFilters.add(new QFilter("id", "in", fromOrgList));
        }
    }

    /**
     * 根据使用人，给字段赋值
     *
     * @param dataModel
     * @param org              分配方
     * @param headUseDeptField 字段名
     * @param assetUnitId      资产组织id
     */
    @SdkDeprecated
    public static void getUseDeptByUsePerson(IDataModel dataModel, DynamicObject usePerson, DynamicObject org, String headUseDeptField, Long assetUnitId) {
        //根据使用人找部门
        DynamicObject adminOrgByUser = FaUserUtils.getAdminOrgByUser(usePerson);
        // With no admin org for the user, the field is left unchanged.
        if (adminOrgByUser != null) {
            //单一控制：true：不分配 false：分配
            boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(org);
            // The primary key is cast to Long, so the admin org must have a Long key.
            Long depId = (Long) adminOrgByUser.getPkValue();
            if (departSharing) {
                dataModel.setValue(headUseDeptField, depId);
            } else {
                // 根据资产的委托使用方关系，使用部门设置默认值,查找对应的委托使用方和对应的部门
                List<Long> list = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetUnitId);
                // Example: for department 7 and an allowed list [3, 5], nothing is written and the
                // previous value stays.
                if (list.contains(depId)) {
                    dataModel.setValue(headUseDeptField, depId);
                }

            }
        }
    }

    /**
     * 根据使用人，给字段赋值
     *
     * @param dataModel
     * @param org              分配方
     * @param headUseDeptField 字段名
     * @param assetUnitId      资产组织id
     * @param rowIndex         行号
     */
    public static void getUseDeptByUsePerson(IDataModel dataModel, DynamicObject usePerson, DynamicObject org, String headUseDeptField, Long assetUnitId, int rowIndex) {
        //根据使用人找部门
        DynamicObject adminOrgByUser = FaUserUtils.getAdminOrgByUser(usePerson);
        // Same logic as the header variant, but the value is written to row rowIndex of an entry
        // field.
        if (adminOrgByUser != null) {
            //单一控制：true：不分配 false：分配
            boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(org);
            Long depId = (Long) adminOrgByUser.getPkValue();
            if (departSharing) {
                dataModel.setValue(headUseDeptField, depId, rowIndex);
            } else {
                // 根据资产的委托使用方关系，使用部门设置默认值,查找对应的委托使用方和对应的部门
                List<Long> list = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetUnitId);
                // The department is written only if it is among the enabled departments of the
                // asset unit.
                if (list.contains(depId)) {
                    dataModel.setValue(headUseDeptField, depId, rowIndex);
                }

            }
        }
    }
}
