/*
 * Checks, before an import, that each source row's organization under orgKey is a business-unit
 * organization in the default structure of the given view type. It gathers the distinct
 * organization numbers and queries them in one call. It then adds a cancel message for each row
 * whose number was not found, naming the field by its display name.
 */
package kd.fi.fa.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBillImportOrgCheckUtil {
	
	public static void checkOrgPermission(String pageId, InitImportDataEventArgs e,String billEntity,String orgKey,String orgViewType) {
		
		SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		
		List<Map<String, Object>> data = e.getSourceDataList();
		
		Set<String> queryOrgNums = new HashSet<>(data.size());
		
		for(Map<String, Object> map:data) {
			
			// Each row is expected to carry the organization as a map with a number entry.
			Map<String, String> org = (Map<String, String>) map.get(orgKey);
			
			String orgnum = org.get("number");

			queryOrgNums.add(orgnum);
			
		}
		
    	QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgViewType);// 根据组织视图类型查询
    	QFilter defaultViewFilter = new QFilter("view.isdefault", "=", true);// 默认组织架构
    	QFilter idFilter = new QFilter("org.number", "in", queryOrgNums);     // 根据组织编码查询
    	QFilter leafFilter = new QFilter("isbizunit", "=", true);   // 该组织是否实体组织
    	
		QFilter[] filters = new QFilter[]{ treeTypeFilter ,defaultViewFilter ,idFilter ,leafFilter};
    	
    	DynamicObjectCollection queryOrgs = QueryServiceHelper.query("bos_org_structure", "number, org.id, org.number", filters);

    	
    	// Collectors.toMap throws IllegalStateException if the query returns the same organization
    	// number twice.
    	Map<String, DynamicObject> orgMap = queryOrgs.stream().collect(Collectors.toMap(org->org.getString("org.number"), org->org));
    	
    	BillModel billModel = (BillModel) e.getSource();
		
    	String fieldDisplayName = billModel.getDataEntityType().getAllFields().get(orgKey).getDisplayName().getLocaleValue();	
		
		// rowIndex follows the order of getSourceDataList, so each cancel message points at the
		// row it came from.
		int rowIndex = 0;
		
		for(Map<String, Object> map:data) {
			
			Map<String, String> org = (Map<String, String>) map.get(orgKey);
			
			String orgnum = org.get("number");
			
			if (!orgMap.containsKey(orgnum)) {
				
				e.addCancelMessage(rowIndex, 0, 0, String.format(ResManager.loadKDString(
						"%s导入失败， 可能的原因是：1、组织编码不正确；2、组织非实体组织。", "FaBillImportOrgCheckUtil_0",
						"fi-fa-formplugin", new Object[0]), fieldDisplayName));
				
			}
			
			rowIndex++;
			
		}
		
	}
}
