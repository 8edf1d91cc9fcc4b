/*
 * Collects header values and three lists of card entries, then assembles an unsaved asset change
 * bill from them in toChangeBill. Callers set the header fields, add real-card, financial-card and
 * field-change entries through the add methods, and then call toChangeBill with a business date.
 * toChangeBill first moves that date into a period the organization's main book can still accept,
 * and it checks the field-change entries. It then fills the header and builds the real-card rows.
 * It nests each financial row under the real-card row of the same card, adds field-change rows
 * that compare each card's current department, person and store place with the target values, and
 * finally assigns a bill number. The lists and maps are instance state that is read during the
 * build; the bill is returned without any save call.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.dao.factory.FaChangeBillDaoFactory;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 资产变更数据传输对象
 * 
 *     使用方法：
 * 
 *     AssetChangeDTO dto
 *     		dto.set* 表头字段
 *     		dto.add* 明细
 *     		
 *     		dto.toChangeBill(date)
 */
public class AssetChangeDTO {
	
	/**
	 * alias and srcNumber feed the fallback bill number and the reason text on every field-change
	 * row, both formed from the same resource string.
	 */
	private String srcNumber;
	private String alias;
	private String reason;
	private String remark;
	private String sourcetype;

	/**
	 * org drives the date resolution, is written to the header, and its primary key selects the
	 * code rule used for the bill number.
	 */
	private DynamicObject org;
	private DynamicObject dept;
	/**
	 * receiver becomes the applicant on the header and the target value of every person
	 * field-change row.
	 */
	private DynamicObject receiver;

	/**
	 * When storeplace is set it is the target for all cards, and storeplaceMap is not consulted.
	 */
	private DynamicObject storeplace; // 存放地点(头)
	private Map<Long, DynamicObject> storeplaceMap;
	/**
	 * When deptMap is non-null it replaces dept for every card, looked up by real card primary
	 * key; a card missing from the map gets no target department.
	 */
	private Map<Long, DynamicObject> deptMap;
	private Long sourceId;
	private DynamicObject creator;
	private DynamicObject auditor;

	private String fromsource;

	public String getSrcNumber() {
		return srcNumber;
	}

	public String getAlias() {
		return alias;
	}

	public String getReason() {
		return reason;
	}

	public String getRemark() {
		return remark;
	}

	public String getSourcetype() {
		return sourcetype;
	}

	public DynamicObject getOrg() {
		return org;
	}

	public DynamicObject getReceiver() {
		return receiver;
	}

	public DynamicObject getDept() {
		return dept;
	}

	@SdkDeprecated
	public void setSrcNumber(String srcNumber) {
		this.srcNumber = srcNumber;
	}

	@SdkDeprecated
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@SdkDeprecated
	public void setReason(String reason) {
		this.reason = reason;
	}

	@SdkDeprecated
	public void setRemark(String remark) {
		this.remark = remark;
	}

	@SdkDeprecated
	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	@SdkDeprecated
	public void setOrg(DynamicObject org) {
		this.org = org;
	}

	@SdkDeprecated
	public void setReceiver(DynamicObject receiver) {
		this.receiver = receiver;
	}

	@SdkDeprecated
	public void setDept(DynamicObject dept) {
		this.dept = dept;
	}
	public DynamicObject getStoreplace() {
		return storeplace;
	}

	public void setStoreplace(DynamicObject storeplace) {
		this.storeplace = storeplace;
	}

	public Map<Long, DynamicObject> getStoreplaceMap() {
		return storeplaceMap;
	}

	public void setStoreplaceMap(Map<Long, DynamicObject> storeplaceMap) {
		this.storeplaceMap = storeplaceMap;
	}

	public DynamicObject getCreator() {
		return creator;
	}

	@SdkDeprecated
	public void setCreator(DynamicObject creator) {
		this.creator = creator;
	}

	public DynamicObject getAuditor() {
		return auditor;
	}


	@SdkDeprecated
	public void setAuditor(DynamicObject auditor) {
		this.auditor = auditor;
	}

	public String getFromsource() {
		return fromsource;
	}


	@SdkDeprecated
	public void setFromsource(String fromsource) {
		this.fromsource = fromsource;
	}

	public Long getSourceId() {
		return sourceId;
	}

