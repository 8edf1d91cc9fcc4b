/*
 * Prefills the org field of a new warning-setting record with the assetunitid custom parameter
 * passed by the opener; without that parameter org keeps its default.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 资产预警设置
 */
public class FapWarnSettingPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object assetunitid = getView().getFormShowParameter().getCustomParam("assetunitid");
        if (assetunitid != null) {
            getModel().setValue("org", assetunitid);
        }
    }
}
