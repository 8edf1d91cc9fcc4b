/*
 * Reads fixed-asset application parameters per accounting organization, each call building an
 * AppParam from FA_APP_ID and "10". Most reads go through the platform's cached parameter service,
 * while getDateParam(paramKey, orgId) and getBatchDateParam query t_bas_sysparameter directly and
 * parse the JSON stored in fdata. Missing values become a supplied default, null, or a missing map
 * entry depending on the method, and date strings are parsed with DateUtil's short date format,
 * turning parse failures into KDBizException naming the key and organization. The change-empty
 * lookups let a global bill parameter override the per-organization "change_nothing" flag.
 */
package kd.fi.fa.business.utils;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.exception.KDBizException;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Desc: 系统参数读取工具
 **/
public class SystemParamHelper {

    /**
     * Application id passed to every AppParam built in this class.
     */
    public static final String FA_APP_ID = "83bfebc800001aac";

    public SystemParamHelper() {
    }

    /**
     * The stored value is cast to Boolean, so a value of another type raises ClassCastException
     * instead of falling back to defValue.
     */
    public static boolean getBooleanParam(String paramKey, long orgId, boolean defValue) {
        AppParam appParam = new AppParam(FA_APP_ID, "10", orgId, 0L);
        Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        if (param != null) {
            return (Boolean)param;
        }
        return defValue;
    }

    @SdkDeprecated
    public static String getStringParam(String paramKey, long orgId, String defValue) {
        AppParam appParam = new AppParam(FA_APP_ID, "10", orgId, 0L);
        Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        if (param != null) {
            return (String)param;
        }
        return defValue;
    }

    /**
     * 批量获取某个参数（字符串）
     *
     * @param paramKey
     * @param orgIds
     * @param defValue
     * @return
     */
    public static Map<Long, String> batchGetStringParam(String paramKey, List<Long> orgIds, String defValue) {
        // A single cached batch call covers all organizations; the returned map is keyed by
        // organization id as a string.
        AppParam appParam = new AppParam(null, FA_APP_ID, "10", orgIds, 0L, 0L);
        Map<String, Map<String, Object>> params = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIds);

        Map<Long, String> orgId2Param = new HashMap<>(FaUtils.getInitialCapacity43(orgIds.size()));
        // Every requested organization gets an entry. An organization or key that is absent gets
        // defValue, while a key present with a null value stores null.
        for (Long orgId : orgIds) {
            if (params.containsKey(orgId.toString())) {
                Map<String, Object> param = params.get(orgId.toString());
                if (param.containsKey(paramKey)) {
                    orgId2Param.put(orgId, (String) param.get(paramKey));
                    continue;
                }
            }
            orgId2Param.put(orgId, defValue);
        }

