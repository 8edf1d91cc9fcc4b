/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** A column of an entry grid built at run time. */
public class EntryFieldAp extends ControlAp<Object> {
    private Field field;
    private String fieldTextAlign;
    private String textAlign;
    private String alignSelf;
    private LocaleString width;
    private String lock;
    private boolean quickAddNew = true;

    public Field getField() { return field; }
    public void setField(Field field) { this.field = field; }
    public void setFieldTextAlign(String s) { this.fieldTextAlign = s; }
    public void setTextAlign(String s) { this.textAlign = s; }
    public void setAlignSelf(String s) { this.alignSelf = s; }
    public void setWidth(LocaleString width) { this.width = width; }
    public void setLock(String lock) { this.lock = lock; }
    public void setQuickAddNew(boolean quickAddNew) { this.quickAddNew = quickAddNew; }

    /** One column: the control's settings with its field's editor. */
    public List<Map<String, Object>> createColumns() {
        Map<String, Object> col = createControl();
        col.put("fta", fieldTextAlign);
        col.put("ta", textAlign);
        col.put("as", alignSelf);
        col.put("w", width == null ? null : width.getLocaleValue());
        col.put("l", lock);
        col.put("qan", quickAddNew);
        if (field != null) {
            col.put("editor", field.createEditor());
        }
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(col);
        return list;
    }
}
