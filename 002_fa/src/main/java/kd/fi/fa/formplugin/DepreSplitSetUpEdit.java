/*
 * Drives an edit form whose entry grid assentry gains one column per chosen split dimension at
 * runtime. getEntityType turns the saved asstypes rows into DSField descriptors with basedataN or
 * assistantN keys, caches them as JSON under the page cache key DSFields, and rebuilds the entity
 * type and grid from that list; most other handlers read the same cache. Values typed into those
 * dynamic columns are mirrored into each row's asssubentry records, and afterLoadData reads them
 * back into the columns. Before save or submit, writeMsg derives the msg summary and each row's
 * assinfo and assinfoimport strings; import hooks swap real card numbers for ids, and a hidden
 * repair button rewrites a stale stored msg.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.formplugin.importhandler.DepreSplitSetUpImportHandler;
import kd.fi.fa.utils.FaDepreSplitUtil;
import kd.fi.fa.utils.FaF7DeptUtils;

/** 折旧分摊设置编辑页
 **/
public class DepreSplitSetUpEdit extends AbstractDepreSplitSetUpForm {
    /**
     * Key of the entry grid whose rows carry percent, orgduty, the dynamic dimension columns and
     * the asssubentry sub-entries.
     */
    private static final String KEY_ENTRYENTITY = "assentry";
    private static final Log log = LogFactory.getLog(DepreSplitSetUpEdit.class);

    /**
     * Returns the field key that holds the chosen dimension types, the same asstypes key this
     * class filters in beforeF7Select and watches in propertyChanged.
     */
    @Override
    protected String getAssTypeKey() {
        return "asstypes";
    }

