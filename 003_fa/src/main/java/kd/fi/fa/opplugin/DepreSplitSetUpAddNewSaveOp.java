/*
 * Before the save transaction opens, this builds one depreciation split setup per real card from
 * the submitted bills, checks the setups, and saves them through the save service. It first reads
 * a per-organization parameter that allows empty dimension values. It then turns each bill entry
 * row into an allocation row, with one sub-row for each mapped dimension, and concatenates those
 * values into the assinfo and assinfoimport strings and a readable msg. Next come the checks:
 * duplicates against stored setups, no cards, empty dimensions per organization, repeated
 * dimension combinations within a card, and percentages that must total 100. Any failed check
 * throws KDBizException before the save call is reached.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 保存按钮事务开启前执行 将分摊维度合并成一个字符串存放和计算
 */
public class DepreSplitSetUpAddNewSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(DepreSplitSetUpAddNewSaveOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Setups keyed by real card id, so rows for the same card from several bills merge into
        // one setup; the first bill that mentions the card supplies its org, use and periods.
        Map<Long, DynamicObject> depreSplitSetUps = new HashMap<>();
        DynamicObject[] datas = e.getDataEntities();
        ORM orm = ORM.create();
        // 以org为单位，保存一个是否启用分摊维度值为空的值（key为orgid,value为是否值为null）
        Map<Long, Boolean> orgEnableDepreSetupNullMap = new HashMap<>(16);
        for (DynamicObject data : datas) {
            // 按组织聚合key是否启用分摊维度值为空
            Long orgId = data.getLong(Fa.id("org"));
            if (!orgEnableDepreSetupNullMap.containsKey(orgId)) {
                // Read at most once per organization, defaulting to false; the later loops look up
                // this cache instead of calling SystemParamHelper again.
                boolean enableDepreSetupNull = SystemParamHelper.getBooleanParam("enable_depresetup_null", orgId, false);
                orgEnableDepreSetupNullMap.put(orgId, enableDepreSetupNull);
            }
        }

        for (DynamicObject data : datas) {
            // 取相应的key是否启用分摊维度值为空
            Long orgId = data.getLong(Fa.id("org"));
            // Unboxing cannot hit a missing key here because the previous loop stored a value for
            // every org of these same bills.
            boolean enableDepreSetupNull = orgEnableDepreSetupNullMap.get(orgId);
            Map<String, String> assTypeNameMap = new HashMap<>();
            Map<String, String> assTypeNumberMap = new HashMap<>();
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection asstypes = data.getDynamicObjectCollection("asstype");
            // Type "1" dimensions are keyed by value source number; type "2" are keyed by
            // assistant type id. In the number map, type "2" gets a "[2]" prefix, so the plain-key
            // lookup when building assinfoimport misses and falls to the prefixed branch. Other
            // value types add nothing to either map.
            for (DynamicObject asstype : asstypes) {
                DynamicObject realAssType = (DynamicObject) asstype.get("fbasedataid");
                String fbdtype = realAssType.getString("valuetype");
                if ("1".equals(fbdtype)) {
                    assTypeNameMap.put(realAssType.getString("valuesource.number"), realAssType.getString("valuesource.name"));
                    assTypeNumberMap.put(realAssType.getString("valuesource.number"), realAssType.getString("number"));
                } else if ("2".equals(fbdtype)) {
                    assTypeNameMap.put(realAssType.getString("assistanttype.id"), realAssType.getString("assistanttype.name"));
                    assTypeNumberMap.put("[2]" + realAssType.getString("assistanttype.id"), realAssType.getString("number"));
                }
            }
            DynamicObjectCollection fielsMapEntries = data.getDynamicObjectCollection("fieldmapentry");
            // TreeMap sorts by entityid, so sub-rows, assinfo and assinfoimport are built in the
            // same key order whatever the order of fieldmapentry. The duplicate-combination check
            // relies on that ordering to compare assinfo strings.
            Map<String, String> fieldMap = new TreeMap<>();
            for (DynamicObject fieldMapEntry : fielsMapEntries) {
                fieldMap.put(fieldMapEntry.getString("entityid"), fieldMapEntry.getString("fieldkey"));
            }
            DynamicObject depreSplitSetUp = null;
            for (DynamicObject entry : entries) {
                DynamicObject realcard = entry.getDynamicObject("realcard");
                // Rows without a card are skipped silently; if no row has a card, the empty-map
                // check after the duplicate query throws.
                if (realcard == null) continue;
                Long realcardid = realcard.getLong("id");
                // A card already seen, in this bill or an earlier one, reuses its setup, so rows
                // only add allocation rows to it.
                if (depreSplitSetUps.containsKey(realcardid))
                    depreSplitSetUp = depreSplitSetUps.get(realcardid);
                else {
                    depreSplitSetUp = FaOpUtils.getDyn(orm, "fa_depresplitsetup", 1);
                    depreSplitSetUp.set("createorg", data.get("org"));
                    depreSplitSetUp.set("realcard", realcard);
                    depreSplitSetUp.set("org", data.get("org"));
                    depreSplitSetUp.set("depreuse", data.get("depreuse"));
                    depreSplitSetUp.set("beginperiod", (DynamicObject) data.get("beginperiod"));
                    depreSplitSetUp.set("status", "A");
                    depreSplitSetUp.set("ctrlstrategy", "7");
                    depreSplitSetUp.set("number", realcard.getString("number"));
                    depreSplitSetUp.set("name", realcard.getString("assetname"));
                    depreSplitSetUp.set("enable", "1");
                    depreSplitSetUp.set("creator", ContextUtil.getUserId());
                    // Open end period value; the audit operation's update matches stored rows by
                    // this same value.
                    depreSplitSetUp.set("endperiod", 99999999999L);
                    // The dimension-type entries are copied from the current bill only when the
                    // setup is first created; a later bill for the same card does not add its
                    // types.
                    DynamicObjectCollection asstypesEntries = depreSplitSetUp.getDynamicObjectCollection("asstypes");
                    for (DynamicObject asstype : asstypes) {
                        DynamicObject realAssType = (DynamicObject) asstype.get("fbasedataid");
                        DynamicObject assTypeEntry = FaOpUtils.getDyn(orm, asstypesEntries.getDynamicObjectType(), 2);
                        assTypeEntry.set("fbasedataid_id", realAssType.getPkValue());
                        assTypeEntry.set("fbasedataid", realAssType);
                        asstypesEntries.add(assTypeEntry);
                    }
                    depreSplitSetUps.put(realcardid, depreSplitSetUp);
                }
                // msg accumulates over every row of the card, with "; " between the text of
                // successive rows.
                String msg = "";
                if (depreSplitSetUp.getString("msg") != null) {
                    msg = depreSplitSetUp.getString("msg");
                    if (msg.length() > 0)
                        msg = msg + "; ";
                }
                DynamicObjectCollection assEntries = depreSplitSetUp.getDynamicObjectCollection("assentry");
                // The allocation row is built before the department check but added only when a
                // department is present; otherwise the else branch throws for the whole save.
                DynamicObject assEntry = FaOpUtils.getDyn(orm, assEntries.getDynamicObjectType(), 2);
                assEntry.set("percent", entry.get("percent"));
                // Sequence is 1-based: the third row added gets seq 3.
                assEntry.set("seq", assEntries.size() + 1);
                DynamicObject orgDuty = entry.getDynamicObject("orgduty");
                if (orgDuty != null) {
                    assEntry.set("orgduty", orgDuty.getLong("id"));
                    msg = msg + orgDuty.getString("name");
                    assEntries.add(assEntry);
                    DynamicObjectCollection asssubentries = assEntry.getDynamicObjectCollection("asssubentry");
                    // After this the row text looks like "Dept A 50% ", and dimension parts
                    // follow.
                    msg = msg + " " + entry.get("percent") + "% ";
                    int i = 0;
                    // 分摊维度值串（存放怎样的形式： 111|222;222|333）
                    String assInfo = "";
                    // 分摊维度编码串（导入时使用）
                    String assTypeNumber = "";
                    StringBuilder sbAssInfoImport = new StringBuilder(5);
                    for (Map.Entry<String, String> ety : fieldMap.entrySet()) {
                        DynamicObject basedata = (DynamicObject) entry.get(ety.getValue());
                        // When the parameter is off, an empty value yields no sub-row. The row
                        // then has fewer sub-rows than dimension types, and the per-setup check
                        // rejects it.
                        if (basedata == null && !enableDepreSetupNull) {
                            // 系统参数是否启用分摊维度值为null为否时， move next
                            continue;
                        }
                        // 如果为空，不管dataType是多少都按基础资料处理
                        DynamicObjectType dynamicObjectType = basedata == null ? null : basedata.getDynamicObjectType();
                        // 基础资料的企业模型编码
                        String numberProp = "number";
                        // 基础资料的企业模型名称
                        String nameProp = "name";
                        // A null type fails instanceof, so empty values keep the default
                        // "number" and "name" keys.
                        if (dynamicObjectType instanceof BasedataEntityType) {
                            BasedataEntityType entityType = (BasedataEntityType) dynamicObjectType;
                            nameProp = entityType.getNameProperty();
                            numberProp = entityType.getNumberProperty();
                        }
                        // An empty value is stored as id 0 with an empty number and name. Later
                        // checks use id 0 to mean "no value".
                        Long baseDataId = basedata == null ? 0 : basedata.getLong("id");
                        String baseDataNumber = basedata == null ? "" : basedata.getString(numberProp);
                        String baseDataName = basedata == null ? "" : basedata.getString(nameProp);
                        // 创建分摊维度子分录
                        DynamicObject asssubEntry = FaOpUtils.getDyn(orm, asssubentries.getDynamicObjectType(), 2);
                        asssubEntry.set("asstype", ety.getKey());
                        asssubEntry.set("assid", baseDataId);
                        asssubEntry.set("seq", asssubentries.size() + 1);
                        // 分摊维度值的value
                        if (assInfo.length() > 0) {
                            assInfo = assInfo + ";";
                            sbAssInfoImport.append(",");
                        }
                        assInfo = assInfo + ety.getKey() + "|" + baseDataId;
                        // A plain-key hit means a type "1" dimension, written as "number:value"; a
                        // miss uses the "[2]"-prefixed number, giving e.g. "N1:001,[2]N2:".
                        assTypeNumber = assTypeNumberMap.get(ety.getKey());
                        if (StringUtils.isEmpty(assTypeNumber)) {
                            sbAssInfoImport.append("[2]");
                            sbAssInfoImport.append(assTypeNumberMap.get("[2]" + ety.getKey()));
                            sbAssInfoImport.append(":");
                            sbAssInfoImport.append(baseDataNumber);
                        } else {
                            sbAssInfoImport.append(assTypeNumber);
                            sbAssInfoImport.append(":");
                            sbAssInfoImport.append(baseDataNumber);
                        }

                        // i counts the sub-rows written for this row, so "/" goes only between
                        // dimension parts, e.g. "Dept A 50% X-aa/Y-bb".
                        if (i != 0) {
                            msg = msg + "/";
                        }
                        msg = msg + assTypeNameMap.get(ety.getKey()) + "-";
                        msg = msg + baseDataName;
                        asssubentries.add(asssubEntry);
                        i++;
                    }
                    assEntry.set("assinfo", assInfo);
                    assEntry.set("assinfoimport", sbAssInfoImport.toString());
                    // Capped so the stored text is at most 499 characters: 496 kept plus "...".
                    if (msg.length() > 500) {
                        msg = msg.substring(0, 496) + "...";
                    }
                    depreSplitSetUp.set("msg", msg);
                } else {
                    // A row with a card but no department aborts the whole operation, naming the
                    // card number.
                    throw new KDBizException(String.format(ResManager.loadKDString("请输入卡片%s的部门属性设置",
                            "DepreSplitSetUpAddNewSaveOp_0",
                            "fi-fa-opplugin", new Object[0]), realcard.getString("number")));
                }
            }
        }
        // Rejects cards that already have a stored setup for the same use and begin period; only
        // the first hit is named. Each card is checked against the use and period of its own setup.
        Map<Long, Map<Long, Set<Long>>> cardsByUseAndPeriod = new HashMap<>();
        for (Map.Entry<Long, DynamicObject> setupEntry : depreSplitSetUps.entrySet()) {
            DynamicObject setup = setupEntry.getValue();
            // Setups are grouped by use and then by begin period, so one query per pair covers all
            // its cards through an "in" filter instead of one query per card.
            Long useId = setup.getDynamicObject("depreuse").getLong("id");
            Long beginPeriodId = setup.getDynamicObject("beginperiod").getLong("id");
            cardsByUseAndPeriod.computeIfAbsent(useId, k -> new HashMap<>())
                    .computeIfAbsent(beginPeriodId, k -> new HashSet<>()).add(setupEntry.getKey());
        }
        for (Map.Entry<Long, Map<Long, Set<Long>>> useGroup : cardsByUseAndPeriod.entrySet()) {
            for (Map.Entry<Long, Set<Long>> periodGroup : useGroup.getValue().entrySet()) {
                // Only setups already stored are found, since the new ones are not saved yet; the
                // first hit's card billno goes into the message.
                DynamicObject[] dupData = BusinessDataServiceHelper.load("fa_depresplitsetup", "id,realcard.id,realcard.billno", new QFilter[]{new QFilter("depreuse", "=", useGroup.getKey()), new QFilter("beginperiod", "=", periodGroup.getKey()), new QFilter("realcard", "in", periodGroup.getValue())});
                if (dupData != null && dupData.length > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”已存在当期分摊配置。", "DepreSplitSetUpAddNewSaveOp_1", "fi-fa-opplugin", new Object[0]), dupData[0].getDynamicObject("realcard").getString("billno")));
                }
            }
        }
        // Runs after the duplicate query; with no setups the grouping loops above did nothing.
        if (depreSplitSetUps.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请录入折旧分摊详情卡片信息。", "DepreSplitSetUpAddNewSaveOp_2", "fi-fa-opplugin", new Object[0]));
        }

        // Percentages are held as whole numbers, so a full split totals 100 even though the
        // message text says 1.
        BigDecimal handred = new BigDecimal("100");
        // 把按组织 分组的分摊单放在Map中
        Map<Long, List<DynamicObject>> orgDepreSetupsMap4EnableNull = new HashMap<>();
        // Only setups of organizations with the empty-value parameter on are grouped for
        // checkAllDimIsEmpty; other organizations are checked by the per-row rules below.
        for (DynamicObject setup : depreSplitSetUps.values()) {
            Long orgId = setup.getDynamicObject("org").getLong("id");
            boolean enableDepreSetupNull = orgEnableDepreSetupNullMap.get(orgId);
            if (enableDepreSetupNull) {
                List<DynamicObject> enableNullDepreSetups = orgDepreSetupsMap4EnableNull.get(orgId);
                if (enableNullDepreSetups == null) {
                    enableNullDepreSetups = new ArrayList<>();
                    orgDepreSetupsMap4EnableNull.put(orgId, enableNullDepreSetups);
                }
                enableNullDepreSetups.add(setup);
            }
        }
        // 按组织校验：每行至少填一个维度值，且每个维度不允许所有行都为空
        checkAllDimIsEmpty(orgDepreSetupsMap4EnableNull);
        //计算总值
        for (DynamicObject setup : depreSplitSetUps.values()) {
            DynamicObjectCollection asstypesEntries = setup.getDynamicObjectCollection("asstypes");
            DynamicObjectCollection assEntries = setup.getDynamicObjectCollection("assentry");
            BigDecimal total = BigDecimal.ZERO;
            // 分录上的分摊维度拼接成的值作为key，key相同就说明维度是完全相同的
            Set<String> assTotalKeySet = new HashSet<>();
            Long orgId = setup.getDynamicObject("org").getLong("id");
            boolean enableDepreSetupNull = orgEnableDepreSetupNullMap.get(orgId);
            for (DynamicObject assentry : assEntries) {
                total = total.add(assentry.getBigDecimal("percent"));
                DynamicObjectCollection assSubEntries = assentry.getDynamicObjectCollection("asssubentry");
                // 拼接成的keyVlue为 分录组织维度| 组织维度值;分录分摊维度1|分摊维度值1;分录分摊维度2|分摊维度值2;
                // 比如test|111;NHR|222
                String totalKey = "orgduty|" + assentry.get("orgduty") + ";" + assentry.getString("assinfo");
                // 卡片未进行分摊维度值拆分的情况
                if (assSubEntries.size() < asstypesEntries.size() && !enableDepreSetupNull) {
                    throw new KDBizException(ResManager.loadKDString("卡片分摊维度值不允许为空。",
                            "DepreSplitSetUpAddNewSaveOp_3",
                            "fi-fa-opplugin", new Object[0]));
                }

                // 非部门的核算维度值为空时报错
                for (DynamicObject subEntry : assSubEntries) {
                    // The organization-duty dimension is exempt from the id-0 test (compared
                    // ignoring case), because the department on the row already covers it.
                    if (!"bos_org_duty".equalsIgnoreCase(subEntry.getString("asstype"))
                            && subEntry.getLong("assid") == 0
                            && !enableDepreSetupNull) {
                        throw new KDBizException(ResManager.loadKDString("卡片分摊维度值不允许为空。",
                                "DepreSplitSetUpAddNewSaveOp_3",
                                "fi-fa-opplugin", new Object[0]));
                    }
                }

                // 不同分录的分摊维度值不能相同
                if (assTotalKeySet.contains(totalKey)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("卡片%s的多个分摊比例的“分摊维度组合”重复。",
                            "DepreSplitSetUpAddNewSaveOp_4",
                            "fi-fa-opplugin", new Object[0]), setup.getDynamicObject("realcard").getString("number")));
                }
                assTotalKeySet.add(totalKey);
            }
            // compareTo ignores scale, so 100.00 passes; 60 + 30 fails and names the card.
            if (total.compareTo(handred) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”分摊比例之和不等于1。", "DepreSplitSetUpAddNewSaveOp_5", "fi-fa-opplugin", new Object[0]), setup.getDynamicObject("realcard").getString("number")));
            }
        }

        // Save runs only after every check above passed; the result goes to
        // FaCommonUtils.handleOperationResult before its message is logged.
        OperationResult result = SaveServiceHelper.saveOperate("fa_depresplitsetup", depreSplitSetUps.values().toArray(new DynamicObject[0]), OperateOption.create());
        FaCommonUtils.handleOperationResult(result);
        log.info(result.getMessage());
    }

    /**
     * 判断启用分摊维度值为null时，每个单行是否都为全null,如果都是就报错
     **/
    private void checkAllDimIsEmpty(Map<Long, List<DynamicObject>> orgDepreSetupsMap4EnableNull) {
        // No organization has the empty-value parameter on, so there is nothing to check.
        if (orgDepreSetupsMap4EnableNull == null || orgDepreSetupsMap4EnableNull.isEmpty()) {
            return;
        }
        // Flags and names are reset for each organization, so a dimension counts as all-empty only
        // within one organization's setups.
        for (Map.Entry<Long, List<DynamicObject>> iteEntry : orgDepreSetupsMap4EnableNull.entrySet()) {
            List<DynamicObject> depreSetups = iteEntry.getValue();
            // 维度code与是否所有行都为空的标记（true：全为空，false：不全为空）
            Map<String, Boolean> allDimNullTagMap = new HashMap<>(16);
            // 维度值编码和对应中文名称的映射关系
            Map<String, String> dimCode2NameMap = new HashMap<>(16);
            if (CollectionUtils.isEmpty(depreSetups)) {
                continue;
            }
            for (DynamicObject depreSetup : depreSetups) {
                DynamicObjectCollection asstypesEntries = depreSetup.getDynamicObjectCollection("asstypes");
                // Builds code-to-name pairs, keyed by value source number for type "1" and
                // assistant type id for type "2", so the all-empty flags can be reported by
                // display name.
                asstypesEntries.stream().forEach(t -> {
                    DynamicObject realAssType = t.getDynamicObject("fbasedataid");
                    if (realAssType != null) {
                        String fbdtype = realAssType.getString("valuetype");
                        DynamicObject sourceObj = null;
                        String codeKey = "number";
                        if ("1".equals(fbdtype)) {
                            sourceObj = realAssType.getDynamicObject("valuesource");
                        } else if ("2".equals(fbdtype)) {
                            codeKey = "id";
                            sourceObj = realAssType.getDynamicObject("assistanttype");
                        }
                        if (sourceObj != null) {
                            String code = sourceObj.getString(codeKey);
                            String displayName = sourceObj.getLocaleString("name").getLocaleValue();
                            dimCode2NameMap.put(code, displayName);
                        }
                    }
                });
                DynamicObjectCollection assEntries = depreSetup.getDynamicObjectCollection("assentry");
                // A setup without allocation rows adds names but no flags.
                if (CollectionUtils.isEmpty(assEntries)) {
                    continue;
                }
                for (DynamicObject assentry : assEntries) {
                    DynamicObjectCollection assSubEntries = assentry.getDynamicObjectCollection("asssubentry");
                    if (CollectionUtils.isEmpty(assSubEntries)) {
                        continue;
                    }
                    boolean oneSubRowAllIsEmpty = true;
                    for (DynamicObject subEntry : assSubEntries) {
                        String assType = subEntry.getString("asstype");
                        // A dimension's first sight marks it all-empty, and any later non-zero
                        // value clears it. For example, X with id 0 in one row and 5 in another
                        // ends as FALSE.
                        if (!allDimNullTagMap.containsKey(assType)) {
                            allDimNullTagMap.put(assType, Boolean.TRUE);
                        }
                        Long assId = subEntry.getLong("assid");
                        // Both null and 0 count as empty, matching the 0 stored for missing values
                        // in the main method.
                        if (assId != null && assId != 0) {
                            oneSubRowAllIsEmpty = false;
                            allDimNullTagMap.put(assType, Boolean.FALSE);
                        }
                    }
                    // A row whose every sub-row is empty fails at once, before the per-dimension
                    // result is checked.
                    if (oneSubRowAllIsEmpty) {
                        throw new KDBizException(ResManager.loadKDString("每行至少应填一个维度值。",
                                "DepreSplitSetUpAddNewSaveOp_6",
                                "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
            // 当前组织下有维度在所有行都为空的情况，报错
            Set<String> allIsNullDimNames = new HashSet<>();
            for (Map.Entry<String, Boolean> entry : allDimNullTagMap.entrySet()) {
                if (entry.getValue()) {
                    allIsNullDimNames.add("\"" + dimCode2NameMap.get(entry.getKey()) + "\"");
                }
            }
            // Every all-empty dimension of the organization goes into one message, joined by
            // commas in HashSet order.
            if (CollectionUtils.isNotEmpty(allIsNullDimNames)) {
                throw new KDBizException(String.format(ResManager.loadKDString("核算维度%s不允许所有分摊行都为空。",
                        "DepreSplitSetUpAddNewSaveOp_7",
                        "fi-fa-opplugin", new Object[0]), allIsNullDimNames.stream().collect(Collectors.joining(","))));

            }
        }

    }
}
