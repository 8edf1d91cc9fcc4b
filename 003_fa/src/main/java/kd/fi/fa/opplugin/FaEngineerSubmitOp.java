/*
 * Submit operation for engineering-to-fixed-asset bills. It loads the same fields as save, clears
 * the asset entry that does not fit the business type, and registers the same four validators. For
 * an asset addition it also copies each addition row's new_assetqty into addassetqtycreate before
 * the transaction. That copy runs only on submit, so a bill that is only saved keeps its earlier
 * addassetqtycreate values.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;

/*
 * 工程转固-提交
 * 
 * */
public class FaEngineerSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads every field of the bill type; seq is added for the three asset entries so
        // validator messages can cite row numbers.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
        fieldKeys.add("assetsentry.seq");
        fieldKeys.add("assetsentryadd.seq");
        fieldKeys.add("assetsentrychange.seq");
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	DynamicObject[] engineers = e.getDataEntities();
    	for (DynamicObject engineer : engineers) {
    		//不同的业务类型，录入的分录数据可能不同
 		   	if ("0".equals(engineer.getString("businesstype"))) {
 		   		//当为资产增加时，清空资产调整分录
 		   		DynamicObjectCollection assetsentrychange = engineer.getDynamicObjectCollection("assetsentrychange");
 		   		// Only the adjustment entry is cleared here; the addition rows stay so the
 		   		// quantity copy below can run on them.
 		   		assetsentrychange.clear();
 		   		//当为资产增加时，将新增资产数量写入addassetqtycreate
 		   		DynamicObjectCollection assetsentryadd = engineer.getDynamicObjectCollection("assetsentryadd");
					for (DynamicObject addentry : assetsentryadd) {
						// Example: an addition row with new_assetqty 3 gets addassetqtycreate 3.
						// Rows in an empty entry are never touched.
						addentry.set("addassetqtycreate", addentry.get("new_assetqty"));
					}
 		   	}else if ("1".equals(engineer.getString("businesstype"))) {
 		   		//当为资产变动时，清空资产增加分录
 		   		DynamicObjectCollection assetsentryadd = engineer.getDynamicObjectCollection("assetsentryadd");
 		   		// A type "1" bill loses its addition rows and never gets the quantity copy.
 		   		assetsentryadd.clear();
 		   	}
		}
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The same four validators as save, so a submit repeats the checks that save applies.
        e.addValidator(new FaEngineerEntryNullValidator()); //资产增加分录、资产调整分录空校验
        e.addValidator(new FaEngineerSubmitValidator()); //保存前校验
        e.addValidator(new FaUseDeptCheckValidator()); // 使用部门校验
        e.addValidator(new FaProductLineValidator()); //产品校验
    }
}
