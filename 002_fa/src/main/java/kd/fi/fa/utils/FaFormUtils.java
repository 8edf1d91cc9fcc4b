/*
 * Supports lists opened by a link query. linkOrgContainerInit stores the linked bill ids in the
 * page cache under linkQueryPkIds and returns, as JSON, the distinct ids held in one field of
 * those bills. getLinkQueryId later reads the same cache entry and reruns the lookup. Both resolve
 * ids through getFieldIds, so linkOrgContainerInit must run first for getLinkQueryId to find
 * anything.
 */
package kd.fi.fa.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表联查：联查带入的单据在过滤面板上的组织
 */
public class FaFormUtils {

    /** 页面缓存：联查带入的单据主键（JSON） */
    private static final String CACHE_LINK_QUERY_PKIDS = "linkQueryPkIds";

    /**
     * 记下列表联查带入的单据主键，返回这些单据 field 字段（如 org、assetunit）的 id 集合（JSON）；不是联查打开时返回 null
     */
    public static String linkOrgContainerInit(IPageCache pageCache, IFormView view, String field) throws IOException {
        FormShowParameter showParameter = view.getFormShowParameter();
        // Only list pages carry link-query ids. Other forms get null, the same result as a list
        // with no linked bills.
        if (!(showParameter instanceof ListShowParameter)) {
            return null;
        }
        ListShowParameter listShowParameter = (ListShowParameter) showParameter;
        List<Object> pkIds = listShowParameter.getLinkQueryPkIdCollection();
        if (pkIds == null || pkIds.isEmpty()) {
            return null;
        }
        // The cached copy is what getLinkQueryId reads back later.
        pageCache.put(CACHE_LINK_QUERY_PKIDS, SerializationUtils.toJsonString(new ArrayList<>(pkIds)));
        // Ids become strings in a JSON set; for example, longs 7 and 9 give "7" and "9" in no
        // fixed order.
        Set<String> ids = getFieldIds(listShowParameter.getBillFormId(), field, pkIds).stream()
                .map(String::valueOf).collect(Collectors.toSet());
        return SerializationUtils.toJsonString(ids);
    }

    /**
     * 联查带入的单据（entityId）的 field 字段 id；没有联查时为空
     */
    public static List<Long> getLinkQueryId(IPageCache pageCache, String field, String entityId) {
        String pkIdsJson = pageCache.get(CACHE_LINK_QUERY_PKIDS);
        // Without a prior link-query init there is nothing cached, so an empty list is returned.
        if (pkIdsJson == null) {
            return new ArrayList<>(0);
        }
        List<Object> pkIds = SerializationUtils.fromJsonStringToList(pkIdsJson, Object.class);
        return getFieldIds(entityId, field, pkIds);
    }

    private static List<Long> getFieldIds(String entityId, String field, List<Object> pkIds) {
        // Rows whose field reads as 0 are dropped, and distinct removes repeats, so two bills on
        // org 7 yield [7].
        return QueryServiceHelper.query(entityId, field, new QFilter[]{new QFilter("id", "in", pkIds)}).stream()
                .map(v -> v.getLong(field)).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }
}
