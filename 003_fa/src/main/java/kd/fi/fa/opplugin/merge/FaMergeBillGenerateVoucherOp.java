/*
 * Voucher creation plug-in for merge bills that only adds a validator, which refuses bills whose
 * voucherflag is "A" and puts their bill number in the message. onPreparePropertys loads billno
 * and voucherflag so that the validator can read both fields.
 */
package kd.fi.fa.opplugin.merge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 业务插件：创建凭证
 */
public class FaMergeBillGenerateVoucherOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("voucherflag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is an anonymous class that reads the entities through getDataEntities and
        // uses no other state.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject mergeBill = dataEntity.getDataEntity();
                    String billNo = mergeBill.getString("billno");
                    String voucherFlag = mergeBill.getString("voucherflag");
                    // The comparison ignores case, so "a" is refused as well. A null flag passes,
                    // because equalsIgnoreCase on the literal returns false for null.
                    if ("A".equalsIgnoreCase(voucherFlag)) {
                        // 合并单（编号：%s）无需记账。
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString(
                                        "合并单（编号：%s）无需记账。",
                                        "FaMergeBillGenerateVoucherOp_0",
                                        "fi-fa-opplugin",
                                        new Object[]{}
                                ),
                                billNo));
                    }
                }
            }
        });
    }

}
