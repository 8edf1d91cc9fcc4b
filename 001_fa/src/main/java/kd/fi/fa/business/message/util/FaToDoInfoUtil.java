package kd.fi.fa.business.message.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.business.message.FaTodoInfo;

/**
 * 新增云之家待办(未办)工具类
 *
 */
public class FaToDoInfoUtil {

    private static Log logger = LogFactory.getLog(FaToDoInfoUtil.class);
    /**
     * Maps service error codes to localized messages; filled once in the static block and only
     * read afterwards.
     */
    private static final Map<String, String> codeMap = new HashMap<>();

    static {
        //value国际化
        codeMap.put("203", ResManager.loadKDString("批量生成待办条数超过最大数限制。", "FaToDoInfoUtil_0",
                "fi-fa-business", new Object[0]));
        codeMap.put("501", ResManager.loadKDString("有部分用户信息错误，该部分用户的待办生成流程失败。其余正常用户的待办流程会继续执行。", "FaToDoInfoUtil_1",
                "fi-fa-business", new Object[0]));
        codeMap.put("505", ResManager.loadKDString("发起待办传入参数错误。", "FaToDoInfoUtil_2",
                "fi-fa-business", new Object[0]));
        codeMap.put("404", ResManager.loadKDString("获取用户信息失败。", "FaToDoInfoUtil_3",
                "fi-fa-business", new Object[0]));
        codeMap.put("202", ResManager.loadKDString("请求过于频繁，请稍后再试。", "FaToDoInfoUtil_4",
                "fi-fa-business", new Object[0]));
        codeMap.put("1", ResManager.loadKDString("发送用户信息为空。", "FaToDoInfoUtil_5",
                "fi-fa-business", new Object[0]));
        codeMap.put("200", ResManager.loadKDString("云之家待办消息发送成功。", "FaToDoInfoUtil_6",
                "fi-fa-business", new Object[0]));
    }

    /**
     * 发起待办
     * @param todoInfo 待办信息
     * @return 待办发送结果信息 例[{"success": true, "errorCode": "200"}]
     */
    public static JSONArray createTodo(FaTodoInfo todoInfo) {
        // getAccessToken builds its body through getBodyForAccess, so missing app settings throw
        // before any request is made.
        String accessToken = getAccessToken(todoInfo);
        if (accessToken == null) {
            logger.error("fatodoinfo getAccessToken null");
            // The text is what getAccessToken stored: the response's error field, or a fixed
            // message when the response could not be parsed.
            throw new KDBizException(todoInfo.getErrorMessage());
        }
        List<Long> userIds = todoInfo.getUserIds();
        int size = userIds.size();
        // Building the full body here validates the configuration before any sending; the larger
        // branches rebuild it for each slice.
        Map<String, Object> body = todoInfo.getBody();
        JSONArray resultList = new JSONArray();
        if (size <= 100) { // 1.userids不超过100个
            String invoke = (String) DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "IscWebApiService", "invoke",
                    new Object[]{"yzj_createtodo", body, new JSONObject(), todoInfo.getQueryParams(accessToken)});
            resultList.add(JSON.parseObject(invoke));
        } else if (size <= 10000) { // 2.大于100不超过一万的等量拆分
            // size计算循环次数，userIds每次截取100条信息，构造body，调用接口
            for (int start = 0; start < size; start += 100) {
                int end = Math.min(start + 100, size);
                FaTodoInfo todoInfoTemp = todoInfo;
                todoInfoTemp.setUserIds(userIds.subList(start, end));
                body = todoInfoTemp.getBody();
                String invoke = (String) DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "IscWebApiService", "invoke",
                        new Object[]{"yzj_createtodo", body, new JSONObject(), todoInfoTemp.getQueryParams(accessToken)});
                resultList.add(JSON.parseObject(invoke));
            }
        } else { // 3.大于1万的，切分成100份
            int num = 100;
            // With 10050 ids batch is 100. Slices 0 to 98 take 100 ids each, and the last slice
            // runs from 9900 to 10050 with 150 ids, so the remainder always lands in the final
            // call.
            int batch = size / num;
            for (int i = 0; i < num; i++) {
                int start = i * batch;
                int end = (i == num - 1) ? size : start + batch;

                FaTodoInfo todoInfoTemp = todoInfo;
                todoInfoTemp.setUserIds(userIds.subList(start, end));
                body = todoInfoTemp.getBody();
                String invoke = (String) DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "IscWebApiService", "invoke",
                        new Object[]{"yzj_createtodo", body, new JSONObject(), todoInfoTemp.getQueryParams(accessToken)});
                resultList.add(JSON.parseObject(invoke));
            }
        }
        // Restores the original list that slicing replaced on the shared instance, so the caller
        // sees the full recipients again.
        todoInfo.setUserIds(userIds);
        logger.info("fatodoinfo finished with " + resultList.size());
        return resultList;
    }


    /**
     * 处理发送待办的结果，resultArr的格式为 [{"success": true, "errorCode": "200"}]
     * @param view 视图
     * @param resultArr 云之家response转JSONArray
     */
    public static void handleResult(IFormView view, JSONArray resultArr) {
        // flag is 0 before any result, 1 when all results so far succeeded, 3 when all so far
        // failed, and 2 once both have appeared; neither branch changes it after that.
        int flag = 0;
        String errorCode = "200";
        for (int i = 0; i < resultArr.size(); i++) {
            JSONObject result = resultArr.getJSONObject(i);
            // The success value is read as a string, so a JSON boolean true and the text "true"
            // both count as success.
            String isSuccess = result.getString("success");
            if ("true".equalsIgnoreCase(isSuccess)) {
                if (flag == 0) {
                    flag = 1;
                } else if (flag == 3) {
                    /*注意此时 flag = 2 后面循环中就不会再改变 flag*/
                    flag = 2;
                }
            } else {
                // Keeps the code of the last failed result; that code picks the reason shown in
                // the notification.
                errorCode = result.getString("errorCode");
                if (flag == 0) {
                    flag = 3;
                } else if (flag == 1) {
                    /*注意此时 flag = 2 后面循环中就不会再改变 flag*/
                    flag = 2;
                }
            }
        }

        // An error code absent from codeMap gives null here.
        String errorMsg = codeMap.get(errorCode);
        if (flag == 1) {
            view.showSuccessNotification(codeMap.get("200"));
        } else if (flag == 3) {
            view.showErrorNotification(String.format(ResManager.loadKDString("云之家待办消息全部发送失败，失败原因：%s",
                    "FaToDoInfoUtil_7", "fi-fa-business", new Object[0]), errorMsg));
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("云之家待办消息部分发送失败，失败原因：%s",
                    "FaToDoInfoUtil_8", "fi-fa-business", new Object[0]), errorMsg));
        }
    }

    private static String getAccessToken(FaTodoInfo todoInfo) {
        String number = "yzj_accessToken";
        String response = (String) DispatchServiceHelper.invokeBizService("isc", "iscb",
                "IscWebApiService", "invoke", new Object[]{number, todoInfo.getBodyForAccess()});
        // When the response cannot be parsed, result is null and a fixed error text is stored
        // instead of the service's error field.
        JSONObject result = JSON.parseObject(response);
        if (result != null) {
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                // The token inside data may itself be null; createTodo treats a null token as
                // failure either way.
                return data.getString("accessToken");
            }
            todoInfo.setErrorMessage(result.getString("error"));
        } else {
            todoInfo.setErrorMessage("accessToken request failed");
        }
        return null;
    }
}
