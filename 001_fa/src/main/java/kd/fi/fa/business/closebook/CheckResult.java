package kd.fi.fa.business.closebook;

/**
 * Result of closing or reopening one asset book: the book id, success and the failure text.
 */
public class CheckResult {

    private Object id;
    private boolean success;
    private String description;

    public Object getID() {
        return id;
    }

    public void setID(Object id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
