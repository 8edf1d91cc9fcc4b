/*
 * Fills the mobile confirmation page of an asset application and handles its buttons. On new data
 * it sets the applicant, department, company and asset unit from the current user, then fills the
 * entry grid from the "assetList" parameter passed by the page that opened it. The department
 * picker is limited to the applicant's own departments, and the asset unit picker to the units
 * found for the chosen department. Choosing a department resets the company and asset unit. The
 * minus and plus buttons change the current row's quantity, and "b_add_asset" opens a floating
 * picker whose returned names closedCallBack merges into the grid. Cancel returns false and submit
 * returns true to the parent, then each closes the page.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.utils.FaUserUtil;

/**
 * 资产申请单确认页面
 */
public class AssetApplyConfirmFormPlugin extends AbstractMobFormPlugin {

    /**
     * Starting capacity for the list built in addAsset; the list still grows past it when there
     * are more rows.
     */
    private static int arrayListSize = 10;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("b_edit", "btn_sub", "btn_add", "b_add_asset", "b_cancel", "b_submit");
        BasedataEdit department = getView().getControl("department");
        // Before the department picker opens, collects the key of the "dpt" in each of the
        // applicant's "entryentity" rows and passes them as "range", so only those departments can
        // be picked; it relies on "applyuser" being set, which setUserInfo does on new data.
        department.addBeforeF7SelectListener(event -> {
            DynamicObject user = (DynamicObject) this.getModel().getValue("applyuser");
            DynamicObjectCollection orgEntrys = user.getDynamicObjectCollection("entryentity");
            List<DynamicObject> deptList = orgEntrys.stream()
                .map(dynamicObject -> (DynamicObject) dynamicObject.get("dpt"))
                .collect(Collectors.toList());
            List<Long> deptIds = deptList.stream()
                .map(dept -> (Long) dept.getPkValue())
                .collect(Collectors.toList());
            event.getFormShowParameter().setCustomParam("range", deptIds);
            event.getFormShowParameter().setCustomParam("mustInput", Boolean.TRUE);
        });
        department.addAfterF7SelectListener(event -> {
            // Only the first selected row is used.
            Long deptId = (Long) event.getListSelectedRowCollection().get(0).getPrimaryKeyValue();
            Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            // When the department has no owning company, the message is shown and the method
            // returns before "org" or "assetorg" is changed.
            if (depParent == null || depParent.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行资产申请。", "AssetApplyConfirmFormPlugin_0", "fi-fa-formplugin", new Object[0]));
                return;
            }
            this.getModel().setValue("org", depParent.get("id"));
            List<Long> assetUnitIds = FaUserUtil.getAssetUnitForAssetApply(deptId);
            // Takes the first asset unit found; when none is found, "assetorg" is left as it is
            // here.
            if (!assetUnitIds.isEmpty()){
                this.getModel().setValue("assetorg",assetUnitIds.get(0));
            }

        });

        OrgEdit assetUnit = (OrgEdit) this.getView().getControl("assetorg");
        assetUnit.addBeforeF7SelectListener(evt->{
            DynamicObject departmentObj = (DynamicObject)this.getModel().getValue("department");
            if (departmentObj == null) {
                // The filter "1 != 1" matches no rows, so the asset unit picker is empty until a
                // department is chosen.
                evt.getCustomQFilters().add(QFilter.of("1 != 1"));
                return;
            }
            List<Long> assetUnitIds = FaUserUtil.getAssetUnitForAssetApply(departmentObj.getLong("id"));
            evt.getFormShowParameter().setCustomParam("range",assetUnitIds);
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initPage();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "b_edit":
                break;
            case "btn_sub":
                // 当前选择一行
                int rowsub = this.getModel().getEntryCurrentRowIndex("entryentity");
                // Lowers the quantity of the current row by one; the count label is refreshed only
                // when a row is removed, because the row count does not change otherwise.
                this.getModel().setValue("number", ((Integer) this.getModel().getValue("number") - 1), rowsub);
                // A row whose quantity drops to 0 is deleted, e.g. a row at 1 becomes 0 and
                // disappears, and "entery_num" shows the new row count.
                if (this.getModel().getValue("number").equals(0)) {
                    this.getModel().deleteEntryRow("entryentity", rowsub);
                    Label label = this.getControl("entery_num");
                    label.setText(String.valueOf(this.getModel().getEntryRowCount("entryentity")));
                }
                break;
            case "btn_add":
                // 当前选择一行
                int rowadd = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("number", ((Integer) this.getModel().getValue("number") + 1), rowadd);
                break;
            case "b_add_asset":
                this.addAsset();
                break;
            case "b_cancel":
                // false tells the parent the application was cancelled.
                this.getView().returnDataToParent(false);
                this.getView().close();
                break;
            case "b_submit":
                // Submit only returns true when the grid has at least one row; with an empty grid
                // the click does nothing and shows no message.
                if (this.getModel().getEntryRowCount("entryentity") > 0) {
                    this.getView().returnDataToParent(true);
                    this.getView().close();
                }
        }
    }

    private void addAsset() {
        IDataModel model = this.getModel();
        // Builds a list whose first element is the marker "add_asset" followed by the current
        // asset names, e.g. ["add_asset", "A", "B"]; the picker's journalizing checks element 0
        // for this marker, replaces the contents with its selection and returns the list straight
        // back.
        List<Object> assetList = new ArrayList<>(arrayListSize);
        int row = model.getEntryRowCount("entryentity");
        assetList.add("add_asset");
        for (int i = 0; i < row; i++) {
            assetList.add(model.getValue("asset_name", i));
        }
        // 打开资产列表查询页
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fa_assetapply_mob");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // The action id matches the check in closedCallBack, which routes the returned names to
        // showAddAsset.
        parameter.setCloseCallBack(new CloseCallBack(this, "fa_assetapply_mob"));
        parameter.setCustomParam("add_asset", assetList);
        this.getView().showForm(parameter);
    }


