/*
 * Generates a change bill for a source bill. The bill parameter genChangeBillForBOTP picks the
 * path. One path runs the pushandsave operation on the source bill and loads the resulting
 * fa_change_dept bill by source id; the other builds the bill with the caller's conversion
 * function. Either way, the bill and the shared option go to service.doGenerateWithSave.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.service.api.AssetChangeBillGenService;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;

public class FaAssetGenChangeBill {

    private static final String OPERATION_KEY = "pushandsave";


    public static void genChangeBill(String entryName, DynamicObject fromBill, AssetChangeBillGenService service, Function<DynamicObject, DynamicObject> toChangeFunction) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("IGNORE_CHANGE", "true");
        boolean isPushAndSave = FaBillParamUtils.getBooleanValue(null, null,
                null, "genChangeBillForBOTP");
        // 转换权限
        if (!option.containsVariable("ishasright")){
            // ishasright is set to true only when it is absent, so a value already on the option
            // is kept.
            option.setVariableValue("ishasright", String.valueOf(true));
        }

        DynamicObject changeBill;
        if(isPushAndSave){
            OperationResult pushResult = OperationServiceHelper.executeOperate(OPERATION_KEY, entryName, new DynamicObject[]{fromBill}, option);
            // A failed push stops here, with the operation's error text in the message.
            if(!pushResult.isSuccess()){
                String msg = FaBizUtils.getOpResErrorMsg(pushResult);
                throw new KDBizException(String.format(ResManager.loadKDString("生成资产变更单失败：%s。",
                        "FaAssetGenChangeBill_0", "fi-fa-opplugin", new Object[0]), msg));
            }
            // Loads only the id field of the change bill whose sourceid equals the source bill's
            // primary key.
            changeBill =  BusinessDataServiceHelper.loadSingle("fa_change_dept",
                    "id",
                    new QFilter[]{new QFilter("sourceid","=",fromBill.getPkValue())});
            // Added after the push, so only the later doGenerateWithSave call sees IGNORE_SAVE.
            option.setVariableValue("IGNORE_SAVE", "true");
        }else{
            changeBill = toChangeFunction.apply(fromBill);
        }
        service.doGenerateWithSave(option, changeBill);
    }

}
