/*
 * Finds the accounting period that contains a date, for one period type. The constructor loads
 * every non-adjustment period of that type ordered by fid and lays them out in an array as a
 * balanced binary search tree. findPeriodIdByDate, findPeriodTreeNodeByDate and
 * findPeriodObjByDate then walk that tree from the root. Period objects are loaded on the first
 * findPeriodObjByDate call and cached for the life of the instance.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.po.FaFindPeriodTreeNode;

public class FaFindPeriodHelper {

    private static final Log logger = LogFactory.getLog(FaFindPeriodHelper.class);
    /**
     * 期间类型id
     */
    private final Long periodTypeId;

    /**
     * 期间对象的线段树
     */
    private FaFindPeriodTreeNode[] tree;

    /**
     * 线段树中的所有节点按照fid升序排列
     */
    private FaFindPeriodTreeNode[] allTreeNode;

    /**
     * Read cursor into allTreeNode while the tree is filled; it advances once per node, and only
     * during construction.
     */
    private int idx4Init = 0;

    private Map<Long, DynamicObject> periodMap;

    public FaFindPeriodHelper(Long periodTypeId){
        if (periodTypeId == null){
            throw new KDBizException(ResManager.loadKDString("期间类型id不能为null。",
                "FaFindPeriodHelper_0", "fi-fa-business",new Object[0]));
        }
        this.periodTypeId = periodTypeId;
        this.initTree();
    }

    private void initTree(){
        allTreeNode = initAllTreeNode();
        // Slot 0 stays unused so that node i has children 2i and 2i+1. With n periods, slots 1..n
        // hold every node exactly once.
        this.tree = new FaFindPeriodTreeNode[this.allTreeNode.length + 1];
        if (this.allTreeNode.length == 0){
            logger.info("根据期间类型id[{}]未找到会计期间数据。", this.periodTypeId);
            return;
        }
        this.buildTreeNode(1);
    }

    /**
     * Fills the heap-shaped array by in-order traversal, taking periods in ascending fid order, so
     * each left subtree holds smaller fids and each right subtree larger ones. With five periods
     * p0..p4, slots 1..5 get p3, p1, p4, p0, p2.
     */
    private void buildTreeNode(int nodeIndex){
        if (nodeIndex * 2 < this.tree.length){
            this.buildTreeNode(nodeIndex * 2);
        }

        this.tree[nodeIndex] = allTreeNode[this.idx4Init ++];

        if (nodeIndex * 2 + 1 < this.tree.length){
            this.buildTreeNode(nodeIndex * 2 + 1);
        }

    }

    private FaFindPeriodTreeNode[] initAllTreeNode(){
        SqlBuilder queryAllPeriod = new SqlBuilder();
        // Adjustment periods are left out of the tree. The ascending fid order is what the
        // in-order build relies on.
        queryAllPeriod.append("select fid, fbegindate, fenddate from t_bd_period where ftypeid = ? and fisadjustperiod = '0' order by fid asc;",
            new Object[]{this.periodTypeId});
        String algoKey =  this.getClass().getName() ;
        List<FaFindPeriodTreeNode> nodeList = new ArrayList<>(200);
        try(DataSet allPeriod = FaDBUtil.queryDataSet(algoKey, DBRoute.of("fi"), queryAllPeriod)) {
            for (Row row : allPeriod) {
                Long periodId = row.getLong("fid");
                Date beginDate = row.getDate("fbegindate");
                Date endDate = row.getDate("fenddate");

                FaFindPeriodTreeNode node = new FaFindPeriodTreeNode(periodId, beginDate, endDate);
                nodeList.add(node);
            }
        }

        return nodeList.toArray(new FaFindPeriodTreeNode[0]);
    }

    /**
     * 根据日期查询期间。
     * @param date 日期
     * @return 期间id，当未找到时返回0L
     */
    public Long findPeriodIdByDate(Date date){
        if (this.allTreeNode.length == 0){
            logger.info("根据期间类型id[{}]未找到会计期间数据，date=[{}]。", this.periodTypeId, date);
            return 0L;
        }

        FaFindPeriodTreeNode node = findNode(1, date);

        if (node == null){
            logger.info("未找到期间数据，可能是未维度对应期间，期间类型id=[{}]，date=[{}]。", this.periodTypeId, date);
            return 0L;
        }

        return node.getPeriodId();
    }

    /**
     * 根据日期查询期间。
     * @param date 日期
     * @return 期间节点
     */
    public FaFindPeriodTreeNode findPeriodTreeNodeByDate(Date date){

        if (this.allTreeNode.length == 0){
            logger.info("根据期间类型id[{}]未找到会计期间数据，date=[{}]。", this.periodTypeId, date);
            return null;
        }

        FaFindPeriodTreeNode node = findNode(1, date);
        if (node == null){
            logger.info("未找到期间数据，可能是未维度对应期间，期间类型id=[{}]，date=[{}]。", this.periodTypeId, date);
            return null;
        }

        return node;
    }

    private FaFindPeriodTreeNode findNode(int index, Date date){
        // Binary search from the given slot: a negative comparison goes to the left child, a
        // positive one to the right, and zero returns this node. It finds the right period only if
        // ascending fid order also means ascending dates. A missing child ends the search with
        // null.
        int i = this.tree[index].compareWithDate(date);

        if (i < 0){
            // 查找左分支
            if (index * 2 >= this.tree.length){
                return null;
            }
            return findNode(index * 2, date);
        }else if (i > 0){
            // 查找右分支
            if (index * 2 + 1 >= this.tree.length){
                return null;
            }
            return findNode(index * 2 + 1, date);
        }else {
            return this.tree[index];
        }

    }

    /**
     * 根据日期查询期间。
     * @param date 日期
     * @return 期间对象
     */
    public DynamicObject findPeriodObjByDate(Date date){
        if (this.allTreeNode.length == 0){
            logger.info("根据期间类型id[{}]未找到会计期间数据，date=[{}]。", this.periodTypeId, date);
            return null;
        }

        if (this.periodMap == null){
            this.initPeriodMap();
        }

        Long periodId = findPeriodIdByDate(date);

        // When no period matches, findPeriodIdByDate returns 0L and this lookup uses 0L as its
        // key.
        return this.periodMap.get(periodId);

    }

    private void initPeriodMap(){
        List<Long> periodIdList = new ArrayList<>(this.allTreeNode.length);

        for (FaFindPeriodTreeNode node : this.allTreeNode) {
            periodIdList.add(node.getPeriodId());
        }

        DynamicObject[] periods = BusinessDataServiceHelper.load(periodIdList.toArray(), EntityMetadataCache.getDataEntityType("bd_period"));

        // Keys are the loaded periods' ids; toMap throws IllegalStateException on a duplicate id.
        this.periodMap = Arrays.stream(periods).collect(Collectors.toMap(v-> v.getLong("id"), v-> v));
    }



}
