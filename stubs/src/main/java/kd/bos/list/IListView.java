/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

/** A list page of a bill form: its rows are the stored bills its filters select. */
public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    ControlFilters getControlFilters();

    /** The rows of the list: setFilter, the data provider and beforePackageData of the plug-ins. */
    DynamicObjectCollection queryListData();

    /** The stored bills that the filters of the last query select. */
    DynamicObjectCollection loadListRows();

    void refresh();
}
