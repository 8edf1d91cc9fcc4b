/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Orgs come from the store: entity bos_org with id, number, name, parent (the superior org) and
 * orgfunctions (duty codes, comma-separated, e.g. "01,09,10"). One tree serves every view.
 */
public class OrgUnitServiceHelper {
    static final String ORG = "bos_org";

    static Map<Long, DynamicObject> orgs() {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(ORG, "id,number,name,parent,orgfunctions", new QFilter[0])) {
            map.put(o.getLong("id"), o);
        }
        return map;
    }

    static Long parentOf(DynamicObject org) {
        Object p = org == null ? null : org.get("parent");
        if (p instanceof DynamicObject) {
            p = ((DynamicObject) p).getPkValue();
        }
        return p == null || Long.valueOf(0L).equals(toLong(p)) ? null : toLong(p);
    }

    static Long toLong(Object o) {
        return o == null ? null : o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString());
    }

    static boolean hasFunction(DynamicObject org, String duty) {
        String f = org == null ? null : org.getString("orgfunctions");
        if (f == null) {
            return false;
        }
        for (String s : f.split(",")) {
            if (s.trim().equals(duty)) {
                return true;
            }
        }
        return false;
    }

    static List<Long> children(Map<Long, DynamicObject> all, Long orgId) {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : all.entrySet()) {
            if (orgId.equals(parentOf(e.getValue()))) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    static void descendants(Map<Long, DynamicObject> all, Long orgId, Set<Long> out) {
        for (Long c : children(all, orgId)) {
            if (out.add(c)) {
                descendants(all, c, out);
            }
        }
    }

    static List<Long> superiors(Map<Long, DynamicObject> all, Long orgId) {
        List<Long> list = new ArrayList<>();
        Long p = parentOf(all.get(orgId));
        while (p != null && !list.contains(p)) {
            list.add(p);
            p = parentOf(all.get(p));
        }
        return list;
    }

    /** The org itself or its nearest superior with the duty; null when none has it. */
    static Long nearestWith(Map<Long, DynamicObject> all, Long orgId, String duty) {
        if (hasFunction(all.get(orgId), duty)) {
            return orgId;
        }
        for (Long s : superiors(all, orgId)) {
            if (hasFunction(all.get(s), duty)) {
                return s;
            }
        }
        return null;
    }

    public static boolean checkOrgFunction(Long orgId, String duty) {
        return orgId != null && hasFunction(orgs().get(orgId), duty);
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        Map<Long, DynamicObject> all = orgs();
        List<Long> list = new ArrayList<>();
        for (Long id : orgIds) {
            if (hasFunction(all.get(id), duty)) {
                list.add(id);
            }
        }
        return list;
    }

    public static long getRootOrgId() {
        for (Map.Entry<Long, DynamicObject> e : orgs().entrySet()) {
            if (parentOf(e.getValue()) == null) {
                return e.getKey();
            }
        }
        return 0L;
    }

    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : orgs().entrySet()) {
            if (hasFunction(e.getValue(), viewNumber)) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    /**
     * viewType is ignored here, so subordinates come from the single parent tree across every
     * view, whereas the platform walks the tree of the given view. When includeSelf is null or
     * false, a listed org appears only if it lies below another listed org.
     */
    public static List<Long> getAllSubordinateOrgs(Object viewType, List<Long> orgIds, Boolean includeSelf) {
        Map<Long, DynamicObject> all = orgs();
        Set<Long> out = new LinkedHashSet<>();
        for (Long id : orgIds) {
            if (Boolean.TRUE.equals(includeSelf)) {
                out.add(id);
            }
            descendants(all, id, out);
        }
        return new ArrayList<>(out);
    }

    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs("01", orgIds, includeSelf);
    }

    /** Orgs with the from-duty that serve the to-org: it and its subordinates. */
    public static List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean includeSelf) {
        Map<Long, DynamicObject> all = orgs();
        Set<Long> scope = new LinkedHashSet<>();
        scope.add(toOrgId);
        descendants(all, toOrgId, scope);
        List<Long> list = new ArrayList<>();
        for (Long id : scope) {
            if ((includeSelf || !id.equals(toOrgId)) && hasFunction(all.get(id), fromOrgType)) {
                list.add(id);
            }
        }
        return list;
    }

    /** The org with the to-duty that the org belongs to: itself or its nearest superior. */
    public static Long getToOrg(String fromOrgType, String toOrgType, Long orgId, boolean includeSelf) {
        Map<Long, DynamicObject> all = orgs();
        if (includeSelf && hasFunction(all.get(orgId), toOrgType)) {
            return orgId;
        }
        for (Long s : superiors(all, orgId)) {
            if (hasFunction(all.get(s), toOrgType)) {
                return s;
            }
        }
        return null;
    }

    public static List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long orgId) {
        return getAllToOrg(fromOrgType, toOrgType, orgId, true);
    }

    public static List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long orgId, boolean includeSelf) {
        Map<Long, DynamicObject> all = orgs();
        List<Long> list = new ArrayList<>();
        if (includeSelf && hasFunction(all.get(orgId), toOrgType)) {
            list.add(orgId);
        }
        for (Long s : superiors(all, orgId)) {
            if (hasFunction(all.get(s), toOrgType)) {
                list.add(s);
            }
        }
        return list;
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        if ("fromorg".equals(param.getDirectViewType())) {
            return getFromOrgs(param.getToViewType(), param.getOrgId(), param.getFromViewType(), param.isIncludeSelf());
        }
        return getAllToOrg(param.getFromViewType(), param.getToViewType(), param.getOrgId(), param.isIncludeSelf());
    }

    /** "orgId": the related org ids; "data": the same as rows with id and name. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        List<Long> ids = getBizRelationOrgIds(param);
        Map<Long, DynamicObject> all = orgs();
        List<Map<String, Object>> data = new ArrayList<>();
        for (Long id : ids) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", id);
            row.put("orgId", id);
            row.put("name", all.get(id) == null ? null : all.get(id).getString("name"));
            data.add(row);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("orgId", ids);
        map.put("data", data);
        return map;
    }

    /**
     * viewType is ignored here and the parent field answers for every view, whereas the platform
     * gives the superior within that view. Orgs without a superior are left out of the map.
     */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, Collection<Long> orgIds) {
        Map<Long, DynamicObject> all = orgs();
        Map<Long, Long> map = new HashMap<>();
        for (Long id : orgIds) {
            Long p = parentOf(all.get(id));
            if (p != null) {
                map.put(id, p);
            }
        }
        return map;
    }

    /** The company ("01") the org belongs to: id, number and name; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<Long, DynamicObject> all = orgs();
        Map<String, Object> map = new HashMap<>();
        Long id = orgId instanceof DynamicObject ? toLong(((DynamicObject) orgId).getPkValue()) : toLong(orgId);
        Long company = id == null ? null : nearestWith(all, id, "01");
        if (company != null) {
            map.put("id", company);
            map.put("number", all.get(company).getString("number"));
            map.put("name", all.get(company).getString("name"));
        }
        return map;
    }

    /** The child nodes of the org, each holding its own subtree. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        return treeChildren(orgs(), param.getId());
    }

    private static List<TreeNode> treeChildren(Map<Long, DynamicObject> all, long id) {
        List<TreeNode> list = new ArrayList<>();
        for (Long c : children(all, id)) {
            TreeNode node = new TreeNode(String.valueOf(id), String.valueOf(c), all.get(c).getString("name"));
            node.setLeaf(children(all, c).isEmpty());
            node.setChildren(treeChildren(all, c));
            list.add(node);
        }
        return list;
    }

    /** Each view type has one view; its id is the type's number. */
    public static long getViewIdByType(String viewType) {
        return Long.parseLong(viewType);
    }
}
