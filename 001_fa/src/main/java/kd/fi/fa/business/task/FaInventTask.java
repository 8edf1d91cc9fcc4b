/*
 * Runs as a scheduled background task that waits for the delivery receipts of a list of message
 * ids and reports them to the page that started it. For each id in order, execute calls
 * getMsgResult every 500 ms until all of that message's receipt rows are in a success or fail
 * state, then stores them and pushes progress. A single five-minute budget, measured from the
 * start of the run, covers all messages together. Running out of it, a stop request or an
 * interrupt ends the task with custom data success "false". Finishing every id sends success
 * "true" plus the collected receipts keyed by message id.
 */
package kd.fi.fa.business.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.sample.MyTask;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaInventTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(MyTask.class);

    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        this.feedbackProgress( 0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。","FaInventTask_1", "fi-fa-business" ), null);
        // The caller must put a List of Long under "messageIds". An empty list skips the loop and
        // reports success "true" with an empty resultMap.
        List<Long> messageIds = (List<Long>) params.get("messageIds");
        Map<Long, Object> resultMap = new HashMap<>(messageIds.size());
        try {
            int i;
            int progress = 0;
            long start = System.currentTimeMillis();
            int size = messageIds.size();
            for (i = 0; i < size; ++i) {

                //持续5分钟就停止，防止任务执行一直停止不了。
                if(System.currentTimeMillis() - start < 5*60*1000){
                    //轮询消息回执，直到该消息的所有回执都已是成功或失败
                    List<Map<String, Object>> resultList = null;
                    // A null from getMsgResult means there is no receipt yet or at least one is
                    // still pending, so the loop retries. The time and stop checks sit inside this
                    // loop so that a message that never settles cannot hold the task past the
                    // budget.
                    while(resultList == null){
                        if(System.currentTimeMillis() - start  < 5*60*1000 && !isStop()){
                            resultList = this.getMsgResult(messageIds.get(i));
                        } else {
                            this.stop();
                            //反馈给前台页面，超时或被终止：
                            HashMap<String,Object> result=new HashMap<>();
                            result.put("success","false");
                            this.feedbackCustomdata(result);
                            return;
                        }
                        // The sleep also runs after a fetch that succeeds, so each message costs
                        // at least 500 ms; this sleep is the call that can throw
                        // InterruptedException.
                        Thread.sleep(500);
                    }

                    resultMap.put(messageIds.get(i), resultList);
                    // 进度反馈
                    String desc = String.format(ResManager.loadKDString("渠道消息发送中  %1$s / %2$s", "FaInventTask_0", "fi-fa-business"), i + 1, size);
                    // Integer percent of messages finished: for example, i = 0 with size = 3 gives
                    // 100 * 1 / 3 = 33, and the last message always gives 100.
                    progress = 100 * (i + 1) / size;
                    this.feedbackProgress( progress, desc, null);

                }else{
                    // If the budget runs out between messages, the task ends here with success
                    // "false", and receipts already collected are not sent.
                    this.stop();
                    HashMap<String,Object> result=new HashMap<>();
                    result.put("success","false");
                    this.feedbackCustomdata(result);
                    return;
                }
                // Checked again after each message, so a stop requested while progress was being
                // reported ends the task before the next id is polled.
                if (isStop()) {
                    this.stop();
                    //反馈给前台页面，任务被终止：
                    HashMap<String,Object> result=new HashMap<>();
                    result.put("success","false");
                    this.feedbackCustomdata(result);
                    return;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt is logged, the interrupt flag is restored, and the task reports
            // success "false".
            log.error(e);
            Thread.currentThread().interrupt();
            HashMap<String,Object> result=new HashMap<>();
            result.put("success","false");
            this.feedbackCustomdata(result);
            return;
        }

        //反馈给前台页面，任务执行结束：
        HashMap<String,Object> result=new HashMap<>();
        // The values are the receipt lists from getMsgResult, keyed by message id.
        result.put("success","true");
        result.put("resultMap",resultMap);
        this.feedbackCustomdata(result);
    }

    /**
     * Returns the receipt rows of one message as maps. It returns null when there are no rows yet
     * or when any row has a state other than success or fail, which tells execute to poll again.
     */
    private List<Map<String, Object>> getMsgResult(Long msgId) {
        QFilter qFilter = new QFilter("messageid", "=", msgId);
        DynamicObjectCollection wf_msg_failmessage = QueryServiceHelper.query("wf_msg_failmessage", "messageid,state,reason,runtimeconfig,userids,channel", qFilter.toArray());
        if (!wf_msg_failmessage.isEmpty()) {
            List<Map<String, Object>> resultList = new ArrayList<>(wf_msg_failmessage.size());
            for (DynamicObject log : wf_msg_failmessage) {
                // The state comparison ignores case, while the stored status keeps the row's own
                // spelling.
                if("success".equalsIgnoreCase(log.getString("state")) || "fail".equalsIgnoreCase(log.getString("state"))){
                    Map<String, Object> result = new HashMap<>(7);
                    result.put("channel", log.getString("channel"));
                    // The recipient count is the number of comma-separated entries, for example
                    // "1,2,3" gives 3; a null userids gives 0.
                    int users = log.getString("userids")==null ? 0:log.getString("userids").split(",").length;
                    result.put("users",users);
                    result.put("status", log.getString("state"));
                    result.put("messageId", log.getLong("messageid"));
                    // success, fail and errorMsg are set only when runtimeconfig is present. fail
                    // is derived: for example, 5 users with 3 entries in successSendUser gives
                    // fail 2.
                    if (log.get("runtimeconfig") != null){
                        JSONObject jsonObject = JSON.parseObject(log.getString("runtimeconfig"));
                        JSONArray successSendUsers = jsonObject.getJSONArray("successSendUser");
                        int success = successSendUsers.size();
                        result.put("success", success);

                        result.put("fail", users-success);
                        result.put("errorMsg",log.getString("reason"));
                    }
                    resultList.add(result);
                }else {
                    // A single unsettled row discards the rows already collected, so a message is
                    // reported only once all of its receipts are final.
                    return null;
                }
            }
            return resultList;
        }
        return null;
    }
}
