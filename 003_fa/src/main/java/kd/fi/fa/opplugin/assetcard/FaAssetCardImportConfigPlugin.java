/*
 * Configures batch import of asset cards. Only the id field may be used as the match key, id is
 * also the default key, and import always runs in batches of 2000 rows.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * @Description 固定资产卡片导入插件
 */
public class FaAssetCardImportConfigPlugin extends BatchImportPlugin {

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		// 设置固定匹配关键字段
		List<ComboItem> fieldsConfig = super.getOverrideFieldsConfig();
		List<ComboItem> fieldsConfigNew = new ArrayList<>();  
		// Keeps only the entry whose value is "id"; if the parent offers none, the list comes back
		// empty.
		for(ComboItem field : fieldsConfig){
			String fieldKey = field.getValue();
			if ("id".equals(fieldKey)) {
				fieldsConfigNew.add(field);
			}
		}
		return fieldsConfigNew;
	}

	@Override
	public String getDefaultKeyFields() {
		return "id";
	}
	
	@Override
	protected int getBatchImportSize() {
		return 2000;
	}
	
	/**
	 * Batching is forced regardless of the data size.
	 */
	@Override
	protected boolean isForceBatch() {
		return true;
	}
	
}