        return orgId2Param;
    }

    public static Date getDateParam(String paramKey, long orgId, Date defValue) {
        AppParam appParam = new AppParam(FA_APP_ID, "10", orgId, 0L);
        Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        if (param != null) {
            // Only Date and String values are converted; any other non-null type falls through to
            // defValue.
            if (param instanceof Date) {
                return (Date)param;
            }
            if (param instanceof String) {
                try {
                    return DateUtil.getShortDate().parse((String)param);
                } catch (ParseException e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("获取系统参数时发生异常：类型转换错误，参数标识[%1$s]，核算组织[%2$s]。", "SystemParamHelper_0", "fi-fa-business", new Object[0]), paramKey, orgId));
                }
            }
        }
        return defValue;
    }

    /**
     * Bypasses the parameter cache and reads the stored row; the value must be a string, and null
     * is returned when there is no row or key.
     */
    public static Date getDateParam(String paramKey, long orgId) {
        AppParam appParam = new AppParam(FA_APP_ID, "10", orgId, 0L);
        Map<String, Object> result = getSysParameter(appParam);
        Object param = result == null ? null : result.get(paramKey);
        if (param != null) {
            try {
                return DateUtil.getShortDate().parse((String)param);
            } catch (ParseException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取系统参数时发生异常：类型转换错误，参数标识[%1$s]，核算组织[%2$s]。", "SystemParamHelper_0", "fi-fa-business", new Object[0]), paramKey, orgId));
            }
        }
        return null;
    }

    /**
     * Organizations with no row, null data or no such key are left out of the result instead of
     * receiving a default.
     */
    public static Map<Long, Date> getBatchDateParam(String paramKey, List<Object> orgIds) {
        Map<Long, Date> result = new HashMap<>(orgIds.size());
        // The organization id is 0 because the organizations are passed to the query itself.
        AppParam appParam = new AppParam(FA_APP_ID, "10", 0L, 0L);
        Map<Long, Map<String, Object>> batchParamMap = getBatchSysParameter(appParam, orgIds);
        for (Map.Entry<Long, Map<String, Object>> entry : batchParamMap.entrySet()) {
            Long orgId = entry.getKey();
            Map<String, Object> paramMap = entry.getValue();
            if (paramMap == null) {
                continue;
            }
            String param = (String) paramMap.get(paramKey);
            if (param == null) {
                continue;
            }
            Date dateParam;
            try {
                dateParam = DateUtil.getShortDate().parse(param);
            } catch (ParseException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取系统参数时发生异常：类型转换错误，参数标识[%1$s]，核算组织[%2$s]。", "SystemParamHelper_0", "fi-fa-business", new Object[0]), paramKey, orgId));
            }
            result.put(orgId, dateParam);

        }
        return result;
    }

    private static Map<String, Object> getSysParameter(AppParam appParam) {
        // Resolves the parameter id from the application id; with no published parameter object
        // there is nothing to query and null is returned.
        ParamPublishObject param = ParameterReader.getParameterObject(null, appParam.getAppId());
        if (param == null) {
            return null;
        } else {
            String paramId = param.getId();
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fdata from t_bas_sysparameter where forgid = ?", new Object[]{appParam.getOrgId()});
            sql.append(" and fparamid = ?", new Object[]{paramId});
            return (Map)DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, Object>>() {
                public Map<String, Object> handle(ResultSet resultSet) throws Exception {
                    Map<String, Object> result = null;
                    // Only the first matching row is parsed.
                    if (resultSet.next()) {
                        result = JSONObject.parseObject(resultSet.getString("fdata"), Map.class);
                    }
                    return result;
                }
            });
        }
    }

    private static Map<Long, Map<String, Object>> getBatchSysParameter(AppParam appParam, List<Object> orgIds) {
        ParamPublishObject param = ParameterReader.getParameterObject(null, appParam.getAppId());
        if (param == null) {
            // No published parameter object yields an empty map, so the caller finds no
            // organizations.
            return new HashMap<>(0);
        } else {
            String paramId = param.getId();
            SqlBuilder sql = new SqlBuilder();
            sql.append("select forgid, fdata from t_bas_sysparameter where fparamid = ? ", new Object[]{paramId});
            sql.appendIn(" and forgid ", orgIds);
            return DB.query(DBRoute.base, sql, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
                @Override
                public Map<Long, Map<String, Object>> handle(ResultSet resultSet) throws Exception {
                    // If one organization has several rows, the last one read wins.
                    Map<Long, Map<String, Object>> result = new HashMap<>(orgIds.size());
                    while (resultSet.next()) {
                        long orgId = resultSet.getLong("forgid");
                        Map<String, Object> data = JSONObject.parseObject(resultSet.getString("fdata"), Map.class);
                        result.put(orgId, data);
                    }
                    return result;
                }
            });
        }
    }

    /**
     * A true global setting forces true for every organization; otherwise each organization uses
     * its own "change_nothing", where a missing organization, key or null value counts as false.
     */
    public static Map<Long, Boolean> getChangeEmptyParam(List<Long> orgIdList) {
        AppParam appParam = new AppParam(FA_APP_ID, "10", 0L, 0L);
        Map<Long, Boolean> result = new HashMap<>(orgIdList.size());
        Map<String, Map<String, Object>> resultMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, orgIdList);
        boolean globalChangeNo = FaBillParamUtils.getBooleanValue(null, null, null, "newCustomerChaneEmpty");
        for (Long orgId : orgIdList) {
            // each org starts from the global setting
            boolean changeNo = globalChangeNo;
            if (!changeNo && resultMap.containsKey(String.valueOf(orgId))) {
                Map<String,Object> map = resultMap.get(String.valueOf(orgId));
                if (map.containsKey("change_nothing")) {
                    changeNo = map.get("change_nothing") != null && (Boolean) map.get("change_nothing");
                }
            }
            result.put(orgId, changeNo);
        }
        return result;
    }

    public static Boolean getChangeEmptyParam(Long orgId) {
        // Cached per organization for the current thread, applying the same
        // global-then-organization rule as the batch version with a single-organization lookup.
        return ThreadCache.get("getChangeEmptyParam_" + orgId, () -> {
            AppParam appParam = new AppParam(FA_APP_ID, "10", orgId, 0L);
            boolean changeNo = FaBillParamUtils.getBooleanValue(null, null, null, "newCustomerChaneEmpty");
            if (!changeNo) {
                Map<String, Object> map = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                if (map != null && map.containsKey("change_nothing")) {
                    changeNo = map.get("change_nothing") != null && (Boolean) map.get("change_nothing");
                }
            }
            return changeNo;
        });
    }
}
