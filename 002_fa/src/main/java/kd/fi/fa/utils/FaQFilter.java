/*
 * Shared F7 filters for real asset cards. realCardQFilter reads the bill's asset unit and org from
 * the data model and appends conditions to the picker's list filters. It hands the org, status and
 * business-status conditions to realCardF7CommonFilter.
 */
package kd.fi.fa.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 单据上实物卡片F7的公共过滤条件
 */
public class FaQFilter {

    /**
     * 只能选择本组织下已审核、业务状态为就绪（未在变更、调拨、清理等业务中）的实物卡片
     */
    public static void realCardF7CommonFilter(List<QFilter> filters, long orgId, String entityName) {
        // Conditions are appended to the caller's list, so any filters already there stay in
        // force.
        filters.add(new QFilter("org", QCP.equals, orgId));
        filters.add(new QFilter("billstatus", QCP.equals, "C"));
        filters.add(new QFilter("bizstatus", QCP.equals, BizStatusEnum.READY.toString()));
    }

    /**
     * 单据实物卡片F7：按单据的资产组织过滤，并加上公共过滤条件
     */
    public static void realCardQFilter(IDataModel model, BeforeF7SelectEvent evt) {
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        // Without an asset unit, no unit condition is added. Without an org, the org, status and
        // business-status conditions are all skipped.
        if (assetUnit != null) {
            filters.add(new QFilter("assetunit", QCP.equals, assetUnit.getPkValue()));
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            realCardF7CommonFilter(filters, org.getLong("id"), model.getDataEntityType().getName());
        }
    }
}
