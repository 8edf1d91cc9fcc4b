/*
 * Declares one callback taking an operation key, bill name, bill entities and extra parameters.
 */
package kd.fi.fa.business.operate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在业务互斥锁内执行的操作：加锁后回调 doFaOp
 */
public interface IFaOpHandler {

    void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams);
}
