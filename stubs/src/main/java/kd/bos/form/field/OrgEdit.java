/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private boolean onlyDisplayOrgLeaves;

    public OrgEdit(String key) {
        super(key);
    }

    public boolean isOnlyDisplayOrgLeaves() {
        return onlyDisplayOrgLeaves;
    }

    public void setIsOnlyDisplayOrgLeaves(boolean onlyDisplayOrgLeaves) {
        this.onlyDisplayOrgLeaves = onlyDisplayOrgLeaves;
    }
}
