/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/** Reads the rows of a list page: the list's bill rows that its filters select. */
public class ListDataProvider {
    private List<ListField> listFields = new ArrayList<>();
    private IListView view;

    public void setView(IFormView view) {
        this.view = (IListView) view;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = view.loadListRows();
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
