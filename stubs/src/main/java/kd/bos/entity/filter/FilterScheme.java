/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.filter;

/** A saved filter of a form. */
public class FilterScheme {
    private String formId;
    private FilterCondition filterCondition = new FilterCondition();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
}
