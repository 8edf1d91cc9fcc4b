/*
 * Import hook that builds a new DepreAdjustBillImportHandler for each event and keeps no state;
 * only the event is passed before import, and the model too after import.
 */
package kd.fi.fa.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.fa.formplugin.importhandler.DepreAdjustBillImportHandler;

/**
 * 折旧调整单导入：导入前校验，导入后带出期间、币别和调整前折旧额
 */
public class DepreAdjustBillImportPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        new DepreAdjustBillImportHandler().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        new DepreAdjustBillImportHandler().afterImportData(this.getModel(), e);
    }
}
