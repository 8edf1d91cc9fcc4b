/*
 * Validates the asset cards picked in a selection list opened from a fixed-asset bill, and narrows
 * that list with conditions entered in a filter panel. When OK is clicked or a row is
 * double-clicked, checkRealCard reads the parent bill's entity name and data. It then runs the
 * checks that fit that bill and cancels the event with an error if any card fails. The static
 * tables set which parent bills get the full check and which date field each one uses. setFilter
 * adds the filter panel's condition to the list query, and afterCreateNewData sets up that panel's
 * columns.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaDepreAdjustUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaRealCardF7Plugin extends AbstractListPlugin {
	
	/**
	 * Entity whose metadata drives the filter panel: its filter columns are listed from it, and
	 * panel conditions are built against it.
	 */
	private static  final String ENTITYNAME="fa_card_real_base";
	
	/**
	 * Maps a parent bill entity to the field holding its business date. Its keys also decide which
	 * parent bills get the full card check in checkRealCard.
	 */
	private static final Map<String ,String>  sprecialMap = new HashMap<String,String>();
	/**
	 * Filter columns removed from the filter panel in afterCreateNewData.
	 */
	private static final Set<String> hideFilterField = new HashSet<String>(16);
	/**
	 * Field list read by the second query in checkFinCardByDepreAdjust.
	 */
	private static String finFields;
	static{
		sprecialMap.put("fa_clearbill", "cleardate");
		sprecialMap.put("fa_clearapplybill", "cleardate");
		sprecialMap.put("fa_change_dept", "changedate");
		sprecialMap.put("fa_dispatch", "dispatchdate");
		sprecialMap.put("fa_dispatch_in", "dispatchdate");
		sprecialMap.put("fa_recalculate", "bizdate");
		sprecialMap.put("fa_asset_devalue", "businessdate");
		sprecialMap.put("fa_assetsplitbill", "splitdate");
		sprecialMap.put("fa_workload_batch", "date");
		sprecialMap.put("fa_workload", "date");
		sprecialMap.put("fa_mergebill", "mergedate");
		sprecialMap.put("fa_restartrealbill", "restartdate");

		hideFilterField.add("srcbillnumber");
		hideFilterField.add("org.number");
		hideFilterField.add("org.name");
		hideFilterField.add("billstatus");
		hideFilterField.add("sourceentryid");
		hideFilterField.add("picturefield");
		finFields = Fa.comma("realcardmasterid","netamount","preresidualval","preusingamount","depredamount");
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("querybtn","btnok");
	}
	
	private Set<String> getSprcialEntity(){
		return sprecialMap.keySet();
	}
	
	/**
	 * Looks up the date field for the parent's entity in sprecialMap. It is only called for
	 * entities that are keys of that map, so the field name is never missing.
	 */
	private Date getDate(IDataModel parentModel) {
		String entity = parentModel.getDataEntityType().getName();
		Date date = (Date) parentModel.getValue(sprecialMap.get(entity));
		return date;
	}
	
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		if (!"btnok".equals(source.getKey())) {
			return;
		}
		boolean checkRes = checkRealCard();
		// Only the btnok click is cancelled when the check fails.
		evt.setCancel(!checkRes);
	}
	
	/**
	 * A double-click on a row selects it like OK does, so the same check runs and the event is
	 * cancelled when it fails.
	 */
	public void listRowDoubleClick(ListRowClickEvent evt) {
		boolean checkRes = checkRealCard();
		evt.setCancel(!checkRes);
	}
	
	/**
	 * Returns false after showing an error, or true when the parent model is null, when no check
	 * applies, or when every check passes. A parent bill that is a key of sprecialMap goes through
	 * the status check, a check for its entity type, then the future-period check.
	 * fa_depreadjustbill gets its own depreciation checks afterwards.
	 */
	private boolean checkRealCard() {
		// The model of the page that opened this list, found through the parent page id in the
		// show parameters.
		IDataModel parentModel = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()).getModel();
		if(parentModel!=null){
			String parentEntity = parentModel.getDataEntityType().getName();
			if(this.getSprcialEntity().contains(parentEntity)){
				BillList billList = this.getView().getControl("billlistap");
				ListSelectedRowCollection selectorIds = billList.getSelectedRows();
				// The id-to-number map is needed by the change-type check, which reports failures
				// by number.
				Map<Object,String> cardId2Number = new HashMap<>(selectorIds.size());
				for(ListSelectedRow row:selectorIds){
					cardId2Number.put(row.getPrimaryKeyValue(), row.getNumber());
				}
				Set<Long> cardIds = new HashSet<>(selectorIds.size());
				Set<String> cardNumbers = new HashSet<>(selectorIds.size());
				for(ListSelectedRow row:selectorIds){
					cardIds.add((Long)row.getPrimaryKeyValue());
					cardNumbers.add(row.getNumber());
				}
				// The business-status check runs first; a non-empty message stops all later
				// checks.
				String msg = FaUtils.checkRealCardBizStatus(cardIds);
				if(!msg.isEmpty()){
					this.getView().showErrorNotification(msg);
					return false;
				}
				Date date=this.getDate(parentModel);
				// The org is read here for the devaluation query and the future-card query.
				long orgId = (Long) parentModel.getValue("org_id");
				Iterator<ListSelectedRow> it = selectorIds.iterator();
				ListSelectedRow currRow = null;
				StringBuilder sb = new StringBuilder();
				int errCount = 0;
				Set<Long> existCards=new HashSet<Long>(3);
				Set<String> existCardNumbers=new HashSet<String>(8);
				// For devaluation bills, a card passes only if its id is in the set from
				// getDecValCard; the rest are reported together with their count.
				if("fa_asset_devalue".equalsIgnoreCase(parentEntity)){
					existCards=FaUtils.getDecValCard(parentModel.getDataEntity(), orgId, false, cardIds);
					while(it.hasNext()){
						currRow = it.next();
						if(!existCards.contains(currRow.getPrimaryKeyValue())){
							errCount++;
							if(sb.length()>0) sb.append("、");
							sb.append(currRow.getNumber());
						}
					}
					if(sb.length()>0){
						FaUtils.showErrorNoDevRealCardMsg(errCount,sb.toString(), null, getView());
						return false;
					}
				} else if ("fa_mergebill".equalsIgnoreCase(parentEntity)) {
					// mergeCardCheck shows its own error, so this just returns.
					if (!mergeCardCheck(cardIds)) {
						return false;
					}
				} else if ("fa_assetsplitbill".equals(parentEntity)) {
					// The helper returns the numbers of data-asset cards as a comma-separated
					// string, so splitting on commas gives the count shown in the message.
					String dataAssetCardNumber = FaUtils.checkDataAssetRealCard(cardIds);
					if (!dataAssetCardNumber.isEmpty()) {
						String part2 = ResManager.loadKDString("建卡方式为【数据卡片】，不支持做拆分业务。", "FaRealCardF7Plugin_0", "fi-fa-formplugin",
								new Object[0]);
						FaUtils.showErrorSourceFlagRealCardMsg(dataAssetCardNumber.split(",").length, dataAssetCardNumber,
								part2, this.getView());
						return false;
					}
				}
				
				// Business type passed to getCurRealCard4Future; it defaults to REAL_FIN_CHG
				// unless the parent entity overrides it below.
				BusyTypeDetailEnum busyTypeEnum=BusyTypeDetailEnum.REAL_FIN_CHG;
				if(parentEntity.equals("fa_change_dept")){
					DynamicObject changeType = (DynamicObject) parentModel.getValue("changetype");
					// A missing change type throws instead of returning false, so the user must
					// pick a change type on the bill first.
					if (StringUtils.isEmpty(changeType)) {
						throw new KDBizException(ResManager.loadKDString("请先选择变更类型", "FaRealCardF7Plugin_1", "fi-fa-formplugin", new Object[0]));
					}
					Map<Long, String> changeItemID2TopMap = FaChangeBillUtil.getChangeItemMap();
					// For department change bills, the business type comes from the chosen change
					// type.
					busyTypeEnum=FaChangeBillUtil.getChangeTypeDetail4F7(changeType, changeItemID2TopMap);
					String checkMsg = checkFinCardDepreMethodChange(changeType, cardId2Number);
					if(!StringUtils.isEmpty(checkMsg)) {
						this.getView().showErrorNotification(checkMsg);
						return false;
					}
				}else if(parentEntity.equals("fa_asset_devalue")||parentEntity.equals("fa_depreadjustbill")||parentEntity.equals("fa_workload")||parentEntity.equals("fa_workload_batch")){
					busyTypeEnum=BusyTypeDetailEnum.FIN_CHG;
				}
				// Returns the numbers of cards valid at the bill date, so the loop below matches
				// rows by number, not by id.
				existCardNumbers=FaUtils.getCurRealCard4Future(date, orgId, false, cardIds,cardNumbers,busyTypeEnum);
				// The iterator, buffer and counter are reset because the devaluation branch may
				// have used them.
				it = selectorIds.iterator();
				currRow = null;
				sb = new StringBuilder();
				errCount = 0;
				while(it.hasNext()){
					currRow = it.next();
					if(!existCardNumbers.contains(currRow.getNumber())){
						errCount++;
						if(sb.length() > 0) sb.append("、");
						sb.append(currRow.getNumber());
					}
				}
				if(sb.length() > 0){
					FaUtils.showErrorRealCardMsg(errCount,sb.toString(), null, getView());
					return false;
				}
			}
			// This check sits outside the sprecialMap branch, so it runs for depreciation
			// adjustment bills on its own.
			if("fa_depreadjustbill".equals(parentEntity)) {
				BillList billList = this.getView().getControl("billlistap");
				ListSelectedRowCollection selectorIds = billList.getSelectedRows();
				Map<Object,String> cardId2Number = new HashMap<>(selectorIds.size());
				for(ListSelectedRow row:selectorIds){
					cardId2Number.put(row.getPrimaryKeyValue(), row.getNumber());
				}
				//是否工作量法，本期是否计提过折旧，非0折旧期的工作量法卡片not allow做折旧调整单
				Object orgPk = ((DynamicObject)parentModel.getValue("org")).getPkValue();
				Object depreUsePk = ((DynamicObject)parentModel.getValue("depreuse")).getPkValue();
				Object periodPk = ((DynamicObject)parentModel.getValue("period")).getPkValue();
				String checkMsg = checkFinCardByDepreAdjust(orgPk, depreUsePk, periodPk, cardId2Number);
				if(checkMsg != null) {
					this.getView().showErrorNotification(checkMsg);
					return false;
				}
				// A second rule: cards that already have an adjustment for this org, depreciation
				// use and period are rejected.
				String msg = FaDepreAdjustUtils.getAlreadyDepAdjustCardMsg(orgPk,
						depreUsePk, periodPk, cardId2Number.keySet());
				if (msg != null) {
					this.getView().showErrorNotification(msg);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns null when every card passes, else a message listing the numbers that fail. A card
	 * passes if the first query finds it, or if the second query finds it already fully
	 * depreciated. Depreciation methods of type "5" are excluded from both queries.
	 */
	protected static String checkFinCardByDepreAdjust(Object orgId,Object depreUseId, Object periodId, Map<Object,String> cardId2Number) {
		Set<Object> depreMethodIds = FaUtils.getDepreMethodByType("5");
		QFilter[] filters = new QFilter[] {new QFilter("depreuse", "=", depreUseId), new QFilter("org", "=", orgId),
				new QFilter("bizperiod", "=", periodId), new QFilter("isneeddepre", "=", false),
				new QFilter("depremethod","not in",depreMethodIds),
				new QFilter("realcardmasterid","in",cardId2Number.keySet())};
		Set<Object> realCards = new HashSet<>(cardId2Number.size());
		// First pass: financial cards in this period with isneeddepre false and a method not of
		// type "5".
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("FaRealCardF7.checkFinCardByDepreAdjust", "fa_card_fin", "realcardmasterid", filters, null)) {
			while(dataSet.hasNext()){
				realCards.add(dataSet.next().get("realcardmasterid"));
			}
		}
		// 本期未计提折旧的卡片，再检查是否上期已折旧完
		Set<Object> realCards2Vd = new HashSet<>(cardId2Number.size());
		for(Map.Entry<Object, String> entry:cardId2Number.entrySet()) {
			if(!realCards.contains(entry.getKey())) {
				realCards2Vd.add(entry.getKey());
			}
		}
		// Second pass: financial cards from an earlier period whose endperiod equals 99999999999L.
		QFilter[] filtersNewCard = new QFilter[] {new QFilter("depreuse", "=", depreUseId), new QFilter("org", "=", orgId),
				new QFilter("bizperiod", "<", periodId), new QFilter("endperiod", "=", 99999999999L),
				new QFilter("depremethod","not in",depreMethodIds),
				new QFilter("realcardmasterid","in",realCards2Vd)};
		try (DataSet dataSetNewCard = QueryServiceHelper.queryDataSet("FaRealCardF7.checkFinCardByDepreAdjust2", "fa_card_fin", finFields, filtersNewCard, null)) {
			while(dataSetNewCard.hasNext()) {
				Row row = dataSetNewCard.next();
				// A card is added unless netamount > preresidualval and depredamount <
				// preusingamount both hold. With netamount 100, preresidualval 5, depredamount 10
				// and preusingamount 60, both hold, so the card stays out and is reported. With
				// netamount 5, the first test fails and the card passes.
				if(!(row.getBigDecimal("netamount").compareTo(row.getBigDecimal("preresidualval"))>0 && row.getBigDecimal("depredamount").compareTo(row.getBigDecimal("preusingamount"))<0)) {
					realCards.add(row.get("realcardmasterid"));
				}
			}
		}
		Set<String> numbers = new HashSet<String>(cardId2Number.size());
		for(Map.Entry<Object, String> entry:cardId2Number.entrySet()) {
			if(!realCards.contains(entry.getKey())) {
				numbers.add(entry.getValue());
			}
		}
		if(numbers.isEmpty()) return null;
		return String.format(ResManager.loadKDString("本期已计提折旧或上期已折旧完、非工作量法的卡片才能做折旧调整单。不满足要求卡片资产编码：%s。", "FaRealCardF7Plugin_2", "fi-fa-formplugin", new Object[0]), String.join("、 ", numbers));
	}
	
	/**
	 * Shows an error and returns false when a card was built from a lease contract or is a
	 * data-asset card. It also does so when no current financial card is found, when the org has
	 * no main book, or when a card's period is too late for the book's current period. An empty id
	 * set returns true at once.
	 */
	private boolean mergeCardCheck(Set<Long> cardIds) {
		if (cardIds.isEmpty()) {
			return true;
		}
		IFormView view = this.getView();
		// 是否为租赁合同建卡的卡片
		DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", Fa.comma("number", "sourceflag"),
				new QFilter[] { new QFilter("id", "in", cardIds) });
		StringBuilder leaseContractCard = new StringBuilder();
		StringBuilder dataAssetCard = new StringBuilder();
		List<String> leaseFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
		int i = 0;
		int dataAssetCount = 0;
		for (DynamicObject realCard : realCards) {
			String sourceFlag = realCard.getString("sourceflag");
			if (leaseFlag.contains(sourceFlag)) {
				if (leaseContractCard.length() > 0) {
					leaseContractCard.append("、");
				}
				leaseContractCard.append(realCard.getString("number"));
				i++;
			} else if (SourceFlagEnum.DATAASSET.name().equals(sourceFlag)) {
				if (dataAssetCard.length() > 0) {
					dataAssetCard.append("、");
				}
				dataAssetCard.append(realCard.getString("number"));
				dataAssetCount++;
			}
		}
		// When lease-contract and data-asset cards are both present, only the lease-contract
		// message is shown.
		if (i > 0 || dataAssetCount > 0) {
			if (leaseContractCard.length() > 0) {
				FaUtils.showErrorIsLeaseContractCardMsg(i, leaseContractCard.toString(), null, view);
			} else if (dataAssetCard.length() > 0) {
				String part2 = ResManager.loadKDString("建卡方式为“数据卡片”，不支持做合并业务。", "FaRealCardF7Plugin_3",
						"fi-fa-formplugin", new Object[0]);
				FaUtils.showErrorSourceFlagRealCardMsg(dataAssetCount, dataAssetCard.toString(), part2, this.getView());
			}
			return false;
		}

		String finField = Fa.comma("number", "period", "org");
		DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", finField,
				new QFilter[] { new QFilter("realcardmasterid", "in", cardIds),
						new QFilter("endperiod", "=", 99999999999L) });
		if (finCards.isEmpty()) {
			view.showErrorNotification(
					ResManager.loadKDString("根据实物卡片未找到财务卡片。", "FaRealCardF7Plugin_4", "fi-fa-formplugin", new Object[0]));
			return false;
		}

		Long orgId = null;
		Map<String, Long> number2BizPeriodIdMap = new HashMap<>(finCards.size());
		for (DynamicObject finCard : finCards) {
			// The org is taken from the first financial card only, and the main book of that org
			// is used for all cards.
			if (orgId == null) {
				orgId = finCard.getLong("org");
			}
			// putIfAbsent keeps the first period found for each card number.
			number2BizPeriodIdMap.putIfAbsent(finCard.getString("number"), finCard.getLong("period"));
		}
		String assetField = Fa.comma("curperiod");
		DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", assetField,
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true) });
		if (assetBook == null) {
			view.showErrorNotification(ResManager.loadKDString("核算组织没有主账簿", "FaRealCardF7Plugin_5", "fi-fa-formplugin", new Object[0]));
			return false;
		}
		// This flag decides whether a card whose period equals the book's current period is
		// allowed.
		boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
		long curPeriodId = assetBook.getLong("curperiod");
		List<String> numbers = new ArrayList<>(number2BizPeriodIdMap.size());
		for (Map.Entry<String, Long> num2Period : number2BizPeriodIdMap.entrySet()) {
			// Periods are compared as ids. With curperiod 202 and a card period of 202, the card
			// is rejected when the flag is off and accepted when it is on. A card period of 203 is
			// rejected either way.
			if ((curPeriodId <= num2Period.getValue() && !enableCurPeriodBiz)
					|| (curPeriodId < num2Period.getValue() && enableCurPeriodBiz)) {
				numbers.add(num2Period.getKey());
			}
		}
		if (!numbers.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String number : numbers) {
				if (sb.length() > 0) {
					sb.append("、");
				}
				sb.append(number);
			}
			FaUtils.showErrorIsCurPeriodCardMsg(numbers.size(), sb.toString(), null, view);
			return false;
		}
		return true;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		QFilter qFilter = this.getFilterGridFilter();//过滤面板的条件
		if(qFilter != null){
			getView().updateView();
		}
	}
	
	private QFilter getFilterGridFilter(){
		FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		// The panel's condition is built against ENTITYNAME's metadata; getQFilter may give null,
		// and both callers test for that.
		FilterBuilder filterBuilder=new FilterBuilder(EntityMetadataCache.getDataEntityType(ENTITYNAME),filterCondition);
		filterBuilder.buildFilter(false);
		QFilter qFilter=filterBuilder.getQFilter();
		return qFilter;
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		QFilter qFilter = this.getFilterGridFilter();//过滤面板的条件
		if(qFilter != null){
			// The panel's condition is added to the list's own conditions, so both must hold.
			List<QFilter> qFilters=e.getQFilters();//界面的条件
			qFilters.add(qFilter);//过滤面板的条件
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
		EntityTypeUtil helper=new EntityTypeUtil();
		// Filter columns for ENTITYNAME; the ones in hideFilterField are removed before they go to
		// the panel.
		List<Map<String,Object>> list = helper.getFilterColumns(entityType,true);
		Map<String,Object> obj=null;
		String fieldName;
		for (int i = 0; i < list.size(); i++) {
			obj=list.get(i);
			fieldName = (String)obj.get("fieldName");
			if(hideFilterField.contains(fieldName)){
				list.remove(i);
				// Stepping the index back after remove keeps the loop from skipping the element
				// that moved into slot i.
				i--;
			} 
		}
		FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
		filterGrid.setFilterColumns(list);
		filterGrid.setEntityNumber(ENTITYNAME);
	}

	/**
	 * Applies only when the change type is the preset change of depreciation method to the
	 * workload method. For that type it lists cards whose financial card uses a method of type "5"
	 * or "51"; otherwise it returns null.
	 */
	private static String checkFinCardDepreMethodChange(DynamicObject changeType, Map<Object,String> cardId2Number) {
		if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
			QFilter[] qFilters = new QFilter[] { new QFilter("type", "=", "5").or(new QFilter("type", "=", "51")) };
			DynamicObjectCollection workloadAndDayDepreMethods = QueryServiceHelper.query("fa_depremethod", "id", qFilters);
			Set<Long> workloadAndDayDepreMethodIds = new HashSet<Long>(
					workloadAndDayDepreMethods.size());
			workloadAndDayDepreMethods.stream().forEach((DynamicObject t) -> {
				workloadAndDayDepreMethodIds.add(t.getLong("id"));
			});
			DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("realcard","depremethod"),
					new QFilter[] { new QFilter("realcard","in",cardId2Number.keySet()) });
			Set<String> checkFailedNumbers = new HashSet<String>(finCards.size());
			for (DynamicObject finCard : finCards) {
				Long realCardId = finCard.getLong("realcard");
				Long depreMethodId = finCard.getLong("depremethod");
				if (workloadAndDayDepreMethodIds.contains(depreMethodId)) {
					// The realcard id is matched to the map's keys as a Long, the same type
					// checkRealCard stores there.
					checkFailedNumbers.add(cardId2Number.get(realCardId));
				}
			}
			if(CollectionUtils.isNotEmpty(checkFailedNumbers)) {
				return String.format(ResManager.loadKDString("折旧方法变更（变更后工作量法）不支持变更工作量法/按日折旧法的卡片。不满足要求卡片资产编码“%s”。",
						"FaRealCardF7Plugin_11", "fi-fa-formplugin", new Object[0]),
						checkFailedNumbers.stream().collect(Collectors.joining(",")));
			}
		}
		return null;
	}
}
