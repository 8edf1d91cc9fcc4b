/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.ctsy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;

/**
 * Web APIs of another tenant, answered from the in-memory store (which stands for that tenant's data too): a list API
 * gives the objects of the entity that the URL's last path segment names, one page (pageNo from 1, pageSize) a call.
 */
public class CtsyApiDispatchServiceHelper {
    public static Object invokeWebApi(String tenantId, String accountId, String apiUrl, Map<?, ?> headers, Map<?, ?> body,
            Map<String, Object> queryParams) {
        CustomApiResult<ApiQueryResult> result = new CustomApiResult<>();
        if (tenantId == null || tenantId.isEmpty() || accountId == null || accountId.isEmpty()) {
            result.setMessage("tenant and account are required: " + apiUrl);
            return result;
        }
        DynamicObjectCollection all = ORM.create().query(apiUrl.substring(apiUrl.lastIndexOf('/') + 1), null);
        int pageNo = Integer.parseInt(String.valueOf(queryParams.get("pageNo")));
        int pageSize = Integer.parseInt(String.valueOf(queryParams.get("pageSize")));
        int from = Math.min((pageNo - 1) * pageSize, all.size());
        int to = Math.min(from + pageSize, all.size());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : all.subList(from, to)) {
            rows.add(new LinkedHashMap<>(row.getValues()));
        }
        ApiQueryResult page = new ApiQueryResult();
        page.setRows(rows);
        page.setLastPage(to >= all.size());
        result.setStatus(true);
        result.setData(page);
        return result;
    }
}
