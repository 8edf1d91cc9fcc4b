/*
 * Validates and prepares fixed-asset bill operations that act on real cards. Bill entries are
 * read, and the bill is reloaded when a property comes back null. Card master ids are expanded to
 * all real card ids, and FutureBizChecker rejects cards that have later business. After that,
 * FaOpCmdUtils decides whether the do or undo step may proceed, and its errors are joined into a
 * KDBizException. Inside operation transactions the class updates card business status per entry
 * and runs mutex-locked commands, while other helpers check asset book status and current-period
 * dates, convert ids, count rows and create ORM objects.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.factory.FaBizDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.operate.FaOpCmdUtils;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.common.util.Fa;

public class FaOpUtils {

    /**
     * Date field used as the business date for every undo-side future-business check.
     */
    private static final String AUDITDATE = "auditdate";


    /**
     * Picks the bill's date field from its entity name, runs the future-business check for
     * busyType, and then asks FaOpCmdUtils whether the cards may be operated on; entityName is not
     * read here.
     */
    public static void checkDoOperable(DynamicObject dataEntity, String entryName, String cardIdName, String entityName, BusyTypeDetailEnum busyType) {
        String dataEntrtyName = dataEntity.getDataEntityType().getName();
        // Throws at once if any card has later business; otherwise it yields every real card id
        // behind the entries' master ids.
        Object[] newAddRealCardPKs = checkFutureBiz(dataEntity, entryName, cardIdName, getDateNameByEntryType(dataEntrtyName), busyType);
        // A bill with no valid card ids skips the FaOpCmdUtils call entirely.
        if (FaCommonUtils.isEmpty(newAddRealCardPKs)) {
            return;
        }
        List<String> errorList = new ArrayList<>();
        boolean isOperable = FaOpCmdUtils.isDoOperable(dataEntity, newAddRealCardPKs, errorList);
        if (!isOperable) {
            // Collected errors, joined by CRLF, become the message of an UNKNOWN_ERR error code.
            throw new KDBizException(new ErrorCode("UNKNOWN_ERR", handleError(errorList)));
        }
    }

    /**
     * Same flow as the overload above, with the business type fixed to REAL_FIN_CHG.
     */
    public static void checkDoOperable(DynamicObject dataEntity, String entryName, String cardIdName, String entityName) {
        String dataEntrtyName = dataEntity.getDataEntityType().getName();
        Object[] newAddRealCardPKs = checkFutureBiz(dataEntity, entryName, cardIdName, getDateNameByEntryType(dataEntrtyName), BusyTypeDetailEnum.REAL_FIN_CHG);
        if (FaCommonUtils.isEmpty(newAddRealCardPKs)) {
            return;
        }
        List<String> errorList = new ArrayList<>();
        boolean isOperable = FaOpCmdUtils.isDoOperable(dataEntity, newAddRealCardPKs, errorList);
        if (!isOperable) {
            throw new KDBizException(new ErrorCode("UNKNOWN_ERR", handleError(errorList)));
        }
    }

    /**
     * This overload only runs the future-business check; orgAssetbook and entityName are not read,
     * and FaOpCmdUtils is not consulted.
     */
    @Deprecated
    public static void checkDoOperable(DynamicObject dataEntity, String entryName, String cardIdName, String entityName, Map<Long, DynamicObject> orgAssetbook, BusyTypeDetailEnum busyType) {
        String dataEntrtyName = dataEntity.getDataEntityType().getName();
        Object[] newAddRealCardPKs = checkFutureBiz(dataEntity, entryName, cardIdName, getDateNameByEntryType(dataEntrtyName), busyType);
        if (FaCommonUtils.isEmpty(newAddRealCardPKs)) {
            return;
        }
    }

    /**
     * Like the deprecated overload above but with REAL_FIN_CHG; only the future-business check
     * takes effect.
     */
    @Deprecated
    public static void checkDoOperable(DynamicObject dataEntity, String entryName, String cardIdName, String entityName, Map<Long, DynamicObject> orgAssetbook) {
        String dataEntrtyName = dataEntity.getDataEntityType().getName();
        Object[] newAddRealCardPKs = checkFutureBiz(dataEntity, entryName, cardIdName, getDateNameByEntryType(dataEntrtyName), BusyTypeDetailEnum.REAL_FIN_CHG);
        if (FaCommonUtils.isEmpty(newAddRealCardPKs)) {
            return;
        }
    }

    /**
     * Undo path: card ids are always read from realcard.masterid and dated by auditdate, and the
     * checker's checkWhenun variant is used; the operability check then goes by bill pk and
     * entityName rather than by card ids.
     */
    public static void checkUndoOperable(DynamicObject dataEntity, String entityName, String entryName, BusyTypeDetailEnum busyType) {
        checkFutureBizWhenun(dataEntity, entryName, "realcard.masterid", AUDITDATE, busyType);
        List<String> errorList = new ArrayList<>();
        boolean isOperable = FaOpCmdUtils.isUndoOperable(dataEntity.getPkValue(), entityName, errorList);
        if (!isOperable) {
            // Unlike the do path, the message is thrown directly without an ErrorCode wrapper.
            throw new KDBizException(handleError(errorList));
        }
    }

    /**
     * Same as the overload above with the business type fixed to REAL_FIN_CHG.
     */
    @Deprecated
    public static void checkUndoOperable(DynamicObject dataEntity, String entityName, String entryName) {
        checkFutureBizWhenun(dataEntity, entryName, "realcard.masterid", AUDITDATE, BusyTypeDetailEnum.REAL_FIN_CHG);
        List<String> errorList = new ArrayList<>();
        boolean isOperable = FaOpCmdUtils.isUndoOperable(dataEntity.getPkValue(), entityName, errorList);
        if (!isOperable) {
            throw new KDBizException(handleError(errorList));
        }
    }

    /**
     * Resolves all real card ids for the bill, then builds a FutureBizChecker from the bill pk,
     * its org, those ids and the bill date, and throws on the first reported conflict.
     */
    private static Object[] checkFutureBiz(DynamicObject dataEntity, String entryName, String cardIdName, String dateName, BusyTypeDetailEnum busyType) {
        Object[] realCardIds = getAllRealCardByBill(dataEntity, entryName, cardIdName);
        // The ids are already distinct; the set is what FutureBizChecker takes.
        Set<Object> realCardPkSet = new HashSet<>(Arrays.asList(realCardIds));
        // The org is read through the nested path org.id, so the bill must carry an org reference.
        Object orgId = dataEntity.get("org.id");
        Optional<String> checkResult = new FutureBizChecker(dataEntity.getPkValue(), orgId, realCardPkSet,
            dataEntity.getDate(dateName), busyType).check();
        if (checkResult.isPresent()) {
            // The localized template under key FaOpUtils_0 gets the checker's description
            // substituted for its placeholder.
            String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，不允许操作：%s。", "FaOpUtils_0", "fi-fa-opplugin", new Object[0]), checkResult.get());
            throw new KDBizException(msg);
        }
        // The returned order follows HashSet iteration, so callers must not rely on entry order.
        return realCardPkSet.toArray();
    }

    /**
     * Identical to checkFutureBiz except that it calls checkWhenun, the checker's undo-side check.
     */
    private static Object[] checkFutureBizWhenun(DynamicObject dataEntity, String entryName, String cardIdName, String dateName, BusyTypeDetailEnum busyType) {
        Object[] realCardIds = getAllRealCardByBill(dataEntity, entryName, cardIdName);
        Set<Object> realCardPkSet = new HashSet<>(Arrays.asList(realCardIds));
        Object orgId = dataEntity.get("org.id");
        Optional<String> checkResult = new FutureBizChecker(dataEntity.getPkValue(), orgId, realCardPkSet,
            dataEntity.getDate(dateName), busyType).checkWhenun();
        if (checkResult.isPresent()) {
            String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，不允许操作：%s。", "FaOpUtils_0", "fi-fa-opplugin", new Object[0]), checkResult.get());
            throw new KDBizException(msg);
        }
        return realCardPkSet.toArray();
    }

    /**
     * Unaudit check for change bills: like the undo path, but the checker is also told the bill's
     * change date before checking.
     */
    public static void checkFutureBizWhenUnaudit4Change(DynamicObject dataEntity, String entityName, String entryName, BusyTypeDetailEnum busyType) {
        Object[] realCardIds = getAllRealCardByBill(dataEntity, entryName, "realcard.masterid");
        Set<Object> realCardPkSet = new HashSet<>(Arrays.asList(realCardIds));
        Object orgId = dataEntity.get("org.id");

        FutureBizChecker futureBizChecker = new FutureBizChecker(dataEntity.getPkValue(), orgId, realCardPkSet,
            dataEntity.getDate(AUDITDATE), busyType);
        // The change date must be set before checkWhenun runs, because the check reads the
        // checker's state.
        futureBizChecker.setChangeBillChangeDate(dataEntity.getDate("changedate"));
        Optional<String> checkResult = futureBizChecker.checkWhenun();
        if (checkResult.isPresent()) {
            String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，不允许操作：%s。", "FaOpUtils_0", "fi-fa-opplugin", new Object[0]), checkResult.get());
            throw new KDBizException(msg);
        }
        // Operability is asked only after the future-business check has passed.
        List<String> errorList = new ArrayList<>();
        boolean isOperable = FaOpCmdUtils.isUndoOperable(dataEntity.getPkValue(), entityName, errorList);
        if (!isOperable) {
            throw new KDBizException(handleError(errorList));
        }
    }

    /**
     * Parses each element's string form, so Long 123 and String "123" both become 123L; an empty
     * array gives an empty result.
     */
    public static Long[] objsToLongs(Object[] objs) {
        Long[] l = new Long[objs.length];
        for (int i = 0; i < objs.length; i++) {
            l[i] = Long.valueOf(objs[i].toString());
        }
        return l;
    }

    /**
     * Queries fa_card_real for every row whose masterid is in the given list and returns their ids
     * as Longs. Several real cards can share one master id, so the result can be larger than the
     * input.
     */
    public static Set<Object> getAllRealCardIdsByMasterid(Object[] masterids) {
        QFilter masterIdFilter = new QFilter("masterid", "in", masterids);
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id", new QFilter[] {masterIdFilter});
        Set<Object> realCardIds = new HashSet<>();
        for (DynamicObject realCard : realCards) {
            realCardIds.add(realCard.getLong("id"));
        }
        return realCardIds;
    }

    /**
     * Maps a bill entity name to the field holding its business date; both clear bill types share
     * cleardate, and any other name falls through to the final return.
     */
    public static String getDateNameByEntryType(String dataEntrtyName) {
        if ("fa_change_dept".equals(dataEntrtyName)) {
            return "changedate";
        } else if ("fa_clearbill".equals(dataEntrtyName) || "fa_clearapplybill".equals(dataEntrtyName)) {
            return "cleardate";
        } else if ("fa_dispatch".equals(dataEntrtyName)) {
            return "dispatchdate";
        } else if ("fa_asset_devalue".equals(dataEntrtyName)) {
            return "businessdate";
        } else if ("fa_recalculate".equals(dataEntrtyName)) {
            return "bizdate";
        } else if ("fa_assetsplitbill".equals(dataEntrtyName)) {
            return "splitdate";
        } else if ("fa_restartrealbill".equals(dataEntrtyName)) {
            return "restartdate";
        }
        return "";
    }

    /**
     * doOp and undoOp make the same call; the operation key taken from the args tells the locked
     * command which action to run.
     */
    public static void doOp(BeginOperationTransactionArgs e, String entityName) {
        String operationKey = e.getOperationKey();
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock4Cmd(operationKey, entityName, e.getDataEntities(), null, null);

    }

    public static void undoOp(BeginOperationTransactionArgs e, String entityName) {
        String operationKey = e.getOperationKey();
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock4Cmd(operationKey, entityName, e.getDataEntities(), null, null);
    }

    /**
     * For each bill, cards now in the entries get bizStatus. Cards found by getNewDeleteRealCard
     * are then reset to READY, which for an unsaved bill is an empty set.
     */
    public static void updateBizStatus4Save(BeginOperationTransactionArgs e, String entryName, String cardIdName, BizStatusEnum bizStatus) {
        for (DynamicObject dataEntity : getDataEntities(e)) {
            // 分录中的卡片置为目标状态，已从分录删除的卡片恢复为 READY
            FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(getRealCardByBill(dataEntity, entryName, cardIdName), bizStatus);
            // The reset runs second, so a card is only reset if it is absent from the current
            // entries.
            FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(getNewDeleteRealCard(dataEntity, entryName, cardIdName), BizStatusEnum.READY);
        }
    }

    /**
     * Applies bizStatus to every card in each bill's entries unless the bill is a clear bill whose
     * source qualifies it for skipping.
     */
    public static void updateBizStatus4Delete(BeginOperationTransactionArgs e, String entryName, String cardIdName, BizStatusEnum bizStatus) {
        for (DynamicObject dataEntity : getDataEntities(e)) {
            Boolean isSkip = skipUpdateBizStatus4Delete(dataEntity);
            if (isSkip){
                continue;
            }
            FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(getRealCardByBill(dataEntity, entryName, cardIdName), bizStatus);
        }
    }

    // 清理单的来源既不是新增也不是盘亏时跳过状态更新
    private static Boolean skipUpdateBizStatus4Delete(DynamicObject dataEntity) {
        // Only fa_clearbill can be skipped. A null clearsource matches neither enum value
        // (equalsIgnoreCase(null) is false), so such a bill is skipped.
        Boolean result = false;
        String billName = dataEntity.getDataEntityType().getName();
        if (billName.equalsIgnoreCase("fa_clearbill")
            && !FaClearSourceEnum.ADDNEW.toString().equalsIgnoreCase(dataEntity.getString("clearsource"))
            && !FaClearSourceEnum.INVENTORY_LOSS.toString().equalsIgnoreCase(dataEntity.getString("clearsource"))){
            result = true;
        }
        return result;
    }

    /**
     * Header-level variant: each bill holds a single card in cardIdName, reloaded from storage if
     * the property is null.
     */
    public static void updateBizStatus(BeginOperationTransactionArgs e, String cardIdName, BizStatusEnum bizStatus) {
        for (DynamicObject dataEntity : getDataEntities(e)) {
            Object realCardPK = reloadDataIfNull(dataEntity, cardIdName);
            FaRealCardDaoFactory.getInstance().updateBizStatus(realCardPK, bizStatus);
        }
    }

    /**
     * Copies the args' entities into a new mutable list; a null array yields an empty list, so
     * loops over it need no null check. The three overloads below behave the same way.
     */
    public static List<DynamicObject> getDataEntities(BeforeOperationArgs e) {
        List<DynamicObject> dobjList = new ArrayList<>();
        if (e.getDataEntities() != null) {
            dobjList.addAll(Arrays.asList(e.getDataEntities()));
        }
        return dobjList;
    }

    public static List<DynamicObject> getDataEntities(AfterOperationArgs e) {
        List<DynamicObject> dobjList = new ArrayList<>();
        if (e.getDataEntities() != null) {
            dobjList.addAll(Arrays.asList(e.getDataEntities()));
        }
        return dobjList;
    }

    public static List<DynamicObject> getDataEntities(BeginOperationTransactionArgs e) {
        List<DynamicObject> dobjList = new ArrayList<>();
        if (e.getDataEntities() != null) {
            dobjList.addAll(Arrays.asList(e.getDataEntities()));
        }
        return dobjList;
    }

    public static List<DynamicObject> getDataEntities(EndOperationTransactionArgs e) {
        List<DynamicObject> dobjList = new ArrayList<>();
        if (e.getDataEntities() != null) {
            dobjList.addAll(Arrays.asList(e.getDataEntities()));
        }
        return dobjList;
    }

    /**
     * Reloads each bill's entries if null and parses every row's fincard from its string form into
     * a set of Long ids, so cards repeated across bills collapse.
     */
    public static void depreciate(BeginOperationTransactionArgs e, String entryName) {
        Set<Long> cardIdSet = getDataEntities(e).stream()
            .flatMap(v -> ((DynamicObjectCollection)reloadDataIfNull(v, entryName)).stream())
            .map(v -> Long.valueOf(v.get("fincard").toString()))
            .collect(Collectors.toSet());
    }

    /**
     * Reads the entries, drops rows without a card, and expands the remaining master ids into all
     * matching real card ids via a query.
     */
    private static Object[] getAllRealCardByBill(DynamicObject dataEntity, String entryName, String cardIdName) {
        DynamicObjectCollection entries = (DynamicObjectCollection)reloadDataIfNull(dataEntity, entryName);
        Iterator<DynamicObject> iter = entries.iterator();
        while (iter.hasNext()) {
            DynamicObject dobj = iter.next();
            // A card field that is null or whose string form is "0" counts as unset; entries
            // holding 101, null and 0 leave only 101.
            if (dobj.get(cardIdName) == null || "0".equals(dobj.get(cardIdName).toString())) {
                // Removal goes through the iterator so the collection can be changed while it is
                // walked.
                iter.remove();
            }
        }
        Object[] realCardMasterIds = new Object[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject realCard = entries.get(i);
            realCardMasterIds[i] = realCard.get(cardIdName);
        }
        // The query by master id is what turns master ids into real card ids.
        Set<Object> allRealCardMasterIds = getAllRealCardIdsByMasterid(realCardMasterIds);
        return allRealCardMasterIds.toArray();
    }

    /**
     * Same filtering as getAllRealCardByBill, but returns the raw card field values with no query.
     */
    private static Object[] getRealCardByBill(DynamicObject dataEntity, String entryName, String cardIdName) {
        DynamicObjectCollection entries = (DynamicObjectCollection)reloadDataIfNull(dataEntity, entryName);
        Iterator<DynamicObject> iter = entries.iterator();
        while (iter.hasNext()) {
            DynamicObject dobj = iter.next();
            if (dobj.get(cardIdName) == null || "0".equals(dobj.get(cardIdName).toString())) {
                iter.remove();
            }
        }
        Object[] realCardPks = new Object[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject realCard = entries.get(i);
            realCardPks[i] = realCard.get(cardIdName);
        }
        return realCardPks;
    }

    /**
     * Passes the stored card ids first and the current ids second to FaCommonUtils.filter.
     */
    private static Object[] getNewAddRealCard(DynamicObject dataEntity, String entryName, String cardIdName) {
        Object[] realCardPKs = getRealCardByBill(dataEntity, entryName, cardIdName);
        return filterNewAddRealCard(dataEntity, realCardPKs);
    }

    /**
     * Passes the current ids first and the stored ids second to FaCommonUtils.filter, the reverse
     * of getNewAddRealCard.
     */
    private static Object[] getNewDeleteRealCard(DynamicObject dataEntity, String entryName, String cardIdName) {
        Object[] realCardPKs = getRealCardByBill(dataEntity, entryName, cardIdName);
        return filterNewDeleteRealCard(dataEntity, realCardPKs);
    }

    /**
     * A bill with no pk, or one not yet stored, has no stored cards, so the current ids are
     * returned unchanged.
     */
    private static Object[] filterNewAddRealCard(DynamicObject dataEntity, Object[] realCardPKs) {
        Object pk = dataEntity.getPkValue();
        if (pk != null && !isNewAddBill(dataEntity)) {
            Object[] dbRealCardPKs = queryRealCardByPK(pk, dataEntity.getDataEntityType().getName());
            return FaCommonUtils.filter(dbRealCardPKs, realCardPKs);
        }
        return realCardPKs;
    }

    /**
     * For an unsaved bill there is nothing stored that could have been removed, so it returns an
     * empty array.
     */
    private static Object[] filterNewDeleteRealCard(DynamicObject dataEntity, Object[] realCardPKs) {
        Object pk = dataEntity.getPkValue();
        if (pk != null && !isNewAddBill(dataEntity)) {
            if (pk != null && !isNewAddBill(dataEntity)) {
                Object[] dbRealCardPKs = queryRealCardByPK(pk, dataEntity.getDataEntityType().getName());
                return FaCommonUtils.filter(realCardPKs, dbRealCardPKs);
            }
            return realCardPKs;
        }
        return new Object[0];
    }

    /**
     * A bill counts as new when its DAO reports no stored row for its pk.
     */
    private static boolean isNewAddBill(DynamicObject dataEntity) {
        return !FaBillDaoFactory.getInstance(dataEntity.getDataEntityType().getName()).isExist(dataEntity.getPkValue());
    }

    /**
     * Reads the card ids saved with the stored bill through the entity's business DAO.
     */
    private static Object[] queryRealCardByPK(Object pk, String entityName) {
        Object[] dbRealCardPKs = FaBizDaoFactory.getInstance(entityName).queryRealCardByPK(pk);
        return dbRealCardPKs;
    }

    /**
     * Reads prop from the entity. If the property is not defined (ORMDesignException is swallowed)
     * or its value is null, the bill is loaded again by pk and prop is read from the stored copy.
     */
    public static Object reloadDataIfNull(DynamicObject dataEntity, String prop) {
        Object value = null;
        try {
            value = dataEntity.get(prop);
        } catch (ORMDesignException e) {

        }
        if (value == null) {
            Object pk = dataEntity.getPkValue();
            DynamicObject bill = FaBillDaoFactory.getInstance(dataEntity.getDataEntityType().getName()).queryOne(pk);
            value = bill.get(prop);
        }
        return value;
    }

    /**
     * A null or zero pk means the bill was never saved, so the in-memory entity is returned;
     * otherwise the stored bill is loaded by pk.
     */
    public static Object reloadDataIfNull(DynamicObject dataEntity) {
        Object pk = dataEntity.getPkValue();
        if (pk == null || ((long)pk) == 0) {
            return dataEntity;
        }
        return FaBillDaoFactory.getInstance(dataEntity.getDataEntityType().getName()).queryOne(pk);
    }

    /**
     * Joins messages with CRLF and no trailing separator: a and b give "a\r\nb", and an empty list
     * gives "".
     */
    private static String handleError(List<String> errorList) {
        StringBuilder sb = new StringBuilder(errorList.size() * 2);
        for (String error : errorList) {
            sb.append(sb.length() > 0 ? "\r\n" : "");
            sb.append(error);
        }
        return sb.toString();
    }

    /**
     * 校验一个帐簿下面的所有期间结构是否有效
     *
     * @param org
     * @return
     */
    public static String checkAssetBookStruts(long org) {
        // Queries the status and name of every asset book of the org.
        QFilter orgf = new QFilter("org", "=", org);
        DynamicObjectCollection dyns = QueryServiceHelper.query("fa_assetbook", "status,name", new QFilter[] {orgf});
        for (DynamicObject dyn : dyns) {
            String status = dyn.getString("status");
            // Stops at the first book with status B and returns its localized message; null means
            // no such book was found.
            if (status.equals("B")) {
                return String.format(ResManager.loadKDString("资产账簿：%s未启用，请启用后再试", "FaOpUtils_1", "fi-fa-opplugin", new Object[0]), dyn.getString("name"));
            }
        }
        return null;
    }

    /**
     * 校验一个帐簿下面的所有期间结构是否有效
     *
     * @param assetBooks
     *            账簿列表
     * @return
     */
    public static String checkAssetBookStruts(List<DynamicObject> assetBooks) {
        // Same rule as the org variant, applied to books the caller already holds.
        for (DynamicObject assetBook : assetBooks) {
            String status = assetBook.getString("status");
            if (status.equals("B")) {
                return String.format(ResManager.loadKDString("资产账簿：%s未启用，请启用后再试", "FaOpUtils_1", "fi-fa-opplugin", new Object[0]), assetBook.getString("name"));
            }
        }
        return null;
    }

    /**
     * 校验组织下账簿期间结构是否有效
     *
     * @param orgIds
     * @return
     */
    public static String checkAllAssetBookStruts(List<Long> orgIds, Map<Long, DynamicObject> orgAssetbook) {
        // Besides returning the first status-B book's message, fills orgAssetbook with each org's
        // main book. If it returns early the map holds only the books read so far.
        QFilter orgf = new QFilter("org", "in", orgIds);
        DynamicObjectCollection dyns =
            QueryServiceHelper.query("fa_assetbook", "status,org,name,periodtype_id,ismainbook,curperiod", new QFilter[] {orgf});
        for (DynamicObject dyn : dyns) {
            String status = dyn.getString("status");
            Long org = dyn.getLong("org");
            if ("B".equals(status)) {
                return String.format(ResManager.loadKDString("资产账簿：%s未启用，请启用后再试", "FaOpUtils_1", "fi-fa-opplugin", new Object[0]), dyn.getString("name"));
            }
            boolean isMainBook = dyn.getBoolean("ismainbook");
            if (isMainBook) {
                // A second main book for the same org would overwrite the first, since the map is
                // keyed by org.
                orgAssetbook.put(org, dyn);
            }
        }
        return null;
    }

    /**
     * 实物是否有财务卡片
     *
     * @param realCardObj
     * @return
     */
    public static boolean checkFinCard(DynamicObject realCardObj) {
        Object rCardPk = realCardObj.getPkValue();
        return QueryServiceHelper.exists("fa_card_fin", new QFilter("realcard", "=", rCardPk).toArray());
    }

    /**
     * 判断业务日期所属的期间是否为可编辑期间
     *
     * @param dataEntity
     * @param orgName
     * @param dateName
     * @return
     */
    public static String checkAssetBookDate(DynamicObject dataEntity, String orgName, String dateName) {
        // The org reference is read through orgName. Books are loaded through ThreadCache under a
        // key ending in the org id, so repeated checks for one org reuse one query.
        long orgId = dataEntity.getDynamicObject(orgName).getLong("id");
        DynamicObject[] assetBookObjs = (DynamicObject[])ThreadCache.get("FaOpUtils.checkAssetBookDate" + orgId, () -> FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId));
        return checkAssetBookDate(assetBookObjs, dataEntity, dateName);
    }

    /**
     * Only books with status C are compared. A bill date outside the current period's begin and
     * end dates adds that book's depreuse name; for a period of 1 to 31 January, a date of 3
     * February is after the end, so the book is listed.
     */
    public static String checkAssetBookDate(DynamicObject[] assetBookObjs, DynamicObject dataEntity, String dateName) {
        Date billDate = dataEntity.getDate(dateName);
        List<String> assetBookNames = new ArrayList<>();
        // Without a bill date no book is compared and the result is empty.
        if (billDate != null) {
            for (DynamicObject assetBook : assetBookObjs) {
                String status = assetBook.getString("status");
                if (status.equalsIgnoreCase("C")) {
                    DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
                    Date startDate = curPeriodDy.getDate("begindate");
                    Date endDate = curPeriodDy.getDate("enddate");
                    if (billDate.after(endDate) || billDate.before(startDate)) {
                        assetBookNames.add(assetBook.getDynamicObject("depreuse").getString("name"));
                    }
                }
            }
        }
        // Names are joined with commas; no offending book yields an empty string.
        return (assetBookNames == null || assetBookNames.size() == 0) ? "" : Fa.join(assetBookNames, ",");
    }

    /**
     * 获取DynamicObject对象
     * 
     * @param orm
     * @param properties
     * @param type
     * @return
     */
    public static DynamicObject getDyn(ORM orm, Object properties, int type) {
        // type 1 treats properties as an entity name, type 2 as a DynamicObjectType; any other
        // type returns null.
        DynamicObject dynamicObject = null;
        if (type == 1) {
            dynamicObject = orm.newDynamicObject(String.valueOf(properties));
        } else if (type == 2) {
            dynamicObject = orm.newDynamicObject((DynamicObjectType)properties);
        }
        return dynamicObject;
    }

    public static int count(String properties, String entity, QFilter filter) {
        // Counts rows of entity that match the single filter, through a freshly created ORM.
        int count = ORM.create().count(properties, entity, new QFilter[] {filter});
        return count;
    }

    /**
     * 根据实物卡片的 masterid 更新对应分录的 realCardMasterId
     *
     * @param dataEntities
     * @param entryFieldName
     * @param realCardFieldName
     */
    public static void updateMasterIdByRealCard4Entries(DynamicObject[] dataEntities, String entryFieldName, String realCardFieldName) {
        // An empty or null array returns at once, and bills with no rows in the entry collection
        // are skipped.
        if (ArrayUtils.isEmpty(dataEntities)){
            return;
        }
        for (DynamicObject dObj : dataEntities) {
            DynamicObjectCollection entries = dObj.getDynamicObjectCollection(entryFieldName);
            if (CollectionUtils.isEmpty(entries)){
                continue;
            }
            for (DynamicObject row : entries) {
                DynamicObject realCard = row.getDynamicObject(realCardFieldName);
                // Each row's realcardmasterid is copied from the referenced real card's masterid.
                row.set("realcardmasterid", realCard.getLong("masterid"));
            }
        }
    }
}
