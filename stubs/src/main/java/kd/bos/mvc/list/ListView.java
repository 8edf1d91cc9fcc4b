/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A list page: rows selected by the show parameter's filters and the plug-ins' setFilter; operations run on the selected rows. */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private DynamicObjectCollection rows;
    private ListDataProvider provider = new ListDataProvider();
    private QFilter mainOrgQFilter;
    /** The common filter columns of the list's filter panel and the columns of its last query. */
    public List<FilterColumn> filterColumns = new ArrayList<>();
    public List<IListColumn> listColumns = new ArrayList<>();

    /** The user picks orgs in the list's main-org filter (e.g. org.id in [..]). */
    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) showParameter;
    }

    /** The list's toolbar reports its item clicks to every list plug-in, as the host's list does. */
    @Override
    public void initialize(kd.bos.form.FormShowParameter p) {
        super.initialize(p);
        for (AbstractListPlugin plugin : getListPlugins()) {
            getControl("toolbarap").addItemClickListener(plugin);
        }
    }

    @Override
    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId() != null ? getBillFormId() : getFormId();
    }

    private List<AbstractListPlugin> getListPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : getFormPlugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** The list's filter panel: the list plug-ins hear filterContainerInit too; the columns are kept. */
    @Override
    protected FilterContainerInitEvent filterContainerInit(FilterContainer container) {
        container.setEntityId(getEntityId());
        FilterContainerInitEvent e = super.filterContainerInit(container);
        FilterContainerInitArgs args = new FilterContainerInitArgs(e);
        getListPlugins().forEach(p -> p.filterContainerInit(args));
        filterColumns = e.getCommonFilterColumns();
        return e;
    }

    /** The list's columns, one per field of its bill and of the bill's entries, after the list plug-ins' beforeCreateListColumns. */
    private void createListColumns() {
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(getEntityId()).getProperties()) {
            for (IDataEntityProperty f : p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType().getProperties() : List.of(p)) {
                columns.add(f::getName);
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        getListPlugins().forEach(p -> p.beforeCreateListColumns(args));
        listColumns = args.getListColumns();
    }

    @Override
    public DynamicObjectCollection queryListData() {
        createListColumns();
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(listParameter().getListFilterParameter().getQFilters()));
        e.setOrderBy(listParameter().getListFilterParameter().getOrderBy());
        e.setMainOrgQFilter(mainOrgQFilter);
        getListPlugins().forEach(p -> p.setFilter(e));
        filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (e.getMainOrgQFilter() != null) {
            filters.add(e.getMainOrgQFilter());
        }
        if (listParameter().getLinkQueryPkIdCollection() != null) {
            filters.add(new QFilter("id", "in", new ArrayList<>(listParameter().getLinkQueryPkIdCollection())));
        }
        orderBy = e.getOrderBy();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        getListPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setView(this);
        BeforePackageDataEvent pe = new BeforePackageDataEvent(this, provider.getData(0, Integer.MAX_VALUE));
        getListPlugins().forEach(p -> p.beforePackageData(pe));
        rows = pe.getPageData();
        return rows;
    }

    /**
     * The bills the filters select; where the list's fields or filters name an entry's fields ("entry.field"), one row
     * per entry row that meets the filters (a bill with no rows still gives one), its fields read as "entry.field".
     */
    @Override
    public DynamicObjectCollection loadListRows() {
        DynamicObject[] found = BusinessDataServiceHelper.load(getEntityId(), "", filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection c = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(getEntityId()), null);
        List<String> entries = entries();
        DynamicObjectCollection picked = entries.isEmpty() ? null : QueryServiceHelper.query(getEntityId(),
                "id," + String.join(".id,", entries) + ".id", filters.toArray(new QFilter[0]));
        for (DynamicObject o : found) {
            if (picked == null) {
                c.add(o);
                continue;
            }
            for (DynamicObject p : picked) {
                if (Objects.equals(ORM.key(p.get("id")), ORM.key(o.getPkValue()))) {
                    c.add(entryRow(o, p, entries));
                }
            }
        }
        return c;
    }

    /** A copy of the bill with the fields of the entry rows the query row picked, read as "entry.field". */
    private static DynamicObject entryRow(DynamicObject bill, DynamicObject picked, List<String> entries) {
        DynamicObject row = (DynamicObject) new CloneUtils(false, false).clone(bill);
        for (String e : entries) {
            for (DynamicObject r : bill.getDynamicObjectCollection(e)) {
                if (Objects.equals(ORM.key(r.getPkValue()), ORM.key(picked.get(e + ".id")))) {
                    r.getValues().forEach((k, v) -> row.getValues().put(e + "." + k, v));
                }
            }
        }
        return row;
    }

    /** The entries of the list's bill whose fields the list's fields or filters name. */
    private List<String> entries() {
        List<String> names = new ArrayList<>();
        provider.getListFields().forEach(f -> names.add(f.getFieldName()));
        filters.forEach(f -> names.addAll(f.getPaths()));
        List<String> out = new ArrayList<>();
        for (String n : names) {
            String e = n.contains(".") ? n.substring(0, n.indexOf('.')).toLowerCase() : "";
            if (EntityMetadataCache.getDataEntityType(getEntityId()).getProperty(e) instanceof DynamicCollectionProperty && !out.contains(e)) {
                out.add(e);
            }
        }
        return out;
    }

    private static ListSelectedRow toSelectedRow(DynamicObject row) {
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        r.setNumber(row.getString(row.containsProperty("number") ? "number" : "billno"));
        r.setName(row.containsProperty("name") ? row.getString("name") : null);
        return r;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows == null ? queryListData() : rows) {
            all.add(toSelectedRow(row));
        }
        return all;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects the rows of these primary keys. */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            selectedRows.add(row == null ? new ListSelectedRow(pk) : toSelectedRow(row));
        }
    }

    @Override
    protected ListSelectedRowCollection getSelectedData() {
        return selectedRows;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The list is read anew on every query: nothing is kept to refresh. */
    @Override
    public void refresh() {
        rows = null;
    }

    /** The list opens its bill, new (pk null) or of a row: beforeShowBill (cancellable), then the bill is shown. */
    public kd.bos.bill.BillShowParameter showBill(Object pk) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
        getListPlugins().forEach(l -> l.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(p);
        }
        return p;
    }

    /** A click on a hyperlink cell of the list: billListHyperLinkClick with the row's bill. */
    public void billListHyperLinkClick(String fieldName, int row) {
        ListSelectedRow current = getCurrentListAllRowCollection().get(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, row, current));
        getListPlugins().forEach(p -> p.billListHyperLinkClick(args));
    }

    /** An export of the list: beforeQueryOfExport on the fields, the bills its filters select read, then afterQueryOfExport on them. */
    public DynamicObject[] export(String selectFields) {
        kd.bos.form.events.BeforeQueryOfExportEvent before = new kd.bos.form.events.BeforeQueryOfExportEvent(this, selectFields);
        getListPlugins().forEach(p -> p.beforeQueryOfExport(before));
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(listParameter().getListFilterParameter().getQFilters()));
        e.setMainOrgQFilter(mainOrgQFilter);
        getListPlugins().forEach(p -> p.setFilter(e));
        List<QFilter> fs = new ArrayList<>(e.getQFilters());
        fs.addAll(e.getCustomQFilters());
        if (e.getMainOrgQFilter() != null) {
            fs.add(e.getMainOrgQFilter());
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntityId(), before.getSelectFields(), fs.toArray(new QFilter[0]));
        kd.bos.form.events.AfterQueryOfExportEvent after = new kd.bos.form.events.AfterQueryOfExportEvent(this, bills);
        getListPlugins().forEach(p -> p.afterQueryOfExport(after));
        return bills;
    }

    @Override
    protected OperationResult runEntityOperation(String operateKey, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, getEntityId(), selectedRows.getPrimaryKeyValues(), option);
    }
}
