/*
 * Fills a new mobile bill detail record from the caller's custom parameters. "realcardid" always
 * goes into realcard. "storekeeperid" and "comment" are copied only when the entity type defines a
 * storekeeper property.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class FapMobBillDetailPlugin extends AbstractMobFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Without a show parameter, the new record keeps its default values.
        if(parameter!=null) {

            Object realcardid =  parameter.getCustomParam("realcardid");
            this.getModel().setValue("realcard",realcardid);
            // 表单含 storekeeper 字段时，带入传入的 storekeeper 和备注
            if (getModel().getDataEntityType().getProperties().containsKey("storekeeper")){
                Object storekeeperid =  parameter.getCustomParam("storekeeperid");
                this.getModel().setValue("storekeeper",storekeeperid);
                Object comment =  parameter.getCustomParam("comment");
                this.getModel().setValue("comment",comment);
            }

        }
    }
}
