/*
 * Save operation for asset disposal: it widens the loaded fields for the save checks and adds
 * FaDisposalSaveValidator after the inherited validators.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.opplugin.changebill.validator.FaDisposalSaveValidator;

/**
 * 资产处置	单据保存
 *
 * */
public class FaDisposalSaveOp extends FaDisposalCommOp {
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Keeps the parent's clear bill and real card keys, which lock building needs, before the
		// save-specific fields are added.
		super.onPreparePropertys(e);
		
        List<String> fieldKeys = e.getFieldKeys();
        
        fieldKeys.add("detail");
        fieldKeys.add("invoice"); //预览发票
        fieldKeys.add("detail.clearbill"); //清理单Id
        
        fieldKeys.add("disposalincome");	//处置收入
        fieldKeys.add("disposalfare");		//处置费用
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	super.onAddValidators(e);
        // Runs after the parent's validators, which are added first.
        e.addValidator(new FaDisposalSaveValidator()); //保存前校验
    }
}
