/*
 * Validates depreciation split setups on save. Most problems are reported as per-bill errors, but
 * a duplicate dimension source throws a KDBizException, and so does a row with no values when
 * empty values are allowed. The checks run in order: the bill's createorg and depreuse book must
 * have status C, bills loaded from the database must still be stored with status A, and then the
 * empty-value parameter is read for each org. Last, each bill's dimension types are checked and,
 * except for new bills or a multi-bill submit, each allocation row is checked and the percents
 * must total 100.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧分摊设置保存校验类
 */
public class DepreSplitSetUpSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 账簿是否已启用
        Set<Long> orgIds = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(Objects::nonNull)
                .map(v -> v.getLong(Fa.id("createorg")))
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter(Fa.id("org"), "in", orgIds)
                .and("status", "=", "C");
        Set<String> enableBooks = QueryServiceHelper
                .query("fa_assetbook", Fa.comma("org", "depreuse"), qFilter.toArray())
                .stream().map(v -> v.getLong("org") + "_" + v.getLong("depreuse"))
                .collect(Collectors.toSet());
        Set<Long> updateIds = new HashSet<>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject setup = dataEntity.getDataEntity();
            // Only bills loaded from the database are collected, so new bills skip the
            // stored-status check below.
            if (setup.getDataEntityState().getFromDatabase()) {
                updateIds.add(setup.getLong("id"));
            }
            long orgId = setup.getLong(Fa.id("createorg"));
            long depreUseId = setup.getLong(Fa.id("depreuse"));
            // The error is added, but the bill is still checked by all the later steps.
            if (!enableBooks.contains(orgId + "_" + depreUseId)) {
                this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("\u8d44\u4ea7\u8d26\u7c3f\u521d\u59cb\u5316\u672a\u7ed3\u675f\uff0c\u4e0d\u5141\u8bb8\u5bf9\u8d44\u4ea7\u4e1a\u52a1\u8fdb\u884c\u5904\u7406\u3002", "DepreSplitSetUpSaveValidator_8", "fi-fa-opplugin", new Object[0]));
            }
        }

        // 判断能编辑的状态是否为暂存
        if (updateIds.size() > 0) {
            DynamicObjectCollection dbDatas = QueryServiceHelper.query("fa_depresplitsetup", "id,status", new QFilter[]{new QFilter("id", "in", updateIds)});
            // The query is by unique ids, so toMap cannot meet a duplicate key; a bill that has no
            // stored row gets no status error.
            Map<Long, DynamicObject> dbDataMap = dbDatas.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject setup = dataEntity.getDataEntity();
                if (setup.getDataEntityState().getFromDatabase()) {
                    Long id = setup.getLong("id");
                    DynamicObject oldData = dbDataMap.get(id);
                    if (oldData != null) {
                        String status = oldData.getString("status");
                        if (!"A".equals(status)) {
                            this.addErrorMessage(dataEntity, ResManager
                                    .loadKDString("\u6682\u5b58\u72b6\u6001\u4e0b\u7684\u5355\u636e\u624d\u5141\u8bb8\u4fee\u6539\u3002", "DepreSplitSetUpSaveValidator_0", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }

        // 按组织读取系统参数：是否允许分摊维度值为空，默认不允许
        Map<Long, Boolean> orgEnableDepreSetupNullMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject setup = dataEntity.getDataEntity();
            Long orgId = setup.getLong(Fa.id("org"));
            // Each org's parameter is read once, with false passed as the default.
            if (!orgEnableDepreSetupNullMap.containsKey(orgId)) {
                boolean enableDepreSetupNull = SystemParamHelper.getBooleanParam("enable_depresetup_null", orgId, false);
                orgEnableDepreSetupNullMap.put(orgId, enableDepreSetupNull);
            }
        }
        Map<Long, List<DynamicObject>> orgDepreSetupsMap4EnableNull = new HashMap<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject setup = dataEntity.getDataEntity();
            Long orgId = setup.getLong(Fa.id("org"));
            boolean enableDepreSetupNull = orgEnableDepreSetupNullMap.get(orgId);
            // Only the setups of orgs with the parameter on are grouped, so checkRowAllDimIsEmpty
            // enforces the at-least-one-value rule exactly where the per-row empty checks below
            // are switched off.
            if (enableDepreSetupNull) {
                List<DynamicObject> enableNullDepreSetups = orgDepreSetupsMap4EnableNull.get(orgId);
                if (enableNullDepreSetups == null) {
                    enableNullDepreSetups = new ArrayList<>();
                    orgDepreSetupsMap4EnableNull.put(orgId, enableNullDepreSetups);
                }
                enableNullDepreSetups.add(setup);
            }
        }
        // This can throw, which ends validation for every bill in the batch before any percent
        // check runs.
        this.checkRowAllDimIsEmpty(orgDepreSetupsMap4EnableNull);
        // Percents are compared with compareTo, so a total of 100.00 passes; rows of 60 and 40
        // pass, while rows of 60 and 30 give a sum error.
        BigDecimal handred = new BigDecimal("100");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject setup = dataEntity.getDataEntity();
            Long orgId = setup.getLong(Fa.id("org"));
            boolean enableDepreSetupNull = orgEnableDepreSetupNullMap.get(orgId);
            // 校验核算维度是否存在相同的值来源
            DynamicObjectCollection asstypes = setup.getDynamicObjectCollection("asstypes");
            // This runs for every bill, new or not, and throws on the first bill with a duplicate
            // source, so the error is not attached to one bill.
            this.checkAssTypes(asstypes);
            // 保存时是否为批量编辑保存
            // 非新增时，本身有分记录才获取核算维度赋值
            if (setup.getLong("id") != 0L && !(this.dataEntities.length > 1 && "submit".equals(this.getOperateType()))) {
                if (this.dataEntities.length == 1) {
                    // 分摊设置编辑保存时，会出现部分核算维度字段被标记不需要加载
                    EntryProp assEntryProp = (EntryProp) setup.getDynamicObjectType().getProperty("assentry");
                    SubEntryProp assSubEntryProp = (SubEntryProp) assEntryProp.getDynamicCollectionItemPropertyType().getProperty("asssubentry");
                    DynamicProperty assidProp = assSubEntryProp.getDynamicCollectionItemPropertyType().getProperty("assid");
                    // When assid is not part of the loaded sub-entry type, the bill is reloaded in
                    // full; the reloaded object is checked, but messages still go to the original
                    // dataEntity.
                    if (assidProp == null) {
                        // 单条编辑保存时，如果没有获取到assid属性，则使用单据id，单条加载分摊设置对象，让其获取所有分录字段
                        setup = BusinessDataServiceHelper.loadSingle(setup.getPkValue(), this.getEntityKey());
                    }
                }

                DynamicObjectCollection assEntries = setup.getDynamicObjectCollection("assentry");
                BigDecimal total = BigDecimal.ZERO;

                Set<String> assTotalKeySet = new HashSet<>();

                // 资产使用部门和资产单位校验使用

                DynamicObject org = setup.getDynamicObject("createorg");
                DynamicObject realCard = setup.getDynamicObject("realcard");
                // The asset unit comes from the bill's card and is passed, together with the
                // create org, to each admin-org department check.
                DynamicObject assetUnit = realCard.getDynamicObject("assetunit");

                for (DynamicObject assentry : assEntries) {
                    if (assentry.getBigDecimal("percent").compareTo(BigDecimal.ZERO) <= 0) {
                        // 分摊比例必须大于0；
                        this.addMessage(dataEntity, ResManager.loadKDString("\u5206\u644a\u6bd4\u4f8b\u5fc5\u987b\u5927\u4e8e0", "DepreSplitSetUpSaveValidator_1", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                        // The break ends the row loop, so later rows go unchecked and total stays
                        // partial: rows of 100 then 0 leave total 100 and give no sum error, while
                        // rows of 0 then 100 leave total 0 and also add the sum error.
                        break;
                    }
                    total = total.add(assentry.getBigDecimal("percent"));
                    DynamicObjectCollection assSubEntries = assentry.getDynamicObjectCollection("asssubentry");
                    // The combination key joins the row's department property id with its assinfo
                    // text; it is built before the row's own checks, and the duplicate check below
                    // uses it.
                    String totalKey = "orgduty" + "|" + assentry.get("orgduty.id") + ";" + assentry.getString("assinfo");
                    // With the parameter off, a row with fewer sub-entries than the bill has
                    // dimension types is an error, and the break skips all remaining rows.
                    if (assSubEntries.size() < asstypes.size() && !enableDepreSetupNull) {
                        this.addMessage(dataEntity, ResManager.loadKDString("\u5206\u644a\u7ef4\u5ea6\u503c\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "DepreSplitSetUpSaveValidator_2", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                        break;
                    }

                    // 维度为行政组织时，校验使用部门是否在当前资产组织的可用范围之内
                    for (DynamicObject subEntry : assSubEntries) {
                        // Dimensions of type bos_org_duty may have a zero value; this break leaves
                        // only the sub-entry loop, so the row's remaining checks still run.
                        if (!"bos_org_duty".equalsIgnoreCase(subEntry.getString("asstype")) && subEntry.getLong("assid") == 0L && !enableDepreSetupNull) {
                            this.addMessage(dataEntity, ResManager.loadKDString("\u5206\u644a\u7ef4\u5ea6\u503c\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "DepreSplitSetUpSaveValidator_2", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                            break;
                        }

                        // Each admin-org value is checked against the asset unit even when it is
                        // zero and empty values are allowed, and the message is formatted with the
                        // card number.
                        if ("bos_adminorg".equalsIgnoreCase(subEntry.getString("asstype"))) {
                            Long useDept = subEntry.getLong("assid");
                            boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, useDept);
                            if (!checkResult) {
                                this.addErrorMessage(dataEntity, String.format(ResManager
                                        .loadKDString("\u8d44\u4ea7\uff1a%s\u4f7f\u7528\u90e8\u95e8\u4e0d\u5728\u5f53\u524d\u8d44\u4ea7\u7ec4\u7ec7\u7684\u53ef\u7528\u8303\u56f4\u4e4b\u5185", "DepreSplitSetUpSaveValidator_3", "fi-fa-opplugin", new Object[0]), realCard.get("number")));
                            }
                        }
                    }
                    // 部门属性必录
                    if (assentry.getDynamicObject("orgduty") == null) {
                        // There is no break here, so a missing department property is reported
                        // alongside any later row errors.
                        this.addMessage(dataEntity, ResManager.loadKDString("\u90e8\u95e8\u5c5e\u6027\u5fc5\u5f55\u3002", "DepreSplitSetUpSaveValidator_4", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                    }

                    // The first row with a key is kept, and each later row with the same key adds
                    // one more error.
                    if (assTotalKeySet.contains(totalKey)) {
                        // key重复不可保存
                        this.addMessage(dataEntity, ResManager.loadKDString("\u591a\u4e2a\u5206\u644a\u6bd4\u4f8b\u7684\u201c\u5206\u644a\u7ef4\u5ea6\u7ec4\u5408\u201d\u91cd\u590d\u3002", "DepreSplitSetUpSaveValidator_5", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                    } else {
                        assTotalKeySet.add(totalKey);
                    }
                }
                // This is checked after the loop even when the loop ended early, as traced above.
                if (total.compareTo(handred) != 0) {
                    this.addMessage(dataEntity, ResManager.loadKDString("\u5206\u644a\u6bd4\u4f8b\u4e4b\u548c\u4e0d\u7b49\u4e8e1\u3002", "DepreSplitSetUpSaveValidator_6", "fi-fa-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Builds a key from each dimension's value type and source: value type 1 adds the source
     * number, value type 2 adds the assistant type id, and other types use the value type alone.
     * Two type-1 dimensions with the same source collide once; for three dimensions A, B and C
     * sharing a key, the list becomes B, A, C, A, and one exception names them all.
     */
    private void checkAssTypes(DynamicObjectCollection asstypes) {
        List<String> errList = new ArrayList<>(5);
        Map<String, String> existsEntities = new HashMap<>(5);
        for (Object o : asstypes) {
            DynamicObject entityObject = (DynamicObject) ((DynamicObject) o).get("fbasedataid");
            String fbdtype = entityObject.getString("valuetype");
            String astName = entityObject.getString("name");
            String sourceNumber = "";
            if ("1".equals(fbdtype)) {
                sourceNumber = entityObject.getString("valuesource.number");
            } else if ("2".equals(fbdtype)) {
                // 辅助资料
                sourceNumber = entityObject.getString("assistanttype.id");
            }
            String mapKey = fbdtype + sourceNumber;
            if (existsEntities.containsKey(mapKey)) {
                errList.add(astName);
                String dumpName = existsEntities.get(mapKey);
                errList.add(dumpName);
            } else {
                existsEntities.put(mapKey, astName);
            }
        }

        if (errList.size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5b58\u5728\u76f8\u540c\u503c\u6765\u6e90\u7684\u6838\u7b97\u7ef4\u5ea6\u503c\u201c%s\u201d\u3002", "DepreSplitSetUpSaveValidator_7", "fi-fa-opplugin", new Object[0]), String.join(",", errList)));
        }

    }

    /**
     * Setups with no assentry rows are passed over. Otherwise the first row that has no
     * sub-entries, or whose sub-entries all have a null or zero assid, throws and stops the whole
     * validation; a row with values 0 and 5 passes, while 0 and 0 throws.
     */
    private void checkRowAllDimIsEmpty(Map<Long, List<DynamicObject>> orgDepreSetupsMap4EnableNull) {
        if (orgDepreSetupsMap4EnableNull == null || orgDepreSetupsMap4EnableNull.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, List<DynamicObject>> iteEntry : orgDepreSetupsMap4EnableNull.entrySet()) {
            List<DynamicObject> depreSetups = iteEntry.getValue();
            if (CollectionUtils.isEmpty(depreSetups)) {
                continue;
            }

            for (DynamicObject depreSetup : depreSetups) {
                DynamicObjectCollection assEntries = depreSetup.getDynamicObjectCollection("assentry");
                if (CollectionUtils.isEmpty(assEntries)) {
                    continue;
                }
                for (DynamicObject assentry : assEntries) {
                    DynamicObjectCollection assSubEntries = assentry.getDynamicObjectCollection("asssubentry");
                    if (CollectionUtils.isEmpty(assSubEntries)) {
                        throw new KDBizException(ResManager.loadKDString("\u6bcf\u884c\u81f3\u5c11\u5e94\u586b\u4e00\u4e2a\u7ef4\u5ea6\u503c\u3002", "DepreSplitSetUpAddNewSaveOp_6", "fi-fa-opplugin", new Object[0]));
                    }
                    boolean oneSubRowAllIsEmpty = true;
                    for (DynamicObject subEntry : assSubEntries) {
                        Long assId = subEntry.getLong("assid");
                        if (assId != null && assId != 0) {
                            oneSubRowAllIsEmpty = false;
                        }
                    }
                    if (oneSubRowAllIsEmpty) {
                        throw new KDBizException(ResManager.loadKDString("\u6bcf\u884c\u81f3\u5c11\u5e94\u586b\u4e00\u4e2a\u7ef4\u5ea6\u503c\u3002", "DepreSplitSetUpAddNewSaveOp_6", "fi-fa-opplugin", new Object[0]));
                    }
                }

            }

        }

    }

}
