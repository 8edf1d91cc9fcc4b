/*
 * Fills in asset change bills of type fa_change_dept that a conversion builds from a source bill.
 * For change applications (fa_change_apply), the source's audit date is queried and copied into
 * the change date. afterConvert handles each target bill that has a change type, an org and
 * main-book rows. It loads the real cards, the org's asset books, periods, asset policies and
 * financial cards once. It then clears and rebuilds the field-detail and real-card entries: first
 * for main-book rows, then for other-book rows. The set existsRealIds is shared by both passes, so
 * each real card gets one real-card row.
 */
package kd.fi.fa.opplugin.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class BizBillToChangeBillConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Keys of bookMap and prefixes of the entry field names (m_realcard, o_depreuse and so on);
     * the code below writes the same literals "m" and "o" directly.
     */
    private static final String MAIN_BOOK_TRG = "m";
    private static final String OTHER_BOOK_TRG = "o";
    /**
     * 来源单据为这些业务单据时，只保留 fapBill2ChangeFields 中的变更项目，且无变更时也生成字段明细
     */
    private static final List<String> ignoreEntryNames = Arrays.asList("fa_asset_drawback", "fa_asset_transfer", "fa_asset_requisition");
    /**
     * Change item numbers kept by processChangeItem when the source is one of ignoreEntryNames;
     * every other change type entry is removed.
     */
    private static final List<String> fapBill2ChangeFields = Arrays.asList("headusedept", "headuseperson", "storeplace");

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        String srcName = this.getSrcMainType().getName();
        // Only change applications need the audit date, and afterFieldMapping reads it through the
        // field properties of this query, so both methods must test the same source name.
        if ("fa_change_apply".equals(srcName)) {
            e.addSrcField("auditdate");
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String srcName = this.getSrcMainType().getName();
        if ("fa_change_apply".equals(srcName)) {
            // ConvertSource holds the source rows merged into this target; only the first is read,
            // so when several rows merge, the first row's audit date becomes the change date.
            ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("fa_change_dept");
            for (ExtendedDataEntity billDataEntity : billDataEntitys) {
                List<DynamicObject> srcRows = (List) billDataEntity.getValue("ConvertSource");
                DynamicObject srcRow = srcRows.get(0);
                // This lookup depends on auditdate having been added to the source query in
                // afterBuildQueryParemeter.
                Object auditDate = ((DynamicProperty) e.getFldProperties().get("auditdate")).getValue(srcRow);
                billDataEntity.setValue("changedate", auditDate);
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only fa_change_dept targets are processed; the rest of afterConvert assumes this target
        // type.
        List<ExtendedDataEntity> extendedDataEntities = (List) targetExtDataEntitySet.getExtDataEntityMap().get("fa_change_dept");

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject changeBill = extendedDataEntity.getDataEntity();
            DynamicObject changeType = changeBill.getDynamicObject("changetype");
            DynamicObject org = changeBill.getDynamicObject("org");
            DynamicObjectCollection mainChangeBillEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            // A bill with no change type, no org or no main-book rows is left as mapped; its field
            // and real-card entries are not cleared or rebuilt.
            if (changeType != null && org != null && !mainChangeBillEntry.isEmpty()) {
                // Only main-book rows supply ids here, so realCardMap holds just the real cards
                // named in main_changebillentry, keyed by masterid.
                Set<Long> realCardIds = new HashSet<>(FaUtils.getInitialCapacity43(mainChangeBillEntry.size()));

                for (DynamicObject mainChangeBill : mainChangeBillEntry) {
                    DynamicObject realCard = mainChangeBill.getDynamicObject("m_realcard");
                    if (realCard != null) {
                        realCardIds.add(realCard.getLong("masterid"));
                    }
                }

                Map<Object, DynamicObject> realCardMap = BusinessDataServiceHelper.loadFromCache(realCardIds.toArray(), "fa_card_real");
                // Books of the bill's org, excluding those with the
                // FinSwitchConstants.depreUseTaxdepre flag set and those with status D.
                QFilter[] qFilters = new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false), new QFilter("status", "!=", "D")};
                Collection<DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook", qFilters).values();
                // Besides returning the items, processChangeItem appends them to the bill's
                // changeitem collection and, for some sources, trims the change type's entries.
                Set<DynamicObject> changeItems = this.processChangeItem(changeBill, changeType);
                // Grouped by target entry name; genChangeBillEntry gets the main_changebillentry
                // list and the other_changebillentry list separately.
                Map<String, List<ChangeTypeItem>> allChangeTypeItems = FaChangeBillUtil.getAllChangeTypeItems(changeItems);
                Map<String, List<DynamicObject>> bookMap = new HashMap(2);

                // Splits the books into main ("m") and other ("o") lists. processChangeDate runs
                // once per main book, so the change date is clamped against each main book's
                // current period.
                for (DynamicObject assetBook : assetBooks) {
                    boolean isMainBook = assetBook.getBoolean("ismainbook");
                    if (isMainBook) {
                        bookMap.computeIfAbsent("m", (v) -> new ArrayList(2)).add(assetBook);
                        this.processChangeDate(changeBill, assetBook, assetBooks);
                    } else {
                        bookMap.computeIfAbsent("o", (v) -> new ArrayList(2)).add(assetBook);
                    }
                }

                // Each distinct current period is loaded once below, together with the period
                // after it, so getBizDate can resolve dates per book without further queries.
                Set<Long> curPeriodIds = assetBooks.stream().map((v) -> {
                    return v.getLong(Fa.id("curperiod"));
                }).collect(Collectors.toSet());
                Object[] depreSystemIds = assetBooks.stream().map((v) -> {
                    return v.get(Fa.id("depresystem"));
                }).distinct().toArray();
                Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depreSystemIds);
                Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap(curPeriodIds.size());
                Map<Long, DynamicObject> nextPeriodId2PeriodMap = new HashMap(curPeriodIds.size());
                DynamicObject[] curPeriodList = BusinessDataServiceHelper.load(curPeriodIds.toArray(), EntityMetadataCache.getDataEntityType("bd_period"));

                for (DynamicObject curPeriod : curPeriodList) {
                    curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
                    // An offset of 1 asks for the following period; the result may be null, which
                    // getBizDate handles by falling back to the current period.
                    DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
                    nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
                }

                // Keys take the form "realMasterId_depreUseId", matching the key that
                // genChangeBillEntry builds for each book.
                Map<String, DynamicObject> finCardMap = FaChangeBillUtil.getFinCardByRealAndBook(realCardIds, realCardMap, assetBooks, null);
                // Regroups the financial cards by real card, so genRealAndFinEntry can list every
                // financial card of a real card across all books.
                Map<Long, Set<DynamicObject>> realMasterId2Fins = new HashMap(FaUtils.getInitialCapacity43(finCardMap.size()));

                for (Map.Entry<String, DynamicObject> map : finCardMap.entrySet()) {
                    DynamicObject finCard = map.getValue();
                    long realCardMasterId = finCard.getLong("realcardmasterid");
                    realMasterId2Fins.computeIfAbsent(realCardMasterId, (v) -> new HashSet(2)).add(finCard);
                }

                // Shared by both genChangeBillEntry calls. A real card changed in both main and
                // other rows gets a single real-card row, built from whichever change is recorded
                // first.
                Set<Long> existsRealIds = new HashSet(FaUtils.getInitialCapacity43(realCardIds.size()));
                // 已有生成的数据，需要清空
                DynamicObjectCollection fieldEntity = changeBill.getDynamicObjectCollection("fieldentry");
                fieldEntity.clear();
                DynamicObjectCollection realEntity = changeBill.getDynamicObjectCollection("realentry");
                realEntity.clear();
                // Main rows run before other rows. This order decides the field-detail seq numbers
                // and whose adjust flag and business date the shared real-card row takes.
                this.genChangeBillEntry(changeBill, "main_changebillentry", realCardMap, allChangeTypeItems.get("main_changebillentry"), bookMap, curPeriodId2PeriodMap, nextPeriodId2PeriodMap, assetPolicyInfoList, finCardMap, realMasterId2Fins, existsRealIds);
                this.genChangeBillEntry(changeBill, "other_changebillentry", realCardMap, allChangeTypeItems.get("other_changebillentry"), bookMap, curPeriodId2PeriodMap, nextPeriodId2PeriodMap, assetPolicyInfoList, finCardMap, realMasterId2Fins, existsRealIds);
            }
        }
    }

    private void processChangeDate(DynamicObject changeBill, DynamicObject mainBook, Collection<DynamicObject> assetBooks) {
        // 没有已关账期间时：未设置变更日期则取系统当前日期并限定在主账簿当前期间内；变更日期早于当前期间开始日期则取当前期间开始日期
        Date changeDate = changeBill.getDate("changedate");
        // The book whose latest closed period decides the lower bound is searched among all the
        // org's books, not just the main one.
        DynamicObject mxUnClosePeriodBook = FaBizUtils.getMxUnClosePeriod(assetBooks.toArray(new DynamicObject[0]));
        // With no closed period, a missing date becomes today, clamped into the main book's
        // current period. For example, with a current period from 1 to 31 March and today 10
        // April, the date becomes 31 March.
        if (mxUnClosePeriodBook == null) {
            if (changeDate == null) {
                Date now = new Date();
                Date beginDate = mainBook.getDate(Fa.dot("curperiod", "begindate"));
                Date endDate = mainBook.getDate(Fa.dot("curperiod", "enddate"));
                if (now.before(beginDate)) {
                    changeBill.set("changedate", beginDate);
                } else if (now.after(endDate)) {
                    changeBill.set("changedate", endDate);
                } else {
                    changeBill.set("changedate", now);
                }
            } else {
                Date curBeginDate = mainBook.getDate(Fa.dot("curperiod", "begindate"));
                if (changeDate.before(curBeginDate)) {
                    changeBill.set("changedate", curBeginDate);
                }
            }
        } else {
            // 存在已关账期间，变更日期取最后关账期间的下一期间开始日期
            DynamicObject mxClosePeriod = mxUnClosePeriodBook.getDynamicObject("mxcloseperiod");
            // A change date on or before the closed period's end date moves to the next period's
            // start. For example, if the closed period ends 31 January, a date of 31 January
            // becomes the start of February and 1 February is kept.
            Date allowMinDate = mxClosePeriod.getDate("enddate");
            DynamicObject nextPeriod = PeriodUtil.getNextPeriod(mxClosePeriod.getLong("id"), false);
            if (changeDate == null) {
                changeBill.set("changedate", nextPeriod.getDate("begindate"));
            } else if (DateUtil.compareShortDate(changeDate, allowMinDate) <= 0) {
                //变更日期 <= allowMinDate
                changeBill.set("changedate", nextPeriod.getDate("begindate"));
            }
        }
    }

    /**
     * 按变更项目处理
     *
     * @param ignoreChange
     *            是否忽略变更相同字段，业务单反向生成变更后，存在字段明细为空的情况
     * @return 生成字段明细条数(忽略变更相同字段时，使用)
     */
    private int genChangeEntryForChangeItem(DynamicObject changeBill, List<ChangeTypeItem> changeTypeItems, Map<Long, Set<DynamicObject>> realMasterId2Fins, Set<Long> existsRealIds, DynamicObject changeBillEntry, DynamicObject realCard, long realMasterId, DynamicObject book, DynamicObject finCard, Date bizDate, String reason, String isAdjust, boolean ignoreChange) {
        // Builds one field-detail row per change item whose before and after values differ, or one
        // per item when ignoreChange is true. The count returned lets the caller detect rows that
        // produced no detail.
        int changeCount = 0;
        this.getSrcMainType().getName();
        DynamicObjectCollection fieldEntity = changeBill.getDynamicObjectCollection("fieldentry");
        DynamicObject org = changeBill.getDynamicObject("org");
        List<Long> orgIdList = new ArrayList(1);
        if (org != null) {
            orgIdList.add(org.getLong("id"));
        }
        // changeNo is the org's system parameter passed to checkChangeStatus; when the bill has no
        // org it stays false.
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id")).booleanValue();

        for (ChangeTypeItem changeTypeItem : changeTypeItems) {
            // For each change item, mapFields holds the entry's before-value field at index 0 and
            // its after-value field at index 1.
            Object beforeValue = FaUtils.getValueFromDy(changeBillEntry, changeTypeItem.getMapFields().get(0));
            // A missing or zero-id before value is filled from the real card or the financial
            // card, chosen by the item's form meta. It is also written back to the entry, so a
            // second call sees the filled value.
            if (beforeValue == null || beforeValue instanceof Long && (Long) beforeValue == 0L) {
                String formMeta = changeTypeItem.getFormMeta();
                if ("fa_card_real".equals(formMeta)) {
                    beforeValue = FaUtils.getValueFromDy(realCard, changeTypeItem.getItemKey());
                } else {
                    beforeValue = FaUtils.getValueFromDy(finCard, changeTypeItem.getItemKey());
                }
                changeBillEntry.set(changeTypeItem.getMapFields().get(0), "fa_card_real".equals(formMeta) ? realCard.get(changeTypeItem.getItemKey()) : finCard.get(changeTypeItem.getItemKey()));
            }
            Object afterValue = FaUtils.getValueFromDy(changeBillEntry, changeTypeItem.getMapFields().get(1));
            // ignoreChange skips the comparison, so every item yields a row even when before and
            // after are equal.
            boolean changeStatus = ignoreChange ? true : FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
            if (changeStatus) {
                ++changeCount;
                DynamicObject addNewEntry = fieldEntity.addNew();
                // seq is the row count after addNew, giving a 1-based running number across both
                // book passes.
                addNewEntry.set("seq", fieldEntity.size());
                addNewEntry.set("realcard1", realCard);
                addNewEntry.set("depreuse1", book.getDynamicObject("depreuse"));
                addNewEntry.set("currency1", finCard.getDynamicObject("currency"));
                addNewEntry.set("fincard1", finCard);
                addNewEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
                String field = Fa.dot(new String[]{changeTypeItem.getFormMeta(), changeTypeItem.getItemKey()});
                addNewEntry.set("field", field);
                addNewEntry.set("beforevalue", beforeValue);
                addNewEntry.set("aftervalue", afterValue);
                addNewEntry.set("reason", reason);
                addNewEntry.set("isadjustdepre1", isAdjust);
                addNewEntry.set("bizdate1", bizDate);
                addNewEntry.set("assetnumber", realCard.getString("number"));
                // Set.add returns true only the first time, so only the first recorded change of a
                // real card creates its real-card row.
                if (existsRealIds.add(realMasterId)) {
                    this.genRealAndFinEntry(realMasterId2Fins, changeBill, realCard, realMasterId, isAdjust, bizDate);
                }
            }
        }

        return changeCount;
    }

    /**
     * An explicit business date on the entry wins. Otherwise the asset policy for the book's
     * depreciation system and the card's category long number decides. CUR gives the start of the
     * current period. Any other value gives the start of the next period, or the current period's
     * start when no next period exists.
     */
    private Date getBizDate(Map<Long, DynamicObject> curPeriodId2PeriodMap, Map<Long, DynamicObject> nextPeriodId2PeriodMap, Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList, DynamicObject realCard, DynamicObject book, Date bizDate) {
        Date date = null;
        if (bizDate != null) {
            date = bizDate;
        } else {
            long curPeriodId = book.getLong(Fa.id("curperiod"));
            String assetCatLongNumber = realCard.getString(Fa.dot(new String[]{"assetcat", "longnumber"}));
            List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList.get(book.getLong(Fa.id("depresystem")));
            DynamicObject assetPolicyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(assetCatLongNumber, assetPolicyInfo);
            // A category with no matching policy entry leaves assetPolicyEntry null here.
            if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
                date = curPeriodId2PeriodMap.get(curPeriodId).getDate("begindate");
            } else {
                DynamicObject nextPeriod = nextPeriodId2PeriodMap.get(curPeriodId);
                if (nextPeriod != null) {
                    date = nextPeriodId2PeriodMap.get(curPeriodId).getDate("begindate");
                } else {
                    date = curPeriodId2PeriodMap.get(curPeriodId).getDate("begindate");
                }
            }
        }

        return date;
    }

    private void genChangeBillEntry(DynamicObject changeBill, String entityName, Map<Object, DynamicObject> realCardMap, List<ChangeTypeItem> changeTypeItems, Map<String, List<DynamicObject>> bookMap, Map<Long, DynamicObject> curPeriodId2PeriodMap, Map<Long, DynamicObject> nextPeriodId2PeriodMap, Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList, Map<String, DynamicObject> finCardMap, Map<Long, Set<DynamicObject>> realMasterId2Fins, Set<Long> existsRealIds) {
        // Every field name below is chosen from the entity name. For example, main_changebillentry
        // uses m_realcard, m_isadjustdepre, m_bizdate and m_reason.
        String bookTrg = "main_changebillentry".equals(entityName) ? "m" : "o";
        String depreUseField = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        String finCardField = "main_changebillentry".equals(entityName) ? "m_fincard" : "o_fincard";
        String currencyField = "main_changebillentry".equals(entityName) ? "m_currency" : "o_currency";
        String baseCurrencyField = "main_changebillentry".equals(entityName) ? "m_basecurrency" : "o_basecurrency";
        String realTrg = bookTrg + "_realcard";
        String isAdjustDepTrg = bookTrg + "_isadjustdepre";
        String bizDateTrg = bookTrg + "_bizdate";
        String reasonTrg = bookTrg + "_reason";
        List<DynamicObject> books = bookMap.get(bookTrg);
        DynamicObjectCollection changeBillEntity = changeBill.getDynamicObjectCollection(entityName);
        // An empty entry returns before any book or card lookup.
        if (changeBillEntity.isEmpty()) {
            return;
        }
        String srcName = this.getSrcMainType().getName();

        for (DynamicObject changeBillEntry : changeBillEntity) {
            DynamicObject realCard = changeBillEntry.getDynamicObject(realTrg);
            if (realCard != null) {
                long realMasterId = realCard.getLong("masterid");
                // Swaps the entry's reference for the fully loaded real card cached in realCardMap
                // under the same masterid.
                realCard = realCardMap.get(realMasterId);
                // With more than one book of this kind, the row must name a depreciation use to
                // pick one book; without it the conversion stops with a business error.
                if (books.size() > 1 && changeBillEntry.getDynamicObject(depreUseField) == null) {
                    throw new KDBizException(ResManager.loadKDString("当前组织存在多个副账簿，但资产变更单变更详细-副账簿分录缺少折旧用途字段，无法转换。", "BizBillToChangeBillConvertPlugin_0", "fi-fa-opplugin", new Object[0]));
                }

                DynamicObject depUse = changeBillEntry.getDynamicObject(depreUseField);

                // A row with a depreciation use matches only the book with that use. A row without
                // one, allowed only when there is a single book, takes every book in the list.
                for (DynamicObject book : books) {
                    long depUseId = book.getLong(Fa.id("depreuse"));
                    if (depUse != null && depUseId != depUse.getLong("id")) {
                        continue;
                    }

                    String key = realMasterId + "_" + depUseId;
                    DynamicObject finCard = finCardMap.get(key);
                    String isAdjustDepre = changeBillEntry.getString(isAdjustDepTrg);
                    Date bizDate = changeBillEntry.getDate(bizDateTrg);
                    String reason = changeBillEntry.getString(reasonTrg);
                    String isAdjustDep = this.getAdjustDep(changeTypeItems);
                    // getAdjustDep returns "2" when no change item decides the flag; the entry's
                    // own adjust-depreciation value is then used.
                    String isAdjust = "2".equals(isAdjustDep) ? isAdjustDepre : isAdjustDep;
                    bizDate = this.getBizDate(curPeriodId2PeriodMap, nextPeriodId2PeriodMap, assetPolicyInfoList, realCard, book, bizDate);
                    // Writes the resolved book, financial card, currencies and business date back
                    // onto the row, so the bill carries the values its field details were built
                    // from.
                    changeBillEntry.set(depreUseField, book.getDynamicObject("depreuse"));
                    changeBillEntry.set(finCardField, finCard);
                    changeBillEntry.set(currencyField, finCard.getDynamicObject("currency"));
                    changeBillEntry.set(baseCurrencyField, finCard.getDynamicObject("basecurrency"));
                    changeBillEntry.set(bizDateTrg, bizDate);
                    int changeCount = this.genChangeEntryForChangeItem(changeBill, changeTypeItems, realMasterId2Fins, existsRealIds, changeBillEntry, realCard, realMasterId, book, finCard, bizDate, reason, isAdjust, false);
                    // The retry for these sources reuses the before values already written back by
                    // the first call, and adds one row per kept change item.
                    if (ignoreEntryNames.contains(srcName) && changeCount == 0) {
                        this.genChangeEntryForChangeItem(changeBill, changeTypeItems, realMasterId2Fins, existsRealIds, changeBillEntry, realCard, realMasterId, book, finCard, bizDate, reason, isAdjust, true);
                    }
                }
            }
        }

    }

    /**
     * Adds one real-card row with a nested row for each financial card of that card across all
     * books. Every nested row gets the same adjust flag and business date.
     */
    private void genRealAndFinEntry(Map<Long, Set<DynamicObject>> realMasterId2Fins, DynamicObject changeBill, DynamicObject realCard, long realMasterId, String isAdjust, Date date) {
        DynamicObjectCollection realEntity = changeBill.getDynamicObjectCollection("realentry");
        DynamicObject realEntry = realEntity.addNew();
        realEntry.set("seq", realEntity.size());
        realEntry.set("realcard", realCard);
        Set<DynamicObject> finCards = realMasterId2Fins.get(realMasterId);

        for (DynamicObject fin : finCards) {
            DynamicObjectCollection finEntity = realEntry.getDynamicObjectCollection("finentry");
            DynamicObject finEntry = finEntity.addNew();
            finEntry.set("seq", finEntity.size());
            finEntry.set("fincard", fin);
            // The nested currency is the financial card's base currency, while field-detail rows
            // carry both currency and base currency.
            finEntry.set("currency", fin.getDynamicObject("basecurrency"));
            finEntry.set("depreuse", fin.getDynamicObject("depreuse"));
            finEntry.set("isadjustdepre", isAdjust);
            finEntry.set("bizdate", date);
        }

    }

    /**
     * Returns the distinct change items of the change type after any filtering and records each in
     * the bill's changeitem collection. The removal works on the loaded change type's entry
     * collection.
     */
    private Set<DynamicObject> processChangeItem(DynamicObject changeBill, DynamicObject changeType) {
        DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
        String srcName = this.getSrcMainType().getName();
        // 来源为业务单据时，只保留 fapBill2ChangeFields 中的变更项目
        // 相应的生成变更字段时，要区分实际变更前后处理
        if (ignoreEntryNames.contains(srcName)) {
            Iterator<DynamicObject> iterator = changeTypeEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                String number = next.getDynamicObject("changeitem").getString("number");
                if (!fapBill2ChangeFields.contains(number)) {
                    iterator.remove();
                }
            }
        }
        // Duplicate item ids across change type entries collapse here, so each item is loaded and
        // appended once.
        Object[] changeItemIds = changeTypeEntry.stream().map((v) -> {
            return v.getLong(Fa.id("changeitem"));
        }).distinct().toArray();
        Map<Object, DynamicObject> changeItem4Load = BusinessDataServiceHelper.loadFromCache(changeItemIds, "fa_change_item");
        Set<DynamicObject> changeItems = new HashSet(changeItem4Load.size());
        changeItems.addAll(changeItem4Load.values());
        DynamicObjectCollection changeItemColl = changeBill.getDynamicObjectCollection("changeitem");

        for (DynamicObject changeItem : changeItems) {
            DynamicObject assetChangeItemObject = changeItemColl.addNew();
            // Both the object and its id are set on the collection row.
            assetChangeItemObject.set("fbasedataid", changeItem);
            assetChangeItemObject.set("fbasedataid_id", changeItem.getLong("id"));
        }

        return changeItems;
    }

    /**
     * Starts at "2", meaning the entry decides. realaccountdate sets "0" and usestatus sets "1".
     * Later items overwrite earlier ones, so for items [usestatus, realaccountdate] the result is
     * "0".
     */
    private String getAdjustDep(List<ChangeTypeItem> changeTypeItems) {
        String isAdjustDep = "2";

        for (ChangeTypeItem changeTypeItem : changeTypeItems) {
            String itemKey = changeTypeItem.getItemKey();
            if ("realaccountdate".equals(itemKey)) {
                isAdjustDep = "0";
            }

            if ("usestatus".equals(itemKey)) {
                isAdjustDep = "1";
            }
        }

        return isAdjustDep;
    }
}
