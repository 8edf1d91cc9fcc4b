/*
 * Checks a bill-parameter change described by the param and returns text.
 */
package kd.fi.fa.mservice.api;

import kd.fi.fa.mservice.BillParamBizCheckParam;

/**
 * 单据参数修改前的业务校验服务：返回提示信息，不允许修改时抛出业务异常。
 */
public interface BillParamBizCheckService {

    String check(BillParamBizCheckParam param);
}
