/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

public class SelectedDisplayField {
    private String mainField;

    public String getMainField() { return mainField; }
    public void setMainField(String mainField) { this.mainField = mainField; }
}
