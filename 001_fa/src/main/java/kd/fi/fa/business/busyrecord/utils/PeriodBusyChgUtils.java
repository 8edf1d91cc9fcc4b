/*
 * Delegates to BusyChgRecordUtils.genRecords with mainBook false, rebuilding the bills' records
 * for every non-main book of their org.
 */
package kd.fi.fa.business.busyrecord.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审核时按期间生成其他账簿（非主账簿）的业务变动记录：每个账簿按自己的期间类型确定业务期间。
 */
public class PeriodBusyChgUtils {

    public static void genPeriodBusyChgRecord(String entityName, DynamicObject[] bills) {
        BusyChgRecordUtils.genRecords(entityName, bills, false);
    }
}