	@SdkDeprecated
	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	public Map<Long, DynamicObject> getDeptMap() {
		return deptMap;
	}

	public void setDeptMap(Map<Long, DynamicObject> deptMap) {
		this.deptMap = deptMap;
	}

	// 实物变更分录
	private List<ChangeEntryDTO> realEntries = new ArrayList<>();

	// 账务变更分录
	private List<ChangeEntryDTO> finEntries = new ArrayList<>();

	// 字段变更分录
	private List<ChangeEntryDTO> entries = new ArrayList<>();

	/**
	 * 根据组织主账簿的当前期间及最大已结账期间确定变更日期
	 * 
	 * @param org 组织
	 * @param date 业务日期
	 */
	private static Date setDateDifPeriod(DynamicObject org, Date date) {
		// Without an organization the current time is returned and the passed date is ignored.
		Date now = new Date();
		if (null == org) {
			return now;
		}
		//从缓存中拿账簿
		Map<Long, DynamicObject> assetBooksById = FaBizUtils.loadAllNormalAssetBooksByOrgId(org.getLong("id"));
		Collection<DynamicObject> assetBooks = assetBooksById.values();
		// This book's mxcloseperiod is compared against the resolved period id below and can push
		// the date forward.
		DynamicObject mxUnClosePeriodBook = FaBizUtils.getMxUnClosePeriod(assetBooks.toArray(new DynamicObject[0]));
		// Only the first book flagged as main is used; if no book is flagged, the else branch
		// throws with the organization name.
		Optional<DynamicObject> mainBookOpt = assetBooks.stream().filter(book -> book.getBoolean("ismainbook")).findFirst();
		if (mainBookOpt.isPresent()) {
			DynamicObject mainBook = mainBookOpt.get();
			DynamicObject curPeriod = mainBook.getDynamicObject("curperiod");
			Date beginDate = curPeriod.getDate("begindate");
			Date endDate = curPeriod.getDate("enddate");
			if (null == beginDate) {
				throw new KDBizException(String.format(ResManager.loadKDString("请设置账簿的开始期间", "AssetChangeDTO_5", "fi-fa-opplugin")));
			}
			if (null == endDate) {
				throw new KDBizException(String.format(ResManager.loadKDString("请设置账簿的结束期间", "AssetChangeDTO_6", "fi-fa-opplugin")));
			}
			Date bizDate = null;
			long periodId = 0;
			// Example: for a current period of Jan 1 to Jan 31, Jan 15 is kept with the current
			// period, Dec 20 becomes Jan 1 with the current period, and Feb 10 is kept while its
			// period is looked up by date and the main book's period type.
			if (!date.before(beginDate) && !date.after(endDate)) {
				bizDate = date;
				periodId = curPeriod.getLong("id");
			} else if (date.before(beginDate)) {
				bizDate = beginDate;
				periodId = curPeriod.getLong("id");
			} else if (date.after(endDate)) {
				bizDate = date;
				DynamicObject period = PeriodUtil.getPeriodByDate(bizDate, "id", mainBook.getLong(Fa.id("periodtype")));
				// If no period matches the date, periodId stays 0 for the comparison below.
				if (null != period) {
					periodId = period.getLong("id");
				}
			}
			if (mxUnClosePeriodBook != null) {
				long mxUnClosePeriod = mxUnClosePeriodBook.getLong(Fa.id("mxcloseperiod"));
				// When the book's mxcloseperiod id is at least the resolved period id, the date
				// becomes the begin date of the period after it.
				if (mxUnClosePeriod >= periodId) {
					DynamicObject bizPeriod = PeriodUtil.getNextPeriod(mxUnClosePeriod, false);
					bizDate = bizPeriod.getDate("begindate");
				}
			}
			return bizDate;
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。", "AssetChangeDTO_7", "fi-fa-opplugin"), org.getString("name")));
		}
	}
	