    /**
     * 导入初始化：按实物卡片编码查出ID，改为按ID导入
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Works in two passes: first it collects the distinct card numbers so the real-card table
        // is queried once, then it writes the found ids back into each source row.
        List<Map<String, Object>> srcDatas = e.getSourceDataList();
        Set<String> cardNumbers = new HashSet<>(srcDatas.size());
        for (Map<String, Object> data : srcDatas) {
            JSONObject jsonObj = new JSONObject(data);
            String code = jsonObj.getJSONObject("realcard").getString("number");

            // Rows without a number are left out of the query, but the second loop still processes
            // them and gives them a null id.
            if (code != null) {
                cardNumbers.add(code);
            }
        }
        Map<String, Long> cardNumberIds = new HashMap<>(cardNumbers.size());
        if (cardNumbers.size() > 0) {
            String selectFields = String.join(", ", "id", "number");
            // Filters by the collected numbers and on the id field against masterid; if several
            // rows still share a number, the one read last wins in cardNumberIds.
            QFilter[] filters = new QFilter[] {new QFilter("number", "in", cardNumbers),
                new QFilter("id", "=", "masterid", true)};
            DynamicObjectCollection realCardCols = QueryServiceHelper.query("fa_card_real", selectFields, filters);
            for (DynamicObject realCardCol : realCardCols) {
                String cardNumber = realCardCol.getString("number");
                long id = realCardCol.getLong("id");
                cardNumberIds.put(cardNumber, id);
            }
        }

        // Each row's realcard reference is switched to match by id: importprop becomes id and id
        // gets the looked-up value, or null when the number was not found. For example, number
        // C001 found with id 1001 gives realcard {number: C001, importprop: id, id: 1001}.
        for (Map<String, Object> data : srcDatas) {
            JSONObject jsonObj = new JSONObject(data);
            JSONObject realCard = jsonObj.getJSONObject("realcard");
            String code = realCard.getString("number");
            realCard.put("importprop", "id");
            realCard.put("id", cardNumberIds.get(code));
        }
    }

    /**
     * 导入前校验
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Runs the import handler's check first, passing this view's page id, and only then runs
        // the inherited beforeImportData.
        new DepreSplitSetUpImportHandler().beforeImporChecktData(this.getView().getPageId(), e);
        super.beforeImportData(e);
    }

    /**
     * 导入后把源数据写入单据模型
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Copies the imported source data into the model through the handler before the inherited
        // afterImportData runs.
        new DepreSplitSetUpImportHandler().setSourceDataToModel(this.getModel(), this.getView());
        super.afterImportData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // Every F7 source handled here is a Control, and its key decides which filters are added
        // to the list that opens.
        Object source = e.getSource();
        Control sourceCtl = (Control)source;
        String key = sourceCtl.getKey();

        IDataModel model = this.getModel();
        // For the dimension-type picker, an accounting org is required; the filters
        // FaDepreSplitUtil builds for that org's id are then appended. Without an org, the picker
        // is cancelled with a message.
        if ("asstypes".equals(key)) {
            DynamicObject org = (DynamicObject)model.getValue("org");
            if (org == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择核算组织。", "DepreSplitSetUpEdit_0", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            List<QFilter> qFilters = FaDepreSplitUtil.getAssTypeFilter(org.getLong("id"));
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        } else if ("beginperiod".equals(key)) {
            List<QFilter> qFilters = new ArrayList<>();
            // 只能选择账簿期间类型下、当前期间及之后的期间
            DynamicObject org = (DynamicObject)model.getValue("org");
            if (org == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择核算组织。", "DepreSplitSetUpEdit_0", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            DynamicObject depreuse = (DynamicObject)model.getValue("depreuse");
            if (depreuse == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择折旧用途。", "DepreSplitSetUpEdit_1", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Looks up the asset book for the chosen org and depreuse, whose period type and
            // current period number bound the selectable periods.
            DynamicObject book =
                BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,depreuse.id,,curperiod.number,periodtype.id",
                    new QFilter[] {new QFilter("org", "=", org.getPkValue()), new QFilter("depreuse", "=", depreuse.getPkValue())});
            // When no book is found, no period filters are added and every period can be picked.
            // Period numbers are compared as strings with >=, so the current period itself stays
            // selectable.
            if (book != null) {
                qFilters.add(new QFilter("periodtype", "=", book.getLong("periodtype.id")));
                String currentPeriodNumber = book.getString("curperiod.number");
                if (currentPeriodNumber != null) {
                    qFilters.add(new QFilter("number", ">=", currentPeriodNumber));
                }
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        }

        // 成本中心：仅可选启用的，非部门共享时限定核算组织
        if ("bos_costcenter".equals(this.getPageCache().get(key))) {
            // This check is separate from the two branches above. It applies to any control whose
            // key maps to bos_costcenter in the page cache, so its filters are added alongside any
            // others.
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("enable", "=", "1"));

            DynamicObject org = (DynamicObject)model.getValue("org");
            boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(org);
            if (!departSharing) {
                qFilters.add(new QFilter("accountorg", "=", org.getPkValue()));
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // tblrepair is a toolbar item, and its clicks reach itemClick below.
        this.addItemClickListeners(new String[] {"tblrepair"});
        // Both asstypes and beginperiod are registered so their F7 lists are filtered in
        // beforeF7Select.
        BasedataEdit asstype = (BasedataEdit)this.getControl("asstypes");
        asstype.addBeforeF7SelectListener(this);

        // 增加期间字段监听
        BasedataEdit beginperiod = (BasedataEdit)this.getControl("beginperiod");
        beginperiod.addBeforeF7SelectListener(this);

        // The admin-org column key is read from the page cache; when it is absent, no department
        // filter is attached.
        String adminOrgKey = this.getPageCache().get("cache_admin_org_key");
        if (StringUtils.isNotEmpty(adminOrgKey)) {
            BasedataEdit adminOrgCtrl = (BasedataEdit)this.getControl(adminOrgKey);
            // createorg and realcard are read once here, at registration time, and the lambda uses
            // these captured values. It skips filtering when the card or its assetunit is null.
            DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
            DynamicObject realCard = (DynamicObject)this.getModel().getValue("realcard");
            adminOrgCtrl.addBeforeF7SelectListener((evt) -> {
                if (realCard == null) {
                    return;
                }

                DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
                if (assetUnit == null) {
                    return;
                }
                FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
            });
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers the client shortcut and hides the repair button, which customEvent can reveal.
        this.setShortCuts();
        this.getView().setVisible(false, new String[] {"tblrepair"});
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // Only the exact argument string [16,77] on a shortCuts event shows tblrepair; any
            // other argument leaves it hidden.
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true, new String[] {"tblrepair"});
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("tblrepair".equals(key)) {
            // Repair works only on a record loaded from the database, because it updates an
            // existing row by primary key.
            boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (!fromDatabase) {
                getView().showTipNotification(ResManager.loadKDString("分摊设置尚未保存无须修复。", "DepreSplitSetUpEdit_2", "fi-fa-formplugin", new Object[0]));
                return;
            }
            Object msg = getModel().getValue("msg");
            // Rebuilds the summary with updateModel false, so nothing in the model changes, then
            // compares it with the stored msg.
            List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
            String genMsg = writeMsg(list, false);
            if (msg.equals(genMsg)) {
                this.getView().showTipNotification(ResManager.loadKDString("分摊设置信息无须修复。", "DepreSplitSetUpEdit_3", "fi-fa-formplugin", new Object[0]));
                return;
            }
            // Writes the regenerated text straight into the fmsg column of the saved row through
            // the fa route; the model's msg value is not updated by this.
            DB.execute(DBRoute.of("fa"), "update t_fa_depresplitsetup set fmsg = ? where fid = ?", new Object[] {genMsg, this.getModel().getDataEntity().getPkValue()});
            this.getView().showSuccessNotification(ResManager.loadKDString("分摊设置信息修复成功。", "DepreSplitSetUpEdit_4", "fi-fa-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateType = operate.getType();
        // For save and submit only, writeMsg refreshes msg and each row's assinfo and
        // assinfoimport in the model before the operation runs.
        if ("save".equals(operateType) || "submit".equals(operateType)) {
            // 处理消息
            List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
            writeMsg(list, true);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {

        IDataModel model = this.getModel();
        int entrySize = model.getEntryRowCount(KEY_ENTRYENTITY);
        // Maps each dimension's entity id to its dynamic column key from the cached DSFields; if
        // two fields share an entity id, the later one wins.
        List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
        Map<String, String> assFieldKeys = new HashMap<>(list.size());
        for (DSField ds : list) {
            assFieldKeys.put(ds.getEntityId(), ds.getFieldKey());
        }
        // Fills the dynamic columns from the asssubentry rows: each sub-entry's assid is set into
        // the column for its asstype on the same row index.
        for (int i = 0; i < entrySize; i++) {
            DynamicObject entry = model.getEntryRowEntity(KEY_ENTRYENTITY, i);
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("asssubentry");
            for (DynamicObject sub : subEntries) {
                String asstype = sub.getString("asstype");
                String key = assFieldKeys.get(asstype);
                // 兼容asstype属性bos_org/bos_adminorg的情况
                if (key == null) {
                    if ("bos_org".equals(asstype)) {
                        key = assFieldKeys.get("bos_adminorg");
                    } else if ("bos_adminorg".equals(asstype)) {
                        key = assFieldKeys.get("bos_org");
                    }
                }
                // A sub-entry whose type matches no current dimension, even after the bos_org and
                // bos_adminorg swap, is logged and skipped, leaving that row's columns unchanged.
                if (key == null) {
                    log.info("折旧分摊设置折旧分摊维度与子分录分摊维度类型不一致，折旧分摊维度集合为：" + assFieldKeys.keySet() + "子分录分摊维度类型为：" + asstype);
                    continue;
                }
                Long assID = sub.getLong("assid");
                model.setValue(key, assID, i);
            }
        }
        // The setValue calls above change the model, so the changed flag is reset and the freshly
        // loaded record is not reported as edited.
        model.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        ChangeData[] data = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String pkey = property.getName();
        ChangeData changeData = data[0];
        // getEntityType keys the dynamic dimension columns basedataN or assistantN, so this prefix
        // test separates ordinary fields from them. The cost-center and admin-org handling further
        // down is reached only for such prefixed keys.
        if (!pkey.startsWith("basedata") && !pkey.startsWith("assistant")) {
            // 检查下修改的是不是比例
            if ("percent".equalsIgnoreCase(pkey)) {
                BigDecimal oldPercent = (BigDecimal)data[0].getOldValue();
                BigDecimal percent = (BigDecimal)data[0].getNewValue();
                // 原比例为100时，在下方插入一行承接剩余比例
                if (oldPercent.compareTo(new BigDecimal("100")) == 0) {
                    // For example, editing a row from 100 to 60 inserts a row just below it with
                    // the same orgduty and percent 40. A change from any other old value inserts
                    // nothing, and compareTo makes 100.00 count as 100.
                    DynamicObject entryObj = model.getEntryRowEntity(KEY_ENTRYENTITY, data[0].getRowIndex());
                    EntryProp entryp = (EntryProp)model.getDataEntityType().getProperty(KEY_ENTRYENTITY);
                    DynamicObjectCollection coll = new DynamicObjectCollection();
                    DynamicObject newObj = ORM.create().newDynamicObject(entryObj.getDynamicObjectType());
                    newObj.set("orgduty", entryObj.get("orgduty"));
                    newObj.set("percent", oldPercent.subtract(percent));
                    coll.add(newObj);
                    model.batchInsertEntryRow(entryp, data[0].getRowIndex() + 1, coll);
                    // The percent is set again through the model on the new row's index, in
                    // addition to the value already placed on the new object.
                    model.setValue("percent", oldPercent.subtract(percent), data[0].getRowIndex() + 1);
                }
            } else if ("orgduty".equalsIgnoreCase(pkey)) {
            } else if ("asstypes".equalsIgnoreCase(pkey)) {
                // 分摊核算项维度变化：清除已移除维度的值，并重建分录字段与表格
                DynamicObjectCollection newData = (DynamicObjectCollection)data[0].getNewValue();
                // The new DSFields list is cached before the comparison, so the old JSON survives
                // only in dsfieldstr; when that was empty, there is nothing to clear.
                List<DSField> fields = FaDepreSplitUtil.generateFields(newData);
                String dsfieldstr = this.getPageCache().get("DSFields");
                this.getPageCache().put("DSFields", SerializationUtils.toJsonString(fields));
                if (StringUtils.isNotEmpty(dsfieldstr)) {
                    List<?> OldFields = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
                    DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
                    int size = entries.size();
                    for (Object field : OldFields) {
                        DSField oldDs = (DSField)field;
                        // An old field survives only if some new field has both the same entity id
                        // and the same column key, ignoring case. A type moving from basedata1 to
                        // basedata0 therefore counts as removed.
                        boolean stay = false;
                        for (DSField newds : fields) {
                            if (newds.getEntityId().equalsIgnoreCase(oldDs.getEntityId())
                                && newds.getFieldKey().equalsIgnoreCase(oldDs.getFieldKey())) {
                                stay = true;
                            }
                        }
                        // 旧维度字段已不存在，清空其字段值
                        if (!stay) {
                            // For a removed field, every row loses that column's value and all
                            // asssubentry records of that entity id. Removal goes through the
                            // iterator so the collection is not modified outside it while being
                            // looped over.
                            for (int m = 0; m < size; m++) {
                                model.setValue(oldDs.getFieldKey(), null, m);
                                // 同时删除多余的dim维度记录
                                DynamicObject entryData = model.getEntryRowEntity(KEY_ENTRYENTITY, m);
                                DynamicObjectCollection assSubs = entryData.getDynamicObjectCollection("asssubentry");
                                Iterator<DynamicObject> subIt = assSubs.iterator();
                                while (subIt.hasNext()){
                                    DynamicObject subData = subIt.next();
                                    if (oldDs.getEntityId().equalsIgnoreCase(subData.getString("asstype"))) {
                                        subIt.remove();
                                    }
                                }
                            }
                        }
                    }
                }
                // The entity type and grid are rebuilt with the new list and redrawn on the
                // client.
                this.reBuildModelAndGrid(fields, model.getDataEntityType(), true);
            }
        } else {
            // A changed dynamic column writes the new value's id, or 0 when cleared, into the
            // row's asssubentry record for that dimension.
            int rowIndex = changeData.getRowIndex();
            List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
            DynamicObject newData = (DynamicObject)data[0].getNewValue();
            long newID = 0L;
            if (newData != null) {
                newID = newData.getLong("id");
            }
            // Only the first DSField with this column key is used. Every sub-entry of its type on
            // the row is updated, and a new one is added only when none matched.
            for (DSField ds : list) {
                if (pkey.equalsIgnoreCase(ds.getFieldKey())) {
                    DynamicObject dataEntity = model.getDataEntity(true);
                    DynamicObjectCollection assEntryColl = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
                    DynamicObject assEntry = assEntryColl.get(rowIndex);
                    DynamicObjectCollection assSubEntryColl = assEntry.getDynamicObjectCollection("asssubentry");
                    boolean exist = false;
                    for (int i = 0; i < assSubEntryColl.size(); i++) {
                        DynamicObject assSubEntry = assSubEntryColl.get(i);
                        if (assSubEntry.getString("asstype").equalsIgnoreCase(ds.getEntityId())) {
                            assSubEntry.set("assid", newID);
                            exist = true;
                        }
                    }
                    if (!exist) {
                        DynamicObject assSubEntry = assSubEntryColl.addNew();
                        assSubEntry.set("asstype", ds.getEntityId());
                        assSubEntry.set("assid", newID);
                    }
                    break;
                }
            }
            // Picking a cost center copies its orgduty onto the same row; clearing it leaves
            // orgduty as it was.
            String costCenterKey = this.getCostCenterKey();
            if (pkey.equalsIgnoreCase(costCenterKey)) {
                DynamicObject costCenter = (DynamicObject)data[0].getNewValue();
                if (costCenter != null) {
                    DynamicObject orgduty = costCenter.getDynamicObject("orgduty");
                    model.setValue("orgduty", orgduty, data[0].getRowIndex());
                }
            }

            // Picking an admin org resolves an orgduty id through getOrgDutyID, and a result of 0
            // clears orgduty. Clearing the admin org itself changes nothing.
            String adminOrgKey = this.getAdminOrgKey();
            if (pkey.equalsIgnoreCase(adminOrgKey)) {
                DynamicObject newValue = (DynamicObject)data[0].getNewValue();
                if (Objects.nonNull(newValue)) {
                    Long id = getOrgDutyID(newValue.getLong("id"));
                    if (id.longValue() == 0) id = null;
                    model.setValue("orgduty", id, data[0].getRowIndex());
                }
            }
        }
    }

    /**
     * Builds one summary for all rows with a non-null, non-zero percent. When updateModel is true,
     * it also stores the summary in msg and sets each such row's assinfo and assinfoimport; with
     * false, it only returns the text, which itemClick compares.
     */
    private String writeMsg(List<DSField> list, boolean updateModel) {
        IDataModel model = getModel();

        // 是否允许分摊核算项为空值
        Long orgId = model.getDataEntity().getLong(Fa.id("org"));
        // This org-level switch is false by default. When false, empty dimension values are left
        // out of all three outputs; when true, they appear with id 0 and an empty number and name.
        boolean enableDepreSetupNull = SystemParamHelper.getBooleanParam("enable_depresetup_null", orgId, false);

        DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
        // Maps each chosen dimension type to its own number. Type 1 is keyed by its source entity
        // number, and type 2 by [2] plus the assistant type id; assinfoimport uses this map to
        // name each dimension.
        DynamicObjectCollection dimEntries = (DynamicObjectCollection)model.getValue("asstypes");
        Map<String, String> assTypeNumberMap = new HashMap<>();
        for (DynamicObject asstype : dimEntries) {
            DynamicObject realAssType = asstype.getDynamicObject("fbasedataid");
            String fbdtype = realAssType.getString("valuetype");
            if ("1".equals(fbdtype)) {
                assTypeNumberMap.put(realAssType.getString("valuesource.number"), realAssType.getString("number"));
            } else if ("2".equals(fbdtype)) {
                assTypeNumberMap.put("[2]" + realAssType.getString("assistanttype.id"), realAssType.getString("number"));
            }
        }
        StringBuffer msg = new StringBuffer();
        BigDecimal percent = null;
        for (DynamicObject entry : entries) {
            percent = entry.getBigDecimal("percent");
            // Rows with a null or zero percent add nothing, and their assinfo fields are left
            // untouched.
            if (percent != null && BigDecimal.ZERO.compareTo(percent) != 0) {
                if (msg.length() > 0) {
                    msg.append("; ");
                }

                // setScale(4, 4) rounds half up to four decimals, so 33.33335 prints as 33.3334.
                // Each row reads like Name 50.0000% Field-Value/Field-Value, and rows are joined
                // by a semicolon and a space.
                msg = msg.append(entry.getString("orgduty.name")).append(' ').append(percent.setScale(4, 4)).append("% ");
                int i = 0;
                // The TreeMaps sort by entity id, so assinfo and assinfoimport list dimensions in
                // the same alphabetical order whatever the column order.
                Map<String, String> assInfoMap = new TreeMap<>();
                Map<String, String> assInfoImportMap = new TreeMap<>();
                for (DSField ds : list) {
                    DynamicObject basedataValue = entry.getDynamicObject(ds.getFieldKey());
                    // 设置了不允许设置空值（默认），则跳过未填写的核算项
                    if (basedataValue == null && !enableDepreSetupNull) {
                        continue;
                    }
                    if (i != 0) {
                        msg.append('/');
                    }
                    // 基础资料类型按其定义的名称、编码属性取值
                    DynamicObjectType dynamicObjectType = (basedataValue == null ? null : basedataValue.getDynamicObjectType());
                    String nameProp = "name";
                    String numberProp = "number";
                    if (dynamicObjectType instanceof BasedataEntityType) {
                        BasedataEntityType entityType = (BasedataEntityType)dynamicObjectType;
                        nameProp = entityType.getNameProperty();
                        numberProp = entityType.getNumberProperty();
                    }
                    // A null value, kept only when the switch allows it, becomes id 0 with an
                    // empty number and name.
                    String baseDataId = (basedataValue == null ? "0" : basedataValue.getString("id"));
                    String baseDataNumber = (basedataValue == null ? "" : basedataValue.getString(numberProp));
                    String baseDataName = (basedataValue == null ? "" : basedataValue.getString(nameProp));

                    msg.append(ds.getFieldName()).append('-').append(baseDataName);

                    assInfoMap.put(ds.getEntityId(), baseDataId);
                    assInfoImportMap.put(ds.getEntityId(), baseDataNumber);
                    i++;
                }
                // assinfo joins entityId|id pairs with a semicolon; for example, bos_org 123 and
                // bos_costcenter 456 give bos_costcenter|456;bos_org|123.
                StringBuffer assInfoBuf = new StringBuffer();
                for (Map.Entry<String, String> e : assInfoMap.entrySet()) {
                    if (assInfoBuf.length() > 0) {
                        assInfoBuf.append(";");
                    }
                    assInfoBuf.append(e.getKey()).append("|").append(e.getValue());
                }

                if (updateModel) {
                    entry.set("assinfo", assInfoBuf.toString());
                }

                StringBuffer sbAssinfoImport = new StringBuffer();
                String importKey = "";
                for (Map.Entry<String, String> e : assInfoImportMap.entrySet()) {
                    if (sbAssinfoImport.length() > 0) {
                        sbAssinfoImport.append(",");
                    }
                    // A key found directly is a type-1 dimension. Otherwise the [2]-prefixed
                    // lookup is used and the prefix is also written, giving entries like
                    // number:value or [2]number:value joined by commas.
                    importKey = assTypeNumberMap.get(e.getKey());
                    if (StringUtils.isEmpty(importKey)) {
                        sbAssinfoImport.append("[2]").append(assTypeNumberMap.get("[2]" + e.getKey()));
                    } else {
                        sbAssinfoImport.append(assTypeNumberMap.get(e.getKey()));
                    }
                    sbAssinfoImport.append(':').append(e.getValue());
                }
                if (updateModel) {
                    entry.set("assinfoimport", sbAssinfoImport.toString());
                }
            }
        }

        String msgStr = msg.toString();
        // Caps the summary at 499 characters: a 620-character text keeps its first 496 characters
        // plus three dots.
        if (msgStr.length() > 500) {
            msgStr = msgStr.substring(0, 496) + "...";
        }
        if (updateModel) {
            model.setValue("msg", msgStr);
        }
        return msgStr;
    }

