/*
 * Base for bill forms that set up depreciation splits by depreciation factors. The factors are a
 * JSON list of DSField kept in the page cache under DS_FIELDS. registerListener, beforeF7Select
 * and the key finders all read that list back, so it must be in the page cache before they run or
 * they do nothing. registerListener hooks each factor control to beforeF7Select, which adds the
 * filter condition of the matching accounting dimension to the lookup. The column builders return
 * grid column maps for dynamic entries, and getAssTypeFilter limits selectable accounting
 * dimensions to those on accounts of the account tables tied to an asset book.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 按折旧因素分摊
 *
 */
public abstract class AbstractDepreSplitSetUpForm extends AbstractBillPlugIn implements BeforeF7SelectListener {

    // 折旧因素
    protected static final String DS_FIELDS = "DSFields";

    // 行政组织字段标识的缓存键
    protected static final String CACHE_ADMIN_ORG_KEY = "cache_admin_org_key";

    /**
     * 辅助资料分录标识
     */
    protected String getAssTypeKey(){
        // Subclasses return the key of the entry whose rows point to accounting dimensions through
        // fbasedataid. beforeF7Select reads the model value under this key as a
        // DynamicObjectCollection.
        return "";
    }

    /**
     * Runs super first, then registers this form as F7 listener on the control of each factor
     * field. Every factor key must name a control on the form that can be used as a BasedataEdit.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 根据折旧因素，加载F7事件
        String dsFieldStr = getPageCache().get(DS_FIELDS);
        if (StringUtils.isNotEmpty(dsFieldStr)) {
            List<DSField> list = SerializationUtils.fromJsonStringToList(dsFieldStr, DSField.class);
            for (DSField dsField : list) {
                String fieldKey = dsField.getFieldKey();
                BasedataEdit control = this.getControl(fieldKey);
                control.addBeforeF7SelectListener(this);
            }
        }

    }

    /**
     * 基础资料添加过滤条件：按核算维度上设置的过滤条件过滤
     *
     * @param evt 事件源
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only properties whose names start with basedata or assistant get extra filtering, and
        // only when the page cache holds factors and one of them has exactly this field key.
        // Otherwise the lookup keeps its default filters.
        final String propName = evt.getProperty().getName();
        if (propName.startsWith("basedata") || propName.startsWith("assistant")) {
            String dsFieldStr = getPageCache().get(DS_FIELDS);
            if (StringUtils.isEmpty(dsFieldStr)) {
                return;
            }
            // 折旧因素里
            List<DSField> list = SerializationUtils.fromJsonStringToList(dsFieldStr, DSField.class);
            Optional<DSField> fieldOp = list.stream().filter(f -> f.getFieldKey().equals(propName)).findFirst();
            if (!fieldOp.isPresent()) {
                return;
            }
            // 辅助资料
            final DynamicObjectCollection assTypes = (DynamicObjectCollection) this.getModel().getValue(getAssTypeKey());
            // Walks the dimension rows and builds, for each, an entity id in the same form as
            // DSField.getEntityId. Valuetype "1" uses the source entity number; valuetype "2" uses
            // "[2]" plus the assistant type id, so type 123 gives "[2]123". Other value types
            // leave the id empty and do not change entityType.
            Long bdAssTypeId = null;
            String entityType = "";
            for (DynamicObject assType : assTypes) {
                DynamicObject bdAssType = assType.getDynamicObject("fbasedataid");
                String fbdtype = bdAssType.getString("valuetype");
                String entityId = "";
                if ("1".equals(fbdtype)) {
                    entityId = bdAssType.getString("valuesource.number");
                    entityType = entityId;
                } else if ("2".equals(fbdtype)) {
                    entityId = "[2]" + bdAssType.getString("assistanttype.id");
                    entityType = "bos_assistantdata_detail";
                }
                // On the first match, entityType holds the matched row's entity, which is used
                // below to resolve the filter formula. With no match, bdAssTypeId stays null and
                // nothing is added.
                if (entityId.equals(fieldOp.get().getEntityId())) {
                    bdAssTypeId = bdAssType.getLong("id");
                    break;
                }
            }
            if (bdAssTypeId != null) {
                // The dimension's filtercondition_tag holds JSON for a FlexBDValueCondition. It is
                // turned into a formula against the metadata of the matched entity and added as a
                // custom QFilter expression. An empty tag or an empty formula leaves the lookup
                // unchanged.
                final DynamicObject bdAsstacttype = BusinessDataServiceHelper.loadSingleFromCache(bdAssTypeId,
                        "bd_asstacttype");
                // 核算维度的过滤条件filtercondition_tag
                String filterStr = bdAsstacttype.getString("filtercondition_tag");
                if (StringUtils.isNotEmpty(filterStr)) {
                    // 解析为基础资料过滤条件
                    FlexBDValueCondition cond = SerializationUtils.fromJsonString(filterStr, FlexBDValueCondition.class);
                    String expression = cond.buildFullFormula(MetadataServiceHelper.getDataEntityType(entityType));
                    if (StringUtils.isNotEmpty(expression)) {
                        evt.getCustomQFilters().add(QFilter.of(expression, new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Returns the field key of the first factor whose entity is bos_adminorg, compared ignoring
     * case. Returns null when the page cache has no factors or none matches.
     */
    protected String getAdminOrgKey() {
        String adminorg = null;
        String dsfieldstr = this.getPageCache().get(DS_FIELDS);
        if (StringUtils.isEmpty(dsfieldstr)) {
            return null;
        }
        List<DSField> list = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
        for (DSField ds : list) {
            if ("bos_adminorg".equalsIgnoreCase(ds.getEntityId())) {
                adminorg = ds.getFieldKey();
                break;
            }
        }
        return adminorg;
    }

