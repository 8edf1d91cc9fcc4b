/*
 * Recognises two preset change types by their issystem flag and number, and reads the change items
 * listed on the entries of the preset type numbered 0002. The two predicates read only the passed
 * object and return false for null after logging it. The item lookup queries fa_change_type
 * directly.
 */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.common.util.Fa;

/**
 * <p>
 * 变动类型的工具类
 * </p>
 */
public class FaChangeTypeUtils {

    private static final Log log = LogFactory.getLog(FaChangeTypeUtils.class);

    /**
     * <p>
     *    判断是否系统变动类型：系统预置工作量法间接修改
     * </p>
     *
     * @param changeTypeObj 变动类型界面数据实体
     * @return
     */
    public static boolean isSystemPreDepreMethodChg4Workload(DynamicObject changeTypeObj) {
        if (changeTypeObj == null) {
            log.info("FaChangeTypeUtils_isSystemPreDepreMethodChg4Workload param changeTypeObj is null!");
            return false;
        }

        // Both conditions must hold, so a user-created type that reuses number "0001" is not
        // matched, and neither is a preset type with another number.
        boolean isSystem =  changeTypeObj.getBoolean("issystem");
        String changeTypeNumber = changeTypeObj.getString("number");

        return isSystem && "0001".equals(changeTypeNumber);
    }

    /**
     * <p>
     *    判断是否系统变动类型：系统预置使用权资产间接修改
     * </p>
     *
     * @param changeTypeObj 变动类型界面数据实体
     * @return
     */
    public static boolean isSystemPreUsufructAssetsChg(DynamicObject changeTypeObj) {
        if (changeTypeObj == null) {
            log.info("FaChangeTypeUtils_isSystemPreUsufructAssetsChg param changeTypeObj is null!");
            return false;
        }

        boolean isSystem =  changeTypeObj.getBoolean("issystem");
        String changeTypeNumber = changeTypeObj.getString("number");

        return isSystem && "0002".equals(changeTypeNumber);
    }

    /**
     * <p>
     *    基础资料：系统预置使用权资产间接修改，分录变动项目，有哪些
     * </p>
     *
     * @return 变动项目基础资料ID集合
     */
    public static Set<Long> getChangeItems4UsufructAssetsChg() {
        // Each returned row is one entry of a matching change type, so a type with three entries
        // yields three rows.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fa_change_type"
            , Fa.dot("changetypeentry", "changeitem")
            , new QFilter[]{new QFilter("issystem", "=", true)
                , new QFilter("number", "=", "0002")});

        // The set collapses items repeated across entries or types. When nothing matches, the
        // caller gets an empty set rather than null.
        Set<Long> results = new HashSet<>();
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            dynamicObjects.stream().forEach(t->results.add(t.getLong(
                Fa.dot("changetypeentry", "changeitem"))));
        }

        return results;
    }
}
