/*
 * Operation plugin that loads the tax-book flag and the real card number, registers
 * FinDepreUseValidator, and stores in isTaxDepre whether the batch belongs to a tax book.
 */
package kd.fi.fa.business.busypluginswitch;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 财务卡片，折旧用途，是否为税务账簿，开关
 */
public class FinSwitchByIsTaxBook extends AbstractOperationServicePlugIn {
    protected boolean isTaxDepre  = false;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // FinDepreUseValidator and FinSwitchUtils read these paths, so they are loaded onto the
        // data entities here.
        fieldKeys.add(FinSwitchConstants.depreUseTaxdepre);
        fieldKeys.add(FinSwitchConstants.realCardNumber);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinDepreUseValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the first card is read. The validator requires a single flag value per batch, so
        // that card stands for all of them.
        this.isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(e.getDataEntities());
    }
}
