/*
 * Applies an asset change bill (fa_change_dept) to real and financial asset cards, and reverses
 * it. updateCard copies the cards named in the bill's field entries through the card DAOs, using a
 * handler that writes each entry's after value. restoreCard calls the DAOs' restore methods with a
 * handler that writes the before value. During updateCard each financial card gets a snapshot row
 * in fa_changebak_fin before and after the change, the bill's entries are re-pointed to the new
 * card IDs, and relation rows go to fa_future_chg_fin_rel. A change date after the main book's
 * current period makes it future business, which skips snapshots and depreciation; otherwise
 * affected financial cards are flagged, then either depreciated predictively or recomputed and
 * re-split per book.
 */
package kd.fi.fa.business.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 说明：变动单命令
 *
 */
public class FaChangeCmd extends AbstractFaOpCmd implements IFaOpCmd {

    private static final Log log = LogFactory.getLog(FaChangeCmd.class);
    //原值变动的变动类型ID
    private static final long changTypeID_originalValue = 733956066525898752l;
    //记录原值变化的字段属性名
    private static final String originalFiled = "fa_card_fin.originalval";
    //卡片id
    private static final String CARD_ID = "cardid";

    /**
     * Suffix of the card-change map keys built in convert2CardChangeMap and read back in
     * updateCardHandler; both sides use these constants, so a key built one way and looked up
     * another would match no change entries.
     */
    private static final String REAL_CARD_TYPE_PREFIX = "real";

    /**
     * Financial-card suffix; financial keys also append the depreciation use ID, so one real card
     * can carry separate change lists per book.
     */
    private static final String FIN_CARD_TYPE_PREFIX = "fin";




    /**
     * Card DAOs shared by both directions: updateCard calls copyCards and copyFinCards,
     * restoreCard calls restoreCards and restoreCard.
     */
    IFaRealCardDao rCardDao = FaRealCardDaoFactory.getInstance();
    IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();

    /**
     * The key handed to the base class is reused as the inherited pk, which is written as
     * changebillid on every snapshot and passed to copyCards and restoreCards.
     */
    public FaChangeCmd(Object pk) {
        super(pk);
    }

    @Override
    public String getEntityName() {
        return "fa_change_dept";
    }

    /**
     * Before and after business statuses; the audit and unaudit status methods use this pair in
     * opposite directions, and restoreCard sets real cards to its after status.
     */
    @Override
    protected BizStatusEnumCombo getBizStatusEnumCombo() {
        return new BizStatusEnumCombo(BizStatusEnum.READY, BizStatusEnum.CHG);
    }

    @Override
    protected BillStatusCombo getBillStatusCombo() {
        return new BillStatusCombo(BillStatus.C, BillStatus.A);
    }

    /**
     * 批量保存财务卡片备份数据
     * @param finCards 财务卡片
     * @return 源卡片ID与备份数据ID的映射
     */
    public Map<Long, Long> saveAftChangeBackFin(Set<DynamicObject> finCards) {
        // An empty set saves nothing and returns an empty map.
        if (finCards.size() < 1) {
            return new HashMap<>();
        }
        //获取财务卡片的元数据属性列表
        DataEntityPropertyCollection cardProperties = finCards.iterator().next().getDynamicObjectType()
                .getProperties();
        //获取所有属性的名称
        Set<String> exitPropertyNames = cardProperties.stream().map((v) -> v.getName()).collect(Collectors.toSet());
        // Property names are taken only from the first card's type, so all cards in the set are
        // treated as having that type; a snapshot property missing from it is left unset on every
        // copy.
        DynamicObject[] saveCards = new DynamicObject[finCards.size()];
        Iterator<DynamicObject> finItr = finCards.iterator();
        int i = 0;
        //遍历财务卡片
        while (finItr.hasNext()) {
            DynamicObject sourceCard = finItr.next();
            //创建一个新的DynamicObject
            DynamicObject saveCard = new DynamicObject(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"));
            //获取备份数据的所有属性
            DataEntityPropertyCollection properties = saveCard.getDynamicObjectType().getProperties();
            //将源卡片属性复制到新对象中
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                //ID不拷贝
                if ("id".equalsIgnoreCase(propertyName)) {
                    continue;
                }
                //只复制源卡片中存在的属性
                if (!exitPropertyNames.contains(propertyName)) {
                    continue;
                }
                //复制值
                saveCard.set(propertyName, sourceCard.get(propertyName));
            }
            //记录源卡片ID
            saveCard.set(CARD_ID, sourceCard.getPkValue());
            saveCards[i++] = saveCard;
        }
        // All snapshots are saved in one call, and the result map is read from the saved objects:
        // cardid (the source card key) maps to the snapshot's primary key, e.g. cards 11 and 12
        // give {11→snapshot of 11, 12→snapshot of 12}.
        SaveServiceHelper.save(saveCards);
        return Stream.of(saveCards).collect(Collectors.toMap((v) -> v.getLong(CARD_ID), (v) -> (Long) v.getPkValue()));
    }

