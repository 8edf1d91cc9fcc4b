/*
 * Drives the asset book edit form: it narrows the organization and start-period pickers, copies
 * linked values as fields change, and locks or unlocks fields depending on existing cards and on a
 * per-organization lease-initialization mutex. When the book's depreciation use is flagged
 * default, requireMutexBatch takes that lock, records the organization id in the page cache under
 * this class name and fills fields from the organization's lease initialization record.
 * pageRelease frees the cached lock when the page closes. setBookName derives name, number and the
 * main-book flag from organization and depreciation use. The import hooks resolve and check each
 * row's reference numbers before import and fill defaults after it.
 */
package kd.fi.fa.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaBillImportOrgCheckUtil;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * 账簿编辑界面插件
 */
public class FaAssetBookEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        // The model is captured for the picker lambda below, which reads it only when the picker
        // opens, so it sees the values current at that moment.
        IDataModel model = this.getModel();
        this.addItemClickListeners("tbmain");
        //按权限过滤可选组织
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(evt -> FaFormPermissionUtil.beforeOrgSelect_newPermissionLeafOrgV2(getView(), evt, "fa_assetbook", "10"));

        BasedataEdit period = this.getControl("startperiod");
        // Each time the start period picker opens, its list filters are extended so only periods
        // of the book's current period type that are not adjustment periods can be chosen.
        period.addBeforeF7SelectListener(e1 -> {
            long periodType = (long) (model.getValue("periodtype_id"));
            QFilter typeF = new QFilter("periodtype", QCP.equals, periodType);
            QFilter adjustFilter = new QFilter("isadjustperiod", QCP.equals, false);
            ListShowParameter showPar = (ListShowParameter) e1.getFormShowParameter();
            List<QFilter> qFilters = showPar.getListFilterParameter().getQFilters();
            qFilters.add(typeF);
            qFilters.add(adjustFilter);
            // For a book whose depreciation use is flagged default, the choice is further capped
            // by the organization's lease initialization record: only periods whose id is less
            // than or equal to its startperiod id stay visible, e.g. with a stored startperiod id
            // of 500, a period with id 501 is hidden.
            boolean isDefault = model.getDataEntity().getBoolean(Fa.dot("depreuse", "default"));
            if (isDefault) {
                Long orgId = (Long) model.getValue(Fa.id("org"));
                DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "startperiod", new QFilter[]{
                        new QFilter("org", QCP.equals, orgId)
                });

                // With no lease initialization record for the organization, only the type and
                // adjustment filters apply.
                if (leaseInit != null) {
                    qFilters.add(new QFilter("id", QCP.less_equals, leaseInit.getLong("startperiod")));
                }
            }

        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel dataModel = getModel();
        // The status is set to B only when the data entity type's string form is exactly
        // fa_assetbook.
        if ("fa_assetbook".equals(dataModel.getDataEntityType().toString())) {
            dataModel.setValue("status", BillStatus.B.toString());
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // When the form is opened with the custom parameter initGuide.orgId, the organization is
        // preset from it, the depreciation use is set to the fa_depreuse record numbered "01", and
        // name, number and main-book flag are derived at once.
        Object initGuideOrgId = formShowParameter.getCustomParam("initGuide.orgId");
        if (initGuideOrgId != null) {
            dataModel.setValue("org", initGuideOrgId);
            dataModel.setValue("depreuse", QueryServiceHelper.queryOne("fa_depreuse", "id", new QFilter("number", QCP.equals, "01").toArray()).get("id"));
            setBookName(dataModel);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataModel model = getModel();
        String property = e.getProperty().getName();
        // The new start period is copied into the current period, so a book's current period
        // begins at its start period.
        if ("startperiod".equalsIgnoreCase(property)) {

            Object enablePeriod = e.getChangeSet()[0].getNewValue();

            model.setValue("curperiod", enablePeriod);

        } else if ("depreuse".equals(property)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Fields are re-enabled first so a lock left by requireMutexBatch or by an earlier
                // tax use does not persist after switching to another use.
                this.setEnable(true);
                DynamicObject depreuse = (DynamicObject) newValue;
                boolean taxdepre = depreuse.getBoolean("taxdepre");
                // For a tax depreciation use, periodtype is locked and copied from the
                // organization's main book (ismainbook true); if there is none, a tip is shown and
                // periodtype stays locked with its current value.
                if (taxdepre) {
                    Object orgId = model.getValue(Fa.id("org"));
                    this.getView().setEnable(Boolean.valueOf(false), "periodtype");
                    DynamicObject mainBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", new QFilter[]{
                            new QFilter("org", QCP.equals, orgId),
                            new QFilter("ismainbook", QCP.equals, true)
                    });
                    if (mainBook != null) {
                        model.setValue("periodtype", mainBook.get("periodtype"));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8bbe\u7f6e\u4e3b\u8d26\u7c3f\u3002", "FaAssetBookEditPlugin_8", "fi-fa-formplugin",
                                new Object[0]));
                    }
                }
            }
            // Runs on every depreciation use change, including a change to null, so a lock held
            // for the previous value is released before a new one is considered.
            this.requireMutexBatch();
        } else if ("org".equals(property)) {
            // A new organization needs its own lock check, so fields are re-enabled and the mutex
            // step is run again for it.
            this.setEnable(true);
            this.requireMutexBatch();
        } else if("depresystem".equals(property)){
            // A different depreciation system invalidates the chosen periods, so both are cleared
            // before currency data is copied from the system.
            model.setValue("startperiod", null);
            model.setValue("curperiod", null);
            Object depreSystem = model.getValue("depresystem");
            if(Objects.nonNull(depreSystem)){
                Long depresystem = ((DynamicObject) depreSystem).getLong("id");
                String fileds = "basecurrency,exchangetable,periodtype";
                QFilter qFilter = new QFilter("id", QCP.in, depresystem );
                DynamicObject dyo = QueryServiceHelper.queryOne("fa_depresystem", fileds, new QFilter[]{qFilter});
                // A zero id means the system has no value for that field, so the book's current
                // value is kept.
                if(dyo.getLong("basecurrency") != 0){
                    model.setValue("basecurrency", dyo.getLong("basecurrency"));

                }
                if(dyo.getLong("exchangetable") != 0){
                    model.setValue("exchangetable", dyo.getLong("exchangetable"));
                }
            }

        } else if("periodtype".equalsIgnoreCase(property)){
            // The chosen start period may belong to the old period type, so it is cleared.
            model.setValue("startperiod", null);
        }
    }

    /**
     * Releases any lock recorded in the page cache, then, only for a default use, tries to lock
     * the organization under the leaseInit2AssetBook/add key. An empty result means the lock was
     * not obtained: a message is shown, the fields are disabled, and the method returns without
     * caching an id or calling setBookName. A null depreciation use returns right after the
     * release.
     */
    private void requireMutexBatch() {
        String cachedOrgId = this.getPageCache().get(this.getClass().getName());
        if (cachedOrgId != null) {
            FaMutexRequireUtil.batchRelease("fa_assetbook", Collections.singletonList(Long.parseLong(cachedOrgId)), "leaseInit2AssetBook", "add");
        }

        DynamicObject assetBook = this.getModel().getDataEntity();
        DynamicObject depreUse = assetBook.getDynamicObject("depreuse");
        if (depreUse == null) {
            return;
        }

        boolean isDefault = depreUse.getBoolean("default");
        if (isDefault) {
            Long orgId = assetBook.getLong(Fa.id("org"));
            Set<Long> lockIds = FaMutexRequireUtil.requireMutexBatch("fa_assetbook", Collections.singletonList(orgId), "leaseInit2AssetBook", "add");
            if (lockIds.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6b63\u5728\u7f16\u8f91\u79df\u8d41\u521d\u59cb\u5316\uff0c\u6682\u65f6\u4e0d\u80fd\u7f16\u8f91\u8be5\u7ec4\u7ec7\u7684\u4e3b\u8d26\u7c3f\u4fe1\u606f\u3002", "FaAssetBookEditPlugin_0", "fi-fa-formplugin",
                        new Object[0]));
                this.setEnable(false);
                return;
            }

            // The cache key is the class name, so one organization id per page is tracked and a
            // new lock overwrites the previous entry.
            this.getPageCache().put(this.getClass().getName(), orgId.toString());
            String field =    Fa.comma("depresystem", "basecurrency", "exchangetable", "periodtype", "curperiod"  );
            DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", field,
                    new QFilter[]{
                            new QFilter("org", QCP.equals, orgId)
                    });

            if (leaseInit != null) {
                IDataModel model = this.getModel();
                // startperiod is written after depresystem and periodtype because the
                // propertyChanged branches for those two fields clear startperiod; writing it last
                // keeps the copied value if those changes reach that handler.
                model.setValue("depresystem", leaseInit.getLong("depresystem"));
                model.setValue("basecurrency", leaseInit.getLong("basecurrency"));
                model.setValue("exchangetable", leaseInit.getLong("exchangetable"));
                model.setValue("periodtype", leaseInit.getLong("periodtype"));
                // The record's current period becomes the book's start period.
                model.setValue("startperiod", leaseInit.getLong("curperiod"));
                // All seven fields are locked to the lease initialization values, then
                // startperiod, name and number are reopened for the user.
                this.setEnable(false);
                IFormView view = this.getView();
                view.setEnable(Boolean.valueOf(true), new String[]{"startperiod"});
                view.setEnable(Boolean.valueOf(true), new String[]{"name"});
                view.setEnable(Boolean.valueOf(true), new String[]{"number"});
            }
        }

        // Reached for non-default uses and for default uses whose lock was obtained.
        this.setBookName(this.getModel());
    }

    /**
     * Toggles the seven dependent book fields as one group; org and depreuse are not in the group,
     * so they stay editable and the user can still change the choices that drive the lock.
     */
    private void setEnable(boolean canEditor) {
        IFormView view = this.getView();
        view.setEnable(Boolean.valueOf(canEditor), new String[]{"depresystem"});
        view.setEnable(Boolean.valueOf(canEditor), new String[]{"basecurrency"});
        view.setEnable(Boolean.valueOf(canEditor), new String[]{"exchangetable"});
        view.setEnable(Boolean.valueOf(canEditor), new String[]{"periodtype"});
        view.setEnable(Boolean.valueOf(canEditor), new String[]{"startperiod"});
        view.setEnable(Boolean.valueOf(canEditor), new String[]{"number"});
        view.setEnable(Boolean.valueOf(canEditor), new String[]{"name"});
    }

    /**
     * Frees the lock recorded by requireMutexBatch when the page is released, so the
     * organization's lease initialization lock is not kept after the form closes.
     */
    public void pageRelease(java.util.EventObject e) {
        String cachedOrgId = this.getPageCache().get(this.getClass().getName());
        if (cachedOrgId != null) {
            FaMutexRequireUtil.batchRelease("fa_assetbook", Collections.singletonList(Long.parseLong(cachedOrgId)), "leaseInit2AssetBook", "add");
        }
    }

    /**
     * 根据组织和用途自动设置名称和编码
     */
    public void setBookName(IDataModel model) {
        // Name and number are concatenations, e.g. organization number 1001 with depreciation use
        // number 01 gives 100101; if either is missing both are cleared.
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
        if (org != null && depreuse != null) {
            model.setValue("name", org.getString("name") + depreuse.getString("name"));
            model.setValue("number", org.getString("number") + depreuse.getString("number"));
        } else {
            model.setValue("name", null);
            model.setValue("number", null);
        }

        // The main-book flag follows the use's default flag and is left unchanged when no use is
        // chosen.
        if (depreuse != null) {
            model.setValue("ismainbook", depreuse.getBoolean("default"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();
        // For a new book, an organization outside the user's permitted leaf organizations is
        // replaced by the first permitted one, e.g. permitted ids [7, 9] with current org 3 gives
        // 7; an empty list leaves it unchanged.
        long org = (long)model.getValue("org_id");
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()){
            List<Long> orgIds = FaPermissionUtils.getPermissionLeafOrgIdsV2(this.getView().getPageId(), "fa_assetbook", "47156aff000000ac", "10");
            if (!orgIds.contains(org) && orgIds.size() > 0) {
                model.setValue("org", orgIds.get(0));
                return;
            }
        }
        // When editing, existing financial cards for this organization and use, or lease real
        // cards for a main book, lock the identifying and accounting fields so stored cards keep
        // matching their book.
        if(OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()){
            long depreuse = (long)model.getValue("depreuse_id");
            boolean existsFinCard = FaUtils.existsFincardByOrgAndDepreuse(org, depreuse);
            boolean mainBook = (boolean) model.getValue("ismainbook");
            boolean leaseRealCard = false;
            if(mainBook){
                 leaseRealCard = FaUtils.existsLeaseRealCard(org);
            }
            if (existsFinCard || leaseRealCard) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"depreuse"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"depresystem"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"startperiod"});

                this.getView().setEnable(Boolean.FALSE, new String[]{"basecurrency"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"exchangetable"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"periodtype"});
            } else {
                // Otherwise, if the organization already has a non-main tax-depreciation book,
                // periodtype is locked, because such books take their period type from the main
                // book when their use is chosen.
                Object orgId = getModel().getValue(Fa.id("org"));
                boolean existsTaxBook = QueryServiceHelper.exists("fa_assetbook",
                        new QFilter[]{
                                new QFilter("org", QCP.equals, orgId),
                                new QFilter("ismainbook", QCP.equals, false),
                                new QFilter(Fa.dot("depreuse", "taxdepre"), QCP.equals, true)
                        });
                if(existsTaxBook){
                    this.getView().setEnable(Boolean.FALSE, new String[]{"periodtype"});

                }
            }
        }

    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Checks organization permission on the rows, then collects the period type, organization,
        // depreciation use and start period numbers of all rows so each is looked up in one bulk
        // query instead of per row.
        super.initImportData(e);
        List<Map<String, Object>> data = e.getSourceDataList();
        FaBillImportOrgCheckUtil.checkOrgPermission(this.getView().getPageId(), e, "fa_assetbook", "org", "10");
        Set<String> queryPeriodTypeNums = new HashSet(10);
        Set<String> queryOrgNums = new HashSet(data.size());
        Set<String> queryDepreNums = new HashSet(10);
        Set<String> periodNums = new HashSet(data.size());
        for (Map<String, Object> map : data) {
            // Every row is expected to carry periodtype, org, depreuse and startperiod maps with a
            // number entry.
            Map<String, String> pt = (Map<String, String>) map.get("periodtype");
            String number = pt.get("number");
            queryPeriodTypeNums.add(number);
            Map<String, String> org = (Map<String, String>) map.get("org");
            String orgnum = org.get("number");
            queryOrgNums.add(orgnum);
            Map<String, String> depreUse = (Map<String, String>) map.get("depreuse");
            String depreUseNum = depreUse.get("number");
            queryDepreNums.add(depreUseNum);
            Map<String, String> sp = (Map<String, String>) map.get("startperiod");
            periodNums.add(sp.get("number"));
        }
        DynamicObjectCollection periodTypeArray = QueryServiceHelper.query("bd_period_type", "id,number", new QFilter[]{new QFilter("number", QCP.in, queryPeriodTypeNums)});
        Map<String, DynamicObject> periodTypeMap = this.convertDynamicObjectArray2Map(periodTypeArray);
        DynamicObjectCollection periodArray = QueryServiceHelper.query("bd_period", "id,number,periodtype,isadjustperiod", new QFilter[]{
                new QFilter("number", QCP.in, periodNums),
                new QFilter("periodtype.number", QCP.in, queryPeriodTypeNums)
        });
        // Periods are keyed by number plus period type id, because the same period number can
        // exist under several types, e.g. number P01 under type 5 becomes P01/5.
        Map<String, DynamicObject> periodMap = new HashMap<>(periodArray.size());
        for (DynamicObject obj : periodArray) {
            String periodNum = obj.getString("number");
            Long periodtype = obj.getLong("periodtype");
            periodMap.put(periodNum + "/" + periodtype, obj);
        }

        DynamicObjectCollection bosOrgArray = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("number", QCP.in, queryOrgNums)});
        Map<String, DynamicObject> bosOrgMap = this.convertDynamicObjectArray2Map(bosOrgArray);
        DynamicObjectCollection depreUseArray = QueryServiceHelper.query("fa_depreuse", "id,number,name", new QFilter[]{new QFilter("number", QCP.in, queryDepreNums)});
        Map<String, DynamicObject> depreUseMap = this.convertDynamicObjectArray2Map(depreUseArray);
        // Rows are checked in order; the first failing check adds one cancel message at that row's
        // index and the later checks for that row are skipped.
        int index = -1;
        for (Map<String, Object> map : data) {
            ++index;
            Map<String, String> pt = (Map<String, String>) map.get("periodtype");
            Map<String, String> sp = (Map<String, String>) map.get("startperiod");
            DynamicObject periodType = periodTypeMap.get(pt.get("number"));
            if (periodType == null) {
                e.addCancelMessage(index, 0, 0, ResManager.loadKDString("\u4e0d\u5b58\u5728\u8be5\u671f\u95f4\u7c7b\u578b\uff0c\u8bf7\u786e\u8ba4\u5f55\u5165\u662f\u5426\u6b63\u786e\u3002", "FaAssetBookEditPlugin_1", "fi-fa-formplugin",
                        new Object[0]));
            } else {
                // The period is looked up under the row's own period type id, so a matching number
                // under a different type is not accepted.
                DynamicObject period = periodMap.get(sp.get("number") + "/" + periodType.get("id"));
                if (period == null) {
                    e.addCancelMessage(index, 0, 0, ResManager.loadKDString("\u4e0d\u5b58\u5728\u8be5\u4f1a\u8ba1\u671f\u95f4\uff0c\u8bf7\u786e\u8ba4\u5f55\u5165\u662f\u5426\u6b63\u786e\u3002", "FaAssetBookEditPlugin_2", "fi-fa-formplugin",
                            new Object[0]));
                } else {
                    boolean adjustPeriod = period.getBoolean("isadjustperiod");
                    if (adjustPeriod) {
                        e.addCancelMessage(index, 0, 0, ResManager.loadKDString("\u542f\u7528\u671f\u95f4\u201c%s\u201d\u4e0d\u80fd\u4e3a\u8c03\u6574\u671f\u3002", "FaAssetBookEditPlugin_3", "fi-fa-formplugin",
                                new Object[]{sp.get("number")}));
                    } else {
                        // The resolved period id is written back into the row's startperiod map so
                        // the import binds to this exact period rather than resolving the number
                        // again.
                        sp.put("id", period.get("id").toString());
                        map.get("ismainbook");
                        Map<String, String> org = (Map<String, String>) map.get("org");
                        String orgnum = org.get("number");
                        DynamicObject bosOrg = bosOrgMap.get(orgnum);
                        if (bosOrg == null) {
                            e.addCancelMessage(index, 0, 0, ResManager.loadKDString("\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%s\u7684\u7ec4\u7ec7\u3002", "FaAssetBookEditPlugin_4", "fi-fa-formplugin",
                                    new Object[]{orgnum}));
                        } else {
                            Map<String, String> depreUse = (Map<String, String>) map.get("depreuse");
                            String depreUseNum = depreUse.get("number");
                            DynamicObject depreuseObj = depreUseMap.get(depreUseNum);
                            if (depreuseObj == null) {
                                e.addCancelMessage(index, 0, 0, ResManager.loadKDString("\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%s\u7684\u6298\u65e7\u7528\u9014\u3002", "FaAssetBookEditPlugin_5", "fi-fa-formplugin",
                                        new Object[]{depreUseNum}));
                            } else {
                                BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,status,depreuse", new QFilter[]{new QFilter("org", QCP.equals, bosOrg.get("id")), new QFilter("depreuse", QCP.equals, depreuseObj.getLong("id"))});
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds a number-to-object map; a duplicate number keeps the later object. With load factor
     * 1.0 and capacity equal to the size, filling the map never triggers a resize. Null or empty
     * input gives an empty immutable map, which callers only read.
     */
    private Map<String, DynamicObject> convertDynamicObjectArray2Map(DynamicObjectCollection array) {
        if (array != null && array.size() != 0) {
            Map<String, DynamicObject> dynamicMap = new HashMap<>(array.size(), 1.0F);
            for (DynamicObject obj : array) {
                dynamicMap.put(obj.getString("number"), obj);
            }
            return dynamicMap;
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        // Resolves the row's depreciation system number to an id usable by the row's organization:
        // the organization is found by number with status C, and the base data filter restricts
        // systems to those that organization may use.
        Map<String, Object> sourceData = e.getSourceData();
        Map<String, Object> depresystem = (Map<String, Object>) sourceData.get("depresystem");
        Map<String, Object> org = (Map<String, Object>) sourceData.get("org");
        String orgNumber = (String) org.get("number");
        Object number = depresystem.get("number");
        // importprop is set to id so the import binds the depreciation system by the id filled in
        // below rather than by its number.
        depresystem.put("importprop", "id");
        QFilter[] filters = new QFilter[]{new QFilter("number", QCP.equals, orgNumber), new QFilter("status", QCP.equals, BillStatus.C)};
        DynamicObject orgObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org", filters);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("fa_depresystem", orgObject.getLong("id"));
        QFilter numberFilter = new QFilter("number", QCP.equals, number);
        DynamicObjectCollection policies = QueryServiceHelper.query("fa_depresystem", "id,number,createorg", new QFilter[]{baseDataFilter, numberFilter});
        // No usable system cancels the row, one match is taken directly, and several matches are
        // narrowed to the one created by the row's organization.
        if (policies.isEmpty()) {
            e.setCancel(true);
            e.addCancelMessage(0, 0, ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a%s\u7684\u53ef\u7528\u8d44\u4ea7\u653f\u7b56\u3002", "FaAssetBookEditPlugin_6", "fi-fa-formplugin", new Object[]{number}));
        } else if (policies.size() != 1) {
            // 多个同编码政策时取本组织创建的那个
            Long depreId = null;
            for (DynamicObject policy : policies) {
                long createorg = policy.getLong("createorg");
                if (createorg == orgObject.getLong("id")) {
                    depreId = policy.getLong("id");
                    break;
                }
            }

            // A zero id is treated like no match, so the row is cancelled.
            if (depreId != null && !depreId.equals(0L)) {
                depresystem.put("id", depreId);
            } else {
                e.setCancel(true);
                e.addCancelMessage(0, 0, ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u4e0b\u5b58\u5728\u591a\u4e2a\u7f16\u7801\u4e3a%s\u7684\u8d44\u4ea7\u653f\u7b56\u3002", "FaAssetBookEditPlugin_7", "fi-fa-formplugin", new Object[]{number}));
            }
        } else {
            depresystem.put("id", policies.get(0).getLong("id"));
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // For a new book the current period starts at the imported start period, and a blank name
        // or number is built from organization and use the same way setBookName does, but written
        // straight to the entity.
        Object startPeriod = this.getModel().getValue("startperiod");
        DynamicObject assetBook = this.getModel().getDataEntity();
        String number = assetBook.getString("number");
        String name = assetBook.getString("name");
        DynamicObject org = assetBook.getDynamicObject("org");
        DynamicObject depreUse = assetBook.getDynamicObject("depreuse");
        boolean fromDatabase = assetBook.getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            this.getModel().setValue("curperiod", startPeriod);
            if (StringUtils.isEmpty(name)) {
                assetBook.set("name", org.getString("name") + depreUse.getString("name"));
            }
            if (StringUtils.isEmpty(number)) {
                assetBook.set("number", org.getString("number") + depreUse.getString("number"));
            }
        } else {
            // For an existing book, a blank imported name or number keeps the value from the
            // stored record instead of clearing it.
            DynamicObject fromDbBook = BusinessDataServiceHelper.loadSingleFromCache(assetBook.getPkValue(), "fa_assetbook");
            if (StringUtils.isEmpty(number)) {
                assetBook.set("number", fromDbBook.getString("number"));
            }

            if (StringUtils.isEmpty(name)) {
                assetBook.set("name", fromDbBook.getString("name"));
            }
        }
        // In both cases the main-book flag follows the depreciation use's default flag.
        this.getModel().setValue("ismainbook", depreUse.getBoolean("default"));
    }
}
