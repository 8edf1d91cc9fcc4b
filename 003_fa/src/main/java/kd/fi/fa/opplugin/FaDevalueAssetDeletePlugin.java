/*
 * Before an asset impairment bill is deleted, updates the business status of the real cards on its
 * entries. The status pair is passed in the same order the audit plugin uses. The status is
 * updated inside the delete's operation transaction, so it is committed together with the delete.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;

public class FaDevalueAssetDeletePlugin extends AbstractBusyRecordServicePlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the entries and their real card links, which the status helper reads from each
        // bill.
        e.getFieldKeys().add("changebillentry");
        e.getFieldKeys().add("realcard");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add(Fa.dot("changebillentry","realcard"));

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        //更新实物卡片的业务状态
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Runs the helper once per bill, over that bill's changebillentry rows and their
            // realcard field.
            FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "changebillentry", "realcard",
                    BizStatusEnum.READY, BizStatusEnum.DEVALUE);
        }
    }
}