	/**
	 * 生成变更单对象
	 * 
	 * @return 落库前的变更单
	 */
	@SdkDeprecated
	public DynamicObject toChangeBill(Date date) {
		// The date is resolved before the entries are checked, so book and period errors are
		// raised first.
		Date bizDate = setDateDifPeriod(org, date);
		// 校验数据有效性
		checkCard();

		// 构建变更单头
		DynamicObject changeBill = FaChangeBillDaoFactory.getInstance().getEmptyDynamicObject();
		changeBill.set("org", org);
		changeBill.set("changedate", bizDate);
		changeBill.set("appliantid", receiver);
		// remark is set only when non-null, so the empty bill's default value stays otherwise.
		if (remark != null)
			changeBill.set("remark", remark);

		// 系统初始化数据（头）
		DynamicObject changetypeDo = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(733953285719123968L), "fa_change_type");
		changeBill.set("changetype", changetypeDo);
		// The bill starts in status A with voucher flag A, and its create time and audit date are
		// both the current time.
		changeBill.set("billstatus", BillStatus.A);
		changeBill.set("sourcetype", sourcetype);
		changeBill.set("voucherflag", "A");
		changeBill.set("sourceid", sourceId);
		changeBill.set("creator", creator);
		changeBill.set("createtime", new Date());
		changeBill.set("auditor", auditor);
		changeBill.set("auditdate", new Date());

		// 生成3个分录
		insertEntry(changeBill, "realentry");
		insertEntry(changeBill, "finentry");
		insertEntry(changeBill, "fieldentry");
		DynamicObjectCollection fieldentry = changeBill.getDynamicObjectCollection("fieldentry");
		// Every field-change row gets the resolved date, not the date the caller passed.
		for (DynamicObject row : fieldentry) {
			row.set("bizdate1", bizDate);
		}
		// 生成单据编号
		changeBill.set("billno", genNumber(changeBill));

