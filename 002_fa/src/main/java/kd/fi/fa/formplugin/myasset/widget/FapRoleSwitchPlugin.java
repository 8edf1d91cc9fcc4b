/*
 * Sets a label on the role-switch widget from the parent page's ismanager flag when the widget's
 * data is created. A click on the switchap control asks a fap_apphome parent page to run its
 * refreshsc operation. The flag is read through the parent view fetched by page id without its
 * plugins, while the refresh goes through getParentView.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 我的资产切换角色webpart
 */
public class FapRoleSwitchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"switchap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据父页面的ismanager设置标签，是为0，否则为1
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        if (parentView != null) {
            IDataModel model = parentView.getModel();
            Object isManager = model.getValue("ismanager");
            // Boolean.TRUE.equals treats null or any non-Boolean value as not a manager, so those
            // cases get label 1.
            if (Boolean.TRUE.equals(isManager)) {
                this.getModel().setValue("label", "0");
            } else {
                this.getModel().setValue("label", "1");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if ("switchap".equals(source.getKey())) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // Only a fap_apphome parent is refreshed; under any other parent the click does
                // nothing.
                if ("fap_apphome".equals(parentView.getFormShowParameter().getFormId())) {
                    parentView.invokeOperation("refreshsc");
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }
}
