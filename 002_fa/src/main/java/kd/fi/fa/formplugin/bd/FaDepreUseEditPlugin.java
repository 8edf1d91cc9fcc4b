/*
 * Disables the taxdepre field once the form's data is bound: directly when the record's default
 * flag is true, and otherwise only when some fa_assetbook record references this record's id in
 * its depreuse field.
 */
package kd.fi.fa.formplugin.bd;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaDepreUseEditPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object id = this.getModel().getValue("id");
		Object mainDepre = this.getModel().getValue("default");
		// 定义不可编辑的字段
		if (mainDepre != null && (boolean) mainDepre) {
			getView().setEnable(false, "taxdepre");
		} else {
			boolean bookRef = QueryServiceHelper.exists("fa_assetbook",
					new QFilter[] { new QFilter("depreuse", QCP.equals, id) });
			if (bookRef) {
				getView().setEnable(false, "taxdepre");
			}
		}
	}

}
