/*
 * Keeps the original-value fields of asset change bill entries in step, for both the main entry
 * (m_ fields, main_changebillentry) and the other entry (o_ fields, any other entity name).
 * Editing the after-change original value recomputes that row's after-change preset residual value
 * and its change amount. Editing the change amount recomputes the after-change value. The residual
 * rate comes from FinCardCalc, fed by three caches held per plugin instance: asset category long
 * numbers, the depreciation system of each book, and each system's policy entries.
 */
package kd.fi.fa.formplugin.changebill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.dao.factory.AssetPolicyDaoFactory;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.formplugin.FaBillBaseFormPlugin;

/**
 *<p>
 *
 *资产变动-业务流程： 单据其他操作		原值变动调整接口</p>
 */
public class OriginalvalChangeHandle extends FaBillBaseFormPlugin{
	/**
	 * Asset category id to long number for every category, filled once on first use and not
	 * refreshed while the plugin lives.
	 */
	Map<String ,String> longNumberMapCache = new HashMap<String ,String>();
	/**
	 * Book primary key, as a string, to the id of that book's depreciation system.
	 */
	Map<String ,String> bookIdAndassetPolicyIdCache = new HashMap<String ,String>();
	/**
	 * Depreciation system id to its assetpolicy_entry rows, filled together with the book cache.
	 */
	Map<String, DynamicObjectCollection> depresystemCache = new HashMap<String, DynamicObjectCollection>();
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		//修改时触发的事件
        String property = e.getProperty().getName();
    	// The residual is computed first from the new after-change value, then the change amount
    	// is derived as after minus before.
    	if("m_aft_originalval".equalsIgnoreCase(property) || "o_aft_originalval".equalsIgnoreCase(property)) {//变动后原值（元）
    		predualvalPropertyChanged(e.getChangeSet()[0]);
    		processOriginalChg(e.getChangeSet()[0], false);
    	}
    	
