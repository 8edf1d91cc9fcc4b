/*
 * Base for mobile inventory-record lists. When a child page closes with the action id
 * showformdetail, the entry rows are cleared, refilled through afterCreateNewData and pushed to
 * the client. Any other close callback only reaches the superclass.
 */
package kd.fi.fa.inventory.mobile.updaterecord;

import java.util.EventObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 移动端盘点记录列表基类：记录明细页（回调标识 showformdetail）关闭后，重新加载记录分录
 */
public abstract class AbstractFaMobListPlugin extends AbstractMobFormPlugin {

    private static final String CALLBACK_DETAIL = "showformdetail";
    private static final String ENTRY = "entryentity";

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (CALLBACK_DETAIL.equals(e.getActionId())) {
            this.getModel().deleteEntryData(ENTRY);
            // Reuses the data-creation hook to refill the entry after it was emptied.
            this.afterCreateNewData(new EventObject(this));
            this.getView().updateView(ENTRY);
        }
    }
}
