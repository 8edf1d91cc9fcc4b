/*
 * Closes asset inventory schemes. Every field of the bill is loaded, and a message is reported for
 * any scheme whose billstate is already C. After the operation transaction, billstate is set to C
 * on each entity and the entities are saved explicitly.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资产盘点方案关闭
 *
 */
public class FaInventSchemeClosePlugin extends AbstractOperationServicePlugIn {


    /**
     * 添加操作字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Every field of the bill type is requested, so billstate is present for the validator and
        // the save writes back fully loaded entities.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 业务校验
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    if ("C".equals(bill.getString("billstate"))) {
                        addMessage(dataEntity, ResManager.loadKDString("未关闭的任务才能关闭。", "FaInventSchemeClosePlugin_0", "fi-fa-opplugin"));
                    }
                }
            }
        });
    }


    /**
     * 状态修改
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // C is the closed state that the validator refuses to close a second time;
            // FaInventSchemeOpenPlugin sets it back to A.
            dataEntity.set("billstate", "C");
        }
        SaveServiceHelper.save(dataEntities);
    }

}
