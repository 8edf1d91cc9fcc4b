/*
 * Real card edit plugin with two hooks. The org F7 shows leaf orgs only and is filtered by
 * FaF7DeptUtils.orgDelegateAssetUnit against the model. A change to headuseperson has
 * FaF7DeptUtils fill headusedept from the person, org and asset unit.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.OrgEdit;
import kd.fi.fa.utils.FaF7DeptUtils;

/**
 * 实物卡片编辑插件；初始化实物卡片编辑插件在其上扩展：
 * 核算组织只能选资产组织委托的末级组织；选了使用人后按使用人的行政组织带出使用部门
 */
public class FaCurCardRealEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OrgEdit orgF7 = (OrgEdit) this.getControl("org");
        // Forms without an org control skip the F7 setup.
        if (orgF7 != null) {
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            orgF7.addBeforeF7SelectListener(evt -> FaF7DeptUtils.orgDelegateAssetUnit(evt, this.getModel()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("headuseperson".equals(e.getProperty().getName())) {
            IDataModel model = this.getModel();
            DynamicObject usePerson = (DynamicObject) model.getValue("headuseperson");
            DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
            // With no person or no asset unit, headusedept is left as it is.
            if (usePerson != null && assetUnit != null) {
                FaF7DeptUtils.getUseDeptByUsePerson(model, usePerson, (DynamicObject) model.getValue("org"), "headusedept",
                        assetUnit.getLong("id"));
            }
        }
    }
}
