package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;

/**
 * Edit plugin for the change bill. It builds entry grid columns from the change type's items and
 * fills the change detail entries from edited rows.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {
	private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);
	/**
	 * Change items that bring the isadjustdepre and bizdate columns into the grid.
	 */
	private static final String[] SHOW_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval", "preresidualval","realaccountdate","usestatus"};
    /**
	 * 之前删除的行对应的真实卡片，对应的操作需要删除保存值的CLASS
	 * @param rows
	 */
	private void SetBefDeleteCardPKsCache(int[] rows){
		// With null or no rows, both page cache keys keep their previous values.
		if(rows == null || rows.length == 0){
			return;
		}
		Set<Object> realCardIds = new HashSet<Object>();
		IDataModel model = this.getModel();
		for (int i : rows) {
			DynamicObject realCard = (DynamicObject) model.getValue("m_realcard", i);
			if(realCard != null){
				realCardIds.add(realCard.getPkValue());
			}
		}
		Set<Object> cardIds = new HashSet<Object>();
		String cardsStr =getPageCache().get("cacherealcardopration");
		if(StringUtils.isNotEmpty(cardsStr)){
			// Entries are read as strings whose part before the first "_" is the card id; every
			// entry of a card from the deleted rows is dropped.
			cardIds = (Set)SerializationUtils.deSerializeFromBase64(cardsStr);
		Iterator<Object> iterator = cardIds.iterator();
		while (iterator.hasNext()) {
			String operCard = iterator.next().toString();
			Object operCardId = operCard.split("_")[0];
			if(realCardIds.contains(operCardId)){
				iterator.remove();
			}
		}
		String realCardsStr = SerializationUtils.serializeToBase64(cardIds);
		getPageCache().put("cacherealcardopration", realCardsStr);
		}
		// This key is always overwritten with the ids from these rows, even when no operation
		// cache exists. Rows without a real card add nothing.
		String pkStr = SerializationUtils.serializeToBase64(realCardIds);
		getPageCache().put("cachedeleterealcardPK",pkStr);
	}
  
	private void showDyanamicEntity(String entityName,List<ChangeTypeItem> changeTypeItems) {
		reDrawGrid(entityName, changeTypeItems);
		// The page cache copy outlives this plugin instance. The local map spares deserialising
		// again within the same instance.
		String pkStr = SerializationUtils.serializeToBase64(changeTypeItems);
		getPageCache().put(entityName,pkStr);
		objLocalCache.put(entityName, changeTypeItems);

	}

	private final Map<String, Object> objLocalCache = new HashMap<String, Object>();
	/**
	 * Groups the item numbers of both entries by topic. Items repeated across entries collapse
	 * within a topic's set.
	 */
	private Map<String, Set<String>> getAllChangeTypeItems() {
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		List<ChangeTypeItem> mainChangeItems = getChangeTypeItemsByCache("main_changebillentry");
		List<ChangeTypeItem> otherChangeItems = getChangeTypeItemsByCache("other_changebillentry");
		for (ChangeTypeItem changeItem : mainChangeItems) {
			if (result.containsKey(changeItem.formMeta)) {
				result.get(changeItem.formMeta).add(changeItem.itemKey);
			} else {
				Set<String> items = new HashSet<String>();
				items.add(changeItem.itemKey);
				result.put(changeItem.formMeta, items);
			}
		}
		for (ChangeTypeItem changeItem : otherChangeItems) {
			if (result.containsKey(changeItem.formMeta)) {
				result.get(changeItem.formMeta).add(changeItem.itemKey);
			} else {
				Set<String> items = new HashSet<String>();
				items.add(changeItem.itemKey);
				result.put(changeItem.formMeta, items);
			}
		}
		return result;
	}
	/**
	 * The instance map is checked before the page cache. An empty list is returned when neither
	 * holds the entity, so callers simply show no items.
	 */
	private List<ChangeTypeItem> getChangeTypeItemsByCache(String entityname) {
		List<ChangeTypeItem> changeItems = new ArrayList<ChangeTypeItem>();
		Object obj=this.objLocalCache.get(entityname);
		if(obj!=null){
			return (List<ChangeTypeItem>) obj;
		}
		String cacheObj = getPageCache().get(entityname);
		if(cacheObj == null){
			return changeItems;
		}
		changeItems = (List<ChangeTypeItem>)SerializationUtils.deSerializeFromBase64(cacheObj);
		return changeItems;
	}

	private List<ChangeTypeItem> getChangeTypeItems(DynamicObject changeType, String entiryName) {
		List<ChangeTypeItem> result = new ArrayList<ChangeTypeItem>();
		if (changeType == null) {
			return result;
		}

		DynamicObjectCollection changeItemDys = changeType.getDynamicObjectCollection("changetypeentry");
		// Any entity other than the main entry gets the "o" prefix.
		String prefixStr=entiryName.equals("main_changebillentry")?"m":"o";
		for (DynamicObject itemDy : changeItemDys) {
			List<String> fields = new ArrayList<String>();
			DynamicObject baseItemDy = itemDy.getDynamicObject("changeitem");
			String number = baseItemDy.getString("number");
			String before = addPerfixKey(prefixStr,"bef",number);
			String after = addPerfixKey(prefixStr,"aft",number);
			// Index 0 must be the before field and index 1 the after field. Grid headers and
			// detail rows read them by position.
			fields.add(before);
			fields.add(after);
			ChangeTypeItem curItem = convert2ChangeTypeItem(baseItemDy, fields);
			result.add(curItem);
		}
		return result;
	}

	private ChangeTypeItem convert2ChangeTypeItem(DynamicObject baseItemDy, List<String> fields) {
		ChangeTypeItem changeItem = new ChangeTypeItem();
		changeItem.itemKey = baseItemDy.getString("number");
		changeItem.itemName = baseItemDy.getString("name");
		changeItem.mapFields = fields;
		changeItem.formMeta = baseItemDy.getString("topic");
		return changeItem;
	}

	private void reDrawGrid(String entityName, List<ChangeTypeItem> changeTypeItems) {
		List<String> showFields = new ArrayList<String>();
		EntryGrid grid = this.getView().getControl(entityName);
		// 根据变更项目变更列表
		for (ChangeTypeItem item : changeTypeItems) {
			// Real card items get no columns in the other entry.
			if(item.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")){
				continue;
			}
			showExtraFields(item.itemKey, entityName, showFields);
			String beforeName = String.format(ResManager.loadKDString("变更前%1$s", "FaChangeBillChangeTypeEditPlugin_18", "fi-fa-formplugin", new Object[0]), item.itemName);
			String afterName = String.format(ResManager.loadKDString("变更后%1$s", "FaChangeBillChangeTypeEditPlugin_19", "fi-fa-formplugin", new Object[0]), item.itemName);
			grid.setColumnProperty(item.mapFields.get(0), "header", new LocaleString(beforeName));
			grid.setColumnProperty(item.mapFields.get(1), "header", new LocaleString(afterName));
			showFields.addAll(item.mapFields);
		}
		// This only makes the listed fields visible. Columns shown earlier are not hidden here.
		setfieldVisible(entityName, true, showFields, this.getView());
	}

	private void showExtraFields(String itemKey, String entityName, List<String> showFields) {
		boolean mainEntity = "main_changebillentry".equals(entityName);
		boolean otherEntity = "other_changebillentry".equals(entityName);
		if (mainEntity) {
			if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
				addIfNotExist(showFields, "m_isadjustdepre");
				addIfNotExist(showFields, "m_bizdate");
			}
			if ("originalval".equals(itemKey)) {
				addIfNotExist(showFields, "m_changemode");
				addIfNotExist(showFields, "m_originalval_chg");
			}else if("assetcat".equals(itemKey)){
				addIfNotExist(showFields, "m_deletemode");
				addIfNotExist(showFields, "m_addmode");
			}else if("realaccountdate".equals(itemKey)||"usestatus".equals(itemKey)){
				// These items are also in SHOW_IS_ADJUSTDEPRE. The column is shown, but it is
				// locked on every row (-1).
				this.getView().setEnable(false, -1, "m_isadjustdepre");
			}
		} else if (otherEntity) {
			if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
				addIfNotExist(showFields, "o_isadjustdepre");
				addIfNotExist(showFields, "o_bizdate");
			}
			if ("originalval".equals(itemKey)) {
				addIfNotExist(showFields, "o_changemode");
				addIfNotExist(showFields, "o_originalval_chg");
			}else if("assetcat".equals(itemKey)){
				addIfNotExist(showFields, "o_deletemode");
				addIfNotExist(showFields, "o_addmode");
			}else if("realaccountdate".equals(itemKey)||"usestatus".equals(itemKey)){
				this.getView().setEnable(false, -1, "o_isadjustdepre");
			}
		}
	}

	/**
	 * Keeps first-insertion order and sends each key to the client only once.
	 */
	private void addIfNotExist(List<String> fields, String field) {
		if (!fields.contains(field)) {
			fields.add(field);
		}
	}

	public static void setfieldVisible(String entityName, Boolean vi, String key, IFormView view) {
		List<String> keyList = new ArrayList<String>();
		keyList.add(key);
		setfieldVisible(entityName, vi, keyList, view);
	}

	/**
	 * 批量遍历字段设置显示和隔藏
	 * 
	 * @param entityName
	 * @param vi
	 * @param keys
	 */
	public static void setfieldVisible(String entityName, Boolean vi, List<String> keys, IFormView view) {
		// 构建客户端需要的map类型
		List<Map<String, Object>> allfieldMap = new ArrayList<>(keys.size());
		for (String key : keys) {
			Map<String, Object> fieldMap = new HashMap<>();
			fieldMap.put("k", key);
			fieldMap.put("vi", vi);
			allfieldMap.add(fieldMap);
		}
		// 传入客服端的值
		Map<String, Object> fieldMaps = new HashMap<>();
		fieldMaps.put("v", allfieldMap);
		fieldMaps.put("o", "126");
		// 把fieldMap放入数组
		Object[] fieldArr = new Object[] { fieldMaps };
		// 获取执行方法的客户端代理对象
		IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
		// 执行控件的方法。方法名：visible；fieldArr:visible方法需要的参数
		clientViewProxy.invokeControlMethod(entityName, "visible", new Object[] { fieldArr });
	}

	/**
	 * 获取动态属性字段集合
	 */
	List<String> getDynamicFields(String entityName) {
		// Collects properties whose names contain "_bef_" or "_aft_", plus the fixed extra columns
		// listed below.
		List<String> result = new ArrayList<String>();
		DynamicObjectType dyTypes = getModel().getDataEntity().getDynamicObjectCollection(entityName)
				.getDynamicObjectType();
		Set<String> keyNameSet = new HashSet<String>(4);
		keyNameSet.add("m_isadjustdepre");
		keyNameSet.add("o_isadjustdepre");
		keyNameSet.add("m_bizdate");
		keyNameSet.add("o_bizdate");
		keyNameSet.add("m_changemode");
		keyNameSet.add("m_deletemode");
		keyNameSet.add("m_addmode");
		keyNameSet.add("o_changemode");
		keyNameSet.add("o_deletemode");
		keyNameSet.add("o_addmode");
		keyNameSet.add("m_originalval_chg");
		keyNameSet.add("o_originalval_chg");
		for (IDataEntityProperty property : dyTypes.getProperties()) {
			String name = property.getName();
			String befPrefixStr=String.format("_%s_", "bef");
			String aftPrefixStr=String.format("_%s_", "aft");
			if (name.contains(befPrefixStr)||name.contains(aftPrefixStr)||keyNameSet.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}
 
	/**
	 * 设置变更明细
	 */
	private void setAllChangeFieldDetail() {
		IDataModel model = getModel();
		// Both detail entries are cleared first, so rebuilding never duplicates rows.
		model.deleteEntryData("fieldentry");
		model.deleteEntryData("realentry");
		setChangeFieldDetail("main_changebillentry");
		setChangeFieldDetail("other_changebillentry");
		setRealCardDetailByEntry();
	}
	private void setChangeFieldDetail(String entityName) {
		IDataModel model = getModel();
		int rowCount = model.getEntryRowCount(entityName);
		// An empty entry adds no details.
		if (rowCount == 0) {
			return;
		}
		setChangeFieldDetailByEntry(entityName);
	}

	/**
	 * 根据主实体或附实体设置明细
	 * 
	 * @param entityName
	 */
	private void setChangeFieldDetailByEntry(String entityName) {
		// 根据变更类型添加变更项
		IDataModel model = getModel();
		DynamicObject changeType = (DynamicObject) model.getValue("changetype");
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
		// A missing or non-"true" value parses to false.
		String changeNo = this.getPageCache().get("changeNo");
		boolean mainEntity = "main_changebillentry".equals(entityName);
		String cardKey = mainEntity ? "m_realcard" : "o_realcard";
		String finKey = mainEntity ? "m_fincard" : "o_fincard";
		String reasonKey = mainEntity ? "m_reason" : "o_reason";
		String depreuseKey = mainEntity ? "m_depreuse" : "o_depreuse";
		String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
		String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
		String addModeKey = mainEntity ? "m_addmode" : "o_addmode";
		List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
		List<AssetBook>curAssetBook=getAssetBookByEntity(entityName);
		Map<Long, AssetBook> assetBookMap = new HashMap<Long,AssetBook>(curAssetBook.size());
		for(AssetBook assetBook:curAssetBook)
		assetBookMap.put(Long.parseLong(assetBook.assetBookId), assetBook);
		Map<Long,DynamicObject> finId2AftWorkloadUnitMap = getFinId2AftWorkloadUnitMap(entityName);
		// Init mode keeps the many setValue calls below from firing change events. The grid is
		// refreshed once after endInit.
		model.beginInit();
		for (DynamicObject dy : model.getEntryEntity(entityName)) {
			if (dy.getDynamicObject(cardKey) == null) {
				continue;
			}
			Long realCardId = dy.getDynamicObject(cardKey).getLong("id");
			Object assetnumber = dy.getDynamicObject(cardKey).get("number");
			// These ids stay 0 when the row has no fin card.
			Long baseCurrencyId = 0L;
			Long finCardId = 0L;
			Long currencyId = 0L;
			Long depreuseId = dy.getDynamicObject(depreuseKey) == null ? 0L : dy.getDynamicObject(depreuseKey).getLong("id");
			boolean isAdjustDepre = false;
			String bizdate="";
			DynamicObject aftWorkloadUnitDy = null;
			// Dates are formatted as yyyy-MM-dd. A missing date becomes "".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			if (mainEntity) {
				isAdjustDepre = dy.getBoolean("m_isadjustdepre");
				Date date=dy.getDate("m_bizdate");
				bizdate=date!=null?sdf.format(date):"";
			} else if ("other_changebillentry".equals(entityName)) {
				isAdjustDepre = dy.getBoolean("o_isadjustdepre");
				Date date=dy.getDate("o_bizdate");
				bizdate=date!=null?sdf.format(date):"";
			} else {
				log.info("无匹配值： entityName ： "+entityName);
			}
			DynamicObject finDy = dy.getDynamicObject(finKey);
			if (finDy != null) {
				Long assetbookId=finDy.getDynamicObject("assetbook").getLong("id");
				// If the fin card's asset book is not among this entry's books, the whole row is
				// skipped and yields no detail rows.
				if(!assetBookMap.containsKey(assetbookId))continue;
				baseCurrencyId = Long.parseLong(assetBookMap.get(assetbookId).basecurrent);
				finCardId = finDy.getLong("id");
				currencyId = finDy.getDynamicObject("currency").getLong("id");
				// 缓存是否重新计提折旧标识及业务日期
				this.getPageCache().put(String.valueOf(finCardId), isAdjustDepre ? "1" : "0");
				this.getPageCache().put(finCardId+"_date", bizdate);
				aftWorkloadUnitDy = finId2AftWorkloadUnitMap.get(finCardId);
			}
			String reason = dy.getString(reasonKey);
			DynamicObject changeMode = dy.getDynamicObject(changeModeKey);
			DynamicObject deleteMode = dy.getDynamicObject(deleteModeKey);
			DynamicObject addMode = dy.getDynamicObject(addModeKey);
			for (ChangeTypeItem changeTypeItem : changeTypeItems) {
				// Real card items belong to the main entry only. The grid hides them for the other
				// entry in the same way.
				if(changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")){
					continue;
				}
				String befProperty = changeTypeItem.mapFields.get(0);
				Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
				String aftProperty = changeTypeItem.mapFields.get(1);
				Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
				Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
				// 未变更的字段跳过，工作量法下的计提折旧金额除外
				if (!changeStatus && (!isSysPreDepreMethod4Workload || !"depredamount".equals(changeTypeItem.itemKey))) {
					continue;
				}
				if (aftWorkloadUnitDy != null
						&& ("preusingamount".equals(changeTypeItem.itemKey) || "depredamount".equals(changeTypeItem.itemKey))) {
					// 按照工作量原值摊销，且变更字段为预计使用量、计提折旧金额时，变更后精度根据变更后工作量单位精度精确
					int unitPrecision = aftWorkloadUnitDy.getInt("precision");
					// This assumes the after value is a BigDecimal. With unit precision 2, 12.345
					// becomes 12.35 (half up). The rounding must happen before the string
					// conversion below.
					afterValue = ((BigDecimal) afterValue).setScale(unitPrecision, BigDecimal.ROUND_HALF_UP);
				}
				if (beforeValue instanceof BigDecimal) {
					// Plain strings keep values out of exponent form, e.g. 1E+3 is stored as
					// "1000".
					beforeValue = ((BigDecimal) beforeValue).toPlainString();
				}
				if (afterValue instanceof BigDecimal) {
					afterValue = ((BigDecimal) afterValue).toPlainString();
				}
				int rowIndex = model.createNewEntryRow("fieldentry");
				model.setValue("realcard1", realCardId, rowIndex);
				model.setValue("assetnumber", assetnumber, rowIndex);
				model.setValue("fincard1", finCardId, rowIndex);
				model.setValue("currency1", currencyId, rowIndex);
				model.setValue("basecurrency1", baseCurrencyId, rowIndex);
				model.setValue("depreuse1", depreuseId, rowIndex);
				// The field is stored as "topic.number", e.g. "fa_card_real.usestatus".
				String fieldStr = String.format("%s.%s", changeTypeItem.formMeta, changeTypeItem.itemKey);
				model.setValue("field", fieldStr, rowIndex);
				model.setValue("beforevalue", beforeValue, rowIndex);
				model.setValue("aftervalue", afterValue, rowIndex);
				model.setValue("reason", reason, rowIndex);
				model.setValue("isadjustdepre1", isAdjustDepre ? "1" : "0", rowIndex);
				model.setValue("bizdate1", StringUtils.isEmpty(bizdate) ? "" : bizdate, rowIndex);
				model.setValue("changemode", changeMode, rowIndex);
				model.setValue("deletemode", deleteMode, rowIndex);
				model.setValue("addmode", addMode, rowIndex);
			}
		}
		model.endInit();
		this.getView().updateView("fieldentry");
	}
 
	private Map<Long, DynamicObject> getFinId2AftWorkloadUnitMap(String entryName) {
		// Empty unless the change type is a workload pre-depreciation change. Rows then get no
		// precision adjustment.
		Map<Long, DynamicObject> finId2AftWorkloadUnitMap = new HashMap<Long, DynamicObject>(16);
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel().getValue("changetype"));
		if (!isSysPreDepreMethod4Workload) {
			return finId2AftWorkloadUnitMap;
		}
		String finKey = "main_changebillentry".equals(entryName) ? "m_fincard" : "o_fincard";
		String aftWorkloadUnitKey = "main_changebillentry".equals(entryName) ? "m_aft_workloadunit" : "o_aft_workloadunit";
		for (DynamicObject dy : this.getModel().getEntryEntity(entryName)) {
			DynamicObject finDy = dy.getDynamicObject(finKey);
			DynamicObject aftWorkloadUnitDy = dy.getDynamicObject(aftWorkloadUnitKey);
			if (finDy != null && aftWorkloadUnitDy != null) {
				// When several rows share a fin card, the last row's unit wins.
				finId2AftWorkloadUnitMap.put(finDy.getLong("id"), aftWorkloadUnitDy);
			}
		}
		return finId2AftWorkloadUnitMap;
	}

}
