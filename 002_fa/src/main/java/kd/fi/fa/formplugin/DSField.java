/*
 * Bean with a getter and setter per field and no other behaviour; fieldName is a LocaleString
 * while the other three are plain strings. Nothing checks the fields against each other, so a
 * dataType of 1 with an assistantN key is accepted.
 */
package kd.fi.fa.formplugin;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 折旧分摊设置的一个分摊核算项（分录上动态生成的维度字段），缓存为 JSON
 */
public class DSField {
    /** 1 基础资料，2 辅助资料 */
    private String dataType;
    /** 基础资料标识或辅助资料类别 id */
    private String entityId;
    /** 分录字段标识：basedataN / assistantN */
    private String fieldKey;
    private LocaleString fieldName;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