    /**
     * 校验是否财务卡片变动
     *
     * @param changeFieldFinMap
     * @param fPK
     * @return
     */
    private boolean checkIfHasFinChanged(Map<Object, List<DynamicObject>> changeFieldFinMap, Object fPK) {
        // An empty map, or a card with no field entries, counts as unchanged.
        if (changeFieldFinMap.isEmpty()) {
            return false;
        }
        List<DynamicObject> targetList = changeFieldFinMap.get(fPK);
        if (null == targetList) {
            return false;
        }
        // Values are compared as strings and one differing entry is enough: null→"5" and "5"→null
        // both count as changes, while null→null and "5"→"5" do not.
        for (DynamicObject target : targetList) {
            String beforeValue = target.getString("beforevalue");
            String afterValue = target.getString("aftervalue");
            if (beforeValue == null && afterValue != null) {
                return true;
            }

            if (beforeValue != null && !beforeValue.equals(afterValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void updateCard() {
        // 初始值校验 --start
        DynamicObject bill = this.bill;
        // These keys only serve as a guard: a bill with no real-card entries returns at once, so
        // no card is copied, no auditdate is set and no depreciation runs.
        Object[] pks = getRealCardPKs(bill);
        if (FaCommonUtils.isEmpty(pks)) {
            return;
        }
        // 初始值校验 --end
        Long orgId = bill.getLong("org_id");
        List<DynamicObject> assetBooks = FaBizUtils.loadAssetBookByOrgOrder(orgId);
        DynamicObject mainAssetBook = getMainAssetBook(assetBooks);
        // Future business is decided against the main book only: a change date strictly after the
        // end of its current period makes isFutureBus true, and a date equal to the end date does
        // not.
        boolean isFutureBus = false;
        Date changedate = bill.getDate("changedate");
        Date curPeriodEndDate = mainAssetBook.getDate(Fa.dot("curperiod", "enddate"));
        if (changedate.after(curPeriodEndDate)) {
            isFutureBus = true;
        }

        // The handler captures the bill's field entries grouped by card and writes each entry's
        // aftervalue onto the copied real cards.
        IBizSetCardDataHandler realHandler = getChangeBillAuditCardHandler(bill);
        Map<Object, Object> realCardIdMap = new HashMap<>();
        // Holds only real cards whose fa_card_real field entries have differing before and after
        // values; an entry whose values are equal does not cause a copy.
        Set rCardIdChanged = getRealCardChanged(bill);
        //如果卡片修改了 才复制卡片
        Date changeDate = bill.getDate("changedate");
        // Passed to insetChgFinRel, where it is looked up by each book's period type ID to find
        // the period that contains the change date.
        Map<Long, Long> depUseId2PeriodId = FaPeriodUtils.getPeriod4AssetBooksAndDate(assetBooks, changeDate);
        // Real cards are copied only when some real-card field really changed; otherwise
        // realCardIdMap stays empty, no entry's realcard is replaced and the future re-pointing
        // step is skipped.
        if (!rCardIdChanged.isEmpty()) {
            FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
            cardVersionParameter.setAccountdate(changeDate);
            cardVersionParameter.setSrcbillid(bill.getLong("id"));
            cardVersionParameter.setSrcbillentityname("fa_change_dept");
            realCardIdMap = rCardDao.copyCards(rCardIdChanged.toArray(), realHandler, orgId, pk, cardVersionParameter);
        }

        // 更新变动单的实物卡片ID
        DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
        //变更前的财务卡片
        Map<Object, DynamicObject> finCardSourceMap = getFinCardSourceMap(realEntries);
        //资产账簿
        Map<String, DynamicObject> assetBookSourceMap = getAssetBookSourceMap(assetBooks);
        //有财务字段变动记录的财务卡片
        Map<Object, List<DynamicObject>> changeFieldFinMap = getChangeFieldFinMap(bill);
        //财务卡片快照
        List<DynamicObject> finCardSnapshots = new LinkedList<>();
        //快照实体类型
        MainEntityType changeBakFinType = MetadataServiceHelper.getDataEntityType("fa_changebak_fin");
        for (DynamicObject realEntry : realEntries) {
            // 先记住修改前的卡片ID
            realEntry.set("aftrealcard_id", realEntry.getDynamicObject("realcard").getPkValue());
            // aftrealcard_id must be set first, from the card still in the entry;
            // getBefAndAftRealCardIdMap later compares realcard with aftrealcard, and restoreCard
            // relies on that pair to undo the replacement. An entry whose card is not a key of the
            // map keeps its realcard.
            Object oldReal = realCardIdMap.get(realEntry.getDynamicObject("realcard").getPkValue());
            if (oldReal != null) {
                realEntry.set("realcard_id", oldReal);
            }
            // Before-snapshots are taken here, before copyFinCards runs further down, so they hold
            // the financial card values as they were prior to this change.
            if (!isFutureBus) {
                //获取财务卡片信息 用于创建快照
                DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
                for (DynamicObject finEntry : finEntries) {
                    Object fCardId = finEntry.get("fincard_id");
                    //处理财务卡片变更快照
                    DynamicObject finCardSnapshot = createFinCardSnapshot(fCardId, finCardSourceMap, assetBookSourceMap, changeBakFinType);
                    // The snapshot already has a generated ID, so the entry can reference it now;
                    // every snapshot is saved in one batch after the after-snapshots are built.
                    finCardSnapshots.add(finCardSnapshot);
                    //fin_info变动前
                    finEntry.set("bf_fin_info", finCardSnapshot);

                    //财务卡片没有变动时，变动后快照与变动前相同
                    if (!checkIfHasFinChanged(changeFieldFinMap, fCardId)) {
                        //fin_info变动后
                        finEntry.set("af_fin_info", finCardSnapshot);
                    }
                }
            }
        }

        // Relation rows are written for every value of chtypedetail except "2", for future
        // business as well; there they carry isgenfin "0".
        if (!bill.getString("chtypedetail").equals("2")) {
            //记录变动单与账簿期间的关系
            insetChgFinRel(bill, assetBooks, depUseId2PeriodId, isFutureBus);
        }

        //key:masterid  value:(key:depreuse.id v:finCard.id)
        Map<Long, Map<Long, Long>> mainRealID2FinID = new HashMap<>();
        Map<String, Map<Long, Long>> number2FinID = new HashMap<>();
        //针对每个账簿处理
        for (DynamicObject assetBook : assetBooks) {
            // A fresh handler is built for each book from the same field entries, so every book
            // applies the same changes.
            IBizSetCardDataHandler handle = getChangeBillAuditCardHandler(bill);
            long periodId = assetBook.getLong(Fa.id("curperiod"));
            long depureId = assetBook.getLong(Fa.id("depreuse"));
            //获取主卡片id集合
            List<Long> masterIdList = new ArrayList<>(realEntries.size());
            // Collects the real cards whose field entries concern this book's depreciation use
            // (plus entries with no depreciation use), filling masterIdList in the same order.
            Object[] curRealCardIdArr = getRealCardPKs(bill, depureId, masterIdList);
            // A non-main book with no own entries falls back to the main book's cards, but only
            // when the bill changes some real-card field.
            if (!assetBook.getBoolean("ismainbook") && (curRealCardIdArr.length == 0)) {
                if (isHasRealCardField(bill)) {
                    masterIdList = new ArrayList<>(realEntries.size());
                    curRealCardIdArr = getRealCardPKs(bill, mainAssetBook.getLong(Fa.id("depreuse")), masterIdList);
                }
            }
            Map<Long, Map<Long, Long>> curMainRealID2FinID = new HashMap<>();
            Map<String, Map<Long, Long>> number2FinIDTemp = new HashMap<>();
            // Future business only looks up the newest financial cards by asset number; current
            // business copies the financial cards for this book's current period.
            if (isFutureBus) {
                // 变动日期晚于主账簿当前期间时，按资产编号查询最新的财务卡片
                number2FinIDTemp = getMaxNewFinId(depureId, masterIdList);
            } else {
                // 处理财务卡片变更
                curMainRealID2FinID = fCardDao.copyFinCards(periodId, depureId, curRealCardIdArr, handle, getFinChangeSelector(bill), realCardIdMap);
            }
            // Results of all books are merged: current business keyed by real card masterid,
            // future business keyed by asset number, each holding depreciation use ID → financial
            // card ID.
            mainRealID2FinID = FaCommonUtils.mergeMap(mainRealID2FinID, curMainRealID2FinID);
            number2FinID = FaCommonUtils.mergeMap2(number2FinID, number2FinIDTemp);
        }
        //变动单中替换财务卡片
        for (DynamicObject realEntry : realEntries) {
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            //这里只是把财务卡片的id放进分录 变动单稍后保存
            for (DynamicObject finEntry : finEntries) {
                if (!isFutureBus) {
                    //key：masterId 卡片id
                    Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(realEntry.getDynamicObject("realcard").getLong("masterid"));

                    // No copied financial cards for this master means the entry keeps its old
                    // financial card ID.
                    if (depreUse2FinID == null || depreUse2FinID.isEmpty()) {
                        continue;
                    }

                    //通过财务卡片的折旧用途id获取到变更后的财务卡片id
                    Long finID = depreUse2FinID.get(finEntry.getLong("depreuse_id"));
                    //把当前的财务卡片id放进去
                    if (finID != null) {
                        finEntry.set("fincard_id", finID);
                    }
                } else {
                    //未来业务按资产编号查找
                    Map<Long, Long> depreUse2FinID = number2FinID.get(realEntry.getDynamicObject("realcard").getString("number"));
                    // A missing asset number or depreciation use leaves the entry's financial card
                    // ID unchanged.
                    Long finID = depreUse2FinID == null ? null : depreUse2FinID.get(finEntry.getLong("depreuse_id"));
                    if (finID != null) {
                        finEntry.set("fincard_id", finID);
                    }
                }
            }
        }
        //为变动后的财务卡片创建快照
        Map<Object, DynamicObject> finCardSourceMapAft = null;
        // Builds the after-snapshots that the first loop left empty, i.e. only for cards with a
        // real financial-field change.
        for (DynamicObject realEntry : realEntries) {
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            for (DynamicObject finEntry : finEntries) {
                // 这里再去进行变动后的快照记录
                if (!isFutureBus && (finEntry.get("af_fin_info") == null)) {
                    // Reloaded at most once and only if some entry still lacks an after-snapshot;
                    // by now fincard_id holds the copied card IDs, so the snapshot reflects
                    // post-change values.
                    if (finCardSourceMapAft == null) {
                        //按新的财务卡片ID重新加载
                        finCardSourceMapAft = getFinCardSourceMap(realEntries);
                    }
                    Object curFinID = finEntry.get("fincard_id");
                    //处理财务卡片变更快照
                    DynamicObject finCardSnapshot = createFinCardSnapshot(curFinID, finCardSourceMapAft, assetBookSourceMap, changeBakFinType);
                    finCardSnapshots.add(finCardSnapshot);

                    //fin_info变动后
                    finEntry.set("af_fin_info", finCardSnapshot);
                }
            }
        }



        // One batch save for both before and after snapshots; future business has none.
        if (!CollectionUtils.isEmpty(finCardSnapshots)) {
            //批量将卡片快照保存到 fa_changebak_fin 表中
            SaveServiceHelper.save(finCardSnapshots.toArray(new DynamicObject[finCardSnapshots.size()]));
        }
        // 更新明细实物/财务卡片
        //变动详情中维护修改后的fincard
        DynamicObjectCollection fieldentries = bill.getDynamicObjectCollection("fieldentry");
        // Rewrites each field entry's financial card to the one copied for its real card and
        // depreciation use, so the detail rows point at the same cards as the fin entries.
        for (DynamicObject fieldEntryEntity : fieldentries) {
            //fincard_id
            if (!isFutureBus) {
                Long realIdInBill = (Long) fieldEntryEntity.getDynamicObject("realcard1").getPkValue();
                Long finIdInBill = (Long) (fieldEntryEntity.getDynamicObject("fincard1")).getPkValue();
                Long depreUseIdInBill = (Long) fieldEntryEntity.getDynamicObject("depreuse1").getPkValue();
                Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(realIdInBill);
                Long finID = null;
                if (depreUse2FinID != null) {
                    finID = depreUse2FinID.get(depreUseIdInBill);
                }
                // Only set when a new ID was found and it differs, so unmatched rows keep their
                // original card.
                if (finID != null && finID.longValue() != finIdInBill.longValue()) {
                    fieldEntryEntity.set("fincard1_id", finID);
                }
            } else {
                String number = fieldEntryEntity.getDynamicObject("realcard1").getString("number");
                Long finIdInBill = (Long) (fieldEntryEntity.getDynamicObject("fincard1")).getPkValue();
                Long depreUseIdInBill = (Long) fieldEntryEntity.getDynamicObject("depreuse1").getPkValue();
                Map<Long, Long> depreUse2FinID = number2FinID.get(number);
                Long finID = null;
                if (depreUse2FinID != null) {
                    finID = depreUse2FinID.get(depreUseIdInBill);
                }
                if (finID != null && finID.longValue() != finIdInBill.longValue()) {
                    fieldEntryEntity.set("fincard1_id", finID);
                }
            }
        }
        // The bill, with all re-pointed IDs and snapshot links, is saved here, before the future
        // re-pointing and before depreciation.
        bill.set("auditdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Only future business that replaced real cards re-points the earlier-period financial and
        // depreciation rows.
        if ((!realCardIdMap.isEmpty()) && isFutureBus) {
            //将变动期间之前数据关联的实物卡片替换
            updateDepreDetails4Future(mainAssetBook, realCardIdMap, changedate);
        }
        // Future business stops here: no depreciation flags, no depreciation and no re-split.
        if (isFutureBus) {
            return;
        }
        // More than one book makes a real-card change affect the current financial cards of every
        // book.
        boolean isMoreBook = assetBooks.size() > 1;
        /*
         * 将会影响折旧的字段所影响到的卡片set为需要折旧
         */
        Map<String, Set<Long>> affectMap = getAffectFin4OrgAndDepreUse(bill, isMoreBook);
        // All affected financial cards from every book are flagged in one batch update.
        if (affectMap.size() > 0) {
            Set<Long> finCardIds = new HashSet<>(fieldentries.size());
            for (Map.Entry<String, Set<Long>> map : affectMap.entrySet()) {
                Set<Long> value = map.getValue();
                finCardIds.addAll(value);
            }
            updateNeedDepre(finCardIds);
        }
        //按参数决定是否走预测性折旧
        if (needPredictDepre()) {
            //预测性折旧
            doPredictDepre(bill);
        } else {
            doDepreForAffectDepre(bill, affectMap);
            //重新拆分折旧
            reSplit(bill);
        }
    }

    /**
     * 变动详情中修改了财务卡片字段的卡片id
     * @param bill 变动单
     * @return
     */
    private Map<Object, List<DynamicObject>> getChangeFieldFinMap(DynamicObject bill) {
        //变动详情
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        // Groups financial field entries by the financial card they change; checkIfHasFinChanged
        // reads this map.
        Map<Object, List<DynamicObject>> resultMap = new HashMap<>(fieldEntries.size());
        for (DynamicObject fieldEntry : fieldEntries) {
            //FA_CARD_FIN
            String[] split = fieldEntry.getString("field").split("\\.");
            // The prefix is the text before the first dot, e.g. "fa_card_fin.originalval" gives
            // "fa_card_fin"; this is an exact, case-sensitive match and entries of other card
            // types are skipped.
            if(split[0].equals("fa_card_fin")){
                Object key = fieldEntry.get("fincard1_id");
                List<DynamicObject> fieldValues = resultMap.get(key);
                if (fieldValues == null) {
                    fieldValues = new ArrayList<>();
                    resultMap.put(key, fieldValues);
                }
                fieldValues.add(fieldEntry);
            }
        }
        return resultMap;
    }

    private Map<String, DynamicObject> getAssetBookSourceMap(List<DynamicObject> assetBooks) {
        Map<String, DynamicObject> result = new HashMap<>(FaUtils.getInitialCapacity43(assetBooks.size()));
        for (DynamicObject record : assetBooks) {
            // Key format "orgId_depreuseId", e.g. org 100 and use 7 give "100_7";
            // createFinCardSnapshot builds the same key from a card, and a later book with the
            // same key replaces an earlier one.
            String key = record.getString(Fa.id("org")).concat("_").concat(record.getString(Fa.id("depreuse")));
            result.put(key, record);
        }
        return result;
    }

    /**
     * 财务卡片信息
     * @param realEntries 所有实物卡片分录
     * @return 以财务卡片ID为key的财务卡片数据集合
     */
    private Map<Object, DynamicObject> getFinCardSourceMap(DynamicObjectCollection realEntries) {
        // Maps each financial card ID named in any fin entry to the loaded card.
        Map<Object, DynamicObject> resultMap = new HashMap<>(1);
        List<Long> finCardIds = new LinkedList<>();
        for (DynamicObject realEntry : realEntries) {
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            if (CollectionUtils.isEmpty(finEntries)) {
                continue;
            }
            for (DynamicObject finEntry : finEntries) {
                Long fCardId = finEntry.getLong("fincard_id");
                finCardIds.add(fCardId);
            }
        }
        // With no fin entries the map is empty, and createFinCardSnapshot then loads each card on
        // its own.
        if (CollectionUtils.isEmpty(finCardIds)) {
            return resultMap;
        }
        // All cards are loaded in one call; IDs that no longer exist are simply absent from the
        // map.
        DynamicObject[] finArr = BusinessDataServiceHelper.load(finCardIds.stream().toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
        for (DynamicObject fin : finArr) {
            resultMap.put(fin.get("id"), fin);
        }
        return resultMap;
    }

    /**
     * 获取未来业务的最新财务卡片，key为资产编号
     *
     * @param depreuseId
     * @param masterIdList
     * @return
     */
    private Map<String, Map<Long, Long>> getMaxNewFinId(long depreuseId, List<Long> masterIdList) {
        // Null or empty master list returns an empty map without querying.
        if (masterIdList == null || (masterIdList.size() == 0)) {
            return new HashMap<>();
        }
        // Only rows whose endperiod equals this fixed value are selected.
        QFilter filter = new QFilter("realcardmasterid", "in", masterIdList).and(new QFilter("endperiod", "=", 99999999999L));
        // A depreciation use of zero or less leaves the query open to every depreciation use.
        if (depreuseId > 0) {
            filter = filter.and(new QFilter("depreuse", "=", depreuseId));
        }
        // Sorting by bizperiod ascending makes later rows overwrite earlier ones, so for one asset
        // number and depreciation use the card with the greatest bizperiod wins, e.g. rows in
        // periods 5 and 6 keep the card of period 6.
        DataSet finCards = QueryServiceHelper.queryDataSet("FaChangeCmd.getMaxNewFinCard", "fa_card_fin", Fa.comma("id", "realcard", "depreuse", "number"), filter.toArray(), "bizperiod asc");
        //key 资产编号 value (key 折旧用途id v:财务卡片id)
        Map<String, Map<Long, Long>> mainRealID2FinID = new HashMap<>();
        try {
            while (finCards.hasNext()) {
                Row finCard = finCards.next();
                //资产编号
                String number = finCard.getString("number");
                Map<Long, Long> depreUse2FinID;
                if (mainRealID2FinID.get(number) == null) {
                    depreUse2FinID = new HashMap<>();
                    mainRealID2FinID.put(number, depreUse2FinID);
                } else {
                    depreUse2FinID = mainRealID2FinID.get(number);
                }
                //财务卡片的折旧用途ID
                depreUse2FinID.put(finCard.getLong("depreuse"), finCard.getLong("id"));
            }
        } finally {
            // The DataSet is closed even when reading a row throws.
            finCards.close();
        }
        return mainRealID2FinID;
    }

    /**
     * 变动单记录账簿期间的关系
     *
     * @param bill
     * @param assetBooks
     */
    private void insetChgFinRel(DynamicObject bill, List<DynamicObject> assetBooks, Map<Long, Long> depUseId2PeriodId, boolean isFutureBus) {
        DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
        // One row per asset book and real entry, e.g. 2 books and 3 entries give 6 rows, all saved
        // in a single call at the end.
        List<DynamicObject> chgFinRelList = new ArrayList<>(realEntries.size() * 3);
        for (DynamicObject assetBook : assetBooks) {
            Long orgId = assetBook.getLong(Fa.id("org"));
            Long depUseId = assetBook.getLong(Fa.id("depreuse"));
            Long bizPeriodId = assetBook.getLong(Fa.id("curperiod"));
            Long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
            // Looked up by period type, not depreciation use; a period type absent from the map
            // gives a null change-date period.
            Long periodId = depUseId2PeriodId.get(periodTypeId);
            for (DynamicObject realEntry : realEntries) {
                DynamicObject realDy = realEntry.getDynamicObject("realcard");
                String number = realDy.getString("number");
                Long masterId = realDy.getLong("masterid");
                DynamicObject cheFinRel = (DynamicObject) EntityMetadataCache.getDataEntityType("fa_future_chg_fin_rel").createInstance();
                cheFinRel.set("org_id", orgId);
                cheFinRel.set("depreuse_id", depUseId);
                cheFinRel.set("bizperiod_id", bizPeriodId);
                cheFinRel.set("chgdateperiod_id", periodId);
                cheFinRel.set("number", number);
                cheFinRel.set("masterid", masterId);
                // isgenfin is "0" for future business and "1" otherwise; restoreCard later resets
                // it to '0' and marks the row deleted.
                if (isFutureBus) {
                    cheFinRel.set("isgenfin", "0");
                } else {
                    cheFinRel.set("isgenfin", "1");
                }
                cheFinRel.set("changebillid", bill.getLong("id"));
                cheFinRel.set("createtime", new Date());
                cheFinRel.set("modifytime", new Date());
                chgFinRelList.add(cheFinRel);
            }
        }
        SaveServiceHelper.save(chgFinRelList.toArray(new DynamicObject[chgFinRelList.size()]));
    }

    /**
     * 未来业务：将变动期间之前的财务卡片及折旧明细改为关联新的实物卡片
     *
     * @param mainAssetBook
     * @param realCardIdMap
     */
    private void updateDepreDetails4Future(DynamicObject mainAssetBook, Map<Object, Object> realCardIdMap, Date changedate) {
        // Nothing to re-point without replaced real cards.
        if (realCardIdMap.size() < 1) {
            return;
        }
        Long periodTypeId = mainAssetBook.getLong(Fa.id("periodtype"));
        // The change period comes from the main book's period type, so the same bound applies to
        // every book's rows.
        DynamicObject changePeriod = PeriodUtil.getPeriodByDate(changedate, "id", periodTypeId);
        List<Object[]> params = new ArrayList<>(realCardIdMap.size());
        for (Map.Entry<Object, Object> realCardIds : realCardIdMap.entrySet()) {
            // Parameter order matches the placeholders: the mapped ID to write, the change period
            // as the upper bound, and the map key to match; e.g. {10→20} turns rows of card 10 in
            // earlier periods into card 20.
            params.add(new Object[]{realCardIds.getValue(), changePeriod.getLong("id"), realCardIds.getKey()});
        }
        // All three tables use the same parameters and the same rule: only rows whose period ID is
        // below the change period's ID and whose real card is the key are changed.
        DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_card_fin set FREALCARDID =?  where fbizperiodid<? and FREALCARDID = ?", params);
        DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_depresplitdetail set FREALCARDID =?  where fperiodid <? and FREALCARDID = ? ", params);
        DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_depredetailentry set frealcardid =?  where fperiodid <? and FREALCARDID = ?", params);
    }

    /**
     * 重新拆分变动卡片的折旧
     * @param bill 变动单
     */
    private void reSplit(DynamicObject bill) {
        // Groups the changed real cards by "orgId_depreuseId", e.g. two fields of card 5 on use 7
        // of org 100 give {"100_7"→{5}}.
        Map<String, Set<Long>> needDepreSplit = new HashMap<>();
        String org = bill.getString("org.id");
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("fieldentry");

        for (DynamicObject entry : entrys) {
            Long depre = entry.getLong("depreuse1.id");
            Long realCardId = entry.getLong("realcard1.id");
            String ckey = org + "_" + depre.toString();
            Set<Long> cardIds = needDepreSplit.get(ckey);
            if (cardIds == null) {
                cardIds = new HashSet<>();
                needDepreSplit.put(ckey, cardIds);
            }
            cardIds.add(realCardId);
        }

        Iterator<Map.Entry<String, Set<Long>>> iterator = needDepreSplit.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> next = iterator.next();
            String key = next.getKey();
            Set<Long> value = next.getValue();
            // Both parts are numeric IDs, so splitting on "_" gives exactly org and depreciation
            // use back.
            String[] split = key.split("_");
            new DepreSplitSum().updateDepreSplit4ChangeBill(Long.parseLong(split[0]), Long.parseLong(split[1]),value);
        }
    }

    /**
     * 预测性折旧
     *
     * @param bill
     */
    private void doPredictDepre(DynamicObject bill) {
        bill.getDynamicObjectCollection("changeitem");
        Map<String, Set<Long>> map = new HashMap<>();
        //如果有财务折旧
        boolean hasFinDepre = getNeedPredictDepreCards(bill, map);
        if (!hasFinDepre) {
            //没有需要预测性折旧的卡片
            return;
        }
        //按资产账簿遍历变化的财务卡片，预测性折旧
        for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
            String orgId_depreuseId = entry.getKey();
            Set<Long> depreFinIdSet = entry.getValue();
            // An empty card set for a book is skipped without loading that book.
            if (depreFinIdSet.isEmpty()) {
                continue;
            }
            String[] array = orgId_depreuseId.split("_");
            // The first query only finds the book's ID for this org and depreciation use; the full
            // book is then loaded to build DepreBook.
            DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", "id",
                    new QFilter[]{new QFilter("org", "=", Long.parseLong(array[0])), new QFilter("depreuse", "=", Long.parseLong(array[1]))});
            bookObj = BusinessDataServiceHelper.loadSingle(bookObj.get("id"), "fa_assetbook");
            // Same call as in doDepreForAffectDepre except that the first flag is false here and
            // true there.
            DepreBook bookBox = new DepreBook(bookObj);
            //预测性折旧
            bookBox.depreFinCardsAndRecordLog("fa_change_dept", depreFinIdSet, false, false, false);
        }

    }

    /**
     * 获取哪些账簿上的卡片需要预测性折旧
     *
     * @param bill
     * @param depreFinSet
     * @return
     */
    private boolean getNeedPredictDepreCards(DynamicObject bill, Map<String, Set<Long>> depreFinSet) {
        boolean hasFinDepre = false;
        Long orgId = bill.getLong("org.id");
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        String originalFiled = Fa.dot("fa_card_fin", "originalval");
        String preresidualvalFiled = Fa.dot("fa_card_fin", "preresidualval");
        String preusingamountFiled = Fa.dot("fa_card_fin", "preusingamount");
        //遍历找出要预测性折旧的卡片
        for (DynamicObject fieldEntry : fieldEntries) {

            String filedValue = fieldEntry.getString("field");
            // Only original value, predicted residual value and predicted usage amount of
            // financial cards can require predictive depreciation.
            if (!(filedValue.equals(originalFiled) || filedValue.equals(preresidualvalFiled) || filedValue.equals(preusingamountFiled))) {
                continue;
            }
            BigDecimal beforeValue = fieldEntry.getBigDecimal("beforevalue");
            BigDecimal afterValue = fieldEntry.getBigDecimal("aftervalue");
            // A change qualifies when original value or usage amount goes down (before > after) or
            // residual value goes up (before < after); e.g. originalval 1000→800 qualifies,
            // 800→1000 is skipped, preresidualval 50→80 qualifies.
            if (!((filedValue.equals(originalFiled) || filedValue.equals(preusingamountFiled)) && (beforeValue.compareTo(afterValue) > 0)
                    || filedValue.equals(preresidualvalFiled) && (beforeValue.compareTo(afterValue) < 0))) {
                continue;
            }
            Long depreuseId = fieldEntry.getLong("depreuse1.id");
            Long cardfinId = fieldEntry.getLong("fincard1.id");
            // Cards are grouped under the bill's org and the entry's depreciation use, the key
            // format that doPredictDepre splits again.
            Set<Long> depreFinIdSet = depreFinSet.get(orgId + "_" + depreuseId);
            if (CollectionUtils.isEmpty(depreFinIdSet)) {
                depreFinIdSet = new HashSet<>(8);
                depreFinSet.put(orgId + "_" + depreuseId, depreFinIdSet);
            }
            depreFinIdSet.add(cardfinId);
            hasFinDepre = true;
        }

        return hasFinDepre;
    }

    /**
     * 对受影响的卡片计提折旧
     *
     * @param bill
     * @param affectMap
     */
    private void doDepreForAffectDepre(DynamicObject bill, Map<String, Set<Long>> affectMap) {
        // A null or empty map means no field affects depreciation.
        if ((affectMap == null) || (affectMap.size() == 0) ) {
            return;
        }
        //按资产账簿计提折旧
        for (Map.Entry<String, Set<Long>> entry : affectMap.entrySet()) {
            String orgId_depreuseId = entry.getKey();
            Set<Long> depreFinIdSet = entry.getValue();
            if (depreFinIdSet.isEmpty()) {
                continue;
            }
            String[] array = orgId_depreuseId.split("_");
            DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", "id",
                    new QFilter[]{new QFilter("org", "=", Long.parseLong(array[0])), new QFilter("depreuse", "=", Long.parseLong(array[1]))});
            bookObj = BusinessDataServiceHelper.loadSingle(bookObj.get("id"), "fa_assetbook");
            DepreBook bookBox = new DepreBook(bookObj);
            // Each book is loaded fully and its affected financial cards are depreciated, with the
            // first flag set to true.
            bookBox.depreFinCardsAndRecordLog("fa_change_dept", depreFinIdSet, true, false, false);
        }
    }

    /**
     * Collects real card IDs of entries whose raw before and after values differ; equal values,
     * including both null, are ignored.
     */
    private Set getRealCardChanged(DynamicObject bill) {
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        Set rCardIds = new HashSet();
        for (DynamicObject fieldEntry : fieldEntries) {
            String[] split = fieldEntry.getString("field").split("\\.");
            if ("fa_card_real".equalsIgnoreCase(split[0])) {
                if (!Objects.equals(fieldEntry.get("beforevalue"), fieldEntry.get("aftervalue"))) {
                    rCardIds.add(fieldEntry.get("realcard1_id"));
                }
            }
        }
        return rCardIds;
    }

    /**
     * 综合确定本次变动能带来影响的fin
     */
    private Map<String, Set<Long>> getAffectFin4OrgAndDepreUse(DynamicObject bill, boolean isMoreBook) {
        // Builds "orgId_depreuseId" → financial card IDs for every field that ChangeBillUtils
        // allows to adjust depreciation.
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        //需要参与计提折旧的财务卡片，key. orgId_depreuseId，Value：卡片ID集合
        Map<String, Set<Long>> affectCardIdAndDepreUseId = new HashMap<>();
        Long orgId = bill.getDynamicObject("org").getLong("id");
        Set<Long> realCardIds = new HashSet<>(fieldEntries.size());
        for (DynamicObject fieldEntry : fieldEntries) {
            //取得要变动的字段的全名
            String field = fieldEntry.getString("field");
            // Only fields accepted by canAdjustDepre are considered; all other changes leave
            // depreciation untouched.
            boolean affectDepre = ChangeBillUtils.canAdjustDepre(field);
            if (affectDepre) {
                Long finCardId = fieldEntry.getLong("fincard1_id");
                Long depreUseId = fieldEntry.getLong("depreuse1_id");
                String key = orgId + "_" + depreUseId;
                Set<Long> finCardIdSet = affectCardIdAndDepreUseId.computeIfAbsent(key, (k) -> new HashSet<>(fieldEntries.size()));
                finCardIdSet.add(finCardId);
                // With a single book, the field entry's own financial card is enough; with several
                // books the real card is remembered so every book's card can be added below.
                if (field.contains("fa_card_real") && isMoreBook) {
                    //有实物卡片变化，且是多账簿的情况
                    realCardIds.add(fieldEntry.getLong(Fa.id("realcard1")));
                }
            }
        }
        if (!realCardIds.isEmpty()) {
            //查询实物卡片对应的当前财务卡片
            List<DynamicObject> finCardList = FaUtils.queryCurFinCardList(realCardIds, null, bill.getLong(Fa.id("org")));
            for (DynamicObject finCard : finCardList) {
                //实物卡片变更，那么同一卡片下的所有财务卡片都要变化
                long finCardId = finCard.getLong("id");
                long depUseId = finCard.getLong("depreuse");
                String key = orgId + "_" + depUseId;
                Set<Long> finCardIdSet = affectCardIdAndDepreUseId.computeIfAbsent(key, (k) -> new HashSet<>(fieldEntries.size()));
                finCardIdSet.add(finCardId);
            }
        }
        return affectCardIdAndDepreUseId;
    }

    /**
     * 根据财务卡片ID保存财务卡片快照
     *
     * @param fCardId
     *            原卡片ID
     * @return
     */
    public DynamicObject createFinCardSnapshot(Object fCardId) {
        // Loads the card and saves its snapshot at once, one card per call, unlike the overload
        // that uses preloaded maps and leaves saving to the caller.
        DynamicObject fCard = BusinessDataServiceHelper.loadSingle(fCardId, "fa_card_fin");
        DynamicObject fCardSnapshot = new DynamicObject(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"));
        //获取快照的所有属性
        DataEntityPropertyCollection properties = fCardSnapshot.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if ("id".equalsIgnoreCase(propertyName)) {
                continue;
            }
            if ("changebillid".equalsIgnoreCase(propertyName)) {
                continue;
            }
            if ("cardid".equalsIgnoreCase(propertyName)) {
                continue;
            }
            // Accumulated depreciation is the only property that may be adjusted instead of
            // copied.
            if ("accumdepre".equalsIgnoreCase(propertyName)) {
                //查询卡片所在账簿的当前期间
                QFilter[] filter = {new QFilter("org", "=", ((DynamicObject) fCard.get("org")).getPkValue()),
                        new QFilter("depreuse", "=", ((DynamicObject) fCard.get("depreuse")).getPkValue())};
                //当前期间
                DynamicObject assetbook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "curperiod.id", filter);
                Object nowPeriod = assetbook.get("curperiod.id");
                //业务期间
                if (fCard.get("bizperiod") == null || (fCard.get("bizperiod").equals("0"))) {
                    //不修改累计折旧
                    fCardSnapshot.set(propertyName, fCard.get(propertyName));
                } else {
                    // When the card's business period is the book's current period, this period's
                    // depreciation is taken off, e.g. accumdepre 5000 and monthdepre 200 give
                    // 4800; in other periods the value is copied.
                    if (nowPeriod.equals(((DynamicObject) fCard.get("bizperiod")).getPkValue())) {
                        // 当前期间 = 业务期间，累计折旧扣除本期折旧
                        BigDecimal nowdepre = (BigDecimal) fCard.get("monthdepre");
                        BigDecimal newdepre = ((BigDecimal) fCard.get(propertyName)).subtract(nowdepre);
                        fCardSnapshot.set(propertyName, newdepre);
                    } else {
                        fCardSnapshot.set(propertyName, fCard.get(propertyName));
                    }
                }

                continue;
            }
            //复制属性值
            fCardSnapshot.set(propertyName, fCard.get(propertyName));
        }
        // changebillid and cardid are skipped in the copy loop and set here to this bill and the
        // source card.
        fCardSnapshot.set("changebillid", pk);
        fCardSnapshot.set("cardid", fCardId);
        SaveServiceHelper.save(new DynamicObject[]{fCardSnapshot});
        return fCardSnapshot;
    }

    /**
     * 生成财务卡片快照（不保存）
     * @param fCardId 源财务卡片ID
     * @param finCardSourceMap 源财务卡片数据集合
     * @param assetBookSourceMap 资产账簿数据集合
     * @param changeBakFinType 财务卡片快照实体类型
     * @return
     */
    public DynamicObject createFinCardSnapshot(Object fCardId, Map<Object, DynamicObject> finCardSourceMap, Map<String, DynamicObject> assetBookSourceMap, DynamicObjectType changeBakFinType) {
        //取源数据集合中的数据
        DynamicObject fCard = (null == finCardSourceMap || finCardSourceMap.isEmpty()) ? null : finCardSourceMap.get(fCardId);
        // A card missing from the preloaded map is loaded on its own; if it does not exist at all
        // a business exception names its ID.
        if (null == fCard) {
            fCard = BusinessDataServiceHelper.loadSingle(fCardId, "fa_card_fin");
            if(null == fCard){
                throw new KDBizException(String.format(ResManager.loadKDString("id[%s]对应的财务卡片数据已不存在。", "FaChangeCmd_0", "fi-fa-business", new Object[0]),fCardId));
            }
        }
        DynamicObject fCardSnapshot = new DynamicObject(changeBakFinType);
        DataEntityPropertyCollection properties = fCardSnapshot.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if ("id".equalsIgnoreCase(propertyName)) {
                continue;
            }
            if ("changebillid".equalsIgnoreCase(propertyName)) {
                continue;
            }
            if ("cardid".equalsIgnoreCase(propertyName)) {
                continue;
            }
            if ("accumdepre".equalsIgnoreCase(propertyName)) {
                String assetBookKey = String.valueOf(((DynamicObject) fCard.get("org")).getPkValue()).concat("_")
                        .concat(String.valueOf(((DynamicObject) fCard.get("depreuse")).getPkValue()));
                // The book is found with the same "orgId_depreuseId" key that
                // getAssetBookSourceMap builds.
                DynamicObject assetbook = (null == assetBookSourceMap || assetBookSourceMap.isEmpty()) ? null : assetBookSourceMap.get(assetBookKey);
                Object nowPeriod = null;
                if (null != assetbook) {
                    nowPeriod = assetbook.getLong(Fa.id("curperiod"));
                }

                DynamicObject bizPeriod = fCard.getDynamicObject("bizperiod");
                // Without a known book or business period the stored accumulated depreciation is
                // copied unchanged.
                if (bizPeriod == null || nowPeriod == null) {
                    //不修改累计折旧
                    fCardSnapshot.set(propertyName, fCard.get(propertyName));
                } else {
                    // Both sides are Long values of period IDs; when they match, this period's
                    // depreciation is subtracted, e.g. 5000 − 200 = 4800.
                    if (nowPeriod.equals(bizPeriod.getLong("id"))) {
                        BigDecimal nowdepre = (BigDecimal) fCard.get("monthdepre");
                        BigDecimal newdepre = ((BigDecimal) fCard.get(propertyName)).subtract(nowdepre);
                        fCardSnapshot.set(propertyName, newdepre);
                    } else {
                        fCardSnapshot.set(propertyName, fCard.get(propertyName));
                    }
                }

                continue;
            }
            fCardSnapshot.set(propertyName, fCard.get(propertyName));
        }
        fCardSnapshot.set("changebillid", pk);
        fCardSnapshot.set("cardid", fCardId);
        //预先生成快照ID，以便在批量保存前回填到分录
        String tableName = changeBakFinType.getAlias();
        // The ID comes from the snapshot type's table alias, so the entry can reference it before
        // the batch save.
        Long snapshotId = DB.genLongId(tableName);
        fCardSnapshot.set("id", snapshotId);
        return fCardSnapshot;
    }

