/*
 * Reads fixed-asset bill parameters, scoping the FiBillParamUtil lookups to a fixed cloud id and
 * app id. Most single-value readers turn missing org and depreciation-use ids into 0 and an empty
 * entity into a single space. They then build org, depreuse and entity equality filters and fetch
 * one record, and the typed getters parse that record's value string. batchQueryParamMap and
 * queryParamMap return maps built from many rows, while isRptEnableBatch and exists query
 * fa_billparam directly.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 单据参数工具类
 */
public class FaBillParamUtils {

    private static Log log = LogFactory.getLog(FaBillParamUtils.class);

    /**
     * Every FiBillParamUtil call here is scoped by these two ids, and exists adds them as bizcloud
     * and bizapp filters.
     */
    public static final String CLOUD_ID_FIN = "83bfebc8000002ac";
    public static final String APP_ID_FA = "83bfebc800001aac";

    public FaBillParamUtils() {
    }

    /**
     * 查询单据参数的唯一值
     *
     * @param paramKey 参数Key
     * @param customFilterList 自定义过滤条件
     * @return DynamicObject
     */
    public static DynamicObject queryOne(String paramKey, List<QFilter> customFilterList) {
        return FiBillParamUtil.queryOne(CLOUD_ID_FIN, APP_ID_FA, paramKey, customFilterList);
    }

    /**
     * 查询单据参数的唯一值
     *
     * @param orgId 组织
     * @param depreUseId 折旧用途
     * @param entity 实体信息
     * @param paramKeyShort 参数Key
     * @return DynamicObject
     */
    public static DynamicObject queryOne(Long orgId, Long depreUseId, String entity, String paramKeyShort) {
        // Null ids become 0 and an empty entity becomes a single space, so each filter always has
        // a value to compare. Callers without an org or depreciation use therefore match only rows
        // whose org or depreuse is 0.
        List<QFilter> customFilterList = new ArrayList(3);

        if (orgId == null) {
            orgId = 0L;
        }

        if (depreUseId == null) {
            depreUseId = 0L;
        }

        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }

        customFilterList.add(new QFilter("org", "=", orgId));
        customFilterList.add(new QFilter("depreuse", "=", depreUseId));
        customFilterList.add(new QFilter("entity", "=", entity));

