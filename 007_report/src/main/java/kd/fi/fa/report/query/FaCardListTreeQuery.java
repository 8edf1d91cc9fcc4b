/*
 * Builds the fixed-asset card list report as an organization tree. For the selected organizations,
 * depreciation use and period type, it loads the matching asset books and queries each book's card
 * financial rows for the earlier of the selected period and the book's current period. It appends
 * all those rows into one DataSet. getSumData then groups the rows, places each group on the tree
 * node whose id equals its "assetbook" value, rolls amounts up to parents, rewrites each node's
 * array into the output column layout and flattens the tree. These steps must run in that order,
 * since each one reads the array shape the previous one left behind.
 */
package kd.fi.fa.report.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;

public class FaCardListTreeQuery extends FaCardListQueryBase {
    /**
     * Algo key used for the empty result, the card query in getDataSet and the builder of the
     * final tree DataSet.
     */
    private final String algoKey = this.getClass().getName();
    private static final Log logger = LogFactory.getLog(FaCardListQuery.class);

    @Override
    public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
        // The select argument is not used; the call delegates with an empty set of extra report
        // fields.
        return query(queryParam, new HashSet());
    }

    private DataSet getEmptyDataSet() {
        RowMeta rowMeta = new RowMeta(new Field[0]);
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        return dataSetBuilder.build();
    }

    public DataSet query(ReportQueryParam queryParam, Set<String> otherRealFields) {
        FilterInfo filterCondition = queryParam.getFilter();
        // 准备数据
        // 使用用途
        DynamicObject depreUse = filterCondition.getDynamicObject("depreuse");
        // 期间
        DynamicObject period;
        // A "q_period" filter takes priority; otherwise the report uses "period_start" as the
        // selected period.
        if (queryParam.getFilter().containProp("q_period")) {
            period = filterCondition.getDynamicObject("q_period");
        } else {
            period = filterCondition.getDynamicObject("period_start");
        }
        // 期间类型
        DynamicObject periodType = filterCondition.getDynamicObject("periodtype");
        // 过滤条件中选择的期间ID
        Object periodPk = period.getPkValue();
        // 使用用途ID
        Object qDepreUsePk = depreUse.getPkValue();
        // 期间类型ID
        Object qPeriodTypePk = periodType.getPkValue();

        // 获取所有选中的组织授权组织ID
        DynamicObjectCollection dynamicObjectCollectionOrg = filterCondition.getDynamicObjectCollection("q_org");
        // The cast assumes each selected organization's primary key is a Long.
        List<Long> orgPks = dynamicObjectCollectionOrg.stream().map(v -> (Long) v.getPkValue()).collect(Collectors.toList());
        // 获取所有授权组织的所有下级组织
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("10", orgPks, Boolean.TRUE);
        // 根据表单id获取单据上的配置策略，判断是否有限制，有限制的话，并且选中的组织的数量大于限制的数量的话，则返回提示
        Map<String, Integer> configMax4Rpt = BDUtil.getRateLimitConfigMax4Rpt("fa_rpt_card_tree");
        // The limit applies only to the "q_org" entry and only when it is positive. For example, a
        // limit of 200 with 250 organizations under the selection throws, and the message is
        // formatted with 250 and 200.
        if (!configMax4Rpt.isEmpty()) {
            configMax4Rpt.forEach((field, max) -> {
                if (null != max && max > 0 && "q_org".equals(field) && allSubordinateOrgs.size() > max) {
                    throw new KDBizException(String.format(BDUtil.getRateLimitMsg(), allSubordinateOrgs.size(), max));
                }
            });
        }
        // One root node is built per selected organization, carrying only its id. Its parent id
        // stays unset, which later gives it a pid of 0.
        List<TreeNode> orgTreeList = new ArrayList<>();
        orgPks.forEach(orgId -> {
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgViewType("10");
            param.setId(orgId);
            param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
            List<TreeNode> treeNodeList = OrgUnitServiceHelper.getTreeChildren(param);
            TreeNode treeNode = new TreeNode();
            treeNode.setId(orgId.toString());
            // Only the nodes whose parent id is the selected organization are kept as the root's
            // direct children.
            treeNodeList = treeNodeList.stream().filter(d -> d.getParentid().equals(orgId.toString())).collect(Collectors.toList());
            treeNode.setChildren(treeNodeList);
            orgTreeList.add(treeNode);
        });
        // The organization filter uses the full subordinate list, so asset books of every
        // organization under the selection are found, not just those of the selected ones.
        List<Object> allSubordinateOrgObjectList = new ArrayList<>(allSubordinateOrgs);
        // 过滤条件，组织
        QFilter qOrg = new QFilter("org", "in", allSubordinateOrgObjectList);
        // 过滤条件，使用用途
        QFilter qDepreUse = new QFilter("depreuse", "=", qDepreUsePk);
        // 过滤条件，期间类型
        QFilter qPeriodType = new QFilter("periodtype", "=", qPeriodTypePk);
        // After the loop this holds the base currency of the last asset book read. It is used only
        // when the set of currencies has exactly one element, so at that point it equals every
        // book's currency.
        Object currencyPk = null;
        // 根据以上过滤条件获取对应资产账簿，即筛选资产账簿，然后在筛选卡片
        String selectAssetBookField = Fa.join(",", new String[] {"id", "basecurrency", "periodtype", "curperiod", "org"});
        Map<Object, DynamicObject> assetBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectAssetBookField, new QFilter[] {qOrg, qDepreUse, qPeriodType});
        // The maps below are keyed by organization, so a second book for the same organization
        // replaces the first.
        DynamicObject[] assetBooks = assetBookMap.values().toArray(new DynamicObject[0]);
        // 资产账簿组织与最终查询的期间的对应关系，用来查询卡片
        Map<Long, Long> assetBookOrg2FinalQueryPeriodMap = new HashMap<>(16);
        // 资产账簿组织与资产账簿的对应关系，需要用来查询后面的基础币别和本位币金额了
        Map<Long, DynamicObject> assetBookOrg2AssetBookMap = new HashMap<>(16);
        HashSet<String> currencyPks = new HashSet<>(assetBooks.length);
        for (DynamicObject assetBook : assetBooks) {
            long orgId = (Long) assetBook.getDynamicObject("org").getPkValue();
            // The current period is read as a primary key, so it can be compared numerically with
            // the selected period id.
            long curPeriod = (Long) assetBook.getDynamicObject("curperiod").getPkValue();
            // 最终查询的期间，应该是所选期间与资产账簿当前期间最小的那个期间
            long queryPeriodId = (Long) periodPk;
            // The two period ids are compared as numbers. For example, with selected period 105
            // and a book currently at 103, the book's cards are queried for 103.
            assetBookOrg2FinalQueryPeriodMap.put(orgId, Math.min(queryPeriodId, curPeriod));
            assetBookOrg2AssetBookMap.put(orgId, assetBook);
            DynamicObject currency = assetBook.getDynamicObject("basecurrency");
            currencyPk = currency.getPkValue();
            currencyPks.add(String.valueOf(currencyPk));
        }
        logger.info("最终查询期间 map: {}", assetBookOrg2FinalQueryPeriodMap);
        logger.info("资产账簿 map: {}", assetBookOrg2AssetBookMap);
        // 创建最后要返回的DataSet实例
        Algo algo = Algo.create("fi.fa.CardListTree.query");
        // Taken from the selected period. getDataSet uses its id to zero year-to-date depreciation
        // for rows from earlier periods.
        DynamicObject firstYearPeriod = FaPeriodUtils.getFirstYearPeriod((Long) periodPk);
        DataSetBuilder dataSetBuilder = null;
        // Each entry is one organization's asset book. Every book's rows go into the same builder,
        // so the combined DataSet holds rows for all organizations.
        for (Map.Entry<Long, Long> entry : assetBookOrg2FinalQueryPeriodMap.entrySet()) {
            Long orgId = entry.getKey();
            Long finalQueryPeriodId = entry.getValue();
            // 查询条件
            List<QFilter> finCardFilters = getFinCardFilters(filterCondition, finalQueryPeriodId);
            // 过滤条件，组织
            finCardFilters.add(new QFilter("org", "=", orgId));
            // The shared depreciation-use filter is added to each organization's own filter list.
            finCardFilters.add(qDepreUse);
            // 查询卡片信息
            Long assetBookId = (Long) assetBookOrg2AssetBookMap.get(orgId).getPkValue();
            // Restricts cards to this organization's asset book, in addition to the organization
            // filter.
            finCardFilters.add(new QFilter("assetbook", "=", assetBookId));
            // The currency set is complete before this loop starts. So either every book passes
            // the check or the first iteration throws.
            try {
                // 根据组织 + 期间 获取卡片财务表的数据
                if (currencyPks.size() == 1) {
                    // 查询卡片 Dataset
                    DataSet faCardFinDataSet = getDataSet(finCardFilters, otherRealFields, periodPk, firstYearPeriod);
                    // 添加币别关联字段，多组织的时候会用到，币别字段已经在上面公共field中了
                    faCardFinDataSet = faCardFinDataSet.addField(String.valueOf(currencyPk), "currency");
                    // The builder is created from the first book's row layout. Later books must
                    // give the same columns, since their rows are appended into it.
                    RowMeta rowMeta = faCardFinDataSet.getRowMeta();
                    if (dataSetBuilder == null) {
                        dataSetBuilder = algo.createDataSetBuilder(rowMeta);
                    }
                    // Each value is converted to its column's declared data type before it is
                    // appended.
                    for (Row row : faCardFinDataSet) {
                        int size = row.size();
                        RowX result = new RowX(size);
                        for (int i = 0; i < size; i++) {
                            result.set(i, rowMeta.getDataType(i).convertValue(row.get(i)));
                        }
                        dataSetBuilder.append(result.values());
                    }
                } else {
                    // This exception is also caught by the handler below and rethrown with its
                    // message inside the general failure text.
                    throw new KDBizException(ResManager.loadKDString("查询的组织币别不一致", "FaCardListTreeQuery_0", "fi-fa-report"));
                }
            } catch (Exception e) {
                logger.error(e);
                // Any failure, including the currency mismatch, is logged and reported as one
                // business exception that carries the original message.
                throw new KDBizException(String.format(ResManager.loadKDString("资产清单虚体查询失败，异常信息如下“%s”。", "FaCardListTreeQuery_1", "fi-fa-report"), e.getMessage()));
            }
        }
        // The builder stays null only when no asset book matched. The empty DataSet returned then
        // has no columns at all.
        if (dataSetBuilder == null) {
            // 说明没有查询出数据
            return getEmptyDataSet();
        }
        // 构建真实的 DataSet
        DataSet allDataSet = dataSetBuilder.build();

        // Only the organization-to-book map is passed on; the per-organization periods are not
        // needed after the card query.
        return getSumData(allDataSet, otherRealFields, orgTreeList, assetBookOrg2AssetBookMap);
    }

    /**
     * 通过原始金额等金额字段进行汇总，产生的结果也要组织成树结构
     *
     * @param allDataSet
     * @param otherRealFields
     * @param orgTreeList
     * @param assetBookOrg2AssetBookMap
     * @return
     */
    private DataSet getSumData(DataSet allDataSet, Set<String> otherRealFields, List<TreeNode> orgTreeList, Map<Long, DynamicObject> assetBookOrg2AssetBookMap) {
        // After grouping, each row array is assetbook at index 0, currency at index 1 and the nine
        // sums at indices 2 to 10. graduallySummaryAmount and setOtherAttr depend on this layout.
        String[] groupFields = new String[] {"assetbook", "currency"};
        DataSet result = allDataSet.groupBy(groupFields).sum("originalval").sum("incometax").sum("accumdepre").sum("preresidualval").sum("networth")
                .sum("decval").sum("netamount").sum("monthdepre").sum("addupyeardepre").finish();
        // Each grouped row is offered to every root tree, because the selected organizations'
        // trees are searched independently.
        for (Row row : result.copy()) {
            for (TreeNode orgRootTreeNode : orgTreeList) {
                setTreeNodeData(row, orgRootTreeNode);
            }
        }
        // 数据填充完毕，我们需要再次遍历树数据，将各个节点中的字段数据逐层关联汇总
        for (TreeNode treeNode : orgTreeList) {
            // Roll-up must happen before setOtherAttr, because it relies on the amounts starting
            // at index 2.
            graduallySummaryAmount(treeNode);
        }
        for (TreeNode treeNode : orgTreeList) {
            // After this step each node with data holds 15 values in the order of the row meta
            // below: the nine amounts shifted to indices 5 to 13, and the book's current period
            // last.
            setOtherAttr(treeNode, assetBookOrg2AssetBookMap);
        }
        // 最后我们要返回树数据的dataset，所以要对组织好的树数据，any match 到 dataset上
        RowMeta rowMeta = new RowMeta(new Field[] {
                new Field("rowid", DataType.LongType), new Field("pid", DataType.LongType),
                new Field("isgroupnode", DataType.BooleanType), new Field("assetbook", DataType.StringType), new Field("currency", DataType.LongType),
                new Field("originalval", DataType.BigDecimalType), new Field("incometax", DataType.BigDecimalType), new Field("accumdepre", DataType.BigDecimalType),
                new Field("preresidualval", DataType.BigDecimalType), new Field("networth", DataType.BigDecimalType),
                new Field("decval", DataType.BigDecimalType), new Field("netamount", DataType.BigDecimalType), new Field("monthdepre", DataType.BigDecimalType),
                new Field("addupyeardepre", DataType.BigDecimalType), new Field("assetbookcurperiod", DataType.LongType)});
        // The "assetbook" column is declared as a string, while setOtherAttr stores the node's
        // numeric id there.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        List<TreeNode> treeNodeList = new ArrayList<>();
        // 去除树中的空数据后，将树结构打平
        for (TreeNode treeNode : orgTreeList) {
            // Flattening is depth-first with each parent before its children, so the output lists
            // a group row ahead of its members.
            filterNullData(treeNodeList, treeNode);
        }
        for (TreeNode treeNode : treeNodeList) {
            Object data = treeNode.getData();
            dataSetBuilder.append((Object[]) data);
        }
        DataSet build = dataSetBuilder.build();
        // 更新其他不会计算的字段
        List<String> addFieldList = getRptListField(otherRealFields);
        addFieldList.remove("assetbook");
        addFieldList.remove("currency");

        addFieldList.remove("originalval");
        addFieldList.remove("incometax");
        addFieldList.remove("accumdepre");
        addFieldList.remove("preresidualval");
        addFieldList.remove("networth");
        addFieldList.remove("decval");
        addFieldList.remove("netamount");
        addFieldList.remove("monthdepre");
        addFieldList.remove("addupyeardepre");

        addFieldList.remove("assetbookcurperiod");
        build = build.addNullField(addFieldList.toArray(new String[0]));
        // The final select keeps the report fields plus the tree columns rowid, pid and
        // isgroupnode, the book's current period and both depreciation columns.
        List<String> rptListField = getRptListField(otherRealFields);
        rptListField.add("rowid");
        rptListField.add("pid");
        rptListField.add("isgroupnode");
        rptListField.add("assetbookcurperiod");
        rptListField.add("monthdepre");
        rptListField.add("addupyeardepre");
        build = build.select(rptListField.toArray(new String[0]));
        return build;
    }

    /**
     * 逐级汇总金额
     *
     * @param treeNode
     */
    private Object[] graduallySummaryAmount(TreeNode treeNode) {
        // Returns the node's array after roll-up, or null when neither the node nor any descendant
        // got a grouped row.
        List<TreeNode> children = treeNode.getChildren();
        if (children == null || children.size() == 0) {
            // 子节点，直接返回
            Object data = treeNode.getData();
            if (Objects.isNull(data)) {
                return null;
            }
            return (Object[]) data;
        } else {
            // When the node has its own grouped row, that array is changed in place by the
            // additions below.
            Object[] fatherData = (Object[]) treeNode.getData();
            for (TreeNode child : children) {
                Object[] childData = graduallySummaryAmount(child);
                if (Objects.isNull(childData)) {
                    continue;
                }
                // 当父节点数据为 null 时，直接将当前子节点数据set进来
                if (Objects.isNull(fatherData)) {
                    // A new array is made, so the child's array is left unchanged. Index 0 takes
                    // the parent's id, and the currency and amounts are copied from the child.
                    Object[] data = new Object[childData.length];
                    // 手动设置 orgId
                    data[0] = treeNode.getId();
                    System.arraycopy(childData, 1, data, 1, childData.length - 1);
                    fatherData = data;
                } else {
                    // 从 2 开始，是因为要剔除 orgId 和 唯一标识行
                    for (int i = 2; i < fatherData.length; i++) {
                        BigDecimal fatherAmt = (BigDecimal) ObjectConverter.convert(fatherData[i], BigDecimal.class, false);
                        BigDecimal childAmt = (BigDecimal) ObjectConverter.convert(childData[i], BigDecimal.class, false);
                        // 不做 null 的判断，是因为这里即使有null，我们生成的单据的 sum 也都是保证有默认值的
                        fatherData[i] = fatherAmt.add(childAmt);
                    }
                }
            }
            // The summed or copied array is stored on the node even if it had none before.
            // setOtherAttr and filterNullData then treat the node as having data.
            treeNode.setData(fatherData);
            if (Objects.isNull(fatherData)) {
                return null;
            }
            return fatherData;
        }
    }

    /**
     * 去除树中的空数据，并且将树中的所有可以对应卡片的节点打平，便于构建DataSet
     *
     * @param treeNodeList 树打平后的结果
     * @param treeNode     当前过滤的树节点
     */
    private void filterNullData(List<TreeNode> treeNodeList, TreeNode treeNode) {
        // Children are visited even when this node has no data, so a descendant with data is still
        // collected.
        List<TreeNode> children = treeNode.getChildren();
        Object data = treeNode.getData();
        if (Objects.nonNull(data)) {
            treeNodeList.add(treeNode);
        }
        if (children == null || children.size() == 0) {
            return;
        } else {
            for (TreeNode child : children) {
                filterNullData(treeNodeList, child);
            }
        }
    }

    /**
     * 给每个节点的DataSet的行，设置其他每行的属性
     * 1. 主键，即行id
     * 2. 父节点id
     * 3. 是否是汇总行
     * ......
     *
     * @param treeNode
     * @param assetBookOrg2AssetBookMap
     */
    private void setOtherAttr(TreeNode treeNode, Map<Long, DynamicObject> assetBookOrg2AssetBookMap) {
        // Leaf and group nodes are rebuilt the same way. They differ only in the isgroupnode flag,
        // which is decided by having children, not by having data.
        List<TreeNode> children = treeNode.getChildren();
        Object data = treeNode.getData();
        if (children == null || children.size() == 0) {
            // A leaf without a grouped row is left without data and is dropped later by
            // filterNullData.
            if (Objects.isNull(data)) {
                return;
            }

            // Root nodes never got a parent id, so the missing value becomes pid 0.
            String pId = treeNode.getParentid();
            long pIdLong = 0L;
            if (StringUtils.isNotEmpty(pId)) {
                pIdLong = Long.parseLong(pId);
            }
            String rowId = treeNode.getId();
            long rowIdLong = 0L;
            if (StringUtils.isNotEmpty(rowId)) {
                rowIdLong = Long.parseLong(rowId);
            }
            Object[] objects = (Object[]) data;
            int len = objects.length;
            // Four slots are added: rowid, pid and isgroupnode are new, and indices 0 and 1 are
            // rewritten. With 11 input values this gives 15, matching the output row meta.
            Object[] newValues = new Object[len + 4];
            // 唯一标识行 和 行id，这里因为是树，并且是虚体，所以他们的值是相同的，只需要取最开始的数据即可
            newValues[0] = rowIdLong;
            // 父节点id
            newValues[1] = pIdLong;
            // 汇总标识
            newValues[2] = false;

            // 唯一标识行
            newValues[3] = rowIdLong;
            // 组织币别id
            newValues[4] = getAssetBookBaseCurrency(assetBookOrg2AssetBookMap, rowIdLong);
            // 前面我们设置了值，所以我们要从 index = 5 的位置开始赋值
            System.arraycopy(objects, 2, newValues, 5, len - 2);
            // The last slot holds the current period of this organization's asset book, looked up
            // by the node id.
            long assetBookCurPeriodId = getAssetBookCurPeriodId(assetBookOrg2AssetBookMap, rowIdLong);
            newValues[newValues.length - 1] = assetBookCurPeriodId;

            treeNode.setData(newValues);
        } else {
            // Returning here without visiting the children is fine. A node is left without data
            // after roll-up only when none of its descendants had any.
            if (Objects.isNull(data)) {
                return;
            }
            String pId = treeNode.getParentid();
            long pIdLong = 0L;
            if (StringUtils.isNotEmpty(pId)) {
                pIdLong = Long.parseLong(pId);
            }
            String rowId = treeNode.getId();
            long rowIdLong = 0L;
            if (StringUtils.isNotEmpty(rowId)) {
                rowIdLong = Long.parseLong(rowId);
            }
            Object[] objects = (Object[]) data;
            int len = objects.length;
            Object[] newValues = new Object[len + 4];
            // 唯一标识行 和 行id，这里因为是树，并且是虚体，所以他们的值是相同的，只需要取最开始的数据即可
            newValues[0] = rowIdLong;
            // 父节点id
            newValues[1] = pIdLong;
            // 汇总标识
            newValues[2] = true;

            // 唯一标识行
            newValues[3] = rowIdLong;
            // 组织币别id
            newValues[4] = getAssetBookBaseCurrency(assetBookOrg2AssetBookMap, rowIdLong);
            // 前面我们设置了值，所以我们要从 index = 5 的位置开始赋值
            System.arraycopy(objects, 2, newValues, 5, len - 2);
            long assetBookCurPeriodId = getAssetBookCurPeriodId(assetBookOrg2AssetBookMap, rowIdLong);
            newValues[newValues.length - 1] = assetBookCurPeriodId;

            treeNode.setData(newValues);
            // Children are rewritten after the parent, each reading its own rolled-up array.
            for (TreeNode child : children) {
                setOtherAttr(child, assetBookOrg2AssetBookMap);
            }
        }
    }

    /**
     * Returns 0 when the node's organization has no asset book in the map, for example an
     * intermediate organization that only totals its children.
     */
    private long getAssetBookBaseCurrency(Map<Long, DynamicObject> assetBookOrg2AssetBookMap, Long orgId) {
        if (Objects.isNull(orgId) || assetBookOrg2AssetBookMap == null || assetBookOrg2AssetBookMap.size() == 0) {
            return 0L;
        } else {
            DynamicObject dynamicObject = assetBookOrg2AssetBookMap.get(orgId);
            if (Objects.isNull(dynamicObject)) {
                return 0L;
            }
            return (Long) dynamicObject.getDynamicObject("basecurrency").getPkValue();
        }
    }

    /**
     * 通过前面查询出的Dataset，去匹配当前树的各个节点的组织id，看是否有数据，
     * 如果匹配到数据就放到当前树节点的data属性上
     *
     * @param row
     * @param treeNode
     */
    private void setTreeNodeData(Row row, TreeNode treeNode) {
        // The node id is an organization id. It is compared as a string with the row's "assetbook"
        // value.
        String id = treeNode.getId();
        List<TreeNode> children = treeNode.getChildren();
        // When a node matches, its subtree is not searched further for the same row.
        if (id.equals(row.getString("assetbook"))) {
            // 根据id，还是能match上的，就把当前的 Row 对象赋值给树的节点 TreeNode 对象的 data 属性
            treeNode.setData(RowUtil.toArray(row));
        } else {
            // 到达子节点，就不再查找了
            if (children == null || children.size() == 0) {
                return;
            }
            for (TreeNode child : children) {
                setTreeNodeData(row, child);
            }
        }
    }

    /**
     * Builds one book's card rows. The selected period, not the book's final query period, decides
     * which rows keep their monthly depreciation.
     */
    private DataSet getDataSet(List<QFilter> finCardFilters, Set<String> otherRealFields, Object periodPk, DynamicObject firstYearPeriod) {
        // The filters already limit the rows to one organization, one asset book, one depreciation
        // use and the conditions from getFinCardFilters.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", getCurSelectedFields(otherRealFields),
                finCardFilters.toArray(new QFilter[0]), null);
        List<String> rptListField = getRptListField(otherRealFields);
        // Monthly depreciation is kept only for rows in the selected period. For example, with
        // selected period 105 and rows at bizperiod 103, monthdepre becomes 0.
        rptListField.add("case when bizperiod = " + periodPk + " then monthdepre else 0 end as monthdepre");
        if (firstYearPeriod != null) {
            // Year-to-date depreciation is zeroed for rows from before the first period of the
            // selected period's year. A bizperiod of 0 keeps its value.
            rptListField.add("case when bizperiod != 0 and bizperiod < " + firstYearPeriod.getLong("id") + " then 0 else addupyeardepre end as " +
                    "addupyeardepre");
        } else {
            rptListField.add("addupyeardepre");
        }

        dataSet = dataSet.select(rptListField.toArray(new String[0]));
        // At most 100000 rows are taken per asset book, then sorted by asset book, asset category
        // descending and number.
        return dataSet.top(100000).orderBy(new String[]{"assetbook ", "assetcat desc", "number"});
    }
}
