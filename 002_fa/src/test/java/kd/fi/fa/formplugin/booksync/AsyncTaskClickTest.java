/*
 * Drives the scheduler-bar click handler through three cases: a task whose launching list is still
 * open, one with no parent view, and one that has ended. The first handler instance is reused for
 * the ended case, so that case runs after the earlier clicks.
 */
package kd.fi.fa.formplugin.booksync;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.fi.fa.test.FaSeed002;

/** Row 56: a click on the book sync task in the scheduler bar. */
class AsyncTaskClickTest extends FaSeed002 {
    @Test
    void clickOpensProgressOnceOrClearsEndedTask() {
        FormView main = FormView.open("fa_booksync_main");
        FormView parent = FormView.open("fa_synccard_init_list");
        JobInfo job = new JobInfo();
        job.setAppId("fa");
        TaskInfo task = new TaskInfo();
        task.setId("T1");

        AsyncTaskClick click = new AsyncTaskClick();
        click.init(main, parent, new JobFormInfo(job), task);
        // Two clicks in a row must still leave exactly one progress form shown on the parent.
        click.click(new ClickEventArgs());
        click.click(new ClickEventArgs());
        assertEquals(1, parent.shownForms.size());
        assertEquals("sch_taskprogress", parent.shownForms.get(0).getFormId());
        assertEquals("T1", parent.shownForms.get(0).getCustomParam("sch_taskid"));

        AsyncTaskClick orphan = new AsyncTaskClick();
        // A null parent view stands for a launching page that is gone, and the handler reports
        // this on the main view instead of showing a form.
        orphan.init(main, null, new JobFormInfo(job), task);
        orphan.click(new ClickEventArgs());
        assertTrue(main.messages.get(0).contains("启动任务的页面已经关闭"));

        // Marking the task ended before a third click makes the handler ask for the task to be
        // cleared and post a second message on the main view.
        task.setTaskEnd(true);
        ClickEventArgs ended = new ClickEventArgs();
        click.click(ended);
        assertTrue(ended.isClearTask());
        assertTrue(main.messages.get(1).contains("任务已经结束"));
    }
}
