package kd.fi.fa.business.message;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.fi.fa.business.message.util.FaToDoInfoUtil;
import kd.fi.fa.business.task.FaInventTask;
import kd.fi.fa.test.FaSeed001;

/** Rows A29-A30: to-do messages through the integration service, and the delivery-receipt task. */
public class TodoAndReceiptTaskTest extends FaSeed001 {

    @Test
    void todoNeedsChannelAndStopsWithoutIntegrationServer() {
        obj("msg_channel", "number", "yzj", "mobileappconfig",
                "[{\"pubaccnumber\":\"fa\",\"appid\":\"A1\",\"appkey\":\"K1\",\"pubaccicon\":\"i.png\"}]");
        obj("bos_user", "id", 7L, "useropenid", "open-7");
        FaTodoInfo todo = new FaTodoInfo("Inventory", "item", "count now", "T1", "http://x/inv", Collections.singletonList(7L));
        todo.setAppInfo("yzj", "fa");
        assertEquals("A1", todo.getAppId());
        assertEquals("accessToken request failed", assertThrows(KDBizException.class, () -> FaToDoInfoUtil.createTodo(todo)).getMessage());
        assertEquals("请先完善消息渠道设置。", assertThrows(KDBizException.class, () -> todo.setAppInfo("none", "fa")).getMessage());

        FormView view = FormView.open("fa_inventscheme");
        FaToDoInfoUtil.handleResult(view, JSONArray.parseArray("[{\"success\":true},{\"success\":false,\"errorCode\":\"202\"}]"));
        assertTrue(view.notifications.toString().contains("云之家待办消息部分发送失败，失败原因：请求过于频繁，请稍后再试。"),
                view.notifications.toString());
    }

    @Test
    void receiptTaskCollectsFinalReceipts() {
        long msg = DB.genGlobalLongId();
        obj("wf_msg_failmessage", "messageid", msg, "state", "success", "userids", "1,2,3", "channel", "yzj",
                "runtimeconfig", "{\"successSendUser\":[1,2]}", "reason", "one failed");
        JobInfo job = new JobInfo();
        job.setTaskClassname(FaInventTask.class.getName());
        job.setParams(Collections.singletonMap("messageIds", Arrays.asList(msg)));
        TaskInfo info = JobClient.runTask(job);
        JSONObject data = JSON.parseObject(info.getData());
        assertEquals("true", data.getString("success"));
        JSONObject receipt = data.getJSONObject("resultMap").getJSONArray(String.valueOf(msg)).getJSONObject(0);
        assertEquals(3, receipt.getIntValue("users"));
        assertEquals(1, receipt.getIntValue("fail"));
        assertEquals(100, info.getProgress());
        assertEquals("渠道消息发送中  1 / 1", info.getDesc());
    }
}
