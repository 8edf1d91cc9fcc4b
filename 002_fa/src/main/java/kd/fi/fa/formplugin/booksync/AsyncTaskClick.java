/*
 * Responds to a click on a scheduled task. It queries the task, clears an ended task with a
 * message, and reports when the page that started the task has closed. Otherwise it opens the task
 * progress form as a modal over that starting page. showProgressForm does nothing when
 * isExistProgressForm already reports a progress form, and it records the new page id after
 * showing one.
 */
package kd.fi.fa.formplugin.booksync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.util.StringUtils;

/**
 * @Description:定时器界面点击事件
 */
public class AsyncTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs evt) {
        super.click(evt);

        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        // The ended check comes first, so a finished task gets the result message even if its
        // starting page is gone.
        if (taskInfo.isTaskEnd()) {
            evt.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面。", "AsyncTaskClick_1", "fi-fa-formplugin"));
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "AsyncTaskClick_2", "fi-fa-formplugin"));
        } else {
            this.showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view) {
        if (this.isExistProgressForm()) {
            return;
        }
        FormShowParameter showPara = new FormShowParameter();
        showPara.setFormId("sch_taskprogress");
        showPara.getOpenStyle().setShowType(ShowType.Modal);
        if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
            showPara.setCaption(this.getJobFormInfo().getCaption());
        }
        showPara.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        // The job form info reaches the progress form as a JSON string in the custom parameters,
        // next to the app id and the task id.
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showPara.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showPara.getCustomParams().put("sch_taskid", this.getTaskId());
        showPara.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showPara);
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showPara.getPageId());
    }
}
