/*
 * Lists the current user's inventory tasks on mobile with a progress line per task. After the data
 * model is created, the task ids for the user are fetched, the task rows are loaded, and all
 * inventory records of those tasks are queried in one call. For each task, its records are counted
 * in the same way as the inventory home page: states A or C count as complete, and a negative
 * difference also counts as a loss. Each task becomes one card entry row. Clicking a row opens the
 * inventory page for that task.
 */
package kd.fi.fa.inventory.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 描述: 盘点任务列表
 */
public class FaInventoryMobileTaskPlugin extends AbstractMobListPlugin implements RowClickEventListener {

    /**
     * Without this listener, entryRowClick never fires and rows cannot open their task.
     */
    @Override
    public void registerListener(EventObject e) {
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addRowClickListener(this);
    }

    /**
     * 加载逻辑
     *
     * @param e 加载逻辑
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initEntity();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            if ("entryentity".equals(entryKey)) {
                int selectedIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // The task id in the entry is read back through toString so that any stored
                // numeric type parses to a Long.
                Long taskId = Long.parseLong(this.getModel().getValue("taskid", selectedIndex).toString());
                showInventBillForm(this.getView(),taskId);
            }
        }
    }

    private void initEntity(){
        // The same id set filters both the task load and the record query, so records and tasks
        // refer to the same tasks.
        Set<Long> taskList = FaInventMobUtil.queryInventSchemeList(ContextUtil.getUserId());
        QFilter idFilter=new QFilter("id","in",taskList);
        DynamicObject[] inventoryTasks=BusinessDataServiceHelper.load("fa_inventory_task",
                "id,number,name,inventorychecker,inventschemeid",
                new QFilter[]{idFilter});
        // An empty task list stops loading with a business exception, so the page shows an error
        // instead of an empty list.
        if(inventoryTasks.length==0){
            throw new KDBizException(ResManager.loadKDString("未查询到对应盘点任务，请确认是否名下资产都是被委托的。", "FaInventoryMobileTaskPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        QFilter recordFilter=new QFilter("inventorytask.id","in",taskList);
        DynamicObjectCollection inventoryRecord = QueryServiceHelper.query("fa_inventory_record", "inventoryquantity,bookquantity,inventorystate,inventorytask.id,difference", new QFilter[]{recordFilter});
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // One row is created per loaded task, and row i of the entry is filled from task i.
        model.batchCreateNewEntryRow("entryentity", inventoryTasks.length);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObject entry;
        DynamicObject task;
        for (int i = 0;i<inventoryTasks.length;i++){
            entry = entryentity.get(i);
            task=inventoryTasks[i];
            int completeCnt=0;
            int lossCnt=0;
            int length=0;
            // Every record is scanned once for each task and skipped unless its task id matches.
            // Example: with 4 records, 3 for this task in states A (difference 0), C (difference
            // -2) and B, the result is length 3, completeCnt 2 and lossCnt 1.
            for (DynamicObject record:inventoryRecord){
                String inventorystate = record.getString("inventorystate");
                long taskId = record.getLong("inventorytask.id");
                BigDecimal difference = record.getBigDecimal("difference");
                if(taskId==task.getLong("id")){
                    length++;
                }
                else
                    continue;
                if ("A".equals(inventorystate) || "C".equals(inventorystate)) {
                    if(difference.compareTo(BigDecimal.ZERO) >= 0){
                        completeCnt++;
                    }
                    else{
                        lossCnt++;
                        completeCnt++;
                    }
                }
            }
            entry.set("taskid",task.getLong("id"));
            entry.set("tasknumber",task.getLong("number"));
            // The task name is only filled when the task has an inventory scheme; otherwise it
            // stays empty.
            if (null != task.getDynamicObject("inventschemeid")){
                entry.set("taskname", task.getDynamicObject("inventschemeid").getString("name"));
            }

            setSchemePal(completeCnt, lossCnt, length, entry);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * A task whose completed count equals its record count is labelled complete. This includes a
     * task with no records, which shows "0/0". The progress text is always "completed/total".
     */
    private void setSchemePal(Integer completeCnt,Integer lossCnt, Integer length, DynamicObject entry) {
        if(completeCnt.equals(length)){
            entry.set("progresslab",ResManager.loadKDString("盘点完成", "FaInventoryMobileTaskPlugin_2", "fi-fa-formplugin", new Object[0]));
        }
        else{
            entry.set("progresslab",ResManager.loadKDString("盘点任务总体进度", "FaInventoryMobileTaskPlugin_3", "fi-fa-formplugin", new Object[0]));
        }
        entry.set("progress",completeCnt+"/"+length);
    }


    /**
     * Passes only the task id to the floating inventory page, which reads it as the "taskid"
     * custom parameter.
     */
    private static void showInventBillForm(IFormView thisFormView, Long taskId){
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("fa_mobile_inventpage");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("taskid", taskId);
        thisFormView.showForm(showParameter);
    }

}
