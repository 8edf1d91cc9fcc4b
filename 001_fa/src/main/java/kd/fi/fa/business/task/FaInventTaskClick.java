/*
 * Handles clicks on a scheduled task's entry. When the task has ended, it tells the user so and
 * marks the task for clearing. When the page that launched the task is gone, it only shows a
 * message. Otherwise it opens the progress form as a modal child of that page. showProgressForm
 * packs the job info and the task id into the form's custom parameters and records the form's page
 * id.
 */
package kd.fi.fa.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public class FaInventTaskClick extends AbstractTaskClick {

    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        // The ended case is checked first, so a finished task is cleared even if its launching
        // page is still open.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面", "MyTaskClick_0", "bos-schedule-form", new Object[0]));
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "MyTaskClick_1", "bos-schedule-form", new Object[0]));
        } else {
            this.showProgressForm(parentView);
        }
    }

    /**
     * Clicks on menu items are ignored.
     */
    public void itemClick(ItemClickEventArgs e) {
    }

    public boolean release() {
        return true;
    }

    private void showProgressForm(IFormView view) {
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }

            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            // The job form info travels as a JSON string under "sch_clientjobinfo", alongside the
            // app id and the task id, so the progress form receives everything it is given through
            // custom parameters.
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            // The job's own close callback is handed to the form, so closing the progress form
            // reaches the same handler the job form defines.
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
