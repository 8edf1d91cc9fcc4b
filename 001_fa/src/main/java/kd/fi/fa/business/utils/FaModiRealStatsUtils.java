/*
 * Moves the business status of real asset cards, and in one case of data assets, in step with
 * fixed-asset bills. Each bill-specific method gathers the card primary keys and master ids a bill
 * refers to. Depending on the bill, these come from an entry field, a header field or nested merge
 * rows. The method then passes them, with a target status, accepted source statuses, the bill pk
 * and an entity name, to FaRealCardDaoFactory.getInstance().batchUpdateBizStatus. The save
 * variants first pass the cards on each bill's stored copy back to the source status, then move
 * the cards on the incoming bill to the target. The single-status overloads wrap their status in a
 * list and delegate.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dataasset.DataAssetBizStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 资产业务单据中 卡片业务状态更新 工具类
 *
 * @see FaRealCardDaoFactory
 */
public class FaModiRealStatsUtils {

    /**
     * 根据枚举 批量更新单据分录中所关联数据资产的业务状态
     * 仅处理来源为数据资产且卡片业务状态与 bizStatus 一致的分录
     */
    public static void batchUpdateDataAssetBizStatus(DynamicObject reStartRealBill, BizStatusEnum bizStatus,
                                                     DataAssetBizStatusEnum bizStatusEnum) {
        // The cards are read from restartentity, so the bill passed in must have that entry.
        DynamicObjectCollection dynamicObjectCollection = reStartRealBill.getDynamicObjectCollection("restartentity");
        Set<Long> dataAssetIds = new HashSet<>(dynamicObjectCollection.size());

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject realCardDyn = dynamicObject.getDynamicObject("realcard");
            if (Objects.isNull(realCardDyn)) {
                continue;
            }
            String sourceFlag = realCardDyn.getString("sourceflag");
            // A row counts only when its card came from a data asset and the card's own status
            // still equals bizStatus. Its srcbillid is then used as the t_fa_data_asset row id,
            // and the set drops duplicates.
            if (SourceFlagEnum.DATAASSET.name().equals(sourceFlag)) {
                if (bizStatus.name().equals(realCardDyn.getString("bizstatus"))) {
                    dataAssetIds.add(realCardDyn.getLong("srcbillid"));
                }
            }
        }
        // No statement is built when nothing qualified, which avoids an IN clause with no values.
        if (dataAssetIds.size() > 0) {
            SqlBuilder updateSqlBuilder = new SqlBuilder();
            updateSqlBuilder.append("UPDATE t_fa_data_asset SET fbizstatus = ?", bizStatusEnum.name()).appendIn(" where fid ", dataAssetIds.toArray());
            DB.execute(DBRoute.of("fa"), updateSqlBuilder);
        }
    }

    /**
     * 更新卡片（string类型字段）公共使用方法
     * 先更新成开始枚举，后再更新成结束枚举
     *
     * @param e           事件参数
     * @param realEntity  卡片对应的分录名
     * @param realField   分录中实体域对应字段名
     * @param toBizStatus 更新到的目标枚举
     * @param fromBizStatus   初始的枚举值
     */
    @SdkDeprecated
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e,
                                                    String realEntity, String realField,
                                                    BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus) {
        DynamicObject[] bills = e.getDataEntities();
        // Null or empty input does nothing.
        if (bills == null || e.getDataEntities().length == 0) {
            return;
        }
        // The first bill's entity type is used to reload every bill, so all bills in the array
        // must share that type.
        DynamicObjectType typeDo = bills[0].getDynamicObjectType();
        String entityType = typeDo.getName();

        Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray();
        // Reloads the persisted copies by pk, which gives the cards each bill referred to before
        // this save.
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType(entityType));
        // The two passes swap the statuses. Stored bills pass fromBizStatus as target and
        // toBizStatus as source, and current bills do the reverse. Example with to=T and from=F: a
        // card on both versions goes T->F, then F->T. A card removed from the bill only goes back
        // to F, and a newly added card only moves to T.
        for (DynamicObject oldBill : oldBills) {
            update_oneBill_bizStatus(oldBill, realEntity, realField, fromBizStatus, toBizStatus);
        }
        // The revert pass runs first, so a card kept on the bill is in the source status when the
        // forward pass names that status as its source.
        for (DynamicObject bill : bills) {
            update_oneBill_bizStatus(bill, realEntity, realField, toBizStatus, fromBizStatus);
        }
    }

    /**
     * 更新卡片（string类型字段）公共使用方法
     * 先更新成开始枚举，后再更新成结束枚举
     *
     * @param e           事件参数
     * @param realEntity  卡片对应的分录名
     * @param realField   分录中实体域对应字段名
     * @param toBizStatus 更新到的目标枚举
     * @param fromBizStatus   初始的枚举值
     */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e,
                                                    String realEntity, String realField,
                                                    BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatus) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || e.getDataEntities().length == 0) {
            return;
        }
        DynamicObjectType typeDo = bills[0].getDynamicObjectType();
        String entityType = typeDo.getName();

        Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray();
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType(entityType));
        for (DynamicObject oldBill : oldBills) {
            // Only the first listed status is used as the revert target, so the list must not be
            // empty when stored bills exist. The forward pass below passes the whole list as
            // sources.
            update_oneBill_bizStatus(oldBill, realEntity, realField, fromBizStatus.get(0), toBizStatus);
        }
        for (DynamicObject bill : bills) {
            update_oneBill_bizStatus(bill, realEntity, realField, toBizStatus, fromBizStatus);
        }
    }

    /**
     * 更新卡片（string类型字段）公共使用方法
     *
     * @param bill          单据实体
     * @param realEntity    卡片对应的分录名
     * @param realField     分录中实体域对应字段名
     * @param toBizStatus   更新到的目标枚举
     * @param fromBizStatus 初始的枚举
     */
    @SdkDeprecated
    public static void update_oneBill_bizStatus(DynamicObject bill, String realEntity, String realField,
                                                BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus) {
        // Wraps the single source status in a one-element list for the list overload.
        List<BizStatusEnum> fromBizStatusList = new ArrayList<>(1);
        fromBizStatusList.add(fromBizStatus);
        update_oneBill_bizStatus(bill, realEntity, realField, toBizStatus, fromBizStatusList);
    }

    public static void update_oneBill_bizStatus(DynamicObject bill, String realEntity, String realField,
                                                BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatus) {
        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        // Dispatch-in, administrative drawback and administrative transfer bills are passed to the
        // DAO under the names fa_dispatch, fa_asset_drawback and fa_asset_transfer.
        if (entityType.equals("fa_dispatch_in")) {
            entityType = "fa_dispatch";
        }
        if (entityType.equals("fa_asset_drawback_admin")) {
            entityType = "fa_asset_drawback";
        }
        if (entityType.equals("fa_asset_transfer_admin")) {
            entityType = "fa_asset_transfer";
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(realEntity);
        Set<Object> rCardPkSet = new HashSet<>();
        Set<Long> rMasterIdSet = new HashSet<>();
        // Rows with no card in realField are skipped, and the sets drop cards repeated across
        // rows.
        for (DynamicObject entry : entries) {
            DynamicObject realDo = entry.getDynamicObject(realField);
            if (realDo != null) {
                rCardPkSet.add(realDo.getPkValue());
                rMasterIdSet.add(realDo.getLong("masterid"));
            }
        }
        // This runs even when no card was found, so the DAO can receive empty arrays.
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus, fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
    }

    /**
     * 资产拆分单更新卡片（string类型字段）公共使用方法
     *
     * @param bill          单据实体
     * @param toBizStatus   更新到的目标枚举
     * @param fromBizStatus 初始的枚举
     */
    public static void update_splitbill_bizStatus(DynamicObject bill, BizStatusEnum toBizStatus,
                                                  BizStatusEnum fromBizStatus) {
        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        // A null entity name counts as the wrong bill type instead of failing on equals.
        boolean isSplitBill = typeDo.getName() == null ? false : typeDo.getName().equals("fa_assetsplitbill");
        //非资产拆分单，抛出异常
        if (!isSplitBill) {
            throw new KDBizException(ResManager.loadKDString("错误调用资产拆分单方法。", "FaModiRealStatsUtils_0",
                    "fi-fa-business", new Object[0]));
        }
        // A split bill names one card in the header field split_realcard; when that field is empty
        // the DAO gets empty sets.
        DynamicObject splitReal = bill.getDynamicObject("split_realcard");
        Set<Object> rCardPkSet = new HashSet<>();
        Set<Long> rMasterIdSet = new HashSet<>();
        if (splitReal != null) {
            rCardPkSet.add(splitReal.getPkValue());
            rMasterIdSet.add(splitReal.getLong("masterid"));
        }
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus, fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
    }

    /**
     * 资产合并单更新卡片（string类型字段）公共使用方法
     *
     * @param bill          单据实体
     * @param toBizStatus   更新到的目标枚举
     * @param fromBizStatus 初始的枚举
     */
    public static void updateMergeBillCardBizStatus(DynamicObject bill, BizStatusEnum toBizStatus,
                                                    BizStatusEnum fromBizStatus) {
        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        boolean isMergeBill = typeDo.getName() == null ? false : typeDo.getName().equals("fa_mergebill");
        //非资产合并单，抛出异常
        if (!isMergeBill) {
            throw new KDBizException(ResManager.loadKDString("错误调用资产合并单方法。", "FaModiRealStatsUtils_1",
                    "fi-fa-business", new Object[0]));
        }
        DynamicObjectCollection inEntry = bill.getDynamicObjectCollection("inentryentity");
        // Only the first inentryentity row is read, so a merge bill needs at least one, or get(0)
        // throws. Its nested outentryentity rows list the outrealcard cards.
        DynamicObject in = inEntry.get(0);
        DynamicObjectCollection outEntry = in.getDynamicObjectCollection("outentryentity");
        // Sized for every out row plus the header card.
        Set<Object> rCardPkSet = new HashSet<>(outEntry.size() + 1);
        Set<Long> rMasterIdSet = new HashSet<>(outEntry.size() + 1);

        // The header realcard is updated in the same DAO call as each outrealcard.
        DynamicObject realCard = bill.getDynamicObject("realcard");
        if (realCard != null) {
            rCardPkSet.add(realCard.getPkValue());
            rMasterIdSet.add(realCard.getLong("masterid"));
        }

        for (DynamicObject out : outEntry) {
            DynamicObject outRealCard = out.getDynamicObject("outrealcard");
            if (outRealCard != null) {
                rCardPkSet.add(outRealCard.getPkValue());
                rMasterIdSet.add(outRealCard.getLong("masterid"));
            }
        }
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus, fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
    }

    /**
     * 批量更新清理单卡片业务状态
     * 原单据中的卡片由全部清理/部分清理恢复为READY，当前单据中的卡片由READY更新为全部清理
     *
     * @param e          事件参数
     * @param realEntity 卡片对应的分录实体
     * @param realField  分录中实体域对应字段名
     */
    public static void saveUpdate_clearBill_bizStatus(BeginOperationTransactionArgs e,
                                                      String realEntity, String realField) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || e.getDataEntities().length == 0) {
            return;
        }

        DynamicObjectType typeDo = bills[0].getDynamicObjectType();
        String entityType = typeDo.getName();
        // Both clearing bills and clearing application bills are accepted, and only the first
        // bill's type is checked.
        if (!entityType.equals("fa_clearbill") && !entityType.equals("fa_clearapplybill")) {
            throw new KDBizException(ResManager.loadKDString("错误调用资产清理单方法。",
                    "FaModiRealStatsUtils_2", "fi-fa-business", new Object[0]));
        }

        Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray();
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType(entityType));
        // Stored bills send their cards back to READY from either CLEAR_ALL or CLEAR_PART. The
        // current bills then move their cards from READY to CLEAR_ALL.
        for (DynamicObject oldBill : oldBills) {
            List<BizStatusEnum> fromBizStatusList = new ArrayList<>(2);
            fromBizStatusList.add(BizStatusEnum.CLEAR_ALL);
            fromBizStatusList.add(BizStatusEnum.CLEAR_PART);
            update_oneBill_bizStatus(oldBill, realEntity, realField, BizStatusEnum.READY, fromBizStatusList);
        }
        for (DynamicObject bill : bills) {
            update_oneBill_bizStatus(bill, realEntity, realField, BizStatusEnum.CLEAR_ALL, BizStatusEnum.READY);
        }
    }
    
    /**
     * Single-status form; it wraps fromBizStatus in a list for the overload below.
     */
    public static void update_clearBill_partBizStatus(DynamicObject bill, BizStatusEnum toBizStatus,
                                                      BizStatusEnum fromBizStatus) {
        List<BizStatusEnum> fromBizStatusList = new ArrayList<>(1);
        fromBizStatusList.add(fromBizStatus);
        update_clearBill_partBizStatus(bill, toBizStatus, fromBizStatusList);
    }
    
    /**
     * Updates only cards on detail_entry rows not marked as fully cleared, from any status in
     * fromBizStatus to toBizStatus.
     */
    public static void update_clearBill_partBizStatus(DynamicObject bill, BizStatusEnum toBizStatus,
                                                      List<BizStatusEnum> fromBizStatus) {

        Set<Object> rCardPkSet = new HashSet<>();
        Set<Long> rMasterIdSet = new HashSet<>();

        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        // Unlike saveUpdate_clearBill_bizStatus, this method accepts only fa_clearbill.
        if (!entityType.equals("fa_clearbill")) {
            throw new KDBizException(ResManager.loadKDString("错误调用资产清理单方法。",
                    "FaModiRealStatsUtils_2", "fi-fa-business", new Object[0]));
        }

        for (DynamicObject everyRow : bill.getDynamicObjectCollection("detail_entry")) {
            String isClearAll = everyRow.getString("isclearall");
            DynamicObject realDo = everyRow.getDynamicObject("realcard");
            if (realDo == null) {
                continue;
            }
            // Rows whose isclearall is anything other than "1", null included, are collected.
            if (!"1".equals(isClearAll)) {
                rCardPkSet.add(realDo.getPkValue());
                rMasterIdSet.add(realDo.getLong("masterid"));
            }
        }

        // The DAO is not called when no row qualified.
        if (rMasterIdSet.size() > 0) {
            FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus, fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
        }
    }

    /**
     * 批量更新清理重启单中重启类型为1的卡片业务状态
     */
    public static void update_clearRestartBill_DeleteBizStatus(DynamicObject bill, BizStatusEnum toBizStatus,
                                                               BizStatusEnum fromBizStatus) {
        // Single-status form; it wraps fromBizStatus in a list for the overload below.
        List<BizStatusEnum> fromBizStatusList = new ArrayList<>(1);
        fromBizStatusList.add(fromBizStatus);
        update_clearRestartBill_DeleteBizStatus(bill, toBizStatus, fromBizStatusList);
    }
    
    /**
     * Collects cards from restartentity rows and updates them; unlike the clearing methods, it
     * does not check the entity type.
     */
    public static void update_clearRestartBill_DeleteBizStatus(DynamicObject bill, BizStatusEnum toBizStatus,
                                                               List<BizStatusEnum> fromBizStatus) {
        Set<Object> rCardPkSet = new HashSet<>();
        Set<Long> rMasterIdSet = new HashSet<>();

        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        for (DynamicObject everyRow : bill.getDynamicObjectCollection("restartentity")) {
            // The local isClearAll holds the restarttype value, and only rows where it is "1" are
            // collected.
            String isClearAll = everyRow.getString("restarttype");
            DynamicObject realDo = everyRow.getDynamicObject("realcard");
            if (realDo == null) {
                continue;
            }
            if ("1".equals(isClearAll)) {
                rCardPkSet.add(realDo.getPkValue());
                rMasterIdSet.add(realDo.getLong("masterid"));
            }
        }

        // As in the clearing method, the DAO is not called when no row qualified.
        if (rMasterIdSet.size() > 0) {
            FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus, fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
        }
    }
}
