/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
    /** A bill plug-in hears the items of the bill's main toolbar. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}
