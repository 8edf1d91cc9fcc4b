/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
