/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The import page of a bill: reads the files into the context's queues, bills are matched by key fields. */
public class BatchImportPlugin extends AbstractFormPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public ImportContext getContext() {
        return ctx;
    }

    /** Reads every file of the context; the stand-in has no reader of its own. */
    protected void resolveExcel() {
    }

    /** The head fields of the bill that can match imported bills to stored ones. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(ctx.getBillFormId()).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
            }
        }
        return items;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    protected int getBatchImportSize() {
        return 100;
    }

    protected boolean isForceBatch() {
        return false;
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }
}
