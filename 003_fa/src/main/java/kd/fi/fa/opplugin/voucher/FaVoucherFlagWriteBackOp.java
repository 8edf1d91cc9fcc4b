/*
 * Writes a flag value into each selected record's flag field when the operation finishes inside
 * its transaction, then saves the records. The operation key decides the value: "nogenvoucher"
 * writes getNoVoucherType() and "backnogenvoucher" writes getBackNoVoucherType(). Subclasses can
 * override getField and both value methods to reuse the same flow on another field.
 */
package kd.fi.fa.opplugin.voucher;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 是否生成凭证回写操作
 */
public class FaVoucherFlagWriteBackOp extends AbstractOperationServicePlugIn {

    private static final String NO_GEN_VOUCHER = "nogenvoucher";
    
    private static final String BACK_NO_GEN_VOUCHER = "backnogenvoucher";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        // The field named by getField must be loaded here, or the set in endOperationTransaction
        // would have no loaded property to write to.
        fieldKeys.add(getField());
    }

    protected String getField(){
        return  "voucherflag";
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (NO_GEN_VOUCHER.equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set(getField(), getNoVoucherType());
            }
        }
        if (BACK_NO_GEN_VOUCHER.equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set(getField(), getBackNoVoucherType());
            }
        }
        // Runs for every operation key, so records are saved unchanged when the key matches
        // neither constant.
        SaveServiceHelper.save(dataEntities);
    }

    protected Object getBackNoVoucherType() {
        return  "B";
    }

    protected Object getNoVoucherType() {
        return "A";
    }
}
