/*
 * Provides counts and query filters for the fixed-asset self-service pages: how many bills or
 * asset quantities a user has in given statuses, which asset organization a user belongs to, and
 * what inventory work the user has as use person, checker or consignee. The methods are
 * independent static helpers and share no mutable state. Each one opens its DataSets in
 * try-with-resources, so they are closed before the method returns. getInventoryCntMap builds
 * three per-task count maps and merges them. Tasks assigned to the user as checker take priority
 * over tasks reached through use or entrustment.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.utils.FaAssertOrgUtil;
import kd.fi.fa.business.utils.FaUserUtils;

import org.apache.log4j.Logger;

public class FapUtils {


    /**
     * Only getAssetOrg writes to this logger, to trace which fallback produced the organization.
     */
    private static Logger log = Logger.getLogger(FapUtils.class);

    /**
     * 查询字段
     */
    private static final String SUB_CNT = "subcnt";
    private static final String GET_CNT = "getcnt";
    /**
     * Used as the algorithm key for every DataSet query in getInventoryCntMap.
     */
    private static final String ALG_KEY = FapUtils.class.getName();
    /**
     * 获取登陆用户的提交数和待提交数
     *
     * @param ALL_CNT 要获取的字段
     * @param algoKey 算法key
     * @param entityKey 实体
     * @param qfilters filter
     *
     * @return 字段与查询的值
     */
    public static Map<String, Integer> getAssetApplyCount(String[] ALL_CNT, String algoKey, String entityKey, QFilter[] qfilters
    ) {
        // Every requested key starts at 0, so a status with no matching bills still appears in the
        // map.
        Map<String, Integer> result = new HashMap<>(ALL_CNT.length);
        for (String cnt : ALL_CNT) {
            result.put(cnt, 0);
        }
        String selectField = "id,billstatus";
        // Groups the filtered bills by billstatus and counts rows per group, giving one row per
        // status with its count in "count".
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityKey, selectField,
                qfilters, null).groupBy(new String[] {"billstatus"}).count().finish()) {
            for (Row row : dataSet) {
                String status = row.getString("billstatus");
                Integer count = row.getInteger("count");
                // Status "B" goes to ALL_CNT[0] and every other status to ALL_CNT[1], so ALL_CNT
                // needs at least two entries; put replaces rather than adds, so with several non-B
                // groups ALL_CNT[1] holds whichever was read last.
                if ("B".equals(status)) {
                    result.put(ALL_CNT[0], count);
                } else {
                    result.put(ALL_CNT[1], count);
                }
            }
        }
        return result;
    }