		return changeBill;
	}
	
	private void insertEntry(DynamicObject changeBill, String entryName) {
		DynamicObjectCollection entries = null;
		// Financial rows are not stored flat: each real-card row receives, in its own nested
		// finentry, the financial entries whose real card has the same primary key. A financial
		// entry whose real card was never added with addRealEntry gets no row.
		if ("finentry".equals(entryName)) {
			// 要按实物卡片归属插入
			DynamicObjectCollection realEntries = changeBill.getDynamicObjectCollection("realentry");
			realEntries.stream().forEach(realEntry -> {
				DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
				DynamicObject realCard = realEntry.getDynamicObject("realcard");
				DynamicObjectType finEntryType = finEntries.getDynamicObjectType();
				finEntries.addAll(genChangeEntries(finEntryType, realCard, "finentry"));
			});
		} else {
			// realentry and fieldentry are filled directly on the bill from their own lists.
			entries = changeBill.getDynamicObjectCollection(entryName);
			DynamicObjectType entryType = entries.getDynamicObjectType();
			entries.addAll(genChangeEntries(entryType, null, entryName));
		}
	}

	private String genNumber(DynamicObject changeBill) {
		// 有编码规则时按规则生成不重复的编号，否则为：来自+别名+来源单据编号
		CodeRuleService instance = CodeRuleService.getInstance(changeBill, org.getPkValue().toString());
		String number = String.format(ResManager.loadKDString("来自%1$s【%2$s】", "AssetChangeDTO_4", "fi-fa-opplugin"), alias, srcNumber);
		// With a code rule, numbers are drawn until isExist finds no bill with that billno;
		// without a rule, the alias and source number text is used as is.
		if (instance.isExistRule()) {
			do {
				number = instance.getNumber();
			} while (validateDuplicate(number));
		}
		return number;
	}

	private boolean validateDuplicate(String number) {
		return FaChangeBillDaoFactory.getInstance().isExist(new QFilter("billno", "=", number));
	}

	private void checkCard() {
		// Card ids are collected into a set, so duplicates collapse. The set can only be empty
		// when there are no entries; for example, two entries for card 7 give a set of size 1 and
		// pass.
		Set<Long> realCardSet = new HashSet<>(entries.size());

		for (ChangeEntryDTO entry : entries) {
			// A null real card fails at once, before the emptiness check.
			if (entry.realCard == null)
				throw new KDBizException(ResManager.loadKDString("生成变更单时发生错误：变更分录没有实物卡片信息，请联系管理员处理。", "AssetChangeDTO_0", "fi-fa-opplugin"));
			realCardSet.add(entry.realCard.getLong("id"));
		}

		if (realCardSet.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("生成变更单时发生错误：没有变更分录，请联系管理员处理。", "AssetChangeDTO_1", "fi-fa-opplugin"));
		}
	}

	/**
	 * Builds a department, a person and a store place row for one card. It keeps only the rows
	 * whose before value differs from the after value. If none differ, it keeps all three, so each
	 * card yields one to three rows.
	 */
	private List<DynamicObject> cardToChangeEntry(ChangeEntryDTO changeEntryDTO, DynamicObjectType entryType) {
		List<DynamicObject> changeEntrys = new LinkedList<>();
		DynamicObject realCard = changeEntryDTO.realCard;
		DynamicObject finCard = changeEntryDTO.finCard;
		String changeReason = String.format(ResManager.loadKDString("来自%1$s【%2$s】", "AssetChangeDTO_4", "fi-fa-opplugin"), alias, srcNumber);
		
		// 变更部门
		DynamicObject useDeptEntry = buildEntry("headusedept", entryType, realCard, finCard, changeReason);
		Object befVal1 = useDeptEntry.get("beforevalue");
		Object aftVal1 = useDeptEntry.get("aftervalue");
		// Example: the card's department pk is 100 and the target is 200, while the person and
		// place are unchanged, so only this department row is kept.
		if (befVal1 != null && !befVal1.equals(aftVal1)) {
			changeEntrys.add(useDeptEntry);
		}
		
		// 变更人员
		DynamicObject usePersonEntry = buildEntry("headuseperson", entryType, realCard, finCard, changeReason);
		Object befVal2 = usePersonEntry.get("beforevalue");
		Object aftVal2 = usePersonEntry.get("aftervalue");
		if (befVal2 != null && !befVal2.equals(aftVal2)) {
			changeEntrys.add(usePersonEntry);
		}
		
		// 变更存放地点
		DynamicObject storePlaceEntry = buildEntry("storeplace", entryType, realCard, finCard, changeReason);
		Object befVal3 = storePlaceEntry.get("beforevalue");
		Object aftVal3 = storePlaceEntry.get("aftervalue");
		if (befVal3 != null && !befVal3.equals(aftVal3)) {
			changeEntrys.add(storePlaceEntry);
		}
		
		// When nothing differs, the card still gets all three rows, carrying equal before and
		// after values.
		if (changeEntrys.isEmpty()) {
			changeEntrys.add(useDeptEntry);
			changeEntrys.add(usePersonEntry);
			changeEntrys.add(storePlaceEntry);
		}
		
		return changeEntrys;
	}

	private DynamicObject buildEntry(String name, DynamicObjectType entryType, DynamicObject realCard, DynamicObject finCard,
			String reason) {
		// The field column names the real card property through Fa.dot with fa_card_real and the
		// property name.
		String field = Fa.dot(new String[]{"fa_card_real", name});
		DynamicObject changeEntry = new DynamicObject(entryType);
		// The before value is the real card's own value of the field named by name.
		DynamicObject beforeValue = realCard.getDynamicObject(name);
		DynamicObject afterValue = null;

		switch (name) {
		// Target values: the department comes from deptMap by card pk, or from dept; the person is
		// always receiver; the store place is storeplace, or else the storeplaceMap entry for the
		// card.
		case "headusedept":
			// 变更后部门获取
			if (getDeptMap() != null) {
				Long pkValue = (Long) realCard.getPkValue();
				afterValue = getDeptMap().get(pkValue);
			} else {
				afterValue = dept;
			}
			break;
		case "headuseperson":
			afterValue = receiver;
			break;
		case "storeplace":
			if (storeplace != null) {
				afterValue = storeplace;
			} else {
				Long pkValue = (Long) realCard.getPkValue();
				if (storeplaceMap.containsKey(pkValue)) {
					afterValue = storeplaceMap.get(pkValue);
				}
			}
			break;
		default:
			break;
		}

		changeEntry.set("realcard1", realCard);
		changeEntry.set("field", field);
		// Primary keys are stored, with empty text for a missing object, so the comparison in
		// cardToChangeEntry compares keys rather than objects.
		changeEntry.set("beforevalue", beforeValue == null ? "" : beforeValue.getPkValue());
		changeEntry.set("aftervalue", afterValue == null ? "" : afterValue.getPkValue());
		changeEntry.set("reason", reason);
		changeEntry.set("isadjustdepre1", false);
		// The financial columns are filled only when the entry carries a financial card, which
		// addEntry allows to be null.
		if (finCard != null) {
			changeEntry.set("fincard1", finCard);
			changeEntry.set("depreuse1", finCard.getDynamicObject("depreuse"));
			changeEntry.set("currency1", finCard.getDynamicObject("currency"));
			changeEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
		}
		return changeEntry;
	}

	/**
	 * realCard is used only for the finentry case, to select the financial entries belonging to
	 * that card.
	 */
	private List<DynamicObject> genChangeEntries(DynamicObjectType entryType, DynamicObject realCard, String entryName) {
		switch (entryName) {
		case "realentry":
			List<DynamicObject> realEntrys = new LinkedList<>();
			realEntries.stream().forEach(changeEntryDTO -> {
				realEntrys.add(cardToRealEntry(changeEntryDTO, entryType));
			});
			return realEntrys;
		case "finentry":
			List<DynamicObject> finEntrys = new LinkedList<>();
			finEntries.stream().forEach(changeEntryDTO -> {
				// Matching uses equals on primary keys, so each financial entry lands under every
				// real-card row with the same key.
				if (realCard.getPkValue().equals(changeEntryDTO.realCard.getPkValue())) {
					finEntrys.add(cardToFinEntry(changeEntryDTO, entryType));
				}
			});
			return finEntrys;
		case "fieldentry":
			List<DynamicObject> changeEntrys = new LinkedList<>();
			entries.stream().forEach(changeEntryDTO -> {
				// Each field-change entry expands into one to three rows, as produced by
				// cardToChangeEntry.
				changeEntrys.addAll(cardToChangeEntry(changeEntryDTO, entryType));
			});
			return changeEntrys;
		default:
			return null;
		}
	}

	private DynamicObject cardToRealEntry(ChangeEntryDTO changeEntryDTO, DynamicObjectType entryType) {
		DynamicObject changeEntry = new DynamicObject(entryType);
		DynamicObject realCard = changeEntryDTO.realCard;
		changeEntry.set("realcard", realCard);
		return changeEntry;
	}

	/**
	 * 添加实物卡片变更分录
	 * 
	 * @param realCard
	 */
	@SdkDeprecated
	public void addRealEntry(DynamicObject realCard) {
		realEntries.add(new ChangeEntryDTO(realCard, null));
	}

	/**
	 * 添加账务卡片变更分录
	 * 
	 * @param realCard
	 * @param finCard
	 */
	@SdkDeprecated
	public void addFinEntry(DynamicObject realCard, DynamicObject finCard) {
		finEntries.add(new ChangeEntryDTO(realCard, finCard));
	}

	/**
	 * 添加字段变更分录
	 * 
	 * @param realCard
	 * @param finCard
	 */
	@SdkDeprecated
	public void addEntry(DynamicObject realCard, DynamicObject finCard) {
		entries.add(new ChangeEntryDTO(realCard, finCard));
	}

	private DynamicObject cardToFinEntry(ChangeEntryDTO changeEntryDTO, DynamicObjectType entryType) {
		DynamicObject changeEntry = new DynamicObject(entryType);
		DynamicObject finCard = changeEntryDTO.finCard;
		changeEntry.set("fincard", finCard);
		// depreuse and currency are stored as primary keys, so the financial card must have both
		// set.
		changeEntry.set("depreuse", finCard.getDynamicObject("depreuse").getPkValue());
		changeEntry.set("currency", finCard.getDynamicObject("currency").getPkValue());
		return changeEntry;
	}

	/**
	 * Pairs a real card with an optional financial card; real-card entries always carry a null
	 * financial card.
	 */
	private static class ChangeEntryDTO {

		private DynamicObject realCard;
		private DynamicObject finCard;

		public ChangeEntryDTO(DynamicObject realCard, DynamicObject finCard) {
			this.realCard = realCard;
			this.finCard = finCard;
		}

		@Override
		public String toString() {
			return "ChangeEntryDTO [realCard=" + realCard + ", finCard=" + finCard + "]";
		}

	}

	/**
	 * Returns the live field-change list, not a copy, so adding to it changes what toChangeBill
	 * builds.
	 */
	public List<ChangeEntryDTO> getEntries() {
		return entries;
	}

}
