/*
 * Turns a batch-entry bill into separate workload records, one for each row of its workloadentry
 * entry. Validators run first. Then, at the end of the transaction, each row gets a new
 * fa_workload object that copies the header's organization, depreciation use, period and date
 * along with the row's card, workload and unit. All new objects go to one nested "save" operation,
 * and a failed save is raised as an exception.
 */
package kd.fi.fa.opplugin.workload;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;

/**
 * 工作量批量录入保存
 */
public class FaWorkLoadBatchSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Set to "true" on the option passed to the nested save.
     */
    final static String KEY_BATCH_SAVE = "key_batch_save";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("period");
        fieldKeys.add("workloadentry.realcard");
        fieldKeys.add("workloadentry.workload");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaExitTaxEntriesValidator());
        e.addValidator(new FaWorkLoadBatchSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 按分录逐行生成工作量单并保存
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects the new records from every selected bill, so one nested save handles the whole
        // batch.
        List<DynamicObject> saveData = new ArrayList<>(10);
        for (DynamicObject entity : dataEntities) {
            DynamicObject org = entity.getDynamicObject("org");
            DynamicObject depreUse = entity.getDynamicObject("depreuse");
            DynamicObject period = entity.getDynamicObject("period");
            Date date = entity.getDate("date");
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("workloadentry");
            for (DynamicObject row : entry) {
                DynamicObject realCard = row.getDynamicObject("realcard");
                BigDecimal workLoad = row.getBigDecimal("workload");
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("fa_workload");
                // Each generated record starts with billstatus "A", whatever status the batch bill
                // has.
                dyn.set("billstatus", "A");
                dyn.set("org", org);
                dyn.set("depreuse", depreUse);
                dyn.set("period", period);
                dyn.set("date", date);
                dyn.set("realcard", realCard);
                dyn.set("workload", workLoad);
                // workloadunitid is read here but is not in the field list above, so its value
                // depends on what the framework loaded for the row.
                dyn.set("workloadunitid", row.getDynamicObject("workloadunitid"));
                saveData.add(dyn);
            }
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(KEY_BATCH_SAVE, "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_workload",
                saveData.toArray(new DynamicObject[0]), operateOption);
        // Raises the save result's message as an exception, so a failed nested save is not passed
        // over quietly.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
