/*
 * Decides which opening-balance financial cards still need syncing for the organization and
 * depreciation use held in context. It reads candidate cards and drops those already tracked as
 * status C or D in t_fa_cardsyncentry. It then excludes cards whose real card came from a lease
 * contract or already has a financial card in the target depreciation use. Each exclusion is
 * written as a tracking row, so the same join leaves it out on later runs. The remaining financial
 * card ids are returned.
 */
package kd.fi.fa.business.booksync.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.booksync.AbstractBookCardSyncService;
import kd.fi.fa.common.util.Fa;

/**
 *  期初同步服务类
 *
 */
public class InitBookCardSyncService extends AbstractBookCardSyncService {

    @Override
    protected String getEntityKey() {
        // This key is also the entity that queryNeedSyncCards reads candidates from.
        return "fa_initcard_fin";
    }

    /**
     * <ol>
     *     <li>查询当前组织、主要折旧用途下业务期间早于当前期间且结束期间不早于当前期间、未清理的卡片的财务卡片ID和真实卡片ID的数据集</li>
     *     <li>查询当前组织、折旧用途下已同步（状态C或D）的卡片ID数据集</li>
     *     <li>使用上面两个数据集做左连接，只保留第二个数据集中卡片ID为null的行</li>
     * </ol>
     *
     * @return 待同步的财务卡片ID集合
     */
    @Override
    protected List<Object> queryNeedSyncCards() {
        // Candidates are filtered by the main depreciation use. The tracking and existing-card
        // checks below use context.getDepreuseId(), the target book.
        DataSet allCardIds = QueryServiceHelper.queryDataSet("fi.fa.InitBookCardSyncService",
                getEntityKey(),
                Fa.comma("id", "realcardmasterid"),
                new QFilter[]{
                        new QFilter("org", "=", context.getOrgId()),
                        new QFilter("depreuse", "=", context.getMainDepreuseId()),
                        new QFilter("originaldata", "=", false),
                        new QFilter("bizperiod", "<", context.getPeriodId()),
                        new QFilter("endperiod", ">=", context.getPeriodId()),
                        new QFilter("clearperiod", "=", 0L /* 只同步未清理卡片 */)
                },
        "");
        // fid in the tracking table holds the financial card id, the same value inserted as
        // param[1] below.
        DataSet syncSuccessCards = DB.queryDataSet("fi.fa.InitBookCardSyncService",
                DBRoute.of("fa"),
                "select fid from t_fa_cardsyncentry where forgid = ? and fdepreuseid = ? and fsyncstatus in ('C','D')",
                new Object[]{context.getOrgId(), context.getDepreuseId()});
        // The left join keeps every candidate. Rows that have a tracking record get a non-null fid
        // and are filtered out.
        allCardIds = allCardIds.leftJoin(syncSuccessCards)
                .on("id", "fid")
                .select("id", "realcardmasterid", "fid")
                .finish()
                .filter("fid is null");

        // 缓存所有需要进行同步的卡片 key：真实卡片ID 值：财务卡片ID
        Map<Object, Object> real2finMap = new HashMap<>(1000);
        // The map is keyed by real card id, so when two candidates share one real card the later
        // row overwrites the earlier one.
        for (Row allCardId : allCardIds) {
            real2finMap.put(allCardId.getLong("realcardmasterid"), allCardId.getLong("id"));
        }
        // With no candidates, the lookups and inserts are skipped and an empty list is returned.
        if (real2finMap.size() > 0) {
            // 默认排除逻辑 key：真实卡片ID 值1：移除同步类型 值2：已同步财务卡片ID
            Map<Object, Tuple<String, Long>> needIgnoreRealCardMasterMap = new HashMap<>(64);

            // region 01：先排除来源于租赁合同真实卡片（无需同步）
            List<Object> fromContractCards = QueryServiceHelper.queryPrimaryKeys("InitBookCardSyncService",
                    "fa_card_real",
                    new QFilter[]{
                            new QFilter("org", "=", context.getOrgId()),
                            new QFilter("isbak", "=", false),
                            new QFilter("sourceflag", "in", Arrays.asList(
                                    SourceFlagEnum.LEASECONTRACT.name(),
                                    SourceFlagEnum.INITLEASECONTRACT.name()))
                    }, "", -1);
            logger.info("同步需要忽略的租赁卡片{}条", fromContractCards.size());
            // Lease cards are queried for the whole organization, not just the candidates, so the
            // ignore map can hold real card ids that have no candidate. The loop below skips
            // those.
            fromContractCards.forEach(pk -> needIgnoreRealCardMasterMap.put(pk, new Tuple("FROMLEASE", null)));
            // endregion 01：先排除来源于租赁合同真实卡片（无需同步）

            // region 02：排除已存在财务卡片（包括同步、新增）
            // 来源于同步和新增均不执行同步，分别生成不同的提示信息
            DynamicObjectCollection existsDestBookCards = QueryServiceHelper.query("fa_card_fin",
                    Fa.comma("id", "realcardmasterid", "sourcetype"),
                    new QFilter[]{
                            new QFilter("org", "=", context.getOrgId()),
                            new QFilter("depreuse", "=", context.getDepreuseId()),
                            new QFilter("endperiod", "=", 99999999999L),
                            new QFilter("realcardmasterid", "in", real2finMap.keySet())
                    });
            logger.info("同步需要忽略的目标账簿已存在卡片{}条", existsDestBookCards.size());
            // Lease origin takes precedence: a real card already marked FROMLEASE keeps that
            // reason even when it also has a financial card.
            for (DynamicObject existsDestBookCard : existsDestBookCards) {
                long realCardMasterId = existsDestBookCard.getLong("realcardmasterid");
                // 已存在租赁卡片跳过
                if (needIgnoreRealCardMasterMap.containsKey(realCardMasterId)) {
                    continue;
                }
                String sourceType = existsDestBookCard.getString("sourcetype");
                // Only SYNC cards keep their existing financial card id, which is later written as
                // ffincardid. Any other sourcetype is recorded as ADD.
                if ("SYNC".equals(sourceType)) {
                    needIgnoreRealCardMasterMap.put(realCardMasterId,
                            new Tuple("SYNC", existsDestBookCard.getLong("id")));
                } else {
                    needIgnoreRealCardMasterMap.put(realCardMasterId,
                            new Tuple("ADD", null));
                }
            }
            if (needIgnoreRealCardMasterMap.size() > 0) {
                String msgFromLease = ResManager.loadKDString("来源于租赁合同，无需同步。",
                        "InitBookCardSyncService_1",
                        "fi-fa-business");
                String msgFromAdd = ResManager.loadKDString("已存在财务卡片，无需同步",
                        "InitBookCardSyncService_2",
                        "fi-fa-business");
                // 批量生成卡片同步追踪ENTRY
                List<Object[]> ignoreSyncCardParams = new ArrayList<>(fromContractCards.size() + existsDestBookCards.size());
                // One id is generated per ignore-map entry. i advances only for rows that are
                // written, so it never passes the array length.
                long[] ids = DBServiceHelper.genLongIds("t_fa_cardsyncentry", needIgnoreRealCardMasterMap.size());
                int i = 0;
                for (Map.Entry<Object, Tuple<String, Long>> realCardMasterEntry : needIgnoreRealCardMasterMap.entrySet()) {
                    Object realCardMasterId = realCardMasterEntry.getKey();
                    Object finCardId = real2finMap.get(realCardMasterId);
                    // 跳过没有待同步财务卡片映射关系的真实卡片
                    if (finCardId == null) {
                        continue;
                    }
                    // Slots follow the insert column order: entry id, financial card id, existing
                    // financial card id, org, depreciation use, status, message.
                    Object[] param = new Object[7];
                    param[0] = ids[i++];
                    param[1] = finCardId;
                    param[3] = context.getOrgId();
                    param[4] = context.getDepreuseId();
                    Tuple<String, Long> ignoreCardTuple = realCardMasterEntry.getValue();
                    if ("FROMLEASE".equals(ignoreCardTuple.item1)) {
                        // 来源于租赁无需同步
                        param[2] = 0;
                        // Status D with a message marks the card as skipped. D is matched by the
                        // tracking join, so the card is not picked up again.
                        param[5] = "D";
                        param[6] = msgFromLease;
                    } else if ("SYNC".equals(ignoreCardTuple.item1)) {
                        // 来源于已同步
                        param[2] = ignoreCardTuple.item2;
                        // Status C records the card as synced and points ffincardid at the
                        // financial card that already exists in the target depreciation use.
                        param[5] = "C";
                        // 已存在财务卡片，同步信息赋值为非空字符串
                        param[6] = " ";
                    } else {
                        // 来源于新增
                        param[2] = 0;
                        param[5] = "D";
                        param[6] = msgFromAdd;
                    }
                    ignoreSyncCardParams.add(param);
                    // 移除已有同步跟踪记录的真实卡片
                    real2finMap.remove(realCardMasterId);
                }
                // The batch insert runs only when at least one ignored real card matched a
                // candidate.
                if (ignoreSyncCardParams.size() > 0) {
                    DB.executeBatch(DBRoute.of("fa"),
                            "insert into t_fa_cardsyncentry(fentryid,fid,ffincardid, forgid,fdepreuseid,fsyncstatus, fsyncinfo) values(?,?,?,?,?,?,?)",
                            ignoreSyncCardParams);
                }
            }
            // endregion 02：排除已存在财务卡片（包括同步、新增）
        }
        // The values are financial card ids, and their order follows HashMap iteration rather than
        // query order.
        return new ArrayList(real2finMap.values());
    }
}