    /**
     * Runs setUserInfo before setEntryEntity, so the applicant fields are set before the grid is
     * filled.
     */
    private void initPage() {
        //打开该页面时，根据当前用户代入用户信息；
        this.setUserInfo();
        //添加资产项目
        this.setEntryEntity();
    }


    private void setEntryEntity() {
        List<?> assetNames = (List<?>) this.getView().getFormShowParameter().getCustomParam("assetList");
        // Without an "assetList" parameter the grid and the count label are left unchanged.
        if (assetNames == null) {
            return;
        }
        Label label = this.getControl("entery_num");
        System.err.println(assetNames.size());

        // The label is set even for an empty list, in which case it shows "0" and the grid is left
        // as it is.
        label.setText(String.valueOf(assetNames.size()));
        if (assetNames.size() == 0) {
            return;
        }
        // Removes row 0 before creating one row per name, so the names are written at indices 0 to
        // n-1 in list order.
        this.getModel().deleteEntryRow("entryentity", 0);
        IDataModel dataModel = this.getModel();
        dataModel.batchCreateNewEntryRow("entryentity", assetNames.size());
        for (int i = 0; i < assetNames.size(); i++) {
            dataModel.setValue("asset_name", assetNames.get(i), i);
        }
    }


    private void setUserInfo() {
        // Sets the applicant by the current user's id and reads it back as an object, so its
        // fields are available for the following lookups.
        this.getModel().setValue("applyuser", ContextUtil.getUserId());
        DynamicObject user = (DynamicObject) this.getModel().getValue("applyuser");
        DynamicObject dep = FaUserUtil.getFirstDeptment(user);
        // Without a main department an error is shown and the method stops, leaving department,
        // company, asset unit, picture and name unset.
        if (dep == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先设置主职部门。", "AssetApplyConfirmFormPlugin_2", "fi-fa-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue("department", dep);
        long deptId = dep.getLong("id");
        Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        if (depParent == null || depParent.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行资产申请。", "AssetApplyConfirmFormPlugin_0", "fi-fa-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue("org", depParent.get("id"));

        List<Long> assetUnitIds = FaUserUtil.getAssetUnitForAssetApply(deptId);
        // Unlike the picker listener, this path clears "assetorg" when the department has no asset
        // unit.
        if (!assetUnitIds.isEmpty()){
            this.getModel().setValue("assetorg",assetUnitIds.get(0));
        }else {
            this.getModel().setValue("assetorg",null);
        }

        //申请人头像与姓名
        Image userImage = this.getControl("user_image");
        // The applicant's picture comes from the user's "picturefield" value.
        userImage.setUrl(user.getString("picturefield"));

        DynamicObject dataEntity = this.getModel().getDataEntity();
        Label userName = this.getControl("lab_applier");
        userName.setText(dataEntity.getDynamicObject("applyuser").getString("name"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("fa_assetapply_mob".equals(actionId)) {
            // The picker returns a list of selected asset names, which may be null if the picker
            // closed without returning data.
            List<Object> returnData = (List<Object>) closedCallBackEvent.getReturnData();
            showAddAsset(returnData);
        }
    }

    private void showAddAsset(List<Object> returnedAssets) {
        IDataModel model = this.getModel();
        // A null list returns before the count label is refreshed; an empty list skips the merge
        // but still refreshes it.
        if (returnedAssets == null) return;
        if (!returnedAssets.isEmpty()) {
            int row = model.getEntryRowCount("entryentity");
            for (int j = 0; j < row; j++) {
                // For each existing row, every returned name equal to that row's asset name adds
                // one to the row's quantity and is removed from the list, so only names not yet in
                // the grid remain. E.g. grid A(1), B(2) with returned [B, C] gives B(3), and C is
                // left to be added.
                for (Iterator<Object> iterator = returnedAssets.iterator(); iterator.hasNext(); ) {
                    Object next = iterator.next();
                    if (next.equals(model.getValue("asset_name", j))) {
                        model.setValue("number", (Integer) model.getValue("number", j) + 1, j);
                        iterator.remove();
                    }
                }
            }
            // Each remaining name becomes a new row with only the asset name set.
            for (int i = 0; i < returnedAssets.size(); i++) {
                int createrow = model.createNewEntryRow("entryentity");
                model.setValue("asset_name", returnedAssets.get(i), createrow);
            }
        }
        Label label = this.getControl("entery_num");
        label.setText(String.valueOf(model.getEntryRowCount("entryentity")));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            // 申请部门变化时，设置资产使用单位
            case "department":
                // On a department change, "assetorg" becomes the first asset unit for that
                // department, or null when there is none or the department was cleared.
                Object department = this.getModel().getValue("department");
                if (department != null){
                    Long departmentId = ((DynamicObject)department).getLong("id");
                    List<Long> assetUnitIds = FaUserUtil.getAssetUnitForAssetApply(departmentId);
                    if (!assetUnitIds.isEmpty()){
                        this.getModel().setValue("assetorg",assetUnitIds.get(0));
                    }else {
                        this.getModel().setValue("assetorg",null);
                    }
                }else {
                    this.getModel().setValue("assetorg",null);
                }

                break;
        }
    }
}
