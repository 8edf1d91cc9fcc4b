/*
 * On save, passes the transfer bill's entries and their realcard field to the shared status helper
 * with TRANSFERING then READY, inside the save transaction. It also registers the source-flag
 * validator on that same entry and field.
 */
package kd.fi.fa.opplugin.myasset;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.validator.SourceFlagDataAssetValidator;

import org.apache.log4j.Logger;

/**
 * @Description 资产移交单保存操作插件
 *
 */

public class FaAssetTransferSaveOp extends AbstractOperationServicePlugIn {
    private static Logger log = Logger.getLogger(FaAssetTransferSaveOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 保存操作时，更新实物卡片的业务状态
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "assettransferentry", "realcard",
                BizStatusEnum.TRANSFERING, BizStatusEnum.READY);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SourceFlagDataAssetValidator("assettransferentry", null, "realcard"));
    }

}