    /**
     * 将卡片修改为需要折旧
     *
     * @param fCardIdSet
     */
    private void updateNeedDepre(Set fCardIdSet) {
        // Every card ID becomes its own batch row, so each card is updated by its own statement.
        List<Object[]> params = (List<Object[]>) fCardIdSet.stream().map((v) -> new Object[]{v}).collect(Collectors.toList());
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set fisneeddepre = '1' where fid in (?)", params);
    }

    private IBizSetCardDataHandler getChangeBillAuditCardHandler(DynamicObject changeBill) {
        Map<String, List<DynamicObject>> cardMap = convert2CardChangeMap(changeBill.getDynamicObjectCollection("fieldentry"));
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeBill.getDynamicObject("changetype"));
        // The card map and the workload flag are computed once per handler and shared by every
        // card it processes; the true flag makes it write after values.
        return card -> updateCardHandler(card, cardMap, true, isSysPreDepreMethod4Workload);
    }

    private IBizSetCardDataHandler getChangeBillUnAuditCardHandler(DynamicObject changeBill) {
        Map<String, List<DynamicObject>> cardMap = convert2CardChangeMap(changeBill.getDynamicObjectCollection("fieldentry"));
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeBill.getDynamicObject("changetype"));
        // Same as the audit handler but passes false, so cards get their before values back.
        return card -> updateCardHandler(card, cardMap, false, isSysPreDepreMethod4Workload);
    }

    private void updateCardHandler(DynamicObject card, Map<String, List<DynamicObject>> cardMap, boolean isAudit, boolean isSysPreDepreMethod4Workload) {
        DynamicObjectType type = card.getDynamicObjectType();
        String cardTypeName = type.getName();
        // Card type is decided by the entity name of the card being processed; any type other than
        // fa_card_real is handled as a financial card.
        boolean isRealCard = "fa_card_real".equalsIgnoreCase(cardTypeName);
        String cardFieldName = isRealCard ? "realcard1" : "fincard1";
        cardFieldName += "_id";
        DynamicObject realCard = isRealCard ? card : card.getDynamicObject("realcard");
        realCard.getString("number");
        // 是否原值变动
        boolean originalValChanged = false;
        // 原值变动金额
        BigDecimal deltaOriginalVal = BigDecimal.ZERO;

        boolean match = false;
        List<DynamicObject> targetRealCardList = null;
        String targetKey;
        // Keys must match convert2CardChangeMap: e.g. master 1001 gives "1001_real" for a real
        // card, and "1001_fin_2002" for its financial card on depreciation use 2002.
        if (isRealCard) {
            targetKey = String.valueOf(card.getLong("masterid")) + "_" + REAL_CARD_TYPE_PREFIX;
        } else {
            targetKey = String.valueOf(card.getLong("realcard.masterid")) + "_" + FIN_CARD_TYPE_PREFIX + "_" + card.get("depreuse_id");
        }
        targetRealCardList = cardMap.get(targetKey);
        match = !CollectionUtils.isEmpty(targetRealCardList);
        if (match) {
            for (DynamicObject targetRealCard : targetRealCardList) {
                //资产卡片
                String[] split = targetRealCard.getString("field").split("\\.");
                // Only entries whose field prefix names this card's own type change it, compared
                // without case.
                if (split[0].equalsIgnoreCase(cardTypeName)) {
                    //被分割成 实物/财务 属性名
                    String propName = split[1];
                    //根据字符串获取对应类型的字段值
                    Object parsedValue = FaChangeBillUtil.parseValue(type, propName,
                            targetRealCard.getString(isAudit ? "aftervalue" : "beforevalue"));
                    // On audit a value that parses to null is skipped, so an empty after value
                    // leaves the property as it is.
                    if (isAudit) {
                        // 审核时，解析出的值为null则不对属性赋值
                        if (parsedValue != null) {
                            card.set(propName, parsedValue);
                        }
                    } else {
                        // On reversal the before value is written even when it is null.
                        card.set(propName, parsedValue);
                    }

                    // The delta is the value written minus the value on the other side: audit
                    // 1000→1200 gives +200, reversal of the same entry gives −200, so the two
                    // cancel in the month and year totals.
                    if (propName.equalsIgnoreCase("originalval") && (parsedValue != null)) {
                        originalValChanged = true;
                        BigDecimal aftOriVal = (BigDecimal) parsedValue;
                        BigDecimal bfrOriVal = (BigDecimal) FaChangeBillUtil.parseValue(type, "originalval",
                                targetRealCard.getString(!isAudit ? "aftervalue" : "beforevalue"));
                        deltaOriginalVal = aftOriVal.subtract(bfrOriVal);
                    }
                }
            }
        }

        // Net values are recomputed only when an original value was written.
        if (originalValChanged) {
            // 重算净值、净额
            BigDecimal originalVal = card.getBigDecimal("originalval"), accumDepre = card.getBigDecimal("accumdepre");
            card.getBigDecimal("monthdepre");
            BigDecimal decVal = card.getBigDecimal("decval");
            // networth is originalval minus accumdepre, and netamount also subtracts decval, e.g.
            // 1200, 300 and 50 give networth 900 and netamount 850.
            BigDecimal netWorth = originalVal.subtract(accumDepre);
            netWorth.subtract(decVal);
            card.set("networth", netWorth);
            card.set("netamount", netWorth.subtract(decVal));
            // 调整本月、本年原值变动
            card.set("monthorigvalchg", card.getBigDecimal("monthorigvalchg").add(deltaOriginalVal));
            card.set("yearorigvalchg", card.getBigDecimal("yearorigvalchg").add(deltaOriginalVal));
        }
        // 如果是工作量法，修改时应把增量折旧设为 0
        if (isSysPreDepreMethod4Workload) {
            card.set("addidepreamount", BigDecimal.ZERO);
        }
    }

    /**
     * 转换编辑信息，key：masterid_类型_折旧用途ID，value：编辑信息集合
     *
     * @param fieldEntries
     * @return
     */
    private Map<String, List<DynamicObject>> convert2CardChangeMap(DynamicObjectCollection fieldEntries) {
        // No field entries gives null rather than an empty map.
        if (CollectionUtils.isEmpty(fieldEntries)) {
            return null;
        }
        Map<String, List<DynamicObject>> resultMap = new HashMap<>();
        for (DynamicObject fieldObj : fieldEntries) {
            String[] changeField = fieldObj.getString("field").split("\\.");
            String cardTypeName = changeField[0];
            //实物卡片
            boolean isRealCard = ("fa_card_real".equalsIgnoreCase(cardTypeName));
            String key;
            if (isRealCard) {
                // Real-card changes are keyed by master ID only; every other prefix is treated as
                // a financial change and also keyed by depreciation use.
                key = String.valueOf(fieldObj.getLong("realcard1.masterid")) + "_" + REAL_CARD_TYPE_PREFIX;
            } else {
                //财务卡片
                key = String.valueOf(fieldObj.getLong("realcard1.masterid")) + "_" + FIN_CARD_TYPE_PREFIX + "_" + fieldObj.getLong("depreuse1_id");
            }
            // Entries with the same key are gathered into one list in field-entry order.
            List<DynamicObject> valueList = resultMap.get(key);
            if (CollectionUtils.isEmpty(valueList)) {
                valueList = new ArrayList<>();
            }
            valueList.add(fieldObj);
            resultMap.put(key, valueList);
        }
        return resultMap;
    }

    @Override
    protected void restoreCard() {
        DynamicObject bill = this.bill;
        // Pairs realcard→aftrealcard written on audit; an empty map means no real card was
        // replaced.
        Map<Object, Object> befAndAftChange = getBefAndAftRealCardIdMap(bill);
        Map<Object, Object> idMap = getFinAndRealCardIdMap(bill);
        // A bill with no fin entries returns here, before any card, relation row or snapshot is
        // touched.
        if (idMap.isEmpty()) {
            return;
        }
        IBizSetCardDataHandler changeBillUnAuditCardHandler = getChangeBillUnAuditCardHandler(bill);
        // Real cards are restored only when audit replaced some; the values of idMap are the real
        // card IDs, one per fin entry.
        if (!befAndAftChange.isEmpty()) {
            FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
            cardVersionParameter.setSrcbillid(bill.getLong("id"));
            cardVersionParameter.setSrcbillentityname("fa_change_dept");
            rCardDao.restoreCards(idMap.values().toArray(), befAndAftChange, getBizStatusEnumCombo().getAfter(),
                    changeBillUnAuditCardHandler, pk, cardVersionParameter);
        }
        // aftrealcard IDs not already restored above get the after status directly, e.g.
        // aftrealcard {1, 2} with {5→2} leaves only card 1.
        Set<Long> rCardIds = bill.getDynamicObjectCollection("realentry").stream().map((v) -> v.getLong("aftrealcard_id")).collect(Collectors.toSet());
        rCardIds.removeAll(befAndAftChange.values());
        DynamicObject[] rCards = BusinessDataServiceHelper.load("fa_card_real", "bizstatus",
                new QFilter("id", "in", rCardIds).toArray());
        for (DynamicObject rCard : rCards) {
            rCard.set("bizstatus", getBizStatusEnumCombo().getAfter());
        }
        SaveServiceHelper.save(rCards);
        Object[] params = new Object[]{bill.getLong("id")};
        // The relation rows of this bill are not removed but marked not generated and deleted.
        DB.execute(DBRoute.of("fa"),
                "update t_fa_future_chg_fin_rel set fisgenfin ='0',fisdeleted='1'  where fchangebillid = ? ", params);
        Long orgId = bill.getLong("org_id");
        Map<Long, DynamicObject> depUseId2AssetBooks = FaBizUtils.loadAllNormalAssetBooksByOrgId(orgId);
        DynamicObject mainAssetBook = getMainAssetBook(depUseId2AssetBooks.values());
        boolean isFutureBus = false;
        Date changedate = bill.getDate("changedate");
        DynamicObject curPeriod = mainAssetBook.getDynamicObject("curperiod");
        Date curPeriodEndDate = curPeriod.getDate("enddate");
        // Same future test as in updateCard, read from the main book among all normal books of the
        // org.
        if (changedate.after(curPeriodEndDate)) {
            isFutureBus = true;
        }
        for (DynamicObject assetBook : depUseId2AssetBooks.values()) {
            long periodId = assetBook.getLong(Fa.id("curperiod"));
            long depureId = assetBook.getLong(Fa.id("depreuse"));
            // Card selection per book mirrors updateCard, without collecting master IDs.
            Object[] curRealCardIdArr = getRealCardPKs(bill, depureId, null);
            if (!assetBook.getBoolean("ismainbook") && (curRealCardIdArr.length == 0)) {
                if (isHasRealCardField(bill)) {
                    // 该账簿没有变动内容但有实物卡片变动时，取主账簿关联的实物卡片
                    curRealCardIdArr = getRealCardPKs(bill, mainAssetBook.getLong(Fa.id("depreuse")), null);
                }

            }
            fCardDao.restoreCard(periodId, depureId, curRealCardIdArr, changeBillUnAuditCardHandler,
                    getFinChangeSelector(bill));
            DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
            List<Long> changeBackCards = new ArrayList<>(realEntries.size() * 2);
            // Inside the per-book loop: the first pass restores realcard_id, clears the snapshot
            // links and deletes those snapshots; later passes find the links already null or zero
            // and collect nothing.
            for (DynamicObject realEntry : realEntries) {
                // aftrealcard_id is cleared so the entry no longer records a replaced card.
                realEntry.set("aftrealcard_id", null);
                Object aftRealID = befAndAftChange.get(realEntry.getDynamicObject("realcard").getPkValue());
                if (aftRealID != null) {
                    // 恢复为变动前记录的实物卡片ID
                    realEntry.set("realcard_id", aftRealID);
                }
                for (DynamicObject finEntry : realEntry.getDynamicObjectCollection("finentry")) {
                    Long bfFinInfoId = finEntry.getLong("bf_fin_info_id");
                    // A null or zero ID means no snapshot was linked.
                    if (bfFinInfoId != null && (bfFinInfoId != 0)) {
                        changeBackCards.add(bfFinInfoId);
                    }
                    Long aftFinInfoId = finEntry.getLong("af_fin_info_id");
                    if (aftFinInfoId != null && (aftFinInfoId != 0)) {
                        changeBackCards.add(aftFinInfoId);
                    }
                    finEntry.set("bf_fin_info_id", null);
                    finEntry.set("af_fin_info_id", null);
                }
            }
            // The bill is saved before deleting, so it no longer references the snapshots being
            // removed.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            if (changeBackCards.size() > 0) {
                DeleteServiceHelper.delete(
                        MetadataServiceHelper.getDataEntityType("fa_changebak_fin"), changeBackCards.toArray());
            }
        }
        // Future business was audited without depreciation, so reversing it runs none either.
        if (isFutureBus) {
            return;
        }
        boolean isMoreBook = depUseId2AssetBooks.size() > 1;
        Map<String, Set<Long>> affectMap = getAffectFin4OrgAndDepreUse(bill, isMoreBook);
        if (affectMap.size() > 0) {
            Set<Long> finCardIds = new HashSet<>(bill.getDynamicObjectCollection("fieldentry").size());
            for (Map.Entry<String, Set<Long>> map : affectMap.entrySet()) {
                Set<Long> value = map.getValue();
                finCardIds.addAll(value);
            }
            // 更新卡片的计提折旧标记
            updateNeedDepre(finCardIds);
        }
        // Same choice as in updateCard, so depreciation is recomputed the same way after the
        // reversal.
        if (needPredictDepre()) {
            doPredictDepre(bill);
        } else {
            doDepreForAffectDepre(bill, affectMap);
            //重新拆分折旧
            reSplit(bill);
        }

    }

    private boolean needPredictDepre() {
        // Read from cache: the enabled fa_billparam row of this entity with the given param name;
        // a missing row means false.
        DynamicObject depreSplitConfigObj = BusinessDataServiceHelper.loadSingleFromCache("fa_billparam", "value",
                new QFilter[]{new QFilter("entity", "=", "fa_change_dept"), new QFilter("param", "=", "changebill.depresplit.simplification"), new QFilter("enable", "=", true)});
        if (depreSplitConfigObj != null) {
            return depreSplitConfigObj.getBoolean("value");
        }
        return false;
    }

    /**
     * Collects real card keys of field entries for one depreciation use, and fills masterIdList in
     * the same order when it is not null.
     */
    private Object[] getRealCardPKs(DynamicObject bill, Long depreuseId, List<Long> masterIdList) {
        List<Object> realCardPKList = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {
            DynamicObject depreuse = entry.getDynamicObject("depreuse1");
            // Entries without a depreciation use are always included, whatever use is asked for.
            if (depreuse == null) {
                // 非财务变更
                realCardPKList.add(entry.getDynamicObject("realcard1").getPkValue());
                if (masterIdList != null) {
                    masterIdList.add(entry.getDynamicObject("realcard1").getLong("masterid"));
                }
                continue;
            }
            long curDepreuseId = entry.getDynamicObject("depreuse1").getLong("id");
            // A use of zero or less selects all; e.g. entries (A, none), (B, 10), (C, 20) with use
            // 10 give [A, B]. A card named in several entries appears several times.
            if (depreuseId > 0 && curDepreuseId != depreuseId) {
                continue;
            }
            realCardPKList.add(entry.getDynamicObject("realcard1").getPkValue());
            if (masterIdList != null) {
                masterIdList.add(entry.getDynamicObject("realcard1").getLong("masterid"));
            }
        }
        if (realCardPKList.isEmpty()) {
            return new Object[0];
        }
        return realCardPKList.toArray();
    }

    /**
     * True if any field entry's field name contains fa_card_real; null names are skipped.
     */
    private boolean isHasRealCardField(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {
            String field = entry.getString("field");
            if (null != field && field.contains("fa_card_real")) {
                return true;
            }
        }
        return false;
    }

    private DynamicObject getMainAssetBook(Collection<DynamicObject> assetBooks) {
        for (DynamicObject assetBook : assetBooks) {
            if (assetBook.getBoolean("ismainbook")) {
                return assetBook;
            }
        }
        // Every caller needs a main book, so a list without one ends the operation with a business
        // exception.
        throw new KDBizException(ResManager.loadKDString("程序异常，找不到主账簿", "FaChangeCmd_1", "fi-fa-business", new Object[0]));
    }

    /**
     * One real card key per real entry, in entry order; empty gives an empty array.
     */
    protected Object[] getRealCardPKs(DynamicObject bill) {
        List<Object> realCardPKList = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("realentry")) {
            realCardPKList.add(entry.getDynamicObject("realcard").getPkValue());
        }
        if (realCardPKList.isEmpty()) {
            return new Object[0];
        }
        return realCardPKList.toArray();
    }

    protected Map<Object, Object> getFinAndRealCardIdMap(DynamicObject bill) {
        // 财务卡片ID到实物卡片ID的映射
        Map<Object, Object> finAndRealCardIdMap = new HashMap<>();
        for (DynamicObject realEntry : bill.getDynamicObjectCollection("realentry")) {
            Object rCardPk = realEntry.getDynamicObject("realcard").getPkValue();
            for (DynamicObject finEntry : realEntry.getDynamicObjectCollection("finentry")) {
                Object fCardPk = finEntry.getDynamicObject("fincard").getPkValue();
                // A financial card listed under two real entries keeps the last real card.
                finAndRealCardIdMap.put(fCardPk, rCardPk);
            }
        }
        return finAndRealCardIdMap;
    }

    /**
     * 获取实物卡片分录中卡片的变动 {realcard ID，aftrealcard ID}
     *
     * @param bill
     * @return
     */
    protected Map<Object, Object> getBefAndAftRealCardIdMap(DynamicObject bill) {
        Map<Object, Object> befAndAftRealCardids = new HashMap();
        for (DynamicObject entry : bill.getDynamicObjectCollection("realentry")) {

            Object rPk = entry.getDynamicObject("realcard").getPkValue();
            Object rAfterPk = entry.getDynamicObject("aftrealcard").getPkValue();
            // Only entries whose card was replaced are recorded.
            if (!rPk.equals(rAfterPk)) {
                // 实物卡片有变化
                befAndAftRealCardids.put(rPk, rAfterPk);
            }

        }
        return befAndAftRealCardids;
    }

    private String[] getFinChangeSelector(DynamicObject bill) {
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        Set<String> ret = new HashSet<>();
        // realcard is always selected; real-card fields add only the financial fields derived from
        // them.
        ret.add("realcard");
        for (DynamicObject fieldEntry : fieldEntries) {
            String[] split = fieldEntry.getString("field").split("\\.");
            // Of real-card fields only headusedept (mapped to depredept) and assetcat add a field;
            // other real-card fields add nothing here.
            if ("fa_card_real".equalsIgnoreCase(split[0])) {
                if (split[1].equalsIgnoreCase("headusedept")) {
                    ret.add("depredept");
                }
                if (split[1].equalsIgnoreCase("assetcat")) {
                    ret.add("assetcat");
                }
            } else {
                // Any other field adds its own property name, e.g. "fa_card_fin.preusingamount"
                // adds preusingamount.
                ret.add(split[1]);

                // A changed original value also selects the values updateCardHandler recomputes
                // from it.
                if (split[1].equalsIgnoreCase("originalval")) {
                    ret.add("networth");
                    ret.add("netamount");
                    ret.add("decval");
                    ret.add("accumdepre");
                    ret.add("monthdepre");
                    // 修改原值时，同步更新月原值变动、年原值变动
                    ret.add("monthorigvalchg");
                    ret.add("yearorigvalchg");
                }
            }
        }
        return ret.toArray(new String[0]);
    }

    /**
     * On audit, real cards of the bill move from the combo's before status to its after status.
     */
    @Override
    protected void auditUpdateRealBizStatus() {
        // 审核更改卡片状态
        FaModiRealStatsUtils.update_oneBill_bizStatus(this.bill, "realentry", "realcard",
                getBizStatusEnumCombo().getBefore(), getBizStatusEnumCombo().getAfter());
    }

    /**
     * Reverses the audit update, moving real cards from the after status back to the before
     * status.
     */
    @Override
    protected void unAuditUpdateRealBizStatus() {
        FaModiRealStatsUtils.update_oneBill_bizStatus(this.bill, "realentry", "realcard",
                getBizStatusEnumCombo().getAfter(), getBizStatusEnumCombo().getBefore());
    }

}
