/*
 * Checks whether an organization's fixed-asset books can be synchronized from the main book to a
 * target book, which is identified by its depreciation use, and looks for later business that
 * would conflict with the sync. The three bookStatusCheck overloads all end in the five-argument
 * version. It finds the main and target books, applies status and period rules in a fixed order,
 * and returns both books as a tuple, throwing KDBizException at the first rule that fails.
 * bookExistsFinBusy lists later financial business on the main book; switchChangeRecord decides
 * whether that list comes from busy change records or from direct bill queries.
 * syncCardFutureFinBusy runs the per-bill-type card queries built by genFutureBizQueryInput, and
 * cardInitSyncFinishedCheck compares the card counts of the two books.
 */
package kd.fi.fa.business.checker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.algo.FaFutureBizQueryInput;
import kd.fi.fa.algo.NotInFilterFunction;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.booksync.BookSyncContext;
import kd.fi.fa.business.booksync.BookSyncTypeEnum;
import kd.fi.fa.business.enums.BusyGatherItemEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * Every member is static and none keeps state between calls; the main and target books returned by
 * bookStatusCheck have the form that bookExistsFinBusy and cardInitSyncFinishedCheck take as
 * input.
 */
public class AssetBookBusyChecker {

    /**
     * Reads the sync type, organization name, target depreciation use and period from the context,
     * then delegates to the five-argument check using the book collection the caller has already
     * loaded.
     */
    public static Tuple<DynamicObject, DynamicObject> bookStatusCheck(DynamicObjectCollection allBook,
                                                                      BookSyncContext context){
        return bookStatusCheck(allBook, context.getSyncType(),
                context.getOrgName(), context.getDepreuseId(),
                context.getPeriodId());
    }

    /**
     * Loads every book of the organization through FaBizUtils.getAllBookByOrg and then delegates;
     * orgId is used only for that load, and orgName is used only in the error messages.
     */
    public static Tuple<DynamicObject,DynamicObject> bookStatusCheck(BookSyncTypeEnum syncType, long orgId,
                                               String orgName,
                                               long destDepreuse,
                                               long periodId) {
        DynamicObjectCollection allBook = FaBizUtils.getAllBookByOrg(orgId,true);
        return bookStatusCheck(allBook, syncType, orgName, destDepreuse, periodId);
    }

    public static Tuple<DynamicObject, DynamicObject> bookStatusCheck(DynamicObjectCollection allBook,
                                                                      BookSyncTypeEnum syncType,
                                                                      String orgName,
                                                                      long destDepreuse,
                                                                      long periodId) {
        DynamicObject mainBook = null;
        DynamicObject destBook = null;
        // A single pass picks the book flagged ismainbook as the main book, and a non-main book
        // whose depreuse equals destDepreuse as the target. If several books match either role,
        // the last one in iteration order wins, and the main book is never chosen as the target
        // even if its depreuse matches.
        for (DynamicObject book : allBook) {
            boolean isMain = book.getBoolean("ismainbook");
            long depreuse = book.getLong("depreuse");
            if (isMain) {
                mainBook = book;
            } else {
                if (destDepreuse == depreuse) {
                    destBook = book;
                }
            }
        }
        if (mainBook == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s不存在主账簿，无需同步。","AssetBookBusyChecker_1","fi-fa-business",new Object[0]),orgName));
        }
        if (destBook == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s不存在目标账簿，无需同步。","AssetBookBusyChecker_2","fi-fa-business",new Object[0]),orgName));
        }
        // Status "C" counts as enabled, as the error message shows, and the main book must be
        // enabled for every sync type.
        String mainStatus = mainBook.getString("status");
        if (!"C".equals(mainStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s主账簿未启用，无需同步。","AssetBookBusyChecker_3","fi-fa-business",new Object[0]),orgName));
        }
        // The two books must share a period type because the period ids compared below are only
        // meaningful within one period scheme.
        if (mainBook.getLong("periodtype") != destBook.getLong("periodtype")) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s目标账簿与源账簿期间类型不一致，不允许同步。","AssetBookBusyChecker_4","fi-fa-business",new Object[0]),orgName));
        }
        // For an INIT sync the target book must not be enabled yet. Its start period must differ
        // from the main book's start period, equal the main book's current period, and equal the
        // requested period. Example: main starts at 100 and is current at 105, target starts at
        // 105; periodId 105 passes, while periodId 104 fails the last rule.
        if (BookSyncTypeEnum.INIT == syncType) {
            String destStatus = destBook.getString("status");
            if ("C".equals(destStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织%s目标账簿未启用，才允许财务初始化卡片同步。","AssetBookBusyChecker_5","fi-fa-business",new Object[0]),orgName));
            }

            long enablePeriod = destBook.getLong("startperiod");
            long mainBookEnablePeriod = mainBook.getLong("startperiod");
            if (mainBookEnablePeriod == enablePeriod ) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织%s目标账簿启用期间等于主账簿启用期间，不允许同步。","AssetBookBusyChecker_11","fi-fa-business",new Object[0]),orgName));
            }
            long mainBookCurPeriod = mainBook.getLong("curperiod");
            if( mainBookCurPeriod != enablePeriod){
                throw new KDBizException(String.format(ResManager.loadKDString("组织%s目标账簿启用期间等于主账簿当前期间，才允许同步。","AssetBookBusyChecker_12","fi-fa-business",new Object[0]),orgName));
            }
            if (enablePeriod != periodId) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织%s筛选期间等于目标账簿启用期间，才允许财务初始化卡片同步。","AssetBookBusyChecker_6","fi-fa-business",new Object[0]),orgName));
            }
        }
        else {
            // For any other sync type, the main book's current period must be strictly later than
            // periodId, and the target's current period must equal periodId. Example: main current
            // 106, target current 105, periodId 105 passes; periodId 106 fails here because 106 <=
            // 106.
            long mainCurPeriod = mainBook.getLong("curperiod");
            if (mainCurPeriod <= periodId) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织%s筛选期间晚于主账簿当期期间才允许数据同步。","AssetBookBusyChecker_7","fi-fa-business",new Object[0]),orgName));
            }

