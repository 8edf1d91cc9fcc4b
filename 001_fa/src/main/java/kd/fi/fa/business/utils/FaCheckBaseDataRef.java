/*
 * Checks which base data records are still referenced elsewhere and returns a message keyed by
 * each referenced record's number. Entities listed in the operation variable ignorerefentityids
 * are left out of the reference check.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 基础资料（卡片）引用检查：操作参数 ignorerefentityids（逗号分隔）中的实体不算引用
 */
public class FaCheckBaseDataRef {

    /**
     * @param idToNumber 数据ID → 编码
     * @return 被引用数据的编码 → 提示信息
     */
    public static Map<String, String> checkRef(String entityName, OperateOption option, Map<Object, String> idToNumber) {
        Set<String> ignoreEntities = new HashSet<>();
        if (option != null && option.containsVariable("ignorerefentityids")) {
            // The comma list is trimmed and blank items are dropped, so "a, ,b" yields {a, b}.
            Arrays.stream(option.getVariableValue("ignorerefentityids").split(","))
                    .map(String::trim).filter(v -> !v.isEmpty()).forEach(ignoreEntities::add);
        }
        // Keeps the input map's iteration order; two ids with the same number share one entry, and
        // the later message replaces the earlier one.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<Object, String> entry : idToNumber.entrySet()) {
            if (BaseDataRefrenceHelper.isRefrenced(entityName, entry.getKey(), ignoreEntities)) {
                result.put(entry.getValue(), String.format(ResManager.loadKDString("编码为“%s”的数据已被其他业务引用，不能操作。",
                        "FaCheckBaseDataRef_0", "fi-fa-business"), entry.getValue()));
            }
        }
        return result;
    }
}
