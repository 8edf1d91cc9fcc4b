/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

/** The data model of every form the stand-in opens. */
public class BillModel extends AbstractFormDataModel implements IBillModel {
    private boolean fromImport;

    public BillModel(String entityId) {
        super(entityId);
    }

    @Override
    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