        return queryOne(paramKeyShort, customFilterList);
    }

    /**
     * 查询单据参数的唯一值字符串形式
     *
     * @param orgId 组织
     * @param depreUseId 折旧用途
     * @param entity 实体信息
     * @param paramKeyShort 参数ID
     * @param defaultValue 默认值
     * @return String
     */
    public static String queryOne(Long orgId, Long depreUseId, String entity, String paramKeyShort, String defaultValue) {
        // Returns the stored value even when it is an empty string. defaultValue is used only when
        // no record is found or the value is null.
        String value = getStringValue(orgId, depreUseId, entity, paramKeyShort, false);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * 查询单据参数集合
     *
     * @param paramKey 参数Key
     * @param customFilterList 自定义过滤条件
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection query(String paramKey, List<QFilter> customFilterList) {
        return FiBillParamUtil.query(CLOUD_ID_FIN, APP_ID_FA, paramKey, customFilterList);
    }

    /**
     * 批量获取单据参数信息
     * @param paramKeyShort 参数ID, 不含fip_bizcloud. fip_bizapp. param.前缀
     * @param entity 实体代码
     * @param orgSet 需要查询的核算组织ID
     * @return 组织ID与单据参数的映射
     */
    public static Map<Long, DynamicObject> batchQueryParamMap(String paramKeyShort, String entity, Collection<Long> orgSet) {
        // Unlike the single-value lookups, there is no depreuse filter, so rows for every
        // depreciation use of the listed orgs come back. orgSet must be non-null because its size
        // is read below.
        List<QFilter> customFilterList = new ArrayList(3);

        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }

        customFilterList.add(new QFilter("org", "in", orgSet));
        customFilterList.add(new QFilter("entity", "=", entity));

        DynamicObjectCollection collection = FiBillParamUtil.query(CLOUD_ID_FIN, APP_ID_FA, paramKeyShort, customFilterList);

        // Entries are keyed by each row's org id. When several rows share an org, the later row
        // replaces the earlier one.
        Map<Long, DynamicObject> result = new HashMap(FaUtils.getInitialCapacity43(orgSet.size()));
        if (collection != null) {
            for (DynamicObject param : collection) {
                result.put(param.getLong(Fa.id("org")), param);
            }
        }

        return result;
    }

    /**
     * 查询
     *
     * @param orgId 组织
     * @param depreUseId 折旧用途
     * @param entity 实体信息
     * @param paramKeyShort 参数ID, 不含fip_bizcloud. fip_bizapp. param.前缀
     * @param returnTag    是否取value_tag的值
     * @return 参数键与参数值的映射，未查到时返回null
     */
    public static Map<String, String> queryParamMap(Long orgId, Long depreUseId, String entity, String paramKeyShort, boolean returnTag) {
        // Applies the same null-to-0 and empty-to-space normalization as queryOne, so the filters
        // always have values.
        List<QFilter> customFilterList = new ArrayList(3);

        if (orgId == null) {
            orgId = 0L;
        }

        if (depreUseId == null) {
            depreUseId = 0L;
        }

        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }

        customFilterList.add(new QFilter("org", "=", orgId));
        customFilterList.add(new QFilter("depreuse", "=", depreUseId));
        customFilterList.add(new QFilter("entity", "=", entity));

        DynamicObjectCollection paramObjs = query(paramKeyShort, customFilterList);

        // null, not an empty map, signals that nothing matched, so callers must check for null.
        if (CollectionUtils.isEmpty(paramObjs)) {
            return null;
        }

        Map<String, String> resultMap = new HashMap(paramObjs.size());

        paramObjs.forEach(param -> {
            Long orgId4Record = param.getLong(Fa.id("org"));
            Long depreUseId4Record = param.getLong(Fa.id("depreuse"));
            DynamicObject entityObj = param.getDynamicObject("entity");
            String entity4Record = entityObj == null ? null : entityObj.getString("id");
            // returnTag chooses value_tag instead of value.
            String value = param.getString(returnTag ? "value_tag" : "value");
            StringBuilder keyBuilder = new StringBuilder();

            // Each key part is added only when it is set. For example, org 7, depreuse 0 and
            // entity id E with key K give "7_E_K", while a row with no org, use or entity gives
            // just "K".
            if (orgId4Record != null && orgId4Record.longValue() != 0L) {
                keyBuilder.append(orgId4Record).append("_");
            }

            if (depreUseId4Record != null && depreUseId4Record.longValue() != 0L) {
                keyBuilder.append(depreUseId4Record).append("_");
            }

            if (StringUtils.isNotEmpty(entity4Record)) {
                keyBuilder.append(entity4Record).append("_");
            }

            keyBuilder.append(paramKeyShort);
            // putIfAbsent keeps the first row seen for a key, so later rows that build the same
            // key do not replace it.
            resultMap.putIfAbsent(keyBuilder.toString(), value);
        });

        return resultMap;
    }

    /**
     * 查询
     *
     * @param orgId 组织
     * @param depreUseId 折旧用途
     * @param entity 实体信息
     * @param paramKeyShort 参数ID, 不含fip_bizcloud. fip_bizapp. param.前缀
     * @param returnTag  是否取value_tag的值
     * @return String
     */
    public static String getStringValue(Long orgId, Long depreUseId, String entity, String paramKeyShort, boolean returnTag) {
        List<QFilter> customFilterList = new ArrayList(3);
        if (orgId == null) {
            orgId = 0L;
        }
        if (depreUseId == null) {
            depreUseId = 0L;
        }
        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }
        customFilterList.add(new QFilter("org", "=", orgId));
        customFilterList.add(new QFilter("depreuse", "=", depreUseId));
        customFilterList.add(new QFilter("entity", "=", entity));
        // A missing record is logged at info level and returned as null. Otherwise returnTag
        // chooses between value_tag and value.
        DynamicObject paramObj = queryOne(paramKeyShort, customFilterList);
        if (paramObj == null) {
            log.info("根据orgId[{}]、depreUseId[{}]、entity[{}]、paramKey[{}]未找到fa_billparam数据或配置已被禁用！", new Object[]{orgId, depreUseId, entity, paramKeyShort});
            return null;
        } else {
            return paramObj.getString(returnTag ? "value_tag" : "value");
        }
    }

    /**
     * 查询
     *
     * @param orgId            组织
     * @param depreUseId       折旧用途
     * @param entity           实体信息
     * @param paramKeyShort    参数ID, 不含fip_bizcloud. fip_bizapp. param.前缀
     * @return Integer
     */
    public static Integer getIntegerValue(Long orgId, Long depreUseId, String entity, String paramKeyShort) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKeyShort, false);
        // An empty or null value gives null, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : Integer.parseInt(valueStr);
    }

    /**
     * 查询
     *
     * @param orgId            组织
     * @param depreUseId       折旧用途
     * @param entity           实体信息
     * @param paramKeyShort    参数ID, 不含fip_bizcloud. fip_bizapp. param.前缀
     * @return Long
     */
    public static Long getLongValue(Long orgId, Long depreUseId, String entity, String paramKeyShort) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKeyShort, false);
        // An empty or null value gives null, and text that Long.parseLong cannot read throws
        // NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : Long.parseLong(valueStr);
    }

    /**
     * 查询
     *
     * @param orgId            组织
     * @param depreUseId       折旧用途
     * @param entity           实体信息
     * @param paramKeyShort    参数ID, 不含fip_bizcloud. fip_bizapp. param.前缀
     * @return boolean
     */
    public static boolean getBooleanValue(Long orgId, Long depreUseId, String entity, String paramKeyShort) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKeyShort, false);
        // A missing or empty value reads as false. Any text other than "true", ignoring case, also
        // gives false.
        return StringUtils.isEmpty(valueStr) ? false : Boolean.parseBoolean(valueStr);
    }

    /**
     * 查询
     *
     * @param orgId            组织
     * @param depreUseId       折旧用途
     * @param entity           实体信息
     * @param paramKeyShort    参数ID, 不含fip_bizcloud. fip_bizapp. param.前缀
     * @return BigDecimal
     */
    public static BigDecimal getBigDecimalValue(Long orgId, Long depreUseId, String entity, String paramKeyShort) {
        String valueStr = getStringValue(orgId, depreUseId, entity, paramKeyShort, false);
        // An empty value gives null, and text that is not a valid decimal makes the BigDecimal
        // constructor throw NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : new BigDecimal(valueStr);
    }

    /**
     * 查询固定单据是否开启报表参数
     *
     * @param rptEntity 报表实体
     * @param orgIds 组织
     * @param depreUseId 折旧用途
     * @return 开启了报表参数的组织ID
     */
    public static Set<Long> isRptEnableBatch(String rptEntity, Collection<?> orgIds, Long depreUseId) {
        // Queries fa_billparam directly instead of through FiBillParamUtil, matching only enabled
        // "report.batch" rows for the report entity. depreUseId is compared as given, with no
        // null-to-0 step.
        DynamicObjectCollection rptParams = QueryServiceHelper.query("fa_billparam", "org,depreuse,param", new QFilter[]{
            new QFilter("entity", "=", rptEntity),
            new QFilter("org", "in", orgIds.toArray()),
            new QFilter("depreuse", "=", depreUseId),
            new QFilter("enable", "=", true),
            new QFilter("param", "=", "report.batch")
        });
        // The set removes duplicate orgs that have several matching rows, and orgs without a match
        // are simply absent.
        return rptParams.stream().map(obj -> obj.getLong("org")).collect(Collectors.toSet());
    }


    /**
     * Tests whether any fa_billparam row matches the cloud, app and key filters plus the caller's
     * filters. customFilterList must be non-null because addAll reads it.
     */
    public static boolean exists(String paramKey, List<QFilter> customFilterList) {
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("bizcloud", "=", CLOUD_ID_FIN));
        filters.add(new QFilter("bizapp", "=", APP_ID_FA));
        filters.add(new QFilter("param", "=", paramKey));
        filters.addAll(customFilterList);
        return QueryServiceHelper.exists("fa_billparam", filters.toArray(new QFilter[0]));
    }
}
