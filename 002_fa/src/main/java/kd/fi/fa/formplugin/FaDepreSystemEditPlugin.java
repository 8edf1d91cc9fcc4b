/*
 * Drives the depreciation-system bill form and its asset-policy entry grid. When the form loads,
 * it records whether the system is referenced and locks the header and grid when the use org
 * differs from the create org. It also sets each row's editable fields from the row's depreciation
 * method and caches a parameter flag that the depreciation-method picker reads later.
 * propertyChanged handles row edits: on saved bills it reverts edits to policies whose category
 * cards already use, and in every mode it clears or locks dependent fields by method type and the
 * no-depreciation flag. beforeDeleteRow applies the same card check to deletions, and
 * initImportData applies the same clean-up to imported rows.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.DepreEffectEnum;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.TypeConverUtil;

public class FaDepreSystemEditPlugin extends AbstractFormPlugin implements IBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 如果有初始化向导传入的组织，将其设置至创建组织与使用组织中
        Object initGuideOrgId = this.getView().getFormShowParameter().getCustomParam("initGuide.orgId");
        // Both orgs get the same value, so afterBindData finds them equal and leaves the base-info
        // and policy sections editable.
        if (initGuideOrgId != null) {
            this.getModel().setValue("createorg", initGuideOrgId);
            this.getModel().setValue("useorg", initGuideOrgId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        IDataModel model = this.getModel();
        BasedataEdit bde = this.getControl("assetcat");
        // The category list hides categories already used on other rows and shows only categories
        // available to the create org, read when the list opens. When no row has a category yet,
        // this listener sets no filter at all.
        bde.addBeforeF7SelectListener(click -> {
            // The create org is read each time the list opens, so a later org change is respected.
            Long createOrgId = (Long) model.getValue("createorg_id");
            ArrayList<Object> ffList = new ArrayList<>();
            DynamicObjectCollection dync = model.getEntryEntity("assetpolicy_entry");
            for (DynamicObject item : dync) {
                DynamicObject filterParam = item.getDynamicObject("assetcat");
                if (filterParam != null) {
                    // Ids are collected as strings and converted to Long below, because the
                    // QFilter compares against numeric ids.
                    ffList.add(filterParam.getString("id"));
                }
            }
            if (!ffList.isEmpty()) {
                ArrayList<Long> ffLists = new ArrayList<>();
                ffList.forEach(r -> ffLists.add(TypeConverUtil.ObjToLong(r)));
                QFilter f = new QFilter("id", "not in", ffLists);
                // The org filter is added only alongside the not-in filter, so it applies only
                // once at least one row already has a category.
                QFilter createOrgF = BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", createOrgId);
                List<QFilter> filters = new ArrayList<>();
                filters.add(f);
                filters.add(createOrgF);
                ListShowParameter showParam = (ListShowParameter) click.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                filterParam.setQFilters(filters);
            }
        });

        BasedataEdit bd_depremethod = this.getControl("depremethod");
        bd_depremethod.addBeforeF7SelectListener(click -> {
            // The value is written in afterBindData as "1" when the parameter is on and "0"
            // otherwise, so this picker relies on afterBindData having run first.
            String noLeaseCardWithDayDepreStr = getPageCache().get("NO_LEASE_CARD_WITH_DAY_DEPRE");
            // With the parameter off, methods of type "51" are hidden from the list; with it on,
            // the list is left unfiltered.
            if (noLeaseCardWithDayDepreStr.equals("0")) {
            ListShowParameter showParam = (ListShowParameter) click.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("type", "!=", "51"));
            filterParam.setQFilters(filters);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // 判断是否已被引用；
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {

            // New bills skip this check, since an unsaved id cannot be referenced yet.
            BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
            boolean referenced = checker.isRefrenced(
                    (BasedataEntityType) EntityMetadataCache.getDataEntityType("fa_depresystem"),
                    model.getValue("id"));
            // Writing the field here would mark the bill as changed, so setFieldsChanged clears
            // that flag right after.
            model.setValue("referenced", referenced);
        }

        // 已被引用的属性不能因为参数加载的原因将其修改为true;
        this.setFieldsChanged();

        // 使用组织与创建组织不同时，不可编辑
        long useorg = (Long)model.getValue("useorg_id");
        long createorg = (Long)model.getValue("createorg_id");
        // The two ids are unboxed to primitive longs, so they are compared by value rather than by
        // reference.
        if(useorg != createorg) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "fs_baseinfo" });
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "flex_assetpolicy" });
        }

        DynamicObjectCollection assetPolicyEntry = (DynamicObjectCollection) model.getValue("assetpolicy_entry");
        //设置工作量单位的可编辑性
        this.setEnableWorkLoadUnit(assetPolicyEntry);
        String noLeaseCardWithDayDepreStr="0";
        //判断启用参数非租赁资产卡片才可以选择日折旧
        Boolean noLeaseCardWithDayDepre = FaBillParamUtils.getBooleanValue(null, null, null, "NO_LEASE_CARD_WITH_DAY_DEPRE");
        if(noLeaseCardWithDayDepre){
            noLeaseCardWithDayDepreStr="1";
        }
        // Cached as a string because the page cache holds strings; the depremethod picker listener
        // compares it with "0".
        this.getPageCache().put("NO_LEASE_CARD_WITH_DAY_DEPRE",noLeaseCardWithDayDepreStr);
        //设置租赁资产折旧相关字段只读
        setEnable4DepreMethod(assetPolicyEntry);

    }

    /**
     * Enables the workload-unit cell of row i only when that row's method has type "5"; rows with
     * no method, or another type, get it disabled. A null row ends the loop, and the rows after it
     * keep their current state.
     */
    public void setEnableWorkLoadUnit(DynamicObjectCollection assetPolicyEntry) {
        if (assetPolicyEntry.isEmpty()) {
            return;
        }
        for (int i = 0; i < assetPolicyEntry.size(); ++i) {
            DynamicObject entry = assetPolicyEntry.get(i);
            if (Objects.isNull(entry)) {
                return;
            }
            DynamicObject depreMethodDynObj = entry.getDynamicObject("depremethod");
            if (Objects.nonNull(depreMethodDynObj) && "5".equals(depreMethodDynObj.getString("type"))) {
                getView().setEnable(Boolean.TRUE, i, new String[]{"workloadunit"});
            } else {
                getView().setEnable(Boolean.FALSE, i, new String[]{"workloadunit"});
            }
        }
    }

    /**
     * Mirrors the workload-unit logic for method type "51": those rows have depretime and
     * depreeffect locked, and every other row has both unlocked. This matches the locking that
     * propertyChanged applies when a method is picked.
     */
    private void setEnable4DepreMethod(DynamicObjectCollection assetPolicyEntry) {
        if (assetPolicyEntry.isEmpty()) {
            return;
        }
        for (int i = 0; i < assetPolicyEntry.size(); ++i) {
            DynamicObject entry = assetPolicyEntry.get(i);
            if (Objects.isNull(entry)) {
                return;
            }
            DynamicObject depreMethodDynObj = entry.getDynamicObject("depremethod");
            if (Objects.nonNull(depreMethodDynObj) && "51".equals(depreMethodDynObj.getString("type"))) {
                getView().setEnable(Boolean.FALSE, i, new String[]{"depretime"});
                getView().setEnable(Boolean.FALSE, i, new String[]{"depreeffect"});
            } else {
                getView().setEnable(Boolean.TRUE, i, new String[]{"depretime"});
                getView().setEnable(Boolean.TRUE, i, new String[]{"depreeffect"});
            }
        }
    }

    /**
     * Looks up the ordinal of the "referenced" property and clears only that bit in the entity's
     * biz-changed state. Other fields keep their dirty flags, and the flag set by the load-time
     * write in afterBindData is undone.
     */
    private void setFieldsChanged() {
        MainEntityType entityType = this.getModel().getDataEntityType();
        DynamicProperty referencedProp = entityType.getProperty("referenced");
        DataEntityState entityState = this.getModel().getDataEntity().getDataEntityState();
        entityState.setBizChanged(referencedProp.getOrdinal(), false);
    }

    /**
     * Loads the saved bill from the database and returns the category ids of its stored rows, not
     * the rows currently being edited. New bills return an empty set, so the card checks in
     * propertyChanged and beforeDeleteRow find nothing to protect.
     */
    private Set<Object> getOldAssetCatIds() {
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            IDataModel model = this.getModel();
            Object id = model.getValue("id");
            DynamicObject depreSystem = BusinessDataServiceHelper.loadSingle(id, "fa_depresystem");
            DynamicObjectCollection assetPolicies = depreSystem.getDynamicObjectCollection("assetpolicy_entry");
            return assetPolicies.stream().map(v -> v.get("assetcat_id")).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * 初始化导入数据时处理折旧政策分录
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        //获取数据源数据
        e.getSourceDataList().stream().forEach(map -> {
            // Import rows without a policy entry are passed through unchanged.
            if (map.containsKey("assetpolicy_entry")) {
                JSONArray array = (JSONArray) map.get("assetpolicy_entry");
                array.stream().forEach(o -> {
                    JSONObject object = (JSONObject) o;
                    //如果勾选了不折旧
                    if (object.containsKey("nodepre") && (boolean)object.getBoolean("nodepre")) {
                        //折旧方法保存为空
                        object.put("depremethod", null);
                        object.put("depretime", null);
                        object.put("depreeffect", null);
                        object.put("workloadunit", null);
                    }
                    //获取工作量单位值，如果为空，保存为空
                    Object obj = object.get("workloadunit");
                    if (Objects.isNull(obj)) {
                        // Puts the key explicitly with a null value, so a missing workload unit is
                        // stored as empty.
                        object.put("workloadunit", null);
                    }
                    BigDecimal expectUseBigDecimal = object.getBigDecimal("expectuse");
                    if (Objects.nonNull(expectUseBigDecimal)) {
                        // Truncates toward zero into useyear, then copies useyear back into
                        // expectuse below; for example, expectuse 7.9 leaves both at 7. If only
                        // useyear is given, expectuse takes its value.
                        BigDecimal useYear = expectUseBigDecimal.setScale(0, RoundingMode.DOWN);
                        object.put("useyear", useYear);
                    }
                    BigDecimal useYearBigDecimal = object.getBigDecimal("useyear");
                    if (Objects.nonNull(useYearBigDecimal)) {
                        object.put("expectuse", useYearBigDecimal);
                    }
                });

            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 回写旧值期间不再处理值变化
        if(this.getPageCache().get("canceling") != null) return;
        super.beforePropertyChanged(e);
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first changed row is handled; rowIndex drives every row-level read and write
        // below.
        int rowIndex = changeSet[0].getRowIndex();
        IDataModel model = this.getModel();
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // The property name is tested with contains against the comma-joined list, so a name
            // that is a substring of it also passes.
            if (Fa.join(",", new String[] { "assetcat", "depreeffect", "depretime", "decpolicy", "nodepre",
                    "workloadunit", "depremethod" }).contains(prop)) {
                DynamicObject entry = changeSet[0].getDataEntity();
                Object catid = entry.get("assetcat_id");
                if ("assetcat".equals(prop)) {
                    // A category set on a row that had none has no old category to protect; the
                    // return also skips the no-depreciation and method handling further down.
                    if (changeSet[0].getOldValue() == null) {
                        return;
                    }
                    // For category edits, the card check is made against the category being
                    // replaced rather than the new one.
                    catid = ((DynamicObject) changeSet[0].getOldValue()).getPkValue();
                }
                // Only categories stored in the saved bill are checked; categories added in this
                // session have no cards tied to this system yet.
                boolean isCheck = this.getOldAssetCatIds().contains(catid);
                if ("workloadunit".equals(prop)) {
                    Object depSystemId = ((DynamicObject)entry.getParent()).getPkValue();
                    // For a workload-unit edit, the check depends only on whether the stored
                    // policy for this system and category has a workload unit; this overrides the
                    // result from getOldAssetCatIds.
                    DynamicObject targetPolicy = AssetPolicyUtil.getByDepreSystemAndCat(depSystemId, catid);
                    Object dbOldValueWorkLoadUnit = targetPolicy.get("workloadunit");
                    if (Objects.nonNull(dbOldValueWorkLoadUnit)) {
                        isCheck = Boolean.TRUE;
                    } else {
                        isCheck = Boolean.FALSE;
                    }
                }
                if (isCheck) {
                    // Collects the orgs of the asset books that use this depreciation system; the
                    // card search below is limited to those orgs.
                    DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "org.id",
                            new QFilter("depresystem", "=",
                                    TypeConverUtil.ObjToLong(model.getValue("id"))).toArray());
                    Set<Object> orgIds = books.stream().map(v -> v.get("org.id")).collect(Collectors.toSet());
                    Set<Long> orgIdList = new HashSet<>();
                    orgIds.forEach(r -> orgIdList.add(TypeConverUtil.ObjToLong(r)));
                    // The edit is rejected only if a real card in one of those orgs uses the
                    // category.
                    boolean exists = QueryServiceHelper.exists("fa_card_real",
                            new QFilter("assetcat", "=", catid)
                                    .and(new QFilter("org", "in", orgIdList)).toArray());
                    if (exists) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("\u8be5\u8d44\u4ea7\u7c7b\u522b\u5df2\u88ab\u5361\u7247\u5f15\u7528\uff0c\u4e0d\u53ef\u4fee\u6539\u8d44\u4ea7\u653f\u7b56\u3002",
                                        "FaDepreSystemEditPlugin_0", "fi-fa-formplugin", new Object[0]));
                        // The marker makes the guard at the top ignore the propertyChanged call
                        // that setValue fires. Only non-null is checked, so any value works. It is
                        // removed right after the revert.
                        this.getPageCache().put("canceling", "balabala balabala");
                        model.setValue(prop, changeSet[0].getOldValue(), rowIndex);
                        this.getPageCache().remove("canceling");
                        // Returns so that the reverted value does not go through the clean-up
                        // blocks below.
                        return;
                    }
                }
            }
        }else {
            // On new bills there is no card check; a category change only reapplies the
            // workload-unit rule for the row's current method.
            if("assetcat".equalsIgnoreCase(prop)){
                Object value = model.getValue("depremethod",rowIndex);
                if (Objects.nonNull(value)) {
                    DynamicObject depreMethodDynObj = (DynamicObject) value;
                    if ("5".equals(depreMethodDynObj.getString("type"))) {
                        getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"workloadunit"});
                    } else {
                        model.setValue("workloadunit", null, rowIndex);
                        getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"workloadunit"});
                    }
                }
            }
            if("workloadunit".equalsIgnoreCase(prop)){
                Object value = model.getValue("depremethod",rowIndex);
                if (Objects.nonNull(value)) {
                    DynamicObject depreMethodDynObj = (DynamicObject) value;
                    // A workload unit typed into a row whose method is not type "5" is cleared
                    // again and its cell locked.
                    if (!"5".equals(depreMethodDynObj.getString("type"))) {
                        model.setValue("workloadunit", null, rowIndex);
                        getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"workloadunit"});
                    }
                }
            }
        }

        if ("nodepre".equalsIgnoreCase(prop)
                || "depremethod".equalsIgnoreCase(prop)
                || "depretime".equalsIgnoreCase(prop)
                || "depreeffect".equalsIgnoreCase(prop)){
            // A change to any of these four fields rechecks the flag. While no-depreciation is
            // ticked, a newly picked method, time or effect is cleared straight away.
            boolean nodepre = (boolean) model.getValue("nodepre",rowIndex);
            //勾选“不折旧”时，清空折旧方法、折旧时间、折旧影响及工作量单位
            if (nodepre){
                model.setValue("depremethod", null, rowIndex);
                model.setValue("depretime", null, rowIndex);
                model.setValue("depreeffect", null, rowIndex);
                model.setValue("workloadunit", null, rowIndex);
            }
        }

        // Method type "5" unlocks the workload unit. Any other type clears and locks it, and
        // truncates expectuse, writing the whole number to both expectuse and useyear of the row.
        if ("depremethod".equalsIgnoreCase(prop)) {
            DynamicObject depreMethodDynObj = (DynamicObject) model.getValue("depremethod",rowIndex);
            if (Objects.nonNull(depreMethodDynObj)) {
                if ("5".equals(depreMethodDynObj.getString("type"))) {
                    getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"workloadunit"});
                } else {
                    model.setValue("workloadunit", null, rowIndex);
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"workloadunit"});
                    BigDecimal expectUse = (BigDecimal) model.getValue("expectuse");
                    if (Objects.nonNull(expectUse)) {
                        expectUse = expectUse.setScale(0, 1);
                        model.setValue("expectuse", expectUse, rowIndex);
                        model.setValue("useyear", expectUse, rowIndex);
                    }
                }
                // Type "51" forces both fields to NEW_AND_CLEAR and locks them. Picking another
                // type afterwards clears any NEW_AND_CLEAR value left behind and unlocks the
                // fields, so the user has to choose again.
                if ("51".equals(depreMethodDynObj.getString("type"))) {
                    model.setValue("depretime", DepreTimeEnum.NEW_AND_CLEAR.name(), rowIndex);
                    model.setValue("depreeffect", DepreEffectEnum.NEW_AND_CLEAR.name(), rowIndex);
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"depretime"});
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"depreeffect"});
                } else {
                    String depreTime = (String) model.getValue("depretime", rowIndex);
                    if (depreTime != null && depreTime.equals(DepreTimeEnum.NEW_AND_CLEAR.name())) {
                        model.setValue("depretime", null, rowIndex);
                    }
                    String depreEffect = (String) model.getValue("depreeffect", rowIndex);
                    if (depreEffect != null && depreEffect.equals(DepreEffectEnum.NEW_AND_CLEAR.name())) {
                        model.setValue("depreeffect", null, rowIndex);
                    }
                    getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"depretime"});
                    getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"depreeffect"});

                }
            }
        }

        if ("expectuse".equalsIgnoreCase(prop)) {
            Object workLoadUnit = model.getValue("workloadunit", rowIndex);
            DynamicObject depreMethodDynObj = (DynamicObject) model.getValue("depremethod", rowIndex);
            // The years path is taken when there is no workload unit or the method is not type
            // "5"; expectuse is truncated in place and copied to useyear, so 10.6 gives 10 in
            // both.
            if (Objects.isNull(workLoadUnit) || (Objects.nonNull(depreMethodDynObj) && !"5".equals(depreMethodDynObj.getString("type")))) {
                BigDecimal expectUse = (BigDecimal) model.getValue("expectuse", rowIndex);
                if (Objects.nonNull(expectUse)) {
                    expectUse = expectUse.setScale(0, RoundingMode.DOWN);
                    model.setValue("expectuse", expectUse, rowIndex);
                    model.setValue("useyear", expectUse, rowIndex);
                }
            } else {
                // Otherwise expectuse keeps its fraction and only useyear gets the truncated
                // value, so 10.6 stays 10.6 and useyear becomes 10.
                BigDecimal expectUse = (BigDecimal) model.getValue("expectuse");
                if (Objects.nonNull(expectUse)) {
                    expectUse = expectUse.setScale(0, RoundingMode.DOWN);
                    model.setValue("useyear", expectUse, rowIndex);
                }
            }
        }

    }

    /**
     * Blocks the deletion of saved rows whose stored category is used by a real card in any org
     * whose asset book uses this system. A single match cancels the whole multi-row delete.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // New bills have nothing stored, so deletion is never blocked there.
        if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) return;
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        IDataModel model = this.getModel();
        Set catIds = new HashSet(rowIndexs.length);
        for (int rowIndex : rowIndexs) {
            catIds.add(model.getValue("assetcat_id", rowIndex));
        }
        // Drops the value 0L so that rows whose category id reads as 0 are not part of the query.
        catIds.remove(0L);
        // Keeps only categories present in the saved bill, matching the rule used in
        // propertyChanged.
        catIds.retainAll(this.getOldAssetCatIds());
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "org.id",
                new QFilter("depresystem", "=",
                        TypeConverUtil.ObjToLong(this.getModel().getValue("id"))).toArray());
        Set<Object> orgIds = books.stream().map(v -> v.get("org.id")).collect(Collectors.toSet());
        Set<Long> orgIdList = new HashSet<>();
        orgIds.forEach(r -> orgIdList.add(TypeConverUtil.ObjToLong(r)));

        boolean exists = QueryServiceHelper.exists("fa_card_real",
                new QFilter("assetcat", "in", catIds)
                        .and(new QFilter("org", "in", orgIdList)).toArray());
        if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "\u9009\u4e2d\u884c\u5b58\u5728\u5df2\u88ab\u5361\u7247\u5f15\u7528\u7684\u8d44\u4ea7\u7c7b\u522b\uff0c\u4e0d\u53ef\u5220\u9664\u3002",
                    "FaDepreSystemEditPlugin_1", "fi-fa-formplugin", new Object[0]));
            // Cancelling here keeps every selected row, including rows whose categories have no
            // cards.
            e.setCancel(true);
        }
    }
}
