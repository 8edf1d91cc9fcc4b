/*
 * Tells whether an operation came from import or API by reading its option variables.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.OperateOption;

/**
 * 操作参数工具
 */
public class FaOpUtil {

    /** 引入时操作参数中带有引入类型 */
    public static final String IMPORT_TYPE = "importtype";
    /** API 调用时操作参数中带有此标识 */
    public static final String API_FLAG = "isapi";

    /**
     * 操作是否来自引入或 API
     */
    public static Boolean isApiOrImport(OperateOption option) {
        if (option == null) {
            return Boolean.FALSE;
        }
        // Any importtype variable counts, whatever its value. isapi counts only when its text
        // parses as true, so "TRUE" counts but "1" does not.
        return option.containsVariable(IMPORT_TYPE)
                || (option.containsVariable(API_FLAG) && Boolean.parseBoolean(option.getVariableValue(API_FLAG)));
    }
}
