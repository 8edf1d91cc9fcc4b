/*
 * Import hook that builds a new ClearBillImportHandler for each event and keeps no state; the view
 * is passed before import and the model after.
 */
package kd.fi.fa.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.fa.formplugin.importhandler.ClearBillImportHandler;

/**
 * 清理单导入：导入前校验，导入后按财务卡片带出清理数据
 */
public class ClearBillImportPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        new ClearBillImportHandler().beforeImporChecktData(this.getView(), e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        new ClearBillImportHandler().setSourceData2Model(this.getModel(), e);
    }
}
