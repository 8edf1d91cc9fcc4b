/*
 * Save operation for asset role settings, which adds two validators. The first rejects a record
 * when another enabled record exists for the same org and role. It also rejects detail rows in
 * storekeeperentry that repeat a combination of the dimensions named in the record's
 * comma-separated dimension field. The second runs for orgs with function "10" and no department
 * sharing, and checks that each department in manager_entry is one of the org's available
 * departments. For the duplicate check, initEntryDimList turns each row into tagged value strings,
 * and check compares each row, through containRelation, with every earlier accepted row.
 */
package kd.fi.fa.opplugin.storekeeper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

/**
 * 库管员维护
 * 保存插件
 *
 */
public class FaStoreKeeperSaveOp extends AbstractOperationServicePlugIn {

    /**
     * check treats any status other than STATUS_UNCONTAIN as a conflict; containRelation returns
     * only STATUS_CONTAIN or STATUS_UNCONTAIN.
     */
    private static final int STATUS_EQUAL = 0;
    private static final int STATUS_CONTAIN = 1;
    private static final int STATUS_BECONTAINED = 2;
    private static final int STATUS_UNCONTAIN = -1;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("manager_entry");
        e.getFieldKeys().add("manager_entry.manage_headusedept");
        e.getFieldKeys().add("manager_entry.manage_mgtdept");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //同一个组织下同一角色是否已有启用的设置，以及明细维度组合是否重复
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject storeKeeperObj = dataEntity.getDataEntity();
                    // Runs one query per saved record against stored enabled records with the same
                    // org and role.
                    QFilter qFilter = new QFilter("enable", "=", "1");
                    qFilter.and("org", "=", storeKeeperObj.getDynamicObject("org").getLong("id"));
                    // 此处不加不等于当前记录，会把自己校验进去
                    qFilter.and("id", "!=", storeKeeperObj.getLong("id"));
                    qFilter.and("role", "=", storeKeeperObj.getString("role"));
                    QFilter[] qFilters = qFilter.toArray();
                    // Only existence matters: any record found is a conflict, and the
                    // duplicate-row check still runs afterwards.
                    DynamicObject existKeeper = QueryServiceHelper.queryOne("fa_storekeeper", "id", qFilters);
                    if (existKeeper != null) {
                        String number = storeKeeperObj.getDynamicObject("org").getString("name");
                        //资产组织“%s”已存在对应的资产角色设置，请直接修改。
                        String errMsg = String.format(ResManager.loadKDString("资产组织“%s”已存在对应的资产角色设置，请直接修改。", "FaStoreKeeperSaveOp_0", "fi-fa-opplugin", new Object[0]), number);
                        addErrorMessage(dataEntity, errMsg);
                    }