/**
 *根据申请人、单据状态获取资产新增单数量
 * */
    public static int findFaAssetApplyByApplyerIdAndBillStatus(Object ApplyerPkid, BillStatus billStatus, BillStatus b) {
        int cnt = 0;
        // Sums the detail quantity fnumber over the applicant's bills in either of the two
        // statuses; the status codes are written into the SQL text, while the applicant id is a
        // bound parameter.
        String sql = "select sum(A.fnumber) fnumber from t_fa_apply_asseet_detail A left join t_fa_asset_apply B on A.fid = B.fid where B.fapplyusername = ? and B.fbillstatus in ('"+billStatus.toString()+"','"+ b.toString() +"')";
        try (DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetTransferByApplyerIdAndBizStatus", DBRoute.of("fa"), sql, new Object[] {ApplyerPkid})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // SUM over no matching rows gives a single null row, mapped to 0; intValue drops
                // any fraction, so 3.7 becomes 3.
                cnt = row.getBigDecimal("fnumber")== null ? 0 : row.getBigDecimal("fnumber").intValue();

            }
        }
        return cnt;
    }
    /**
     *根据申请人、业务状态获取资产转移单数量
     * */
    public static int findFaAssetTransferByApplyerIdAndBizStatus(Object ApplyerPkid, FaAssetTranfer.BizStatusEnum bizStatus, FaAssetTranfer.BizStatusEnum temporary ){
        int cnt = 0;
        // Same pattern as the apply count, but sums entry famount over transfer bills sent by the
        // given id whose business status is one of the two values.
        String sql = "select sum(A.famount) famount from t_fa_assettransfer_entry A left join t_fa_assettransfer B on A.fid = B.fid where B.fsenderid = ? and B.fbizstatus in ('"+ bizStatus.getValue() +"','"+ temporary.getValue() +"')";
        try (DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetTransferByApplyerIdAndBizStatus", DBRoute.of("fa"), sql, new Object[] {ApplyerPkid})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                cnt = row.getBigDecimal("famount")== null ? 0 : row.getBigDecimal("famount").intValue();

            }
        }
        return cnt;
    }
    /**
     *根据申请人、业务状态获取资产退回单数量
     * */
    public static int findFaAssetDrawbackByApplyerIdAndBizStatus(Object ApplyerPkid, FaAssetDrawback.BizStatusEnum bizStatus, FaAssetDrawback.BizStatusEnum temporary){
        int cnt = 0;
        // Same pattern again for drawback bills, matched on the applier id and the two business
        // statuses.
        String sql = "select sum(A.famount) famount from t_fa_assetdrawback_entry A left join t_fa_assetdrawback B on A.fid = B.fid where B.fapplierid = ? and B.fbizstatus in ('"+ bizStatus.getValue() +"','"+ temporary.getValue() +"')";
        try (DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus", DBRoute.of("fa"), sql, new Object[] {ApplyerPkid})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                cnt = row.getBigDecimal("famount")== null ? 0 : row.getBigDecimal("famount").intValue();

            }
        }
        return cnt;
    }


    /**
     * 根据使用人获取暂存、已提交的维修申请中的资产数量
     * */
    public static int countFaAssetRepairingByApplyerIdAndBizStatus(Object applyerId){
        int cnt = 0;
        // Sums asset quantities on repair applications in bill status A or B whose real card's
        // head-use person is the given id; rows whose card join finds nothing drop out through the
        // condition on c.
        String sql = "select sum(b.fassetqty) cnt from t_fa_apply_repair a left join t_fa_apply_repair_entry b on a.fid = b.fid left join t_fa_card_real c on b.frealcardid = c.fid where a.fbillstatus in('A','B') and c.FHEADUSEPERSONID = ?";
        try (DataSet ds = DB.queryDataSet(FapUtils.class.getName(), DBRoute.of("fa"), sql, new Object[] {applyerId})) {
            while (ds.hasNext()) {
            Row row = ds.next();
            cnt = row.getBigDecimal("cnt")== null ? 0 : row.getBigDecimal("cnt").intValue();

            }
        }
        return cnt;
    }
    //获得资产组织
    public static Long getAssetOrg(DynamicObject user){
        //获得当前用户的部门
        DynamicObject dep = FaUserUtils.getAdminOrgByUser(user);
        // Without an administrative department there is nothing to resolve from, so null is
        // returned; this differs from the 0L returned when the search simply fails.
        if (dep == null) {
            log.info("当前用户没有部门");
            return null;
        }
        List<Long> Orgs = new LinkedList<>();
        Orgs.add(dep.getLong("id"));
        log.info("获取到的部门："+dep.getLong("id"));
        // Resolves the organizations related to the department; the first one is logged only when
        // the list is non-empty.
        List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(Orgs,false);
        if(allOrgs!= null && allOrgs.size()>0){
            log.info("委托的组织："+allOrgs.get(0));
        }
        // Duty code "09" is the one this method filters on for the asset function; the first
        // related organization with that duty wins.
        List<Long> assetOrgs = OrgUnitServiceHelper.filterOrgDuty(allOrgs, "09");
        // 0L is the result when all three lookups fail, including when getAssetOrgByUser returns
        // null.
        Long assetOrgId = 0L;
        if (assetOrgs.size() > 0) {
            assetOrgId = assetOrgs.get(0);
            log.info(assetOrgId+"有资产组织职能");
        } else {
            log.info("没有委托业务单元");
            // Second fallback: the department itself is checked for the same duty.
            assetOrgs = OrgUnitServiceHelper.filterOrgDuty(Orgs, "09");
            if (assetOrgs.size() > 0) {
                assetOrgId = assetOrgs.get(0);
                log.info("当前部门"+assetOrgId+"有资产职能");
            } else {
                log.info("当前部门没有资产职能");
                // Last fallback: the user's asset organization is looked up directly and its
                // primary key is cast to Long.
                dep =  FaUserUtils.getAssetOrgByUser(user);
                if (dep != null) {
                    assetOrgId = (Long)dep.getPkValue();
                    log.info("当前资产组织："+assetOrgId);
                }
            }
        }
        return assetOrgId;
    }
    //检查库管员是否为空
    public static DynamicObject checkStoreKeeper(IFormView view, Long orgId) {
        // A missing storekeeper is reported to the user on the view, and null is returned so the
        // caller can stop its action.
        DynamicObject assertStoreKeeper = FaAssertOrgUtil.getStoreKeeper(orgId);
        if(assertStoreKeeper == null){
            view.showErrorNotification(ResManager.loadKDString("库管员为空，请联系管理员设置。", "FapUtils_0", "fi-fa-formplugin", new Object[0]));
            return null;
        }
        return assertStoreKeeper;
    }

    //我的待盘点
    public static QFilter FindInventoryRecordByUserId(Long userId) {
        //使用人
        QFilter qFilter = new QFilter("realcard.headuseperson", "=", userId);
        //开启
        QFilter qFilterEable = new QFilter("inventschemeentry.billstate", "!=", "C");
        //盘点人
        QFilter qStatus = new QFilter("status", "=", "C");
        //指定盘点

        SqlBuilder selectCheckerSqlSb = new SqlBuilder();
        // Reads the task-rule detail ids where the user is listed as a checker; these ids are
        // later matched against inventory task ids.
        selectCheckerSqlSb.append("select fdetailid from t_fa_invent_taskrule_chk where ");
        selectCheckerSqlSb.append("fbasedataid= ? ", userId);
        // A set, so a detail id listed twice for the user is kept once.
        Set<Long> InventorycheckerSet = new HashSet<>(1);
        try (DataSet InventorycheckerDs = DB.queryDataSet("kd.fi.fa.utils.FapUtils.FindInventoryRecordByUserId", DBRoute.of("fa"), selectCheckerSqlSb)) {
            for (Row row : InventorycheckerDs) {
                Long fdetailid = row.getLong("fdetailid");
                InventorycheckerSet.add(fdetailid);
            }
        }

        //获取任务单主键
        QFilter qInventoryTaskId = new QFilter("id", "in", InventorycheckerSet);
        // Narrows the task query to task status C, schemes not in state C, and the checker's
        // detail ids; qStatus is changed in place.
        qStatus.and(new QFilter("inventschemeid.billstate", "!=", "C"))
                .and(qInventoryTaskId);
        //本次盘点任务单
        Set<Long> taskSet = new HashSet<>(16);
        // Collects the ids of the matching tasks, skipping rows with a null id.
        try (DataSet inventoryTaskDs = QueryServiceHelper.queryDataSet("kd.fi.fa.utils.FapUtils.FindInventoryRecordByUserId",
                "fa_inventory_task",
                "id,inventschemeid,inventorychecker",
                new QFilter[] {qStatus}, null)) {
            for (Row row : inventoryTaskDs) {
                if (null != row.getLong("id")) {
                    taskSet.add(row.getLong("id"));
                }
            }
        }
        //盘点人所在的任务单
        QFilter qTask = new QFilter("inventorytask.id", "in", taskSet);
        //+委托
        QFilter qConsignee = new QFilter("inventoryentrust.consignee", "=", userId);
        // Entrusted records count only while the entrusted scheme entry is not in state C.
        QFilter qInventschemeentry = new QFilter("inventoryentrust.inventschemeentry.billstate", "!=", "C");
        QFilter qConsign = qInventschemeentry.and(qConsignee);
        // The result joins three branches with or: records whose card use person is the user in an
        // open scheme entry, records in the checker's tasks, and records entrusted to the user.
        qFilter.and(qFilterEable).or(qTask).or(qConsign);
        return qFilter;
    }
    //申请业务首页我的盘点
    public static int getInventoryCount(Long userId) {
        //按使用人、盘点人、受托人分别查询盘点记录，去重后计数
        String sql = "select record.fid id from t_fa_inventory_record record left join t_fa_card_real realcard on record.frealcardid = realcard.fid left join t_fa_invent_taskrule task on task.fdetailid = record.finventorytaskid left join t_fa_inventscheme scheme on scheme.fid = task.finventschemeid where scheme.fbillstate !='C' and task.fentrystatus = 'C' and realcard.fheadusepersonid = "
            + userId;
        // First source: records whose card head-use person is the user, in tasks with status C of
        // schemes not in state C; userId is appended to the SQL as text.
        try (DataSet checker = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql)) {
            // Second source: records in tasks where the user is a checker, under the same task and
            // scheme conditions.
            sql = "select record.fid id from t_fa_invent_taskrule_chk chk left join t_fa_invent_taskrule task on chk.fdetailid = task.fdetailid left join t_fa_inventory_record record on task.fdetailid = record.finventorytaskid left join t_fa_inventscheme scheme on scheme.fid = task.finventschemeid where scheme.fbillstate !='C' and task.fentrystatus = 'C' and chk.fbasedataid = "
                + userId;
            try (DataSet usePerson = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql)) {
                // Third source: records entrusted to the user under schemes not in state C.
                sql = "select entrust.finventoryrecordid id from t_fa_inventory_entrust entrust left join t_fa_inventscheme scheme on entrust.finventschemeentryid = scheme.fid where entrust.fconsigneeid = "
                    + userId + " and scheme.fbillstate !='C'";
                try (DataSet consignee = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql)) {
                    // The set removes duplicates across the three sources, so ids {1,2}, {2,3} and
                    // {3} give 3, not 5.
                    Set<Long> ids = new HashSet<>(100);
                    while (checker.hasNext()) {
                        Row next = checker.next();
                        ids.add(next.getLong("id"));
                    }
                    while (usePerson.hasNext()) {
                        ids.add(usePerson.next().getLong("id"));
                    }
                    while (consignee.hasNext()) {
                        ids.add(consignee.next().getLong("id"));
                    }
                    return ids.size();
                }
            }
        }
    }

    /**
     * 获取我的盘点待我盘点以及我的已盘的待办数量
     *
     * @param userId 用户ID
     * @return 任务单ID与数量的映射，无开启的盘点方案时返回null
     */
    public static Map<Long, Map<String, Integer>> getInventoryCntMap(Long userId) {
        //先查所有开启盘点任务的盘点方案
        QFilter schemeFilter = new QFilter("billstate", "=", "A");
        // Only schemes with billstate A are considered open; their ids limit all the queries
        // below.
        DynamicObjectCollection schemes = QueryServiceHelper.query("fa_inventscheme_new", "id", schemeFilter.toArray());
        //如果为空 则直接返回
        if (schemes == null || schemes.isEmpty()) {
            // Callers get null, not an empty map, when no scheme is open.
            return null;
        }
        List<Object> schemeIds = new ArrayList<>(schemes.size());
        for (DynamicObject scheme : schemes) {
            schemeIds.add(scheme.getLong("id"));
        }
        /*********************** 指定我的盘点任务 **************************/
        //指定查询我所在的任务及任务包含的盘设备
        SqlBuilder assignSql = new SqlBuilder();
        // Finds the task-rule details where the user is a checker within the open schemes.
        assignSql.append("select a.fdetailid taskid from t_fa_invent_taskrule_chk b left join t_fa_invent_taskrule a on a.fdetailid = b.fdetailid where b.fbasedataid = ? ", userId);
        assignSql.appendIn("and a.finventschemeid", schemeIds);
        List<Object> taskIds = new ArrayList<>(1);
        try (DataSet assignDs = DB.queryDataSet(ALG_KEY, DBRoute.of("fa"), assignSql)) {
            while (assignDs.hasNext()) {
                Row row = assignDs.next();
                taskIds.add(row.get("taskid"));
            }
        }
        //保存我的指定待办盘点数据
        Map<Long, Map<String, Integer>> assignMap = new HashMap<>(1);
        //存在我的指定任务单数据时
        if (!taskIds.isEmpty()) {
            // 查询指定的待办盘点数据
            SqlBuilder assignCntSql = new SqlBuilder();
            // count(*) counts every record of the task, while count(condition or null) counts only
            // records in state A or C, because false or null is null and COUNT skips nulls; 5
            // records with 2 in A or C give cnt 5 and inventcnt 2.
            assignCntSql.append("select finventorytaskid taskid,count(*) cnt,count(finventorystate in ('A','C') or null) inventcnt from t_fa_inventory_record where ");
            assignCntSql.appendIn("finventorytaskid", taskIds);
            assignCntSql.append("group by finventorytaskid");
            try (DataSet assignDs = DB.queryDataSet(ALG_KEY, DBRoute.of("fa"), assignCntSql)) {
                while (assignDs.hasNext()) {
                    Row row = assignDs.next();
                    Map<String, Integer> cntMap = new HashMap<>(2);
                    // Unboxing here assumes the counts are never null, which holds for COUNT
                    // results.
                    int cnt = row.getInteger("cnt");
                    int inventcnt = row.getInteger("inventcnt");
                    cntMap.put("cnt", cnt);
                    cntMap.put("inventcnt", inventcnt);
                    //当无资产或全部资产已盘点时 无需待盘点
                    if (cnt != inventcnt) {
                        assignMap.put(row.getLong("taskid"), cntMap);
                    }
                }
            }
        }
        /*********************** 使用人我的盘点任务 **************************/
        SqlBuilder useSql = new SqlBuilder();
        // Counts per task of the records whose head-use person is the user, limited to open scheme
        // entries.
        useSql.append("select finventorytaskid taskid,count(*) cnt,count(finventorystate in ('A','C') or null) inventcnt from t_fa_inventory_record where fheadusepersonid = ? ", userId);
        useSql.appendIn("and finventschemeentryid", schemeIds);
        useSql.append("group by taskid");
        Map<Long, Map<String, Integer>> useMap = new HashMap<>(1);
        try (DataSet useDs = DB.queryDataSet(ALG_KEY, DBRoute.of("fa"), useSql)) {
            while (useDs.hasNext()) {
                Row row = useDs.next();
                Map<String, Integer> cntMap = new HashMap<>(2);
                cntMap.put("cnt", row.getInteger("cnt"));
                cntMap.put("inventcnt", row.getInteger("inventcnt"));
                useMap.put(row.getLong("taskid"), cntMap);
            }
        }
        /*********************** 委托我的盘点任务 **************************/
        SqlBuilder consignSql = new SqlBuilder();
        // Counts per task of the records entrusted to the user, using the record's task and state
        // through the join.
        consignSql.append("select b.finventorytaskid taskid,count(*) cnt,count(b.finventorystate in ('A','C') or null) inventcnt from t_fa_inventory_entrust a left join t_fa_inventory_record b on a.finventoryrecordid = b.fid where a.fconsigneeid = ? ", userId);
        consignSql.appendIn("and a.finventschemeentryid", schemeIds);
        consignSql.append("group by taskid");
        Map<Long, Map<String, Integer>> consignMap = new HashMap<>(1);
        try (DataSet consignDs = DB.queryDataSet(ALG_KEY, DBRoute.of("fa"), consignSql)) {
            while (consignDs.hasNext()) {
                Row row = consignDs.next();
                Map<String, Integer> cntMap = new HashMap<>(2);
                cntMap.put("cnt", row.getInteger("cnt"));
                cntMap.put("inventcnt", row.getInteger("inventcnt"));
                consignMap.put(row.getLong("taskid"), cntMap);
            }
        }
        //遍历委托任务 检查使用人待办中是否存在此任务
        for (Map.Entry<Long, Map<String, Integer>> entry : consignMap.entrySet()) {
            // A task reached both as use person and as consignee gets its counts added: use {cnt
            // 3, inventcnt 1} plus entrust {cnt 2, inventcnt 2} gives {5, 3}.
            if (useMap.containsKey(entry.getKey())) {
                //存在将委托的盘点和使用的任务单数据加起来

                Map<String, Integer> consignValue = entry.getValue();
                Map<String, Integer> useValue = useMap.get(entry.getKey());
                int cnt = useValue.get("cnt") + consignValue.get("cnt");
                int inventcnt = useValue.get("inventcnt") + consignValue.get("inventcnt");
                useValue.put("cnt", cnt);
                useValue.put("inventcnt", inventcnt);
            } else {
                // Entrust-only tasks are moved over as they are, sharing the same inner map.
                useMap.put(entry.getKey(), entry.getValue());
            }
        }
        //最终剔除无资产或全部资产已盘点的数据
        useMap.entrySet().removeIf(entry -> entry.getValue().get("cnt") != null && entry.getValue().get("cnt")
                .equals(entry.getValue().get("inventcnt")));
        /*********************** 待盘点数据和指定数据合并 **************************/
        //当指定的盘点任务为空时
        if (assignMap.isEmpty()){
            // With no assigned tasks, the merged use and entrust map is the result; it may be
            // empty.
            return useMap;
        }
        //存在时遍历所有
        for (Map.Entry<Long, Map<String, Integer>> entry : useMap.entrySet()) {
            //把没有的数据全部加上
            if (!assignMap.containsKey(entry.getKey())){
                // Only tasks missing from assignMap are added, so for a task present in both, the
                // assigned counts win and the use and entrust counts are discarded.
                assignMap.put(entry.getKey(), entry.getValue());
            }
        }
        return assignMap;
    }
}
