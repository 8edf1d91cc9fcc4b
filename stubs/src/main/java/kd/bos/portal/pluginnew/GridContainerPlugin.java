/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.portal.pluginnew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The home page of cards (a grid container): rebuilt from a scheme. */
public class GridContainerPlugin extends AbstractFormPlugin {
    private DynamicObject scheme;
    private int refreshCount;

    public void refreshGridContainer(DynamicObject scheme) {
        this.scheme = scheme;
        refreshCount++;
    }

    public void refreshGridContainer() {
        refreshCount++;
    }

    public void clickFreshGridContainer() {
        refreshCount++;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
