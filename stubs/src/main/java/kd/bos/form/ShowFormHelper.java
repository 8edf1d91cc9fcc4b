/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A lookup list of the entity, opened as a modal dialog. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityId);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** As above; for an org tree the view type and whether to include leaves only are kept as parameters. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style, boolean showTree) {
        ListShowParameter p = createShowListForm(entityId, multiSelect);
        p.setCustomParam("f7Style", f7Style);
        p.setCustomParam("showTree", showTree);
        return p;
    }
}
