/*
 * Copies the "queryparam" and "columns" custom parameters of the form into its page cache at
 * initialize, where the asset list data provider reads them when building metadata and rows.
 */
package kd.fi.fa.report.qing;

import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description 参数传递
 *
 */
public class FaQingAssginFormPlugin extends AbstractListPlugin {

    @Override
    public void initialize(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String queryparam = (String)formShowParameter.getCustomParam("queryparam");
        String columns = (String) formShowParameter.getCustomParam("columns");
        getPageCache().put("queryparam", queryparam);
        getPageCache().put("columns", columns);
    }


}
