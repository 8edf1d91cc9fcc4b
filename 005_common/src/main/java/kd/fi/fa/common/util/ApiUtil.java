/*
 * Fetches every page of a paged query from a web API in another tenant and account, appending each
 * page's rows to the caller's list. Each call invokes the API once and converts the untyped reply
 * into a typed query result. It then calls itself with the next page number until the reply marks
 * the last page, and returns null on success or an error message.
 */
package kd.fi.fa.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;

public class ApiUtil {
    private static final Log logger = LogFactory.getLog(ApiUtil.class);

    /**
     * @param tenantId 目标租户id
     * @param accountId 目标租户中的账套id
     * @param apiUrl API地址
     * @param queryParam 默认查询参数
     * @param result 返回结果集
     * @return 如果为null则调用成功，有返回值则是异常message
     */
    public static String getList4ApiAsCrossGet(String tenantId, String accountId, String apiUrl, Map<String, Object> queryParam, List<Map<String, Object>> result) {
        try {
            logger.info("入参信息，租户id：{}，账套id：{}，api地址：{}，入参：{}", tenantId, accountId, apiUrl, SerializationUtils.toJsonString(queryParam));
            // 调用api通用方法
            Object resultApi = CtsyApiDispatchServiceHelper.invokeWebApi(tenantId, accountId, apiUrl, new HashMap<>(1), new HashMap<>(1), queryParam);
            // 解析接口返回结果
            String res = null;
            // The reply is written to a JSON string and parsed back so that the dispatch helper's
            // plain object becomes a typed result.
            CustomApiResult<ApiQueryResult> apiResults = JSON.parseObject(JSON.toJSONString(resultApi), new TypeReference<CustomApiResult<ApiQueryResult>>() {});
            // 调用失败直接返回
            if (!apiResults.isStatus()) {
                return apiResults.getMessage();
            }
            // 递归查询下一页
            ApiQueryResult apiResultsData = apiResults.getData();
            result.addAll(apiResultsData.getRows());
            if (apiResultsData.getLastPage()) {
                return res;
            }
            // queryParam must hold pageNo, and it is changed in place, so a three-page fetch
            // starting at 1 leaves the caller's map at 3. A missing key throws, and that
            // exception's message is returned.
            int pageNo = Integer.parseInt(queryParam.get("pageNo").toString());
            queryParam.put("pageNo", ++pageNo);
            res = getList4ApiAsCrossGet(tenantId, accountId, apiUrl, queryParam, result);
            if (res != null) {
                return res;
            }
        } catch (Exception e) {
            logger.error("调用服务异常", e);
            return e.getMessage();
        }
        return null;
    }
}
