/*
 * Save operation for engineering-to-fixed-asset bills. Before the save transaction it clears
 * whichever asset entry does not apply to the business type. It then registers the empty-entry,
 * submit, use-department and product-line validators. All fields plus the seq of the three asset
 * entries are loaded so that both the clearing and the validators have their data.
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
 * 工程转固-保存
 * 注意：非校验性逻辑也可在此处处理，比如清空逻辑；校验性逻辑尽量放在onAddValidators方法内
 * 
 * */
public class FaEngineerSaveOp extends AbstractOperationServicePlugIn {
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
 		   		// Type "0" is an asset addition, so any adjustment rows entered earlier are
 		   		// dropped and not saved with the bill.
 		   		assetsentrychange.clear();
 		   	}else if ("1".equals(engineer.getString("businesstype"))) {
 		   		//当为资产变动时，清空资产增加分录
 		   		DynamicObjectCollection assetsentryadd = engineer.getDynamicObjectCollection("assetsentryadd");
 		   		// Type "1" drops the addition rows instead. Any other business type leaves both
 		   		// entries as entered.
 		   		assetsentryadd.clear();
 		   	}
		}
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The empty-entry check goes first; it would still pass a bill whose entry was only just
        // cleared, because clearing touches the entry that this type does not use.
        e.addValidator(new FaEngineerEntryNullValidator()); //资产增加分录、资产调整分录空校验
        e.addValidator(new FaEngineerSubmitValidator()); //保存前校验
        e.addValidator(new FaUseDeptCheckValidator()); // 使用部门校验
        e.addValidator(new FaProductLineValidator()); //产品校验
    }
}