    /**
     * 获取当前部门关联的部门属性
     *
     * @param orgid
     * @return
     */
    protected Long getOrgDutyID(Object orgid) {
        // Looks up the org's duty relation whose duty belongs to group 1 and returns that duty id.
        String selectFields = "id,orgduty.number number,orgduty.id dutyid";
        QFilter groupFilter = new QFilter("orgduty.group", QCP.equals, 1);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter[] filters = {groupFilter, orgFilter};
        DynamicObject org = QueryServiceHelper.queryOne("bos_org_dutyrelation", selectFields, filters);
        if (org != null) {
            return org.getLong("dutyid");
        }
        // A missing relation yields 0 rather than null.
        return Long.valueOf("0");
    }

    /**
     * 把<b>折旧因素</b>放进分录的属性元数据
     * <p>
     * 和{@link #createBaseDataColumn(DSField)}中实现不一致
     *
     * @param refList
     * @param mainEntityType
     * @param entry
     */
    protected void setFactorColumnMeta(List<DSField> refList, MainEntityType mainEntityType, EntryProp entry) {
        // Patches existing entry properties in place rather than adding new ones. Data type "1"
        // casts to BasedataProp and points it at the factor entity and its metadata type; "2"
        // casts to AssistantProp and uses the entity id as both parent and type. Each factor key
        // must already exist on the entry item type with the matching property class. Other data
        // types are skipped, and a null list does nothing.
        if (refList == null) {
            return;
        }
        for (DSField field : refList) {
            if ("1".equals(field.getDataType())) {
                // 基础资料
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
                        .getProperty(field.getFieldKey());
                prop.setBaseEntityId(field.getEntityId());
                prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
            } else if ("2".equals(field.getDataType())) {
                // 辅助资料
                AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType()
                        .getProperty(field.getFieldKey());

                prop.setAsstParentId(field.getEntityId());
                prop.setAsstTypeId(field.getEntityId());
            }
        }
    }

