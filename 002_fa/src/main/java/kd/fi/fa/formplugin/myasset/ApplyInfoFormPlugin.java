/*
 * Drives the asset application form. On a new bill it makes the current user the applicant, shows
 * their picture, and picks their first department, the department's company and a default asset
 * unit. The applicant can switch department through a list limited to the departments on their own
 * user record. The closing callback writes the chosen department, and propertyChanged then
 * recomputes the company and asset unit. The asset unit picker only offers the units linked to the
 * current department.
 */
package kd.fi.fa.formplugin.myasset;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaUserUtil;

public class ApplyInfoFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the changedept control arrive in click().
        addClickListeners("changedept");
        OrgEdit assetUnit = this.getControl("assetorg");
        // Only leaf org units are shown in the asset unit picker.
        assetUnit.setIsOnlyDisplayOrgLeaves(true);
        // Registering this plugin is what routes the picker's opening through beforeF7Select.
        assetUnit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("assetorg".equals(name)) {
            // 获取当前选择的部门
            DynamicObject department = (DynamicObject) this.getModel().getValue("department");
            if (department == null) {
                // 如果部门为空，filter设置为不可能成立
                evt.getCustomQFilters().add(QFilter.of("1 != 1"));
                return;
            }
            // The allowed units are the ones this helper returns for the department's id, the same
            // list used to pick the default.
            List<Long> assetUnitIds = FaUserUtil.getAssetUnitForAssetApply(department.getLong("id"));
            QFilter filter = new QFilter("id", "in", assetUnitIds);
            evt.getCustomQFilters().add(filter);

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // This requires applyuser to be non-null, because the picture is read from it directly.
        DynamicObject user = (DynamicObject) this.getModel().getValue("applyuser");
        String userPicture = user.getString("picturefield");
        String imageFullUrl = ImageUtil.getImageTruePath(userPicture);
        Image userImage = this.getControl("picturefield");
        userImage.setUrl(imageFullUrl);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String billno = (String) this.getModel().getValue("billno");
        // An empty bill number marks a bill that has not been numbered yet, so defaults are filled
        // only then.
        if (StringUtils.isEmpty(billno)) {
            this.initPageShow();
        }
    }

    private void initPageShow() {
        // 设置默认值
        this.getModel().setValue("applyuser", ContextUtil.getUserId());
        // The applicant is set by id and read back as a user object, so its picture field and
        // departments can be used.
        DynamicObject user = (DynamicObject) this.getModel().getValue("applyuser");
        String userPicture = user.getString("picturefield");
        String imageFullUrl = ImageUtil.getImageTruePath(userPicture);
        Image userImage = this.getControl("picturefield");
        userImage.setUrl(imageFullUrl);
        DynamicObject dep = FaUserUtil.getFirstDeptment(user);
        // Without a first department the method stops here, leaving company, department and asset
        // unit unset.
        if (dep == null) {
            this.getView().showMessage(ResManager.loadKDString("该用户没有主部门，无法进行资产申请。", "ApplyInfoFormPlugin_0", "fi-fa-formplugin", new Object[] {}));
            return;

        }
        long deptId = dep.getLong("id");
        // The company is resolved before the department is written, and setCompany closes the view
        // when none is found.
        setCompany(deptId);
        this.getModel().setValue("department", dep.getPkValue());
        // 设置默认的资产单位
        List<Long> assetUnitIds = FaUserUtil.getAssetUnitForAssetApply(deptId);
        // The first unit becomes the default. For units [101, 205] assetorg becomes 101, and an
        // empty list clears it.
        if (!assetUnitIds.isEmpty()) {
            this.getModel().setValue("assetorg", assetUnitIds.get(0));
        } else {
            this.getModel().setValue("assetorg", null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Defaults written during creation and binding are not treated as user edits.
        this.getView().getModel().setDataChanged(false);

        IFormView view = this.getView();
        DynamicObject bill = view.getModel().getDataEntity();
        // A bill in status D no longer shows its save and submit buttons.
        if (bill.getString("billstatus").equals(BillStatus.D.toString())) {
            view.setVisible(Boolean.FALSE, new String[] { "bar_save" });
            view.setVisible(Boolean.FALSE, new String[] { "bar_submit" });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("changedept".equals(key)) {
            // 切换部门
            ListShowParameter show = ShowFormHelper.createShowListForm("bos_adminorg", false, 2, true);
            setDeptListFilter(show);
            show.setShowFilter(true);
            show.setShowQuickFilter(true);
            // The action id changedept ties the selection result to closedCallBack.
            show.setCloseCallBack(new CloseCallBack(this, "changedept"));
            getView().showForm(show);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBack = closedCallBackEvent.getActionId();
        IDataModel dataModel = getModel();
        if ("changedept".equalsIgnoreCase(callBack)) {
            ListSelectedRowCollection dept = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Return data is null when the list closes without a choice. Only the first selected
            // row is used.
            if (dept != null) {
                dataModel.setValue("department", dept.get(0).getPrimaryKeyValue());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeProperty = e.getProperty().getName();
        switch (changeProperty) {
            case "department": {
                // This reads only the first change. A cleared department recalculates nothing.
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                if (newValue == null) {
                    break;
                }
                // The department's primary key is assumed to be a Long. Company is set before the
                // asset unit is recomputed.
                Long deptId = (Long) newValue.getPkValue();
                setCompany(deptId);
                updateAssetOrg(deptId);
                break;
            }
        }
    }

    private void setDeptListFilter(ListShowParameter show) {
        DynamicObject user = (DynamicObject) getModel().getValue("applyuser");
        // Each row of the user's entryentity carries a dpt department, and those departments form
        // the allowed list.
        DynamicObjectCollection orgEntrys = user.getDynamicObjectCollection("entryentity");
        List<DynamicObject> deptList = orgEntrys.stream().map(dynamicObject -> (DynamicObject) dynamicObject.get("dpt")).collect(Collectors.toList());
        // With no departments, a message is shown and no id filter is added to the list.
        if (deptList.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("该用户没有主部门，无法进行资产申请。", "ApplyInfoFormPlugin_0", "fi-fa-formplugin", new Object[] {}));
            return;
        }

        List<Long> deptIds = deptList.stream().map(dept -> (Long) dept.getPkValue()).collect(Collectors.toList());
        // For rows with departments 11 and 12, the list shows only ids 11 and 12.
        QFilter filter = new QFilter("id", "in", deptIds);

        ListFilterParameter filterParam = show.getListFilterParameter();
        filterParam.getQFilters().add(filter);
    }

    private void setCompany(Long deptId) {
        // The company is looked up from the org tree, and its id entry is written to org.
        Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        if(depParent != null && !depParent.isEmpty()){
            this.getModel().setValue("org", depParent.get("id"));
        }  else {
            this.getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行资产申请。", "ApplyInfoFormPlugin_1", "fi-fa-formplugin", new Object[] {}));
            // The model is marked unchanged before closing, so the close is not blocked by
            // unsaved-data handling.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    private void updateAssetOrg(Long deptId) {
        // This uses the same rule as initPageShow: the first linked asset unit, or cleared when
        // none exist.
        List<Long> assetUnitIds = FaUserUtil.getAssetUnitForAssetApply(deptId);
        if (!assetUnitIds.isEmpty()) {
            this.getModel().setValue("assetorg", assetUnitIds.get(0));
        } else {
            this.getModel().setValue("assetorg", null);
        }
    }

}
