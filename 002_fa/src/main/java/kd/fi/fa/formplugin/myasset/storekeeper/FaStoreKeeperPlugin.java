/*
 * Drives the fa_storekeeper setting form, where the user picks, for one asset org and one role,
 * which entry fields act as dimensions. registerListener sets up the F7 pickers. The org picker
 * hides orgs already enabled for the current role, the storekeeper and manager pickers become
 * single-select, and the two department pickers are filtered by the chosen org. On new data the
 * role comes from the custom param "role". If an enabled record already exists for the same org
 * and role, a confirm either opens that record in the current form or clears the org.
 * beforeBindData fills and hides the dimension fields, and afterBindData and propertyChanged then
 * show only the selected ones.
 */
package kd.fi.fa.formplugin.myasset.storekeeper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaRealCardFieldUtil;

/**
 * 库房管理岗设置表单插件
 *
 */
public class FaStoreKeeperPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the entry whose basedata fields become the choices of the "dimension" combo.
     */
    private static final String ENTRY = "storekeeperentry";

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        OrgEdit org = this.getControl("org");
        org.setIsOnlyDisplayOrgLeaves(true);
        org.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // 查出资产组织设置表中enable为'启用',role为'当前角色'的全部数据
            QFilter qenable = new QFilter("enable", "=", "1");
            // The role is read when the picker opens, so it reflects the value afterCreateNewData
            // copied from the custom param.
            Object role = this.getModel().getValue("role");
            qenable.and("role", "=", role);
            DynamicObject[] assetOrgs = BusinessDataServiceHelper.load("fa_storekeeper", "org,enable", new QFilter[] {qenable});
            // 将全部资产组织id放在过滤器list中
            LinkedList<Object> qList = new LinkedList<>();
            for (DynamicObject assetOrg : assetOrgs) {
                qList.add(assetOrg.getDynamicObject("org").getPkValue());
            }
            // 选择列表不能显示已经选择过当前角色的资产组织,所以使用not in过滤资产组织id
            QFilter qAssetOrg = new QFilter("id", "not in", qList);
            // The not-in condition is ANDed onto the first existing list filter, so the picker's
            // filter list must already hold at least one entry or get(0) throws.
            filters.get(0).and(qAssetOrg);
        });

        // 仓管员及管理人员F7使用非多选F7
        BasedataEdit dimensionEdit = this.getControl("dimstorekeeper");
        dimensionEdit.addBeforeF7SelectListener(this);
        BasedataEdit managerEdit = this.getControl("manage_manager");
        managerEdit.addBeforeF7SelectListener(this);
        /*
            当前表单下的部门字段F7要根据选择的资产组织过滤
         */
        BasedataEdit deptF7 = this.getControl("manage_headusedept");
        // Both department pickers share one handler, which reads the org currently in the model.
        deptF7.addBeforeF7SelectListener(this::beforeDeptSelect);
        BasedataEdit mgtDeptF7 = this.getControl("manage_mgtdept");
        mgtDeptF7.addBeforeF7SelectListener(this::beforeDeptSelect);
    }

    private void beforeDeptSelect(BeforeF7SelectEvent evt) {
        DynamicObject assetUnit =  (DynamicObject)this.getModel().getValue("org");
        // The department filter is applied only when an org is chosen and checkOrgFunction with
        // "10" passes; otherwise the picker opens unfiltered. The same org is passed as both
        // arguments.
        if (assetUnit != null && OrgUnitServiceHelper.checkOrgFunction(assetUnit.getLong("id"), "10")) {
            FaF7DeptUtils.beforeDeptSelect(evt,assetUnit, assetUnit);
        }
    }

    /**
     * F7选择之前
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // This handler is registered on the storekeeper and manager fields only, and the name test
        // keeps any other caller unchanged.
        String propertyName = evt.getProperty().getName();
        // 仓管员设置成非多选
        if ("dimstorekeeper".equals(propertyName) || "manage_manager".equals(propertyName)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(false);
        }
    }

    /**
     * 新建数据之后
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // orgValue stays 0 when no org is set or the org is not a leaf, so the duplicate query
        // below then looks for org = 0.
        long orgValue = 0;
        if (this.getModel().getValue("org") != null){
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            //资产组织业务单元非末级不允许选择
            if(OrgServiceHelper.isLeaf(orgObj.getLong("id"), 9L)){
                orgValue = orgObj.getLong("id");
            }else{
                this.getModel().initValue("org", null);
            }
        }
        String role = (String) this.getView().getFormShowParameter().getCustomParam("role");
        this.getModel().setValue("role",role);
        // Resetting the changed flag keeps the programmatic role value from counting as a user
        // edit.
        this.getModel().setDataChanged(false);
        // 若当前资产组织和角色已经设置过,则提示打开原有的界面还是撤销设置.
        QFilter qFilter = new QFilter("org", "=", orgValue);
        qFilter.and("enable", "=", "1");
        qFilter.and("role","=",role);
        // This finds an enabled record for the same org and role. Only its existence matters here;
        // confirmCallBack runs the same query again to get its id.
        DynamicObject existKeeper = QueryServiceHelper.queryOne("fa_storekeeper", "id", qFilter.toArray());
        if (existKeeper != null) {
            String msg = ResManager.loadKDString("当前资产组织已有资产角色设置，是否直接修改？", "FaStoreKeeperPlugin_0", "fi-fa-formplugin", new Object[0]);
            // confirmCallBack does not check the callback id "isEdit", so it handles this
            // confirm's result directly.
            ConfirmCallBackListener listener = new ConfirmCallBackListener("isEdit", this);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, listener);
        }
    }

    /**
     * 提示框确认回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        if (result.getValue() == MessageBoxResult.Yes.getValue()){
            // This relies on the org still being set, as it was when the confirm was raised; the
            // same three conditions locate the existing record.
            Long orgValue = ((DynamicObject) this.getModel().getValue("org")) .getLong("id");
            // 获取到当前资产组织对应数据
            QFilter qFilter = new QFilter("org", "=", orgValue);
            qFilter.and("enable","=","1");
            qFilter.and("role","=", this.getView().getFormShowParameter().getCustomParam("role"));
            DynamicObject existKeeper = QueryServiceHelper.queryOne("fa_storekeeper", "id", qFilter.toArray());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(existKeeper.getLong("id"));
            parameter.setFormId("fa_storekeeper");
            // 将其它参数带入到库房管理岗设置表单
            parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            this.getView().showForm(parameter);
        }else {
            // Any result other than Yes clears the org, so the user must pick another org rather
            // than duplicate an enabled setting.
            this.getModel().setValue("org",null);
        }
    }

    /**
     * 数据绑定之后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dimension value is stored with a leading comma. For example, ",a,b," splits into
        // ["", "a", "b"], and starting at j = 1 skips the empty head.
        if (this.getModel().getValue("dimension") == null){
            return;
        }
        String dimensionValue =this.getModel().getValue("dimension").toString();
        String[] dimensions= dimensionValue.split(",");
        for (int j = 1; j <dimensions.length ; j++) {
            // The fields were hidden in beforeBindData, so only the selected ones become visible.
            this.getView().setVisible(true,new String[]{dimensions[j]});
        }
    }

    /**
     * 数据绑定之前
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Object role = this.getModel().getValue("role");
        // Role "1" builds the store-dimension combo from storekeeperentry; any other value, null
        // included, builds the manage_dimension combo instead.
        if ("1".equals(role)){
            setStoreDimensions();
        }else {
            setManageDimensions();
        }
    }

    /**
     * 维度字段值改变时,显示或隐藏字段
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Every field in the old selection is hidden first, then each field in the new selection
        // is shown, so deselected fields disappear.
        if (name.equals("dimension") && changeSet.length > 0) {
            if (changeSet[0].getOldValue() != null) {
                String oldValue = changeSet[0].getOldValue().toString();
                String[] oldFields = oldValue.split(",");
                for (String field : oldFields) {
                    this.getView().setVisible(false, new String[]{field});
                }
            }
            if (changeSet[0].getNewValue() != null) {
                String newValue =changeSet[0].getNewValue().toString();
                String[] newFields= newValue.split(",");
                // With the stored format ",a,b,c,d,e,", split keeps the leading empty segment and
                // drops the trailing one, giving 6 elements. More than 6 therefore means more than
                // 5 dimensions, which resets the selection to "" with an error.
                if (newFields.length > 6){
                    String errMsg = ResManager.loadKDString("一个资产组织最多可选择5个库房管理维度。", "FaStoreKeeperPlugin_2", "fi-fa-formplugin", new Object[0]);
                    this.getModel().setValue("dimension","");
                    this.getView().showErrorNotification(errMsg);
                }else{
                    for (String field2 : newFields){
                        this.getView().setVisible(true,new String[]{field2});
                    }
                }
            }
        }else if ("manage_dimension".equals(name) && changeSet.length > 0) {
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            if (oldValue != null) {
                String[] split = String.valueOf(oldValue).split(",");
                for (String dimension : split) {
                    // Empty segments from the leading or trailing commas are skipped, so
                    // setVisible is only called with real field names.
                    if (!dimension.isEmpty()) {
                        this.getView().setVisible(false,new String[]{dimension});
                    }
                }
            }
            if (newValue != null) {
                String[] split = String.valueOf(newValue).split(",");
                for (String dimension : split) {
                    if (!dimension.isEmpty()) {
                        this.getView().setVisible(true,new String[]{dimension});
                    }
                }
            }
        }
    }

    /**
     * 获取排除集合
     *
     * @return
     */
    private List<String> getExcludeList() {
        // Only dimstorekeeper is excluded, so the storekeeper field itself is never offered as a
        // dimension.
        List<String> excludeList = new ArrayList<>(1);
        excludeList.add("dimstorekeeper");
        return excludeList;
    }

    /**
     * 库房管理维度配置
     */
    private void setStoreDimensions() {
        // The combo choices are built from the storekeeperentry properties. The entry type is read
        // again below to prune the stored selection.
        DynamicObjectType entryentity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY).getDynamicObjectType();
        FaRealCardFieldUtil util = new FaRealCardFieldUtil();
        DataEntityPropertyCollection properties = entryentity.getProperties();
        ComboEdit comboEdit = this.getView().getControl("dimension");
        List<ComboItem> comboItems = new ArrayList<>(properties.size());
        List<String> excludeList = this.getExcludeList();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (excludeList.contains(name)){
                continue;
            }
            // Only single or multi basedata properties are considered; any other property is
            // skipped with no message.
            boolean isBaseField = property instanceof MulBasedataProp || property instanceof BasedataProp;
            LocaleString displayName = property.getDisplayName();
            String type = property.getClass().toString();
            if (isBaseField){
                // Fields that fail util.check are not offered and raise an error naming the field,
                // so the combo can end up with fewer items than there are basedata fields.
                if (util.check(name,type)){
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(displayName);
                    comboItem.setValue(name);
                    comboItems.add(comboItem);
                    // Each offered field starts hidden, and afterBindData later shows the selected
                    // ones.
                    this.getView().setVisible(false,new String[]{name});
                } else {
                    String errMsg = String.format(ResManager.loadKDString("%s字段的标识和类型与实物卡片完全一致，请修改标识。", "FaStoreKeeperPlugin_1", "fi-fa-formplugin", new Object[0]), displayName);
                    this.getView().showErrorNotification(errMsg);
                }
            }
        }
        comboEdit.setComboItems(comboItems);
        Object selected = this.getModel().getValue("dimension");
        StringBuilder sb = new StringBuilder();
        /*
            如果已选维度为空,则不进行编辑.
            否则只保留分录中仍存在的字段.
        */
        if (selected != null && !selected.equals(" ") && !selected.equals("")){
            // The stored selection is rebuilt with only the names that still exist in the entry,
            // wrapped in commas. For example, ",a,gone,b," becomes ",a,b,", and if none survive
            // the value becomes ",".
            String[] selectedArr = selected.toString().split(",");
            for (String item : selectedArr) {
                if (entryentity.getProperties().containsKey(item)){
                    sb.append(",").append(item);
                }
            }
            sb.append(",");
            this.getModel().setValue("dimension", sb.toString());
            // The rewrite of the stored value is not counted as a user change.
            this.getModel().setDataChanged(false);
        }
    }

    private void setManageDimensions() {
        // Same idea for role "2": the combo choices come from the field map of manager_entry.
        DynamicObjectType manageEntryType = this.getModel().getEntryEntity("manager_entry").getDynamicObjectType();
        Map<String, IDataEntityProperty> fields = ((EntryType) manageEntryType).getFields();
        List<ComboItem> comboItems = new ArrayList<>(3);
        // String.valueOf turns a null value into "null", so the contains test below always has a
        // string to work on.
        String manageDimension = String.valueOf(this.getModel().getValue("manage_dimension"));
        for (Map.Entry<String, IDataEntityProperty> mapEntry : fields.entrySet()) {
            IDataEntityProperty property = mapEntry.getValue();
            String name = mapEntry.getKey();
            List<String> standardFields = new ArrayList<>(3);
            standardFields.add("manage_assetcat");
            standardFields.add("manage_headusedept");
            standardFields.add("manage_mgtdept");
            List<String> excludeFields = new ArrayList<>(3);
            excludeFields.add("id");
            excludeFields.add("seq");
            excludeFields.add("manage_manager");
            // A field is offered if it is not multi-basedata or is one of the three standard
            // fields, and it is not id, seq or manage_manager.
            if ((!(property instanceof MulBasedataProp) || standardFields.contains(name)) && !excludeFields.contains(name)){
                ComboItem item = new ComboItem();
                item.setCaption(property.getDisplayName());
                item.setValue(name);
                comboItems.add(item);
                // An offered field stays visible only if its name appears somewhere in the stored
                // manage_dimension string.
                if (!manageDimension.contains(name)){
                    this.getView().setVisible(false,new String[]{name});
                }
            }
        }
        ComboEdit manageDimensions = this.getControl("manage_dimension");
        // The combo is filled only if the control exists on this form.
        if (manageDimensions != null){
            manageDimensions.setComboItems(comboItems);
        }
    }
}
