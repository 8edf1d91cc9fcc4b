package kd.fi.fa.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 功能描述：卡片变更单变动类型编辑插件
 * 
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {
    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);
   //本地缓存，优先于pagecache读取
   private final Map<String, Object> objLocalCache = new HashMap<>();
   private static final List<String> AFT_FIN_CARRY_FIELDS = Arrays.asList("m_aft_originalval", "m_aft_preresidualval", "o_aft_originalval", "o_aft_preresidualval", "m_aft_preusingamount", "o_aft_preusingamount", "m_aft_depredamount", "o_aft_depredamount");
    
    /**
     * Fills the before and after fields of row curRow for each change item, using prefix "m" for
     * the main entry and "o" for other entries. Any failure on an item stops the loop and is
     * reported as the missing formMeta:itemKey.
     */
    private void setInitChangeValue(String prefixStr, List<ChangeTypeItem> changeTypeItems, DynamicObject realCard, DynamicObject finCard, int curRow, boolean changeNo) {
		IDataModel model = this.getModel();
		//判断是否卡片系统预置变动方式: 按工作量法变动
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel()
				.getValue("changetype"));
		// 调整折旧字段
		String adjustDepField = "m".equals(prefixStr) ? "m_isadjustdepre" : "o_isadjustdepre";
		// 小数类型字段排在最后处理
		changeTypeItems = sortChangeTypeItems(changeTypeItems, realCard, finCard);
		for (ChangeTypeItem item : changeTypeItems) {
			DynamicObject sourceDy = item.formMeta.equals("fa_card_fin") ? finCard : realCard;
			try {
				Object fieldValue = FaUtils.getValueFromDy(sourceDy, item.itemKey);
				String beforeFiledName = this.addPerfixKey(prefixStr, "bef", item.itemKey);
				String afterFiledName = this.addPerfixKey(prefixStr, "aft", item.itemKey);
				// 入账日期变动时不勾选调整折旧，使用状态变动时勾选，均禁止修改
				if ("m_bef_realaccountdate".equals(beforeFiledName) || "o_bef_realaccountdate".equals(beforeFiledName)) {
					getModel().setValue(adjustDepField, Boolean.FALSE, curRow);
					getView().setEnable(Boolean.FALSE, -1, new String[] {adjustDepField});
				} else if ("m_bef_usestatus".equals(beforeFiledName) || "o_bef_usestatus".equals(beforeFiledName)) {
					getModel().setValue(adjustDepField, Boolean.TRUE, curRow);
					getView().setEnable(Boolean.FALSE, -1, new String[] {adjustDepField});
				}
				// 其他分录不设置实物卡片字段
				if ("o".equals(prefixStr) && "fa_card_real".equals(item.formMeta)) {
					continue;
				}
				//多类别基础资料：同时设置类型字段和值字段
				IDataEntityProperty propType = this.getPropertyType(sourceDy, item.itemKey);
				if (propType instanceof ItemClassProp) {
					ItemClassProp itemClassField = (ItemClassProp) propType;
					String typeFieldName = itemClassField.getTypePropName();
					Object typeFieldValue = FaUtils.getValueFromDy(sourceDy, typeFieldName);
					// An empty type value skips the item entirely, so neither its before nor its
					// after fields are set.
					if (StringUtils.isEmpty(typeFieldValue.toString())) {
						log.warn("多类别基础资料字段[{}]原始值为空，跳过赋值", beforeFiledName);
						continue;
					}
					String befTypeField = this.addPerfixKey(prefixStr, "bef", typeFieldName);
					String aftTypeField = this.addPerfixKey(prefixStr, "aft", typeFieldName);
					model.setValue(befTypeField, typeFieldValue, curRow);
					model.setValue(beforeFiledName, fieldValue, curRow);
					//多类别变动后对应多类别独立属性设为与变动前一致
					model.setValue(aftTypeField, typeFieldValue, curRow);
					model.setValue(afterFiledName, fieldValue, curRow);
					continue;
				}
				// 非多类别基础资料字段直接设置变动前值
				model.setValue(beforeFiledName, fieldValue, curRow);
				// 系统预置按工作量法变动时，变动后折旧方法不设值
				if(isSysPreDepreMethod4Workload){
					if ("m_aft_depremethod".equals(afterFiledName) || "o_aft_depremethod".equals(afterFiledName)) {
						continue;
				    }
				}
				// 变动后原值、预计残值、已计提量、累计折旧默认取源卡片值
				if (AFT_FIN_CARRY_FIELDS.contains(afterFiledName)) {
					model.setValue(afterFiledName, fieldValue, curRow);
					continue;
				}
				// changeNo为真时变动后值默认取变动前值，否则清空
			    if(changeNo) {
					model.setValue(afterFiledName, fieldValue, curRow);
				}else {
					model.setValue(afterFiledName, null, curRow);
				}
			} catch (Exception ex) {
				log.error(Fa.fetchStackTrace(ex));
				String error = String.format(ResManager.loadKDString("%1$s:%2$s不存在。",
						"FaChangeBillChangeTypeEditPlugin_2", "fi-fa-formplugin", new Object[0]),
						item.formMeta, item.itemKey);
				throw new KDBizException(error);
			}
		}
	}

	/**
	 * Moves decimal fields to the end and keeps the original order within each group. [A(decimal),
	 * B, C(decimal)] becomes [B, A, C]. The result is a new list and the input is left unchanged.
	 */
	private List<ChangeTypeItem> sortChangeTypeItems(List<ChangeTypeItem> changeTypeItems, DynamicObject realCard, DynamicObject finCard) {
		final List<ChangeTypeItem> decimalList = new ArrayList<>(changeTypeItems.size());
		final List<ChangeTypeItem> sortList = new ArrayList<>(changeTypeItems.size());
		changeTypeItems.forEach(item -> {
			DynamicObject sourceDy = item.formMeta.equals("fa_card_fin") ? finCard : realCard;
			IDataEntityProperty propType = this.getPropertyType(sourceDy, item.itemKey);
			if (propType instanceof DecimalProp) {
				decimalList.add(item);
			} else {
				sortList.add(item);
			}
		});
		if (!decimalList.isEmpty()) {
			sortList.addAll(decimalList);
		}
		return sortList;
	}
	
	
    /**
     * Reads the local cache first, then falls back to the page cache. Any entity other than the
     * main entry maps to the other asset-book key.
     */
    private List<AssetBook> getAssetBookByEntity(String entityName) {
		List<AssetBook> result = new ArrayList<>();
		String cacheKey = "main_changebillentry".equals(entityName) ? "cachemainassetbook" : "cacheotherassetbook";
		result = (List<AssetBook>) objLocalCache.get(cacheKey);
		if (result == null) {
			result = (List<AssetBook>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get(cacheKey));
		}
		return result;
    }
    
    private List<AssetBook> getAssetBookFromCache(String key){
    	List<AssetBook> result  = new ArrayList<>();
    	// Any key other than the main key reads the other asset books.
    	String cacheKey = "cachemainassetbook".equals(key) ? "cachemainassetbook" : "cacheotherassetbook";
    	result = (List<AssetBook>) objLocalCache.get(cacheKey);
    	if(result == null) {
    		result = (List<AssetBook>) SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
    	}
    	return result;
    }
    
    /**
     * Main asset books come first, followed by the other asset books.
     */
    private List<AssetBook> getAssetBookFromCache(){
    	List<AssetBook> mainAssetBooks = this.getAssetBookFromCache("cachemainassetbook");
    	List<AssetBook> otherAssetBooks = this.getAssetBookFromCache("cacheotherassetbook");
    	List<AssetBook> allAssetBooks = new ArrayList<>(mainAssetBooks.size() + otherAssetBooks.size());
    	allAssetBooks.addAll(mainAssetBooks);
    	allAssetBooks.addAll(otherAssetBooks);
    	return allAssetBooks;
    }
    
    /**
     * Returns the position of the row holding the given real card, counting only rows with a card
     * unless containsNull is true. Rows [card5, null, card7] with value 7 give 1, or 2 when
     * containsNull is true. A value of 0 matches an empty row only when containsNull is true. If
     * nothing matches, the result is clamped to the last row, and an entry with no rows gives -1.
     */
    private int getCurRealIndex(String entityName, long value, Boolean containsNull) {
		IDataModel model = this.getModel();
		String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
		int curIndex = 0;
		int entryRows = model.getEntryRowCount(entityName);
		for (int i = 0; i < entryRows; i++) {
			DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
			if (containsNull || realCard != null) {
				if ((realCard != null && realCard.getLong("id") == value)
						|| (realCard == null && value == 0L)) {
					break;
				}
				curIndex++;
			}
		}
		if (entryRows - 1 < curIndex) {
			curIndex = entryRows - 1;
		}
		return curIndex;
	}
    
    private void beforeOrgSelect(BeforeF7SelectEvent evt) {
   	 	List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), "fa_change_dept", "47156aff000000ac");
        QFilter qFilter = new QFilter("id", "in", orgs);
        List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(qFilter);
    }

	/**
	 * The filter is added only for the system preset workload change type. For any other change
	 * type the list is left unfiltered.
	 */
	private void beforeAftDepreMethodSelect(BeforeF7SelectEvent evt) {
		// 变动类型是系统预置按工作量法变动时，按折旧方法类型过滤
		DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
		if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
			List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
			filters.add(new QFilter("type", "=", "5"));
		}
	}

	/**
	 * 字段分录中所有卡片的数据转换到主、其他分录,来源变动类型中的字段
	 */
	private void fieldEntryConvert2MainOtherEntry(List<Object> cardAndDepeuses) {
		DynamicObject changeBill = this.getModel().getDataEntity(true);
		DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
		List<Long> realCardPKSet = new ArrayList<>(16);
		fieldEntries.stream().forEach(t -> realCardPKSet.add(t.getLong(Fa.id("realcard1"))));

		Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);
		Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet, realCardsMap,
				cardAndDepeuses);
		Map<String, List<DynamicObject>> fieldEntryGroupMap = FaChangeBillUtil.groupFieldEntry(fieldEntries);

		convertAndUpdateMainOtherEntry("main_changebillentry", fieldEntryGroupMap, realCardsMap, finCardsMap);
		convertAndUpdateMainOtherEntry("other_changebillentry", fieldEntryGroupMap, realCardsMap, finCardsMap);
	}

	private void convertAndUpdateMainOtherEntry(String entityName, Map<String, List<DynamicObject>> fieldEntryGroupMap,
			Map<String, DynamicObject> realCardsMap, Map<String, DynamicObject> finCardsMap) {
		Set<String> needConvertFields = FaChangeBillUtil.getNeedConvertFields(entityName);
		if (CollectionUtils.isEmpty(needConvertFields)){
			log.info("needConvertFields为空，不进行转换操作！");
			return;
		}

		DynamicObjectCollection mainOrOtherEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(entityName);
		if (CollectionUtils.isEmpty(mainOrOtherEntries)) {
			log.warn("mainOrOtherEntries为空，不进行转换操作！");
			return;
		}

		String changeNo = getPageCache().get("changeNo");
		String realCardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
		String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
		String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
		String befPrefix = prefixStr + "_" + "bef" + "_";
		String aftPrefix = prefixStr + "_" + "aft" + "_";

		List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);
		//需要从卡片转换的变动项
		List<ChangeTypeItem> needConvertChangeTypeItems = new ArrayList<>(16);

		for (DynamicObject entry : mainOrOtherEntries) {
			// seq is 1-based, while the model row index is 0-based.
			int curIndex = entry.getInt("seq") - 1;
			Long realCardId = entry.getLong(Fa.id(realCardKey));
			Long depreuseId = entry.getLong(Fa.id(depreuseKey));
			// Lookup key is "<realCardId>_<depreuseId>", for example "1001_2".
			String key = realCardId + "_" + depreuseId;
			List<DynamicObject> oneGroupFieldEntries = fieldEntryGroupMap.get(key);
			DynamicObject oneDefaultFieldEntry = null;
			if (!CollectionUtils.isEmpty(oneGroupFieldEntries)) {
				//取分组中的第一条
				oneDefaultFieldEntry = oneGroupFieldEntries.get(0);
			}

			for (String field : needConvertFields) {
				// The bef/aft check must come first, because "m_bef_x" also starts with "m_".
				// Bef/aft fields are filled from the card, and other prefixed fields are copied
				// from the field entry.
				if (field.startsWith(befPrefix) || field.startsWith(aftPrefix)) {
					// "m_aft_originalval" becomes "originalval", which is matched against itemKey
					// ignoring case.
					String propName = field.replace(befPrefix, "").replace(aftPrefix, "");
					//通过卡片
					ChangeTypeItem changeTypeItem = changeTypeItems.stream().filter(t -> propName.equalsIgnoreCase(t.itemKey))
							.findFirst().orElse(null);
					if (changeTypeItem != null) {
						needConvertChangeTypeItems.add(changeTypeItem);
					}
				} else if (field.startsWith(prefixStr + "_")) {
					if (oneDefaultFieldEntry == null) {
						continue;
					}
					//通过分录
					String fieldEntryField = field.replace(prefixStr + "_", "");
					if (!oneDefaultFieldEntry.getDataEntityType().getProperties().contains(fieldEntryField)) {
						continue;
					}
					Object fieldEntryFieldVal = oneDefaultFieldEntry.get(fieldEntryField);
					entry.set(field, fieldEntryFieldVal);
				}
			}
			// A row whose real card was not loaded keeps its field-entry copies but gets no card
			// values.
			if (!realCardsMap.containsKey(realCardId.toString())){
				continue;
			}
			{
				DynamicObject realCard = realCardsMap.get(realCardId.toString());
				// Financial cards are keyed by "<card number>_<depreuse id>". A missing key passes
				// a null financial card.
				String rowKey4Fin = String.format("%s_%s", realCard.getString("number"), depreuseId);
				// parseBoolean gives false when changeNo is absent or is anything other than
				// "true".
				setInitChangeValue(prefixStr, needConvertChangeTypeItems, realCard, finCardsMap.get(rowKey4Fin), curIndex, Boolean.parseBoolean(changeNo));
			}
		}
	}
    
    public void insertSelectRow(List<Long> realCardPKSet,List<Object> cardAndDepeuses){
		// An empty selection does nothing.
		if(realCardPKSet.size()>0){

			Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);
			Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet,realCardsMap,cardAndDepeuses);

			// 按卡片与折旧用途组合过滤财务卡片
			if(cardAndDepeuses != null && cardAndDepeuses.size()>0){
				Map<String, String> number2RealIdMap = new HashMap<>(realCardPKSet.size(), 1.0F);
				for (Map.Entry<String, DynamicObject> entryReal : realCardsMap.entrySet()) {
                    number2RealIdMap.put(entryReal.getValue().getString("number"), entryReal.getKey());
                }
				Map<String, DynamicObject> finCardsMapTemp = new HashMap<>(finCardsMap.size(), 1.0F);
				for (Map.Entry<String, DynamicObject> finEntry : finCardsMap.entrySet()) {
				    DynamicObject fin = finEntry.getValue();
					String realId = number2RealIdMap.get(fin.getString("number"));
					String depreUseId = fin.getString("depreuse.id");
					if(cardAndDepeuses.contains(realId + "_" + depreUseId)){
						finCardsMapTemp.put(finEntry.getKey(), fin);
					}
				}
				finCardsMap = finCardsMapTemp;
			}


			Map<String, DynamicObject> refRealBaseCardsMap = queryRefRealBaseCards(realCardPKSet);
			Map<String, DynamicObject> refFinBaseCardsMap = queryRefFinBaseCards(finCardsMap);
			// The main entry is filled before the other entry.
			insertSelectRowByReal(realCardPKSet, 0L,"main_changebillentry",realCardsMap,finCardsMap,refRealBaseCardsMap,refFinBaseCardsMap);
			insertSelectRowByReal(realCardPKSet, 0L,"other_changebillentry",realCardsMap,finCardsMap,refRealBaseCardsMap,refFinBaseCardsMap);
		}
	}


}
