/*
 * Serializable holder for one change item of a change type: a key, a display name, a list of
 * mapped field names and a form metadata string. Each value is exposed both as a public field and
 * through a getter and setter.
 */
package kd.fi.fa.business.change;

import java.io.Serializable;
import java.util.List;

/**
 * 变更类型的一个变更项：项目编码、名称、所属卡片实体(topic)与变更分录上变更前/变更后的两个字段。
 */
public class ChangeTypeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String itemKey;
    public String itemName;
    /**
     * The setter stores the caller's list and the getter returns it, so the holder and its callers
     * share one list.
     */
    public List<String> mapFields;
    public String formMeta;

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public List<String> getMapFields() {
        return mapFields;
    }

    public void setMapFields(List<String> mapFields) {
        this.mapFields = mapFields;
    }

    public String getFormMeta() {
        return formMeta;
    }

    public void setFormMeta(String formMeta) {
        this.formMeta = formMeta;
    }
}
