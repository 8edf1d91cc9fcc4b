/*
 * Holds the progress summary that queryBatchTaskInfo builds for a batch: organization counts, data
 * counts and an error message.
 */
package kd.fi.fa.business.booksync;

public class BookSyncTaskResult {

    /**
     * Set only when a batch's single task failed; otherwise it stays null.
     */
    private String message;
    private int totalOrg;
    private int successOrg;
    /**
     * totalData and successData are filled only for a single successful task and otherwise stay 0.
     */
    private int totalData;
    private int successData;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTotalOrg() {
        return totalOrg;
    }

    public void setTotalOrg(int totalOrg) {
        this.totalOrg = totalOrg;
    }

    public int getSuccessOrg() {
        return successOrg;
    }

    public void setSuccessOrg(int successOrg) {
        this.successOrg = successOrg;
    }

    public int getTotalData() {
        return totalData;
    }

    public void setTotalData(int totalData) {
        this.totalData = totalData;
    }

    public int getSuccessData() {
        return successData;
    }

    public void setSuccessData(int successData) {
        this.successData = successData;
    }
}
