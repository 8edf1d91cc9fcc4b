/*
 * Wraps the import model in a DataModelWrapper and runs FinCardCalc on it: residual value first
 * when the source row asks for it, then net worth, then net amount.
 */
package kd.fi.fa.formplugin.importhandler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;

/**
 * 财务卡片引入：引入时不触发值更新，由这里按引入的原值、累计折旧、减值准备算出净值和净额；
 * 未引入预计净残值的行（calpreresidualval）按残值率算出预计净残值
 */
public class FinCardImportHandler {

    public void handleImport(BillModel model, ImportDataEventArgs e) {
        IObjWrapper objWrapper = new DataModelWrapper(model);
        // Boolean.TRUE.equals skips a missing flag or one that is not a Boolean.
        if (Boolean.TRUE.equals(e.getSourceData().get("calpreresidualval"))) {
            FinCardCalc.setPreResidualVal(objWrapper, true, (DynamicObject) model.getValue("basecurrency"));
        }
        FinCardCalc.setNetWorth(objWrapper);
        FinCardCalc.setNetAmount(objWrapper);
    }
}
