/*
 * On save of an asset category, gathers two kinds of error per entity into one message. The first
 * is a number already used by another category available to the creating organization. The second
 * is a parent category flagged as a leaf that physical cards (fa_card_real) already use. The
 * messages are concatenated and added once per entity, so one save can report both problems.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @description 资产类别保存校验规则
 */
public class FaCategorySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // The StringBuilder starts with capacity 4 and grows as messages are appended.
            StringBuilder error = new StringBuilder(4);

            DynamicObject dynamicObject = dataEntity.getDataEntity();

            boolean isNumberUnique = isNumberUnique(dynamicObject);
            if (!isNumberUnique) {
                error.append(ResManager.loadKDString("编码已存在。", "FaCategorySaveValidator_0", "fi-fa-opplugin", new Object[0]));
            }

            // 校验当前新增节点的上级类别是否被引用
            DynamicObject parentObject = dynamicObject.getDynamicObject("parent");
            // The check runs only when a parent is set and that parent is flagged isleaf.
            if (parentObject != null && parentObject.getBoolean("isleaf")) {
                String ctrlStrategy = parentObject.getString("ctrlstrategy");
                List<QFilter> filters = new ArrayList<>(10);
                filters.add(new QFilter("assetcat", "=", parentObject.getPkValue()));
                // With control strategy "5", every physical card of the parent category counts,
                // whatever its asset unit.
                if (!("5".equals(ctrlStrategy))) {
                    // 控制策略不为5时，只校验相同创建组织下的实物卡片
                    long createOrgId = dynamicObject.getLong("createorg_id");
                    filters.add(new QFilter("assetunit", "=", createOrgId));
                }
                DynamicObjectCollection dyns = QueryServiceHelper.query("fa_card_real",
                        "id,number", filters.toArray(new QFilter[0]));
                // One message is appended per matching card, so three cards give three sentences
                // in the error.
                for (DynamicObject dyn : dyns) {
                    error.append(String.format(ResManager.loadKDString("资产类别: %1s 的上级正在被引用，所以当前基础资料无法新增。实物卡片: %2s。", "FaCategorySaveValidator_3", "fi-fa-opplugin", new Object[0]), dynamicObject.get("number"), dyn.getString("number")));
                }
            }

            // An entity with an empty builder passed both checks and gets no message.
            if (error.length() > 0) {
                this.addErrorMessage(dataEntity, error.toString());
            }
        }
    }

    /**
     * 判断当前类别编码在创建组织可用的资产类别中是否唯一
     */
    private boolean isNumberUnique(DynamicObject dynamicObject) {

        long createOrgId = dynamicObject.getLong("createorg_id");
        List<QFilter> filters = new ArrayList<>(4);
        // Limits the search to categories the creating organization can use under base-data
        // control.
        filters.add(BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", createOrgId));
        // For a record loaded from the database, its own id is excluded, so saving it again with
        // the same number is not flagged as a duplicate.
        if (dynamicObject.getDataEntityState().getFromDatabase()) {
            filters.add(new QFilter("id", "!=", dynamicObject.getLong("id")));
        }
        DynamicObjectCollection assetCatList = QueryServiceHelper.query("fa_assetcategory",
                "number", filters.toArray(new QFilter[0]));
        Set<String> numberSet = assetCatList.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
        String number = dynamicObject.getString("number");
        // Exact string match: a number that differs only in case counts as unique.
        return !numberSet.contains(number);
    }
}
