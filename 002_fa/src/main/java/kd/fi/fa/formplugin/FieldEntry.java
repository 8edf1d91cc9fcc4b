/*
 * Public-field holder; both values are kept as strings.
 */
package kd.fi.fa.formplugin;

/**
 * 变更单的一个变更字段：所属表单、字段名、变更前后的值
 */
public class FieldEntry {
    public String formMeta;
    public String filedName;
    public String beforeValue;
    public String afterValue;
}