            long curPeriod = destBook.getLong("curperiod");
            if (curPeriod != periodId) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织%s筛选期间不等于目标账簿当前期间，不允许同步。","AssetBookBusyChecker_8","fi-fa-business",new Object[0]),orgName));
            }
        }

        return new Tuple<>(mainBook,destBook);
    }

    /**
     * 检查主账簿是否存在动态业务
     */
    public static List<String> bookExistsFinBusy(DynamicObject mainBook, long periodId, Date periodBeginDate){
        // Every check below is scoped to the main book's organization, and those that filter by
        // depreciation use take it from the main book too. Each check matches business at or after
        // periodId, or at or after periodBeginDate.
        long orgId = mainBook.getLong(Fa.id("org"));
        long mainDepreuse = mainBook.getLong(Fa.id("depreuse"));
        // Holds display labels of the business found; an empty list means no blocking business was
        // detected.
        List<String> checkErrorList = new ArrayList<>(6);


        //财务账簿新增卡片
        boolean finCardExists = QueryServiceHelper.exists("fa_card_fin", new QFilter[]{
                new QFilter("org",QCP.equals,orgId),
                new QFilter("depreuse",QCP.equals,mainDepreuse),
                new QFilter("period",QCP.large_equals,periodId)
        });
        // Financial cards of the main book in periodId or later are reported with a fixed label,
        // apart from the bill types gathered below.
        if(finCardExists){
            checkErrorList.add(ResManager.loadKDString(
                    "新增财务卡片","AssetBookBusyChecker_9","fi-fa-business",new Object[0]));
        }
        // A set, so each bill type is reported at most once even when many busy records name it.
        Set<String> existBillTypes = new HashSet<>(4);

        // Chooses the source of bill-type information: direct existence queries when no usable
        // gather record exists, or the busy change records otherwise.
        boolean useBusyRecord = switchChangeRecord(periodId,orgId);
        // Direct path: each exists query covers one bill type. Change bills are filtered by
        // changedate against periodBeginDate, the other four by their own period field against
        // periodId, and none of these queries filters by depreciation use.
        if (!useBusyRecord){
            //变更单据是否存在
            boolean changeBillExists = QueryServiceHelper.exists("fa_change_dept",new QFilter[]{
                    new QFilter("org",QCP.equals,orgId),
                    new QFilter("changedate",QCP.large_equals,periodBeginDate)
            });
            if(changeBillExists){
                existBillTypes.add("fa_change_dept");
            }

            //拆分单据
            boolean splitBillExists = QueryServiceHelper.exists("fa_assetsplitbill",new QFilter[]{
                    new QFilter("org",QCP.equals,orgId),
                    new QFilter("splitperiod",QCP.large_equals,periodId)
            });
            if (splitBillExists){
                existBillTypes.add("fa_assetsplitbill");
            }

            //合并
            boolean mergeBillExists = QueryServiceHelper.exists("fa_mergebill",new QFilter[]{
                    new QFilter("org",QCP.equals,orgId),
                    new QFilter("mergeperiod",QCP.large_equals,periodId)
            });
            if (mergeBillExists){
                existBillTypes.add("fa_mergebill");
            }

            //清理
            boolean clearBillExists = QueryServiceHelper.exists("fa_clearbill",new QFilter[]{
                    new QFilter("org",QCP.equals,orgId),
                    new QFilter("clearperiod",QCP.large_equals,periodId)
            });
            if (clearBillExists){
                existBillTypes.add("fa_clearbill");
            }

            //重启
            boolean restartBillExists = QueryServiceHelper.exists("fa_restartrealbill",new QFilter[]{
                    new QFilter("org",QCP.equals,orgId),
                    new QFilter("restartperiod",QCP.large_equals,periodId)
            });
            if (restartBillExists){
                existBillTypes.add("fa_restartrealbill");
            }
        }
        else {

            // Record path: only records not marked deleted, for this organization and main
            // depreciation use, with period at or after periodId. chtypedetail is selected but is
            // not read here.
            DynamicObjectCollection busyRecord = QueryServiceHelper.query("fa_busy_chg_record", Fa.comma("billentityname", "chtypedetail"), new QFilter[]{
                    new QFilter("org",QCP.equals,orgId),
                    new QFilter("depreuse",QCP.equals,mainDepreuse),
                    new QFilter("period",QCP.large_equals,periodId),
                    new QFilter("isdelete", QCP.equals, "0")
            });
            for (DynamicObject record : busyRecord) {
                String billType = record.getString("billentityname");
                // Only the same five bill types as the direct path are collected; records naming
                // any other entity are ignored.
                switch (billType){
                    case "fa_assetsplitbill":
                    case "fa_mergebill":
                    case "fa_clearbill":
                    case "fa_restartrealbill":
                    case "fa_change_dept":
                        existBillTypes.add(billType);
                        break;
                }
            }
        }
        // Each bill type is turned into its metadata display name in the current locale. Because
        // the set is a HashSet, the order of these names in the list is not fixed.
        for (String existBillType : existBillTypes) {
            String billName = MetadataServiceHelper.getDataEntityType(existBillType).getDisplayName().getLocaleValue();
            checkErrorList.add(billName);
        }

        return checkErrorList;
    }

    /**
     * @return 非空则返回存在动态的单据，为空则没有.
     * */
    public static Optional<String> syncCardFutureFinBusy(Long orgId,
                                                         Long depreuseId,
                                                         Long periodId,
                                                         Date checkDate,
                                                         Collection<Object> cards){
        // Collects one "display name：bill number" entry per row returned by the combined query.
        List<String> bizBillNumberLst = new ArrayList<>(100);

        // The dataset is built from one query input per bill type. The row fields read below,
        // entity and billno, are the only values used from each row.
        DataSet dataSet = Algo.create("fi.fa.TaxInitFinCardDeleteOp")
                .createDataSet(genFutureBizQueryInput(orgId,depreuseId,periodId,checkDate,cards).toArray(new FaFutureBizQueryInput[0]));

        for (Row row : dataSet) {
            String entity = row.getString("entity");
            String entityName = MetadataServiceHelper.getDataEntityType(entity).getDisplayName().getLocaleValue();
            String billno = row.getString("billno");
            bizBillNumberLst.add(entityName + "："+ billno);
        }
        dataSet.close();

        // An empty Optional means none of the given cards has later business. Otherwise all
        // entries are joined with ";" into one message string.
        if (bizBillNumberLst.isEmpty()){
            return Optional.empty();
        }
        else {
            return Optional.of(bizBillNumberLst.stream().collect(Collectors.joining(";")));
        }
    }

    /**
     * 卡片是否同步完毕，按主账簿与目标账簿的卡片数比较
     * */
    public static boolean cardInitSyncFinishedCheck(DynamicObject mainBook, DynamicObject destBook){
        // The target's start period is the cutoff. Main-book cards are counted only if they are
        // non-original, have bizperiod before the cutoff and endperiod at or after it, and have
        // clearperiod 0.
        long periodId = destBook.getLong(Fa.id("startperiod"));
        DataSet allFinCardDataSet = QueryServiceHelper.queryDataSet("fi.fa.cardInitSyncFinishedCheck", "fa_card_fin",
                Fa.comma("id", "realcardmasterid"),
                new QFilter[]{
                        new QFilter("org",QCP.equals,mainBook.getLong(Fa.id("org"))),
                        new QFilter("depreuse",QCP.equals,mainBook.getLong(Fa.id("depreuse"))),
                        new QFilter("originaldata", QCP.equals,false),
                        new QFilter("bizperiod",QCP.less_than,periodId),
                        new QFilter("endperiod",QCP.large_equals,periodId),
                        new QFilter("clearperiod",QCP.equals,0L)
                }
        ,"");

        //过滤掉来源于租赁合同的
        DataSet fromLeaseRealCardDataSet = QueryServiceHelper.queryDataSet("fi.fa.cardInitSyncFinishedCheck", "fa_card_real", Fa.comma("id", "masterid"),
                new QFilter[]{
                        new QFilter("org",QCP.equals,mainBook.getLong(Fa.id("org"))),
                        new QFilter("isbak",QCP.equals,false),
                        new QFilter("sourceflag",QCP.in, Arrays.asList(SourceFlagEnum.LEASECONTRACT.name(),SourceFlagEnum.INITLEASECONTRACT.name()))
                },"");
        // Master ids of non-backup real cards in the organization whose source flag marks them as
        // coming from a lease contract or an initial lease contract.
        Set<Long> fromLeaseCardSet = new HashSet<>(50);
        for (Row row : fromLeaseRealCardDataSet) {
            fromLeaseCardSet.add(row.getLong("masterid"));
        }
        int mainBookCardCount = 0;

        // When lease cards exist, main-book rows whose realcardmasterid is in that set are dropped
        // before counting. Example: masters {1,2,3} with lease set {3} give a count of 2. With no
        // lease cards the filter is skipped and all rows are counted.
        if (!fromLeaseCardSet.isEmpty()){
            NotInFilterFunction<Long> notIn = new NotInFilterFunction<>(fromLeaseCardSet,"realcardmasterid");
            mainBookCardCount = allFinCardDataSet.filter(notIn).count("realcardmasterid",true);
        }
        else {
            mainBookCardCount =allFinCardDataSet.count("realcardmasterid",true);
        }

        // The target side is filtered only by organization and depreciation use, so every card of
        // the target book is counted with no period, original-data or lease filter.
        DataSet destBookFinCardDataSet = QueryServiceHelper.queryDataSet("fi.fa.cardInitSyncFinishedCheck", "fa_card_fin", "realcardmasterid",
                new QFilter[]{
                        new QFilter("org",QCP.equals,destBook.getLong(Fa.id("org"))),
                        new QFilter("depreuse",QCP.equals,destBook.getLong(Fa.id("depreuse")))
                }
                ,"");

        int destBookCardCount = destBookFinCardDataSet.count("realcardmasterid",true);
        // Sync counts as finished only when the two counts are equal; equal counts are taken as
        // completion even though the card identities are not compared.
        return mainBookCardCount == destBookCardCount;
    }

    /**
     * 最近一次收集记录为优化项且期间不晚于本次计算期间时返回true，表示使用业务变动记录；否则直接查询各单据.
     * */
    private static boolean  switchChangeRecord(long periodId, long orgId) {
        // Only the newest gather record for the organization is read: it is sorted by period
        // descending with a limit of 1.
        String busyChgGaSelectFields = Fa.comma("period", "gatheritem");
        DynamicObjectCollection orgBusyRecordCollt = QueryServiceHelper.query("fa_busy_chg_gather", busyChgGaSelectFields,
                new QFilter[]{new QFilter("org",QCP.equals,orgId)},"period desc",1);
        //没有收集记录时，直接查询各单据
        boolean useBusyRecord = false;
        // With no gather record the loop does not run and the method returns false, which selects
        // the direct bill queries.
        for (DynamicObject collRecord : orgBusyRecordCollt) {
            String gatherItem = collRecord.getString("gatheritem");
            long gatherPeriod = collRecord.getLong("period");
            //优化项已收集，且未晚于本次计算期间，则使用业务变动记录
            if(BusyGatherItemEnum.OPTIMIZE.getValue().equals(gatherItem)
                && gatherPeriod <= periodId ){
                useBusyRecord = true;
            }
        }
        return useBusyRecord;
    }

    /**
     * Builds one query input per bill type, each holding the entity name, the bill-number field,
     * the card field and filters. Every input filters by organization, by depreciation use (on the
     * header or an entry depending on the bill), by card membership in cards, and by a period at
     * or after periodId. Change bills instead compare their date with periodBeginDate.
     */
    private static List<FaFutureBizQueryInput> genFutureBizQueryInput(Long orgId,Long depreuseId,Long periodId,Date periodBeginDate,Collection<Object> cards){
        List<FaFutureBizQueryInput> inputs = new ArrayList<>(5);
        // 变更单
        FaFutureBizQueryInput chgBillInput = new FaFutureBizQueryInput("fa_change_dept", "billno", "fieldentry.realcard1",
                new QFilter[]{
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("fieldentry.depreuse1", QCP.equals, depreuseId),
                        new QFilter("fieldentry.realcard1",QCP.in,cards),
                        new QFilter("changedate",QCP.large_equals,periodBeginDate)
                });
        // The change bill matches on entry-level depreciation use and card fields, unlike the
        // header-level organization and date filters.
        inputs.add(chgBillInput);

        // 拆分单
        FaFutureBizQueryInput splitBillInput = new FaFutureBizQueryInput("fa_assetsplitbill", "billno","split_realcard",
                new QFilter[]{
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("split_realcard", QCP.in, cards),
                        new QFilter("splitperiod", QCP.large_equals, periodId),
                        new QFilter("assetsplitentry.bef_depreuse", QCP.equals, depreuseId)
                });
        // Split bills are matched on the depreciation use before the split (bef_depreuse), so
        // cards leaving the target use are caught.
        inputs.add(splitBillInput);

        // 合并单
        FaFutureBizQueryInput mergeBillInput = new FaFutureBizQueryInput("fa_mergebill", "billno","realcard",
                new QFilter[]{
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("inentryentity.indepreuse", QCP.equals, depreuseId),
                        new QFilter("realcard", QCP.in, cards),
                        new QFilter("mergeperiod", QCP.large_equals, periodId)
                });
        // Merge bills are matched on the incoming entry's depreciation use.
        inputs.add(mergeBillInput);

        // 清理单
        FaFutureBizQueryInput clearBillInput = new FaFutureBizQueryInput("fa_clearbill", "billno","detail_entry.realcard",
                new QFilter[]{
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("detail_entry.depreuse", QCP.equals, depreuseId),
                        new QFilter("detail_entry.realcard", QCP.in, cards),
                        new QFilter("clearperiod", QCP.large_equals, periodId)
                });
        inputs.add(clearBillInput);

        // 重启单
        FaFutureBizQueryInput restartBillInput = new FaFutureBizQueryInput("fa_restartrealbill", "billno","restartentity.realcard",
                new QFilter[]{
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("restartentity.entitydepreuse", QCP.equals, depreuseId),
                        new QFilter("restartentity.realcard", QCP.in, cards),
                        new QFilter("restartperiod", QCP.large_equals, periodId)
                });
        inputs.add(restartBillInput);

        // 工作量单
        FaFutureBizQueryInput workloadBillInput = new FaFutureBizQueryInput("fa_workload", "billno","realcard",
                new QFilter[]{
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("depreuse", QCP.equals, depreuseId),
                        new QFilter("realcard", QCP.in, cards),
                        new QFilter("period", QCP.large_equals, periodId)
                });
        // Workload, impairment and depreciation adjustment bills are checked only in this per-card
        // query, not in bookExistsFinBusy.
        inputs.add(workloadBillInput);

        // 资产减值单
        FaFutureBizQueryInput devalueBillInput = new FaFutureBizQueryInput("fa_asset_devalue", "billno","changebillentry.realcard",
                new QFilter[]{
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("depreuse", QCP.equals, depreuseId),
                        new QFilter("devalueperiod", QCP.large_equals, periodId),
                        new QFilter("changebillentry.realcard", QCP.in, cards)
                });
        // Impairment bills take depreciation use from the header but the card from
        // changebillentry.
        inputs.add(devalueBillInput);

        // 折旧调整
        FaFutureBizQueryInput adjustBillInput = new FaFutureBizQueryInput("fa_depreadjustbill", "billno","entryentity.realcard",
                new QFilter[]{
                        new QFilter("org", QCP.equals, orgId),
                        new QFilter("depreuse", QCP.equals, depreuseId),
                        new QFilter("period", QCP.large_equals, periodId),
                        new QFilter("entryentity.realcard", QCP.in, cards)
                });
        // Depreciation adjustment bills use the header period and the card from entryentity.
        inputs.add(adjustBillInput);

        // The list holds eight inputs, which the caller turns into an array for
        // Algo.createDataSet.
        return inputs;
    }


}
