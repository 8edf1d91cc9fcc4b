/*
 * Sends to-do messages through FaToDoInfoUtil and checks the delivery-receipt task. createTodo
 * returns one JSON result per request sent, and handleResult turns a set of results into one
 * notification on the view. The run with 250 users needs three requests. The test expects one
 * success notice, one partial-failure notice and one total-failure notice, in that order. The
 * second test runs FaInventTask through JobClient for one failed-message record and reads the user
 * and failure counts, progress and description from the task data.
 */
package kd.fi.fa.business.message;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.LongStream;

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

/** To-do messages through the integration service, and the delivery-receipt task. */
public class TodoAndReceiptTaskTest extends FaSeed001 {

    @Test
    void todosGoThroughIntegrationServer() {
        // The channel row with number yzj carries the app settings as a JSON array. setAppInfo
        // with the channel number "none" finds no such row and throws.
        obj("msg_channel", "number", "yzj", "mobileappconfig",
                "[{\"pubaccnumber\":\"fa\",\"appid\":\"A1\",\"appkey\":\"K1\",\"pubaccicon\":\"i.png\"}]");
        for (long id = 1; id <= 250; id++) {
            // Users 1 to 200 get open ids and users 201 to 250 get none, which drives the partial
            // and total failures.
            obj("bos_user", "id", id, "useropenid", id <= 200 ? "open-" + id : null);
        }
        FormView view = FormView.open("fa_inventscheme");
        JSONArray two = FaToDoInfoUtil.createTodo(todo(1L, 2L));
        assertEquals("[{\"success\":true,\"errorCode\":\"200\"}]", two.toJSONString());
        FaToDoInfoUtil.handleResult(view, two);
        // 250 users: three requests of 100, 100 and 50; the last 50 have no open id
        JSONArray many = FaToDoInfoUtil.createTodo(todo(LongStream.rangeClosed(1, 250).boxed().toArray(Long[]::new)));
        assertEquals(3, many.size());
        FaToDoInfoUtil.handleResult(view, many);
        // Both users lack open ids, so every send fails.
        FaToDoInfoUtil.handleResult(view, FaToDoInfoUtil.createTodo(todo(201L, 202L)));
        assertEquals(Arrays.asList("云之家待办消息发送成功。", "云之家待办消息部分发送失败，失败原因：发送用户信息为空。",
                "云之家待办消息全部发送失败，失败原因：发送用户信息为空。"), view.notifications);
        assertEquals("请先完善消息渠道设置。", assertThrows(KDBizException.class, () -> todo().setAppInfo("none", "fa")).getMessage());
    }

    /**
     * Builds a to-do with fixed texts for the given user ids and binds it to channel yzj and app
     * fa.
     */
    private static FaTodoInfo todo(Long... users) {
        FaTodoInfo todo = new FaTodoInfo("Inventory", "item", "count now", "T1", "http://x/inv", Arrays.asList(users));
        todo.setAppInfo("yzj", "fa");
        return todo;
    }

    @Test
    void receiptTaskCollectsFinalReceipts() {
        long msg = DB.genGlobalLongId();
        // Three users and two successful senders leave one failure. That is the count the receipt
        // must report.
        obj("wf_msg_failmessage", "messageid", msg, "state", "success", "userids", "1,2,3", "channel", "yzj",
                "runtimeconfig", "{\"successSendUser\":[1,2]}", "reason", "one failed");
        JobInfo job = new JobInfo();
        job.setTaskClassname(FaInventTask.class.getName());
        job.setParams(Collections.singletonMap("messageIds", Arrays.asList(msg)));
        TaskInfo info = JobClient.runTask(job);
        // Receipts are keyed by the message id as text. The progress is 100 and the description
        // reports 1 of 1 messages.
        JSONObject data = JSON.parseObject(info.getData());
        assertEquals("true", data.getString("success"));
        JSONObject receipt = data.getJSONObject("resultMap").getJSONArray(String.valueOf(msg)).getJSONObject(0);
        assertEquals(3, receipt.getIntValue("users"));
        assertEquals(1, receipt.getIntValue("fail"));
        assertEquals(100, info.getProgress());
        assertEquals("渠道消息发送中  1 / 1", info.getDesc());
    }
}
