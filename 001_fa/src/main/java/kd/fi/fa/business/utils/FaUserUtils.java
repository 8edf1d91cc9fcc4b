/*
 * Resolves the organizations tied to a user. The administrative department comes from the first
 * non-part-time job entry. The company is found by walking the org structure's long number from
 * the user's own org upward. The asset-management business org is found by climbing to superior
 * orgs until OrgServiceHelper reports one. The batch and thread-cached variants both build on
 * getAdminOrgByUser.
 */
package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;

/**
 *
 * Description: 用户相关的工具类（业务无关性）
 *
 */
public class FaUserUtils {

    /**
     * 
     * <p>
     * 1．获取当前用户所属组织（员工行管理行政组织）<br>
     * 
     * @param user 当前用户信息
     * @return 所属组织
     */
    public static DynamicObject getAdminOrgByUser(DynamicObject user) {
        DynamicObject org = null;
        if (user == null){
            return null;
        }
        DynamicObjectCollection orgEntrys = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject orgEntry : orgEntrys) {
            // The first entry not marked part-time is treated as the main job. If every entry is
            // part-time, null is returned.
            if (!orgEntry.getBoolean("ispartjob")) {
                // 主职
                org = orgEntry.getDynamicObject("dpt");
                break;
            }
        }
        return org;
    }

    /**
     * 
     * <p>
     * 　根据用户ID获取用户对象
     * 
     * @param userId
     * @return 用户信息
     */
    public static DynamicObject getUserById(String userId) {
        // 用户基础资料
        DynamicObject user = FaBaseDaoFactory.getInstance("bos_user").queryOne(userId);
        return user;
    }

    /**
     * 
     * 获取用户所属的法人组织
     * <p> 1、根据当前用户查询行政组织
     * <p> 2、向上查询组织形态为公司的组织
     * 
     * @param user 用户信息
     * @return 公司组织
     */
    public static DynamicObject getCompanyByUser(DynamicObject user) {
        return getCompany(user);
    }

    /**
     * 获取用户行政组织向上最近的公司组织
     *
     * @param user
     * @return
     */
    private static DynamicObject getCompany(DynamicObject user) {
        IFaBillDao bdOrgDao = FaBillDaoFactory.getInstance("bos_org");

        DynamicObject adminOrg = getAdminOrgByUser(user);
        if (adminOrg == null){
            return null;
        }
        // 该参数查询的数据对象必须含有longnumber字段
        DynamicObject adminOrgDyn =
            FaBillDaoFactory.getInstance("bos_org_structure").queryOne(new QFilter("org", "=", adminOrg.getPkValue()));

        if (adminOrgDyn == null) {
            return null;
        } else {
            String longNumber = adminOrgDyn.getString("longnumber");
            // Segments are separated by "!" and scanned from the last (the org itself) toward the
            // first. For "A!B!C", orgs C, B and A are queried in that order, and the first with
            // orgpattern_id 1 is returned.
            String[] numbers = longNumber.split("!");
            if (numbers.length == 0) {
                return null;
            } else {
                DynamicObject org = null;
                for (int i = numbers.length - 1; i >= 0; i--) {
                    org = bdOrgDao.queryOne(new QFilter("number", "=", numbers[i]));
                    // 组织形态，公司
                    if (org.getInt("orgpattern_id") == 1) {
                        return org;
                    }
                }
                // No company found: the org from the last lookup, the first segment, is returned
                // instead.
                return org;
            }
        }
    }

    /**
     * 
     * 获取用户所属的资产组织
     * 
     * @param user 用户信息
     * @return 资产组织
     */
    public static DynamicObject getAssetOrgByUser(DynamicObject user) {
        DynamicObject adminOrg = getAdminOrgByUser(user);
        if (adminOrg == null){
            return null;
        }
        // 获取资产实体组织，09 资产管理
        DynamicObject bizOrg = getBizOrg((Long)adminOrg.getPkValue(), "09");
        return bizOrg;
    }

    /**
     *
     * 根据用户主键获取用户所属的资产组织
     *
     * @param pkId 用户主键（pkValue）
     * @return 资产组织
     */
    public static DynamicObject getAssetOrgByUserPkId(Object pkId) {
        DynamicObject user = FaBillDaoFactory.getInstance("bos_user").queryOne(pkId);
        return getAssetOrgByUser(user);
    }

    private static DynamicObject getBizOrg(Long childOrgId, String orgViewType) {
        OrgServiceHelper orgServiceHelper = new OrgServiceHelper();
        DynamicObject bizOrg = orgServiceHelper.getBizOrg(childOrgId, orgViewType);
        if (bizOrg != null) {
            return bizOrg;
        } else {
            // 查询父组织
            List<Long> ids = OrgServiceHelper.getSuperiorOrgs(childOrgId);
            if (ids == null || ids.size() == 0) {
                return null;
            }

            // 直接往上查一级
            Long parentOrgId = ids.get(0);
            if (parentOrgId == null || parentOrgId == 0L) {
                return null;
            }

            // 递归查询
            return getBizOrg(parentOrgId, orgViewType);
        }

    }

    /**
     * 批量查询
     *
     * @param useIds
     * @return
     */
    public static Map<Object, DynamicObject> getAdminOrgByUseIds(Collection<Object> useIds) {
        if (useIds == null || useIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Object, DynamicObject> useId2AdminOrg = new HashMap<>(useIds.size());

        // Users are loaded by primary key through the cache. Ids with no user row are absent from
        // the result.
        Map<Object, DynamicObject> useId2Dy = BusinessDataServiceHelper.loadFromCache(useIds.toArray(), "bos_user");

        // 赋值给新增对象
        for (DynamicObject value : useId2Dy.values()) {
            // Skips a user already mapped, so each pk is resolved once. The stored value may be
            // null when the user has no main job.
            if (useId2AdminOrg.containsKey(value.getPkValue())) {
                continue;
            }
            useId2AdminOrg.put(value.getPkValue(), getAdminOrgByUser(value));
        }
        return useId2AdminOrg;
    }

    /**
     * 获取用户所属行政组织，空则返回0l
     *
     * @param usePk
     * @return
     */
    public static Object  getAdminOrgByUse(Object usePk) {
       // The per-thread cache key is the prefix plus the pk text, so repeated calls in one thread
       // reuse the result. A null pk, or a user without a main job, yields 0L.
       return ThreadCache.get("FaUserUtils.getAdminOrgByUse" + usePk, ()-> {
               if (usePk == null) {
                   return 0L;
               }
           DynamicObject adminOrg = getAdminOrgByUser(BusinessDataServiceHelper.loadSingleFromCache(usePk, "bos_user"));
           if (adminOrg != null) {
               return adminOrg.getPkValue();
           }
           return 0L;
       });
    }

}
