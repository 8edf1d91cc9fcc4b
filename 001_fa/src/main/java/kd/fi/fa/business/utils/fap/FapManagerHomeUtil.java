/*
 * Supplies figures for a manager's home page: the asset organization chosen on the parent page,
 * and how many managed cards are on transfer, drawback or repair bills with status A or B, or on
 * inventory records in state B. Each count is returned as a string, and the caller passes in the
 * managed card ids.
 */
package kd.fi.fa.business.utils.fap;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FapManagerHomeUtil {
	public static Long getAssetUnitId(IFormView view) {
		// Reads m_assetunit from the parent page's model; the result is 0L when there is no parent
		// view, the field is absent or its value is not a base data object.
		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		if (parentView != null) {
			DataEntityPropertyCollection properties = parentView.getModel().getDataEntityType().getProperties();
			if (properties.containsKey("m_assetunit")) {
				Object assetunit = parentView.getModel().getValue("m_assetunit");
				if (assetunit instanceof DynamicObject) {
					return ((DynamicObject) assetunit).getLong("id");
				}
			}
		}
		return 0L;
	}
	
	/**
	 * 获取调动中的资产卡片数
	 * @param managedIds
	 * @return 卡片数
	 */
	public static String getTransAssetsCnt(Set<Object> managedIds, Long assetUnitId) {
		QFilter qFilter = new QFilter("billstatus", "in", new String[]{"A", "B"});
		qFilter.and("assetorg", "=", assetUnitId);
		// Selecting an entry field yields one row per entry line, aliased realcard so that
		// countBillRealIds can read it.
		String selectProperties = "id,assettransferentry.realcard realcard";
		DynamicObjectCollection bills = QueryServiceHelper.query("fa_asset_transfer", selectProperties, qFilter.toArray());
		return countBillRealIds(bills, managedIds);
	}

	/**
	 * 获取拔出中的资产卡片数
	 * @param managedIds
	 * @return 卡片数
	 */
	public static String getTWithdrawAssetsCnt(Set<Object> managedIds, Long assetUnitId) {
		QFilter qFilter = new QFilter("billstatus", "in", new String[]{"A", "B"});
		qFilter.and("assetorg", "=", assetUnitId);
		String selectProperties = "id,assetdrawbackentry.realcard realcard";
		DynamicObjectCollection bills = QueryServiceHelper.query("fa_asset_drawback", selectProperties, qFilter.toArray());
		return countBillRealIds(bills, managedIds);
	}

	/**
	 * 获取送修中的资产卡片数
	 * @param managedIds
	 * @return 卡片数
	 */
	public static String getRepairAssetsCnt(Set<Object> managedIds, Long assetUnitId) {
		QFilter qFilter = new QFilter("billstatus", "in", new String[]{"A", "B"});
		// Repair bills key the organization by org rather than assetorg.
		qFilter.and("org", "=", assetUnitId);
		String selectProperties = "id,entryentity.realcard realcard";
		DynamicObjectCollection bills = QueryServiceHelper.query("fa_apply_repair", selectProperties, qFilter.toArray());
		return countBillRealIds(bills, managedIds);
	}
	
	/**
	 * 计算满足条件的单据卡片
	 * @param bills
	 * @param managedIds
	 * @return 卡片数
	 */
	private static String countBillRealIds(DynamicObjectCollection bills, Set<Object> managedIds) {
		// Counts rows, not distinct cards, so a card on two open bills, or on two lines of one
		// bill, counts twice.
		int cnt = 0;
		for(DynamicObject bill : bills) {
			if(managedIds.contains(bill.get("realcard"))) {
				cnt++;
			}
		}
		return String.valueOf(cnt);
	}

	/**
	 * 获取盘点中的资产卡片数
	 * @param managedIds
	 * @return 卡片数
	 */
	public static String getInventAssetsCnt(Set<Object> managedIds){
		QFilter qFilter = new QFilter("inventorystate", "=", "B");
		DynamicObjectCollection bills = QueryServiceHelper.query("fa_inventory_record", "id,realcard", qFilter.toArray());
		// The set makes each card count once even when it has several records in state B; this
		// query applies no organization filter.
		Set<Long> realIds = new HashSet<>(bills.size());
		for(DynamicObject bill : bills){
			if(managedIds.contains(bill.get("realcard"))){
				realIds.add(bill.getLong("realcard"));
			}
		}
		return String.valueOf(realIds.size());
	}

}
