/*
 * Limits the repair application list to bills whose applier is the current user. It also drops two
 * common filter columns and turns off org isolation for the list.
 */
package kd.fi.fa.formplugin.repair;

import java.util.Iterator;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.ContextUtil;

public class FaRepairApplyListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Each query is restricted to the current user's own bills, whatever other filters apply.
		e.getQFilters().add(new QFilter("applier", "=", ContextUtil.getUserId()));
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
		while (iterator.hasNext()) {
			FilterColumn column = iterator.next();
			// Removes the create-time and org columns from the common filter panel; the iterator's
			// remove avoids modifying the list while looping.
			if ("createtime".equals(column.getFieldName()) || "org.id".equals(column.getFieldName())) {
				iterator.remove();
				continue;
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		// Org isolation is turned off, so only the applier filter limits which bills appear.
		formShowParameter.setIsolationOrg(false);
	}
}
