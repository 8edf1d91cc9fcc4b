/*
 * Runs the unaudit of data asset cards. It loads "scaleqty", "lastmodifytime" and "initqty" with
 * each card and registers DataAssetUnAuditValidator, which checks the lock and looks for
 * downstream asset cards.
 */
package kd.fi.fa.opplugin.dataasset;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description: 数据资产反审核按钮操作
 */
public class DataAssetUnAuditOp extends AbstractOperationServicePlugIn {

    @Override public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("scaleqty");
        e.getFieldKeys().add("lastmodifytime");
        e.getFieldKeys().add("initqty");
    }

    @Override public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DataAssetUnAuditValidator());
    }
}