    /**
     * 构造动态实体类型
     * 1. 生成分摊设置分摊核算项字段
     * 2. 生成分摊设置中辅助资料子分录字段
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The first call, marked by the inited cache flag, builds the DSField list from the stored
        // record; later calls reuse the cached list.
        if (this.getPageCache().get("inited") == null) {
            MainEntityType entitytype = e.getOriginalEntityType();
            BaseShowParameter baseparam = (BaseShowParameter)this.getView().getFormShowParameter();
            Object pk = baseparam.getPkId();
            // A new record has no pk, so no fields are built or cached. inited is still set, and
            // later calls skip rebuilding until a dimension change caches DSFields.
            if (pk != null) {
                DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());

                // 构造分录分摊核算项字段, 构造辅助资料
                DynamicObjectCollection assTypesEntries = editdata.getDynamicObjectCollection("asstypes");
                int i = 0;
                int j = 0;
                List<DSField> list = new ArrayList<>();
                // Basedata and assistant fields are numbered by separate counters; for example,
                // types basedata, assistant, basedata get keys basedata0, assistant0, basedata1,
                // and propertyChanged relies on these prefixes. A row of any other valuetype still
                // yields a DSField with only its data type set.
                for (DynamicObject asstypeEntry : assTypesEntries) {
                    DynamicObject asstype = asstypeEntry.getDynamicObject("fbasedataid");
                    // 1.基础资料 2.辅助属性
                    String fbdtype = asstype.getString("valuetype");
                    DSField sd = new DSField();
                    sd.setDataType(fbdtype);
                    if ("1".equals(fbdtype)) {
                        // 基础资料
                        sd.setEntityId(asstype.getString("valuesource.number"));
                        sd.setFieldKey("basedata" + i);
                        sd.setFieldName(new LocaleString(asstype.getString("valuesource.name")));
                        i++;
                    } else if ("2".equals(fbdtype)) {
                        // 辅助属性
                        sd.setEntityId(asstype.getString("assistanttype.id"));
                        sd.setFieldKey("assistant" + j);
                        sd.setFieldName(new LocaleString(asstype.getString("assistanttype.name")));
                        j++;
                    }
                    list.add(sd);
                }
                this.reBuildModelAndGrid(list, entitytype, true);

                this.getPageCache().put("DSFields", SerializationUtils.toJsonString(list));
                e.setNewEntityType(entitytype);
            }
            this.getPageCache().put("inited", "true");
        } else if (this.getPageCache().get("DSFields") != null) {
            // 按缓存的分摊核算项重建实体类型
            List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get("DSFields"), DSField.class);
            MainEntityType entitytype = e.getOriginalEntityType();
            // Later rebuilds pass false, so the entity type is adjusted from the cache but no grid
            // columns are sent to the client again.
            this.reBuildModelAndGrid(list, entitytype, false);
            e.setNewEntityType(entitytype);
        }
    }

    private void reBuildModelAndGrid(List<DSField> list, MainEntityType mainEntityType, boolean rebuildGrid) {
        // Adds the dimension columns' metadata to the assentry entry property through
        // setFactorColumnMeta, then builds the grid columns.
        EntryProp entry = (EntryProp)mainEntityType.getProperty("assentry");
        this.setFactorColumnMeta(list, mainEntityType, entry);
        this.drawGrid(list, mainEntityType, rebuildGrid);
    }

    private void drawGrid(List<DSField> refList, MainEntityType mainEntityType, boolean rebuildGrid) {
        // Columns are ordered as sequence, department use, one per DSField in list order, then
        // percent when createPercentColumn returns one.
        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(this.createSeqColumn());
        cols.add(this.createDeptUseColumn());
        if (refList != null) {
            for (DSField ref : refList) {
                Map<String, Object> col = this.createBaseDataColumn(ref);
                cols.add(col);
            }
        }
        Map<String, Object> assCol = this.createPercentColumn();
        if (assCol != null) {
            cols.add(assCol);
        }
        // The column list is sent to the client as createGridColumns on assentry only when
        // rebuildGrid is true, together with the rk and seq entries naming rk and fseq.
        if (rebuildGrid) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod("assentry", "createGridColumns", new Object[] {meta});
        }
    }

    private void setShortCuts() {
        // Registers a key-up shift+m shortcut on the client; the action payload is an array
        // holding the one-item array.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }
}
