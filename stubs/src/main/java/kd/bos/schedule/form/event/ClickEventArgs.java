/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.schedule.form.event;

public class ClickEventArgs {
    private boolean clearTask;

    public boolean isClearTask() { return clearTask; }
    public void setClearTask(boolean clearTask) { this.clearTask = clearTask; }
}
