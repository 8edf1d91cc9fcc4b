/*
 * Checks engineering-to-fixed-asset bills before save or submit. Business type "1" needs at least
 * one asset adjustment row, and type "0" needs at least one asset addition row. The error names
 * the missing entry by its localized display name from the fa_engineeringbill metadata.
 */
package kd.fi.fa.opplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/*
 * 工程转固
 * 发生类型为资产增加时，新增资产明细不能为空
 * 发生类型为资产调整时，调整资产明细不能为空
 * 
 * */
public class FaEngineerEntryNullValidator extends AbstractValidator {

    @Override
    public void validate() {
    	// Both display names are read once from entity metadata before the loop, so every bill's
    	// message shows the label from the current locale.
    	String assetsEntryChangeLocaleValue = EntityMetadataCache.getDataEntityType("fa_engineeringbill").getProperty("assetsentrychange").getDisplayName().getLocaleValue();
        String assetsEntryAddLocaleValue = EntityMetadataCache.getDataEntityType("fa_engineeringbill").getProperty("assetsentryadd").getDisplayName().getLocaleValue();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject engineerBill = dataEntity.getDataEntity();
            String businessType = engineerBill.getString("businesstype");
        	// errorMsg stays null when the needed entry has rows or the business type is neither
        	// "0" nor "1", and then no error is added.
        	String errorMsg = null;
        	
    		//发生类型为资产调整
            if("1".equals(businessType)){
            	DynamicObjectCollection assetsEntryChange = engineerBill.getDynamicObjectCollection("assetsentrychange");
                if(assetsEntryChange.isEmpty()){
                	errorMsg = String.format(ResManager.loadKDString("请填写“%s”。", "EngineerValidator_2","fi-fa-opplugin",new Object[0]), assetsEntryChangeLocaleValue);
                } 		
            }else if("0".equals(businessType)){
            	//发生类型为资产增加
            	DynamicObjectCollection assetsEntryAdd = engineerBill.getDynamicObjectCollection("assetsentryadd");
                if(assetsEntryAdd.isEmpty()){
                	errorMsg = String.format(ResManager.loadKDString("请填写“%s”。", "EngineerValidator_2","fi-fa-opplugin",new Object[0]), assetsEntryAddLocaleValue);
                } 	
            }
    		if(Objects.nonNull(errorMsg)) {
    			this.addErrorMessage(dataEntity, errorMsg);
    		}
        }
    }
}
