/*
 * Drives the change type edit form. After binding, it fills the transfer control with released
 * change items for the real and financial card topics, preselects the items already in the
 * changetypeentry rows, and disables saving for system records. Before a save-button click, it
 * validates the transfer selection, rebuilds the changetypeentry rows from it, and rejects the
 * save with a KDBizException when a rule fails. The rules cover removing items from a referenced
 * record, conflicting eft_scope letters, a duplicate item set in another change type, and, for the
 * A plus C scope, missing lease-to-card change mappings.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.Fa;

public class FaChangeTypeEditPlugin extends AbstractBillPlugIn{

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// The transfer control takes one map whose "data" key holds every candidate item and
		// another whose "selected" key holds the ids already chosen.
		TransferContainer transfer = (TransferContainer)this.getControl("transfercontainerap");
		Map<String, Object> source = new HashMap<String, Object>();
		Map<String, Object> target = new HashMap<String, Object>();
		
		List<Object> sourceData = new ArrayList<>();
		List<Object> targetData = new ArrayList<>();
		this.getSourceDate(sourceData);
		
			DynamicObjectCollection changetypeEntrys = model.getEntryEntity("changetypeentry");
			for(DynamicObject changetypeEntry : changetypeEntrys) {
				// The id is turned into a String so it matches the string "id" values that
				// getSourceDate puts into the candidate items.
				targetData.add(String.valueOf(changetypeEntry.getLong("changeitem.id")));
			}
		
		source.put("data", sourceData);
		target.put("selected", targetData);
		transfer.setTransferListData(source, target);
		// This unboxing cast throws NullPointerException if issystem has no value.
		boolean isSystem = (Boolean) model.getValue("issystem");
		
		if(isSystem) {
			view.setEnable(false,new String[]{"buttonsave"});
		}
		
	}
	
	/**
	 * Fills the given list in place with one map per change item, holding id, text, name and
	 * topic. The query keeps items with status C, with topic fa_card_real or fa_card_fin, and
	 * without the number depredamount. The text is "<topic label>-<name>", wrapped in the
	 * localized depreciation suffix when the validator flags the item as a depreciation change
	 * item.
	 */
	private void getSourceDate(List<Object> sourceData) {
		QFilter status = new QFilter("status", "=", BillStatus.C.toString());
		QFilter qRealaccountdate = new QFilter("number", "not in", new String[]{"depredamount"});
		QFilter qTopic = new QFilter("topic", "in", new String[]{"fa_card_real","fa_card_fin"});
		DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item", 
				"id,number,name,topic",
				new QFilter[]{status,qRealaccountdate,qTopic});
		for (DynamicObject changeItem : changeItems) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("id", changeItem.getString("id"));
			String topic = changeItem.getString("topic");
			String topicName = this.getChangeTopicName(topic);
			String name = changeItem.getString("name");
			if (ChangeItemSelectValidator.isDepreChangeItem(changeItem)){
				item.put("text", String.format(ResManager.loadKDString("%s（影响折旧）", "FaChangeTypeEditPlugin_0", "fi-fa-formplugin",new Object[0]), topicName + "-" + name));
			}else {
				item.put("text", topicName + "-" + name);
			}
			item.put("name", name);
			item.put("topic", topic);
			
			sourceData.add(item);
		}
	}
	
	/**
	 * Matches the topic case-insensitively and returns a localized card label; any other topic
	 * gives an empty label.
	 */
	private String getChangeTopicName(String topic) {
		if("fa_card_real".equalsIgnoreCase(topic)) {
			
			return ResManager.loadKDString("实物卡片", "FaChangeTypeEditPlugin_1", "fi-fa-formplugin",new Object[0]);
		}else if("fa_card_fin".equalsIgnoreCase(topic)) {
			return ResManager.loadKDString("财务卡片", "FaChangeTypeEditPlugin_2", "fi-fa-formplugin",new Object[0]);
		}else {
			return "";
		}
		
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering buttonsave here is what routes its clicks into beforeClick.
		this.addClickListeners("buttonsave");
		this.addClickListeners("transfercontainerap");
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		Control control = (Control)evt.getSource();
		//保存时检查穿梭框的数据
		if (control.getKey().equals("buttonsave")) {
			// fromDatabase is true when the record being edited was loaded from the database
			// rather than newly created.
			boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
			TransferContainer transfer = (TransferContainer)this.getControl("transfercontainerap");
			List<Object> selectDatas = transfer.getSelectedData();
			// For a stored record with no selection reported, all checks are skipped and the
			// existing entry rows are kept.
			if(selectDatas==null&&fromDatabase){
				return;
			}
			if (null==selectDatas||selectDatas.size()<1) {
				// The model's changed flag is cleared before the empty-selection error is thrown.
				model.setDataChanged(false);
				throw new KDBizException(ResManager.loadKDString("已选择项目不能为空。", "FaChangeTypeEditPlugin_6", "fi-fa-formplugin",new Object[0]));
			}else {
				//判断选择的可变更项目是否存在引用
				List<Object> numbers = new ArrayList<>(FaUtils.getInitialCapacity43(selectDatas.size()));
				//解析已选数据
				for (Object selectData : selectDatas) {
					Map<String,Object> target = (Map<String,Object>)selectData;
					// Each selected map's "id" is parsed to a Long, so the later contains and "in"
					// checks compare Long values.
					numbers.add(Long.valueOf(target.get("id").toString())); 
				} 
				
				if(fromDatabase){
					//已有引用关系的不能删除
					BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
					// This check runs only when other data references this change type. Then every
					// stored entry item must still be selected: stored {1,2} with selection {1,3}
					// throws, because 2 is missing.
					boolean referenced = checker.isRefrenced((BasedataEntityType) EntityMetadataCache.getDataEntityType("fa_change_type"), model.getValue("id"));
					if (referenced) {
						DynamicObjectCollection changeTypeItems4DB = QueryServiceHelper.query("fa_change_type",
							Fa.dot("changetypeentry","changeitem"), new QFilter("id", "=", model.getValue("id")).toArray());
						if(changeTypeItems4DB.size()>0) {
							for (DynamicObject changeTypeItem : changeTypeItems4DB) {
								Long changeItemId = changeTypeItem.getLong(Fa.dot("changetypeentry","changeitem"));
								if (!numbers.contains(changeItemId)) {
									throw new KDBizException(ResManager.loadKDString("数据被引用后不允许删除已有变更项。", "FaChangeTypeEditPlugin_4", "fi-fa-formplugin",new Object[0]));
								}
							}
						}
					}
				}
				
				// eft_scope is checked by substring. A with B, or C with B, is rejected, and a
				// null value would throw NullPointerException here.
				String eft_scope = model.getValue("eft_scope").toString();
				if(eft_scope.contains("A")&&eft_scope.contains("B")) {
					throw new KDBizException(ResManager.loadKDString("费用化资产不可以和非费用化资产或租赁合同同时勾选。", "FaChangeTypeEditPlugin_5", "fi-fa-formplugin",new Object[0]));
				}
				if(eft_scope.contains("C")&&eft_scope.contains("B")) {
					throw new KDBizException(ResManager.loadKDString("费用化资产不可以和非费用化资产或租赁合同同时勾选。", "FaChangeTypeEditPlugin_5", "fi-fa-formplugin",new Object[0]));
				}
				//先清空分录数据
				model.deleteEntryData("changetypeentry");
				//判断所选数据在可变项目是否存在组合重复的情况
				List<Long> selChangeIds = new ArrayList<Long>();
				if(numbers.size()>0){
					QFilter numbersQ = new QFilter("id", "in", numbers);
					// Rows are created only for ids found in fa_change_item, so selChangeIds holds
					// the ids that exist, not the raw selection.
					DynamicObjectCollection selChangeItems = QueryServiceHelper.query("fa_change_item","id",new QFilter[]{numbersQ});
					//给分录实体赋值
					for (DynamicObject selChangeItem : selChangeItems) {
						int rowindex = model.createNewEntryRow("changetypeentry");
						long setChangeId = selChangeItem.getLong("id");
						model.setValue("changeitem", setChangeId, rowindex);
						selChangeIds.add(setChangeId);
					}
				}
				
				//判断所选数据在已有变更类型中是否存在组合重复的情况
				int selChangeSize = selChangeIds.size();
				if(selChangeSize>0){
					// "1 = 1" matches every change type; for a stored record, the record itself is
					// excluded so it is not compared with itself.
					QFilter qFilter=QFilter.of("1 = 1", new  Object[0]);
					if(fromDatabase){
						qFilter.and(new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue()));
					}
					DynamicObjectCollection selChangeItems = QueryServiceHelper.query("fa_change_type",
							"id,changetypeentry.changeitem", new QFilter[]{qFilter});
					// The query returns one row per entry line, grouped here by change type id.
					// With selection {1,2}, a type with rows {1,2} throws, while a type with
					// {1,2,3} is skipped on size. The return inside the lambda skips only the
					// current group.
					Map<Object, List<DynamicObject>> collect = selChangeItems.stream().collect(Collectors.groupingBy(t -> t.getLong("id")));
					collect.forEach((k, v) -> {
						if (v.size() != selChangeSize) {
							return;
						}
						if (v.stream().map(r -> r.getLong("changetypeentry.changeitem")).collect(Collectors.toSet()).containsAll(selChangeIds)) {
							throw new KDBizException(ResManager.loadKDString("已存在相同可变更项目组合的变更类型。", "FaChangeTypeEditPlugin_7", "fi-fa-formplugin",new Object[0]));
						}
					});
				}
				
				
				//校验租赁场景下必须维护租赁变更和资产变更的映射关系
				if(eft_scope.contains("A") && eft_scope.contains("C")) {
					// Each entry row's change item must appear as leasechgitem in at least one
					// fa_change_map row. The first item without one stops the save with its name
					// in the message.
					DynamicObjectCollection changeitems = (DynamicObjectCollection)model.getValue("changetypeentry");
					QFilter mQ = new QFilter("leasechgitem", "in", selChangeIds);
					DynamicObjectCollection chgMapCollection = QueryServiceHelper.query("fa_change_map",
							"id,leasechgitem,cardchgitem",new QFilter[]{mQ});
					Map<Long,List<DynamicObject>> changeMap = chgMapCollection.stream().
							collect(Collectors.groupingBy(t -> t.getLong("leasechgitem")));
					for(DynamicObject entry:changeitems) {
						DynamicObject item = entry.getDynamicObject("changeitem");
						if(!changeMap.containsKey(item.getLong("id")))
							throw new KDBizException(String.format(ResManager.loadKDString("可变更项目“%s”未维护租赁变更和资产变更的映射关系，保存失败。", "FaChangeTypeEditPlugin_8", "fi-fa-formplugin",new Object[0]),item.getString("name")));
					}
				}
				
			}
		}
		
	}

}
