/*
 * Rejects every manual change to the business parameter for splitting newly added assets in the
 * current period: check always throws a localized business exception and never returns a value.
 */
package kd.fi.fa.mservice.billparam;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.mservice.BillParamBizCheckParam;
import kd.fi.fa.mservice.api.BillParamBizCheckService;

/**
 * @description: 禁用-新增资产[当期支持拆分]业务参数
 */
public class FaCurperiodSplitBizParamCheckService implements BillParamBizCheckService {

    @Override
    public String check(BillParamBizCheckParam param) {
        throw new KDBizException(ResManager.loadKDString("不支持手动操作“新增当期支持做拆分”业务参数。", "FaCurperiodSplitBizParamCheckService_0", "fi-fa-mservice", new Object[0]));
    }

}