    /**
     * Builds the "orgduty" column as a centered, 100-wide base-data field on bos_org_duty.
     * createColumns yields a list of maps, and only the first is returned.
     */
    protected Map<String, Object> createDeptUseColumn() {

        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("orgduty");
        f7Field.setName(new LocaleString(
                ResManager.loadKDString("部门属性", "AbstractDepreSplitSetUpForm_0", "fi-fa-formplugin", new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("100"));
        f7Field.setLock("");

        BasedataField basedata = new BasedataField();
        basedata.setBaseEntityId("bos_org_duty");
        basedata.setKey("orgduty");
        f7Field.setField(basedata);
        return f7Field.createColumns().get(0);

    }

    /**
     * Builds the same percent column as the overload below, but binds the field to the given
     * entity metadata.
     */
    @Deprecated
    protected Map<String, Object> createPercentColumn(EntityMetadata meta) {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("percent");
        f7Field.setName(new LocaleString(ResManager.loadKDString("分摊比例(%)", "AbstractDepreSplitSetUpForm_1", "fi-fa-formplugin",
                new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");

        DecimalField basedata = new DecimalField();
        basedata.setScale(4);
        basedata.setDataScope("[0,100]");
        basedata.setEntityMetadata(meta);
        basedata.setKey("percent");
        f7Field.setField(basedata);
        return f7Field.createColumns().get(0);
    }

    /**
     * The percent column keeps 4 decimals, restricts values to the range 0 to 100 and is 150 wide.
     */
    protected Map<String, Object> createPercentColumn() {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("percent");
        f7Field.setName(new LocaleString(ResManager.loadKDString("分摊比例(%)", "AbstractDepreSplitSetUpForm_1", "fi-fa-formplugin",
                new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");


        DecimalField basedata = new DecimalField();
        basedata.setScale(4);
        basedata.setDataScope("[0,100]");
        basedata.setKey("percent");
        f7Field.setField(basedata);
        return f7Field.createColumns().get(0);
    }

    /**
     * Builds a 200-wide column for one factor with quick add-new turned off. Data type "1" makes a
     * base-data field. Any other data type becomes an assistant field that uses the entity id as
     * both type and parent, whereas setFactorColumnMeta handles only "2".
     */
    protected Map<String, Object> createBaseDataColumn(DSField ds) {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(ds.getFieldKey());
        f7Field.setName(ds.getFieldName());
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("200"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        // 基础资料
        if ("1".equals(ds.getDataType())) {
            BasedataField basedata = new BasedataField();
            basedata.setBaseEntityId(ds.getEntityId());
            basedata.setKey(ds.getFieldKey());
            // 如果是成本中心，则需要在beforeF7Select中自定义过滤
            if ("bos_costcenter".equals(ds.getEntityId())) {
                BasedataEdit edit = (BasedataEdit) this.getView().getControl(ds.getFieldKey());
                getPageCache().put(ds.getFieldKey(), ds.getEntityId());
                edit.addBeforeF7SelectListener(this);
            } else if ("bos_adminorg".equals(ds.getEntityId())) {
                getPageCache().put(CACHE_ADMIN_ORG_KEY, ds.getFieldKey());
            }
            f7Field.setField(basedata);
        } else {
            AssistantField asstData = new AssistantField();
            asstData.setAsstTypeId(ds.getEntityId());
            asstData.setAsstParentId(ds.getEntityId());
            asstData.setKey(ds.getFieldKey());
            f7Field.setField(asstData);
        }
        return f7Field.createColumns().get(0);
    }

    /**
     * 创建序号字段
     *
     * @return
     */
    protected Map<String, Object> createSeqColumn() {
        // 序号列
        Map<String, Object> col = new HashMap<>(8);
        // The sequence column is a raw column map, not one built from an EntryFieldAp. It stays
        // fixed when columns page and is 60 wide.
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header",
                new LocaleString(ResManager.loadKDString("序号", "AbstractDepreSplitSetUpForm_2", "fi-fa-formplugin", new Object[0])));
        col.put("type", "numberfield");
        col.put("isColPageFixed", Boolean.TRUE);
        return col;
    }

    /**
     * Runs the same search as getAdminOrgKey but for bos_costcenter, also ignoring case. Returns
     * null when there are no factors or no cost-center factor.
     */
    protected String getCostCenterKey() {
        // 成本中心
        String costCenterKey = null;
        String dsfieldstr = this.getPageCache().get(DS_FIELDS);
        if (StringUtils.isNotEmpty(dsfieldstr)) {
            List<DSField> list = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
            for (DSField ds : list) {
                if ("bos_costcenter".equalsIgnoreCase(ds.getEntityId())) {
                    costCenterKey = ds.getFieldKey();
                    break;
                }
            }
        }
        return costCenterKey;
    }

    /**
     * 获取辅助资料过滤
     * 根据资产账簿关联的核算账簿，查询科目上的核算维度
     *
     * @param orgPk
     * @param depreusePk
     * @return
     */
    public List<QFilter> getAssTypeFilter(Object orgPk, Object depreusePk) {
        // Loads the asset book for the org and depreciation use. Without one, the result holds
        // only the valuetype exclusion added at the end.
        List<QFilter> qFilters = new ArrayList<>();
        // 获取当前资产账簿
        DynamicObject book = BusinessDataServiceHelper.loadSingle("fa_assetbook",
                "id,depreuse.id,depresystem.id,depresystem.periodtype.id",
                new QFilter[]{
                        new QFilter("org", "=", orgPk),
                        new QFilter("depreuse", "=", depreusePk)
                });
        if (book != null) {
            // On the fibd database route, finds every accounting book whose asset-book entry
            // references this book and maps org id to account table id. When several rows share an
            // org, the later row wins.
            Map<Long, Long> orgTables = DB.query(DBRoute.of("fibd"),
                    "select acb.forgid orgid,acb.faccounttableid accounttableid from t_bd_accountbooks acb " +
                            "inner join t_bd_assetbookentry abe on abe.fid = acb" +
                            ".fid where  abe.fbasedataid=? ",
                    new Object[]{book.getLong("id")},
                    e -> {
                        Map<Long, Long> ats = new HashMap<>(e.getRow());
                        while (e.next()) {
                            ats.put(e.getLong("orgid"), e.getLong("accounttableid"));
                        }
                        return ats;
                    });

            // When no accounting book is linked, the result gets an id filter on the fixed value
            // "10099009900", passed here as a string.
            if (orgTables.size() == 0) {
                qFilters.add(new QFilter("id", "=", "10099009900"));
            } else {
                Set<Long> allItems = new HashSet<>();
                // For each org and its account table, collects the accounting dimensions
                // (checkitementry.asstactitem) of the account views that the org may use, that
                // have account type "4" and that belong to that table.
                for (Map.Entry<Long, Long> me : orgTables.entrySet()) {
                    QFilter avfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", me.getKey());
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(avfilter);
                    filters.add(new QFilter("accounttype.accounttype", "=", "4"));
                    filters.add(new QFilter("accounttable", "=", me.getValue()));
                    QFilter[] filterArr = filters.toArray(new QFilter[0]);
                    // 先查询组织可用科目上的核算维度
                    DynamicObjectCollection itemDys = QueryServiceHelper.query(
                            "bd_accountview",
                            "checkitementry.asstactitem item",
                            filterArr);

                    if (itemDys != null && itemDys.size() > 0) {
                        Set<Long> curItems = itemDys.stream().map(dy -> dy.getLong("item")).collect(Collectors.toSet());
                        allItems.addAll(curItems);
                    } else {
                        // 未找到时取默认科目上的核算维度
                        filters.remove(0);
                        // When the org has none, the availability filter at index 0 is replaced by
                        // a filter on the fixed account id while the type and table filters stay,
                        // so that account's dimensions are used instead.
                        filters.add(0, new QFilter("id", "=", 10099009900L));
                        DynamicObjectCollection defItemDys = QueryServiceHelper.query(
                                "bd_accountview",
                                "checkitementry.asstactitem item",
                                filters.toArray(new QFilter[0]));

                        Set<Long> curDefItems = defItemDys.stream()
                                .map(dy -> dy.getLong("item"))
                                .collect(Collectors.toSet());
                        allItems.addAll(curDefItems);
                    }

                }
                // The union of every org's dimension ids becomes one "in" filter; for example, org
                // A giving {1,2} and org B giving {2,3} yield id in {1,2,3}.
                qFilters.add(new QFilter("id", "in", allItems));
            }


        }

        // 排除值类型为3的核算维度
        qFilters.add(new QFilter("valuetype", "!=", "3"));


        // The valuetype != "3" filter is appended on every path, so the list always has at least
        // one entry; when no asset book is found it is the only one.
        return qFilters;
    }
}
