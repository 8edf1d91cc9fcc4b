/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report page: the model holds the filter fields. A search puts their values into the query
 * parameter's filter, asks the form plug-ins (verifyQuery, beforeQuery), runs the query plug-in
 * registered with the form and gives its rows to the report list (processRowData).
 */
public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam;

    @Override
    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            ReportQueryParam p = showParameter instanceof ReportShowParameter ? ((ReportShowParameter) showParameter).getQueryParam() : null;
            queryParam = p != null ? p : new ReportQueryParam();
        }
        return queryParam;
    }

    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    public AbstractReportListDataPlugin getQueryPlugin() {
        for (Object o : plugins) {
            if (o instanceof AbstractReportListDataPlugin) {
                return (AbstractReportListDataPlugin) o;
            }
        }
        throw new IllegalStateException("no query plug-in registered for report " + getFormId());
    }

    private List<AbstractReportFormPlugin> getReportPlugins() {
        List<AbstractReportFormPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : getFormPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                list.add((AbstractReportFormPlugin) p);
            }
        }
        return list;
    }

    /** The search button: false when a plug-in rejects the query. */
    public boolean search() {
        ReportQueryParam qp = getQueryParam();
        FilterInfo filter = new FilterInfo();
        for (Map.Entry<String, Object> v : model.getDataEntity().getValues().entrySet()) {
            filter.addFilterItem(v.getKey(), basedata(v.getValue()));
        }
        qp.setFilter(filter);
        for (AbstractReportFormPlugin p : getReportPlugins()) {
            if (!p.verifyQuery(qp)) {
                return false;
            }
        }
        getReportPlugins().forEach(p -> p.beforeQuery(qp));
        runQuery(qp);
        return true;
    }

    /** A multi-select field's rows (fbasedataid) give the filter the referenced objects. */
    private static Object basedata(Object value) {
        if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).isEmpty()
                || !(((DynamicObjectCollection) value).get(0).get("fbasedataid") instanceof DynamicObject)) {
            return value;
        }
        DynamicObjectCollection refs = null;
        for (DynamicObject row : (DynamicObjectCollection) value) {
            DynamicObject ref = row.getDynamicObject("fbasedataid");
            refs = refs != null ? refs : new DynamicObjectCollection(ref.getDynamicObjectType(), null);
            refs.add(ref);
        }
        return refs;
    }

    /** The data set of the query plug-in for the parameter. */
    public DataSet queryDataSet(ReportQueryParam qp) {
        AbstractReportListDataPlugin plugin = getQueryPlugin();
        plugin.setQueryParam(qp);
        qp.getCustomParam().putIfAbsent("pageId", getPageId());
        try {
            DataSet batches = plugin.queryBatchBy(qp);
            if (batches == null) {
                return plugin.query(qp, null);
            }
            // large-data mode: one query per batch row, the results appended in batch order
            List<Row> rows = new ArrayList<>();
            batches.forEach(rows::add);
            ReportBatchQueryInfo info = qp.byBatchInfo();
            info.setLargeData(true);
            info.setBatchCount(rows.size());
            if (rows.isEmpty()) {
                info.setCurrentBatchRows(new ArrayList<>());
                return plugin.query(qp, null);
            }
            DataSet all = null;
            for (int i = 0; i < rows.size(); i++) {
                info.setCurrentBatchIndex(i);
                info.setCurrentBatchRows(new ArrayList<>(List.of(rows.get(i))));
                DataSet ds = plugin.query(qp, null);
                all = ds == null ? all : all == null ? ds : all.union(ds);
            }
            return all;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the query and fills the report list: columns (afterCreateColumn) and rows (processRowData). */
    public void runQuery(ReportQueryParam qp) {
        this.queryParam = qp;
        ReportList list = getReportList();
        List<AbstractReportColumn> columns;
        try {
            getQueryPlugin().setQueryParam(qp);
            columns = getQueryPlugin().getColumns(new ArrayList<>(list.getColumns()));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        CreateColumnEvent ce = new CreateColumnEvent(list, columns, qp);
        getReportPlugins().forEach(p -> p.afterCreateColumn(ce));
        list.setColumns(columns);
        DynamicObjectCollection rows = toRows(queryDataSet(qp));
        bindReferences(rows);
        // the rows carry every column of the list, also those the data set does not fill
        columns.stream().filter(c -> c.getFieldKey() != null).forEach(c -> rows.getDynamicObjectType().registerProperty(c.getFieldKey(),
                c instanceof kd.bos.entity.report.ReportColumn && "text".equals(((kd.bos.entity.report.ReportColumn) c).getFieldType()) ? String.class : Object.class));
        getReportPlugins().forEach(p -> p.processRowData(list.getKey(), rows, qp));
        ReportListModel rm = (ReportListModel) list.getReportModel();
        rm.setReportQueryParam(qp);
        rm.setRows(rows);
    }

    /** As the list binds base data columns: an id in a field the form declares as a reference becomes the record. */
    private void bindReferences(DynamicObjectCollection rows) {
        DynamicObjectType formType = model.getDataEntity().getDynamicObjectType();
        for (DynamicObject row : rows) {
            for (String name : new ArrayList<>(row.getValues().keySet())) {
                Object v = row.get(name);
                if (formType.getProperty(name) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty && v != null && !(v instanceof DynamicObject)
                        && ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) formType.getProperty(name)).getComplexType() != null) {
                    row.set(name, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(v,
                            ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) formType.getProperty(name)).getComplexType().getName()));
                }
            }
        }
    }

    /** The rows of a data set as objects carrying the data set's fields. */
    public static DynamicObjectCollection toRows(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("reportrow");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        if (ds == null) {
            return rows;
        }
        Field[] fields = ds.getRowMeta().getFields();
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                o.set(fields[i].getName(), r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
