/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.container;

public class AdvContainer extends Container {
    private boolean collapse;

    public AdvContainer(String key) {
        super(key);
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