    	// Editing the change amount gives after = change + before, e.g. before 1000 and change 200
    	// give 1200.
    	if ("m_originalval_chg".equals(property) || "o_originalval_chg".equals(property)) {//原值变动（元）
    		processOriginalChg(e.getChangeSet()[0], true);
    	}
	}

	
	/**
	 *  
	 * @param changeData
	 * @param processAft true 根据原值变动计算 变动后原值（元），false 根据变动后原值（元）算原值变动（元）
	 */
	private void processOriginalChg(ChangeData changeData, boolean processAft) {
		IDataModel model = this.getModel();
		if (changeData == null) {
			return;
		} 

        String entityName = changeData.getDataEntity().getDynamicObjectType().getName();
        int curIndex = changeData.getRowIndex();
        // A cleared value counts as zero, so clearing the change amount sets the after value equal
        // to the before value.
        BigDecimal changeValue = (BigDecimal)changeData.getNewValue();
        if (changeValue == null) {
        	changeValue = BigDecimal.ZERO;
        } 
        String befField = entityName.equals("main_changebillentry") ? "m_bef_originalval" : "o_bef_originalval";
        String field = entityName.equals("main_changebillentry") ? (processAft ? "m_aft_originalval" : "m_originalval_chg"):
        	(processAft ? "o_aft_originalval" : "o_originalval_chg");
		BigDecimal befValue = model.getEntryEntity(entityName).get(curIndex).getBigDecimal(befField);
		BigDecimal value;
		if(processAft) {
			value = changeValue.add(befValue);
		}else {
			// Here changeValue holds the new after value, so the change amount is after minus
			// before: 1200 - 1000 = 200.
			value = changeValue.subtract(befValue);
		}
		
		model.setValue(field, value, curIndex);
	}

	private void predualvalPropertyChanged(ChangeData changeData) {
		IDataModel model = this.getModel();
		if (changeData == null) {
			return;
		} 

        String entityName = changeData.getDataEntity().getDynamicObjectType().getName();
        int curIndex = changeData.getRowIndex();
        BigDecimal originalValue = (BigDecimal)changeData.getNewValue();
        
		String finCardKey = entityName.equals("main_changebillentry") ? "m_fincard" : "o_fincard";
		String realCardKey = entityName.equals("main_changebillentry") ? "m_realcard" : "o_realcard";
        String preresidualKey = entityName.equals("main_changebillentry") ? "m_aft_preresidualval" : "o_aft_preresidualval";
        DynamicObject curfinDy = model.getEntryEntity(entityName).get(curIndex).getDynamicObject(finCardKey);
        DynamicObject curRealDy = model.getEntryEntity(entityName).get(curIndex).getDynamicObject(realCardKey);
        String cardNumber = curRealDy == null ? "":curRealDy.getString("number");
        // A row with no financial card cannot be priced, so the edit is rejected with the real
        // card's number, or an empty string when there is none.
        if(curfinDy == null) {
        	throw new KDBizException(String.format( ResManager.loadKDString("资产编码为“%s”的财务卡片已经发生变动，请重新选择卡片。","OriginalvalChangeHandle_0",
        			"fi-fa-formplugin", new Object[0]), cardNumber));
        }else {
        			
        	//缓存资产类别的长编码
        	if(longNumberMapCache.size() == 0) {
        		// The whole fa_assetcategory table is read once; the finally block closes the
        		// DataSet even if reading a row fails.
        		DataSet assetCatDs = QueryServiceHelper.queryDataSet("OriginalvalChangeHandle", "fa_assetcategory", "id,longnumber", null, null);
        		try {
        			for(Row row : assetCatDs) {
        				longNumberMapCache.put(String.valueOf(row.get("id")),(String)row.get("longnumber"));
        			}
        		} finally {
        			assetCatDs.close();
        		}
        	}
        	
        	//缓存账簿和资产政策的信息
        	DynamicObject assetBookDO = curfinDy.getDynamicObject("assetbook");
        	// On a cache miss, the book's depreciation system and that system's policy entries are
        	// loaded together, so both caches always gain entries for the same system id.
        	if(bookIdAndassetPolicyIdCache.get(String.valueOf(assetBookDO.getPkValue())) == null) {
        		DynamicObject assetBookFromDB = BusinessDataServiceHelper.loadSingle(assetBookDO.getPkValue(), "fa_assetbook", "id,depresystem");
        		String depresystemId = String.valueOf(assetBookFromDB.getLong("depresystem.id"));
        		bookIdAndassetPolicyIdCache.put(String.valueOf(assetBookDO.getPkValue()), depresystemId);
        		
        		DynamicObjectCollection assetPolicEntry = AssetPolicyDaoFactory.getInstance().queryOne(
        				assetBookFromDB.getLong("depresystem.id")).getDynamicObjectCollection("assetpolicy_entry");
        		depresystemCache.put(depresystemId, assetPolicEntry);
        	}
        	
        	BigDecimal netResidualValRate = FinCardCalc.getNetResidualValRate(curfinDy, longNumberMapCache, 
        			bookIdAndassetPolicyIdCache, depresystemCache);
        	
        	// When either the rate or the new original value is null, the residual field keeps its
        	// previous value.
        	if(netResidualValRate != null &&  null != originalValue) { 		
	    		// The rate is a percentage and 4 is BigDecimal's half-up rounding mode: 1200 at
	    		// rate 5 gives 1200 × 5 / 100 = 60, which is then rounded to the base currency's
	    		// amount precision.
	    		BigDecimal netResidualVal = (originalValue.multiply(netResidualValRate)).divide(new BigDecimal(100),4);
	    		DynamicObject baseCurrency = curfinDy.getDynamicObject("basecurrency");
	    		netResidualVal = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrency, netResidualVal);
    			model.setValue(preresidualKey, netResidualVal, curIndex);
        	}
        }
	}
}
