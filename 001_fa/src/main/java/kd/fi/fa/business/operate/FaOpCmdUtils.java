/*
 * Decides whether a bill operation may run and builds the audit command for a bill entity. The two
 * checks add localized messages to the caller's errorList and return false instead of throwing,
 * while getOpCmd throws KDBizException. Commands are looked up by entity name in a fixed table of
 * class names and created by reflection with the bill primary key.
 */
package kd.fi.fa.business.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 单据命令的可操作性检查与命令分派
 */
public class FaOpCmdUtils {

    /**
     * 卡片正在折旧或已删除时不能再做业务
     */
    public static boolean isDoOperable(DynamicObject bill, Object[] realCardPKs, List<String> errorList) {
        // Every card is checked, and each depreciating or deleted card adds its own message, so
        // several errors can come back at once.
        boolean operable = true;
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "number,bizstatus",
                new QFilter[]{new QFilter("id", "in", realCardPKs)})) {
            String bizStatus = card.getString("bizstatus");
            if (BizStatusEnum.DEPRE.name().equals(bizStatus)) {
                errorList.add(String.format(ResManager.loadKDString("资产卡片“%s”正在折旧，不能操作。", "FaOpCmdUtils_0",
                        "fi-fa-business"), card.getString("number")));
                operable = false;
            } else if (BizStatusEnum.DELETE.name().equals(bizStatus)) {
                errorList.add(String.format(ResManager.loadKDString("资产卡片“%s”已删除，不能操作。", "FaOpCmdUtils_1",
                        "fi-fa-business"), card.getString("number")));
                operable = false;
            }
        }
        return operable;
    }

    /**
     * 只有已审核且未生成凭证的单据才能反审核
     */
    public static boolean isUndoOperable(Object pk, String entityName, List<String> errorList) {
        DynamicObject bill = QueryServiceHelper.queryOne(entityName, "billno,billstatus", new QFilter[]{new QFilter("id", "=", pk)});
        // A missing bill is reported the same way as one not in status C.
        if (bill == null || !"C".equals(bill.getString("billstatus"))) {
            errorList.add(ResManager.loadKDString("单据不是已审核状态，不能反审核。", "FaOpCmdUtils_2", "fi-fa-business"));
            return false;
        }
        // Any ai_daptracker row whose sourcebillid equals the bill pk blocks unaudit.
        if (QueryServiceHelper.exists("ai_daptracker", new QFilter[]{new QFilter("sourcebillid", "=", pk)})) {
            errorList.add(String.format(ResManager.loadKDString("单据“%s”已生成凭证，不能反审核。", "FaOpCmdUtils_3",
                    "fi-fa-business"), bill.getString("billno")));
            return false;
        }
        return true;
    }

    /** 单据标识 → 审核、反审核命令类（构造参数为单据主键） */
    private static final Map<String, String> ENTITY_CMD = new HashMap<>();

    static {
        // Each class named here must implement IFaOpCmd and have a public constructor taking one
        // Object.
        ENTITY_CMD.put("fa_change_dept", "kd.fi.fa.business.operate.FaChangeCmd");
        ENTITY_CMD.put("fa_clearbill", "kd.fi.fa.business.operate.FaClearCmd");
    }

    /**
     * 单据审核、反审核命令
     */
    public static IFaOpCmd getOpCmd(String entityName, Object pk) {
        String cmdClass = ENTITY_CMD.get(entityName);
        if (cmdClass == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”没有审核命令。", "FaOpCmdUtils_4",
                    "fi-fa-business"), entityName));
        }
        try {
            // getConstructor(Object.class) needs that exact parameter type, as in
            // FaClearCmd(Object pk). Reflective failures such as an unknown class become
            // KDBizException carrying the original message.
            return (IFaOpCmd) Class.forName(cmdClass).getConstructor(Object.class).newInstance(pk);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
