/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.IListView;

/** The grid of a list page; its rows and selection are the list view's. */
public class BillList extends AbstractGrid {
    public BillList(String key) {
        super(key);
    }

    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public void refresh() {
        list().refresh();
    }
}
