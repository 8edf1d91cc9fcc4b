/*
 * Saves, submits and audits an asset change bill in that order, and stops with a KDBizException at
 * the first failed operation. Saving is skipped when the option variable IGNORE_SAVE is the string
 * true; in that case the bill must already carry its primary key.
 */
package kd.fi.fa.business.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.service.api.AssetChangeBillGenService;
import kd.fi.fa.business.utils.FaBizUtils;

public class AssetChangeBillGenServiceImpl implements AssetChangeBillGenService {

    private static final String ENTITY = "fa_change_dept";

    @Override
    public void doGenerateWithSave(OperateOption option, DynamicObject changeBill) {
        if (!"true".equals(option.getVariableValue("IGNORE_SAVE", null))) {
            OperationResult save = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{changeBill}, option);
            check(save);
            // The saved id is written back because submit and audit address the bill by primary
            // key.
            changeBill.set("id", save.getSuccessPkIds().get(0));
        }
        Object[] ids = new Object[]{changeBill.getPkValue()};
        check(OperationServiceHelper.executeOperate("submit", ENTITY, ids, option));
        check(OperationServiceHelper.executeOperate("audit", ENTITY, ids, option));
    }

    /**
     * The exception message embeds the error text that FaBizUtils extracts from the failed result.
     */
    private void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("生成资产变更单失败：%s。",
                    "AssetChangeBillGenServiceImpl_0", "fi-fa-business"), FaBizUtils.getOpResErrorMsg(result)));
        }
    }
}