                    // 把明细中的字段放在List中，用于比较
                    DynamicObjectCollection entry = storeKeeperObj.getDynamicObjectCollection("storekeeperentry");
                    String dimensionValue = storeKeeperObj.getString("dimension");
                    // With no dimensions configured, the row-combination check is skipped for this
                    // record; the org and role check above has already run.
                    if (StringUtils.isEmpty(dimensionValue)) {
                        continue;
                    }
                    // Position 0 of this list is never compared, because initEntryDimList starts
                    // at 1 and the count passed to check is size minus 1. For example, "a,b,c"
                    // compares b and c with a dimension count of 2.
                    List<String> dimensionList = Arrays.asList(dimensionValue.split(","));
                    // 把明细中所有维度的数据放在一个List中，这个List用于和处理后的List进行比较
                    List<List<String>> entryDimList = new ArrayList<>(entry.size());
                    initEntryDimList(entryDimList, entry, dimensionList);
                    List<List<String>> checkedList = new ArrayList<>();
                    // Maps the 1-based position of an accepted row in checkedList to its 1-based
                    // row number. After check accepts a row, checkedList.size() is that row's
                    // position.
                    Map<Integer, Integer> indexMap = new HashMap<>();
                    // Serves as an out-parameter: check stores in it the 1-based position of the
                    // accepted row it conflicts with.
                    AtomicInteger errorIndex = new AtomicInteger(0);
                    // 在for循环中第一个元素应该和之前产生的所有新的List中的元素相比较
                    for (int i = 0; i < entryDimList.size(); i++) {
                        List<String> currentRow = entryDimList.get(i);
                        // Rejected rows are not added to checkedList, so later rows are compared
                        // only with accepted ones. For example, if rows 1 and 3 are accepted and
                        // row 4 matches the second accepted row, errorIndex is 2, indexMap gives
                        // 3, and the message names rows 3 and 4.
                        if (check(checkedList, currentRow, errorIndex, dimensionList.size() - 1)) {
                            indexMap.put(checkedList.size(), i + 1);
                        } else {
                            //第%1$s行、第%2$s行存在重复的库房管理维度组合，请删除重复数据。
                            String errMsg = String.format(ResManager.loadKDString("第%1$s行、第%2$s行存在重复的库房管理维度组合，请删除重复数据。", "FaStoreKeeperSaveOp_1", "fi-fa-opplugin", new Object[0]), indexMap.get(errorIndex.get()), i+1);
                            addErrorMessage(dataEntity, errMsg);
                        }
                    }
                }
            }
        });
        // 验证管理分录中的部门是否为本资产组织可用部门
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject baseData = entity.getDataEntity();
                    // The org is read without a null check before its id is used.
                    DynamicObject assetUnit = baseData.getDynamicObject("org");
                    // 组织具备职能"10"且未开启部门共享时才校验部门
                    if (OrgUnitServiceHelper.checkOrgFunction(assetUnit.getLong("id"), "10") && !FaAssetUnitAndUseDeptUnits.checkDepartSharing(assetUnit)) {
                        // 查询组织可用部门
                        List<Long> canSelectList = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetUnit.getLong("id"));
                        // Turned into a set so each department lookup is constant time.
                        Set<Long> canSelectSet = new HashSet<>(canSelectList);
                        DynamicObjectCollection manageEntry = baseData.getDynamicObjectCollection("manager_entry");
                        // A 1-based row number in manager_entry, shared by the use-department and
                        // management-department messages of that row; each unavailable department
                        // adds its own error.
                        int entryRowIndex = 1;
                        for (DynamicObject row : manageEntry) {
                            DynamicObjectCollection headuseDept = row.getDynamicObjectCollection("manage_headusedept");
                            for (DynamicObject item : headuseDept) {
                                DynamicObject dynamicObject = item.getDynamicObject("fbasedataid");
                                // The cast requires department primary keys to be Long to match
                                // the Long set.
                                Long pkValue = (Long) dynamicObject.getPkValue();
                                if (!canSelectSet.contains(pkValue)) {
                                    String msg = String.format(ResManager.loadKDString("分录第%1$s行使用部门“%2$s”当前资产组织不可用，请重新选择部门。", "FaStoreKeeperSaveOp_2", "fi-fa-opplugin", new Object[0]), entryRowIndex, dynamicObject.getString("name"));
                                    addErrorMessage(entity, msg);
                                }
                            }
                            DynamicObjectCollection mgtDept = row.getDynamicObjectCollection("manage_mgtdept");
                            for (DynamicObject item : mgtDept) {
                                DynamicObject dynamicObject = item.getDynamicObject("fbasedataid");
                                Long pkValue = (Long) dynamicObject.getPkValue();
                                if (!canSelectSet.contains(pkValue)) {
                                    String msg = String.format(ResManager.loadKDString("分录第%1$s行管理部门“%2$s”当前资产组织不可用，请重新选择部门。", "FaStoreKeeperSaveOp_3", "fi-fa-opplugin", new Object[0]), entryRowIndex, dynamicObject.getString("name"));
                                    addErrorMessage(entity, msg);
                                }
                            }
                            entryRowIndex++;
                        }
                    }
                }
            }
        });
    }

    /**
     * 初始化明细维度List
     */
    private void initEntryDimList(List<List<String>> entryDimList, DynamicObjectCollection entry, List<String> dimensionList) {
        //每个维度值以维度序号为前缀，便于按维度比较
        for (DynamicObject entryItem : entry) {
            // Each row becomes a list of strings in the form "index_value", where index is the
            // dimension's position in the dimension list. This lets values of different dimensions
            // be told apart.
            List<String> dimList = new ArrayList<>(5);

            // Starts at 1, so the first listed dimension adds nothing to any row.
            for (int i = 1; i < dimensionList.size(); i++) {
                String dimension = dimensionList.get(i);
                // A base data field adds its id only when it is set, a multi base data field adds
                // one entry per selected item, and any other field adds its value's string form.
                // For example, a base data id 55 at position 2 gives "2_55".
                if (isBasedata(dimension)) {
                    DynamicObject dimensionDynamicObj = entryItem.getDynamicObject(dimension);
                    if (dimensionDynamicObj != null) {
                        dimList.add(i + "_" + dimensionDynamicObj.getString("id"));
                    }
                } else if (isMulBasedata(dimension)) {
                    DynamicObjectCollection dimensionCollection = entryItem.getDynamicObjectCollection(dimension);
                    for (DynamicObject dimensionItem : dimensionCollection) {
                        dimList.add(i + "_" + dimensionItem.getDynamicObject("fbasedataid").getString("id"));
                    }

                } else {
                    dimList.add(i + "_" + entryItem.get(dimension).toString());
                }
            }
            entryDimList.add(dimList);
        }
    }

    /**
     * 判断当前组合与全部已校验的组合的关系，如果都不存在包含关系，就可以保存，只要出现一个包含关系，就不可以保存。
     * 不可保存时，errorIndex记录冲突的已校验组合序号（从1开始）。
     */
    private boolean check(List<List<String>> checkedList, List<String> currentRow, AtomicInteger errorIndex, int dimensionCount) {

        // The first row is always accepted.
        if (checkedList.isEmpty()) {
            checkedList.add(currentRow);
            return true;
        }

        for (int i = 0; i < checkedList.size(); i++) {
            List<String> currentCheckItem = checkedList.get(i);
            int containStatus = containRelation(currentCheckItem, currentRow, dimensionCount);
            if (containStatus != STATUS_UNCONTAIN) {
                errorIndex.set(i + 1);
                return false;
            }
        }
        checkedList.add(currentRow);
        return true;
    }

    /**
     * 判断两个List之间的包含关系
     *
     * @return 如果每个维度在pk1与pk2中都有相同的值返回1，否则返回-1
     */
    private int containRelation(List<String> pk1, List<String> pk2, int dimesnionCount) {
        // Slot k-1 becomes 1 when some value of dimension k in pk2 also appears in pk1. The rows
        // conflict only if every compared dimension shares at least one value. For example, pk1
        // ["1_7","2_8","2_9"] and pk2 ["1_7","2_9"] conflict. If pk2 has nothing for dimension 2,
        // its slot stays 0 and the rows do not conflict.
        int[] result = new int[dimesnionCount];

        for (String str : pk2) {
            if (pk1.contains(str)) {
                //第一位是维度序号
                result[Integer.parseInt(str.substring(0, 1)) - 1] = 1;
            }
        }
        int containCount = 0;
        for (int i = 0; i < dimesnionCount; i++) {
            containCount += result[i];
        }

        if (containCount < dimesnionCount) {
            return STATUS_UNCONTAIN;
        }
        return STATUS_CONTAIN;
    }

    /**
     * 判断字段是不是多基础资料
     */
    public static Boolean isMulBasedata(String propertyName) {
        boolean result = true;
        MainEntityType storeKeeperEntityType = EntityMetadataCache.getDataEntityType("fa_storekeeper");
        //获取分录类型
        IDataEntityType entryType = ((EntryProp) storeKeeperEntityType.getProperty("storekeeperentry")).getItemType();
        //根据属性名获取属性
        DataEntityPropertyCollection propertys = entryType.getProperties();
        IDataEntityProperty property = propertys.get(propertyName);
        //属性如果是多基础资料类型就返回true
        result = property instanceof MulBasedataProp;
        return result;
    }

    /**
     * 判断字段是不是基础资料
     */
    public static Boolean isBasedata(String propertyName) {
        boolean result = true;
        MainEntityType storeKeeperEntityType = EntityMetadataCache.getDataEntityType("fa_storekeeper");
        //获取分录类型
        IDataEntityType entryType = ((EntryProp) storeKeeperEntityType.getProperty("storekeeperentry")).getItemType();
        //根据属性名获取属性
        DataEntityPropertyCollection propertys = entryType.getProperties();
        IDataEntityProperty property = propertys.get(propertyName);
        //属性如果是基础资料类型就返回true
        result = property instanceof BasedataProp;
        return result;
    }
}
