/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key) {
        super(key);
    }
}
