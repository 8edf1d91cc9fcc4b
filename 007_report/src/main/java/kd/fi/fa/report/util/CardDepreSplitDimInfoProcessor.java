/*
 * Builds, for each asset card row of a depreciation report, a text that says how the card's
 * depreciation is split across departments and dimensions. One of the setDatas overloads comes
 * first: it records the fin card ids and maps each real card id to its master card id (and, in one
 * overload, to its org). queryDimInfo comes next and fills the shared maps. These hold the
 * confirmed split setups for the period and depreciation use, each org's split schema, fin card
 * dimension values, department duty names and display names for base and assistant data.
 * getDepresetUpMsg then reads only those maps per row, so calling it before queryDimInfo yields an
 * empty string.
 */
package kd.fi.fa.report.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DepreSplitDetailUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.report.formplugin.DepreSplitAssInfo;

public class CardDepreSplitDimInfoProcessor {

    /**
     * Longest message returned; a longer one is cut to its first 496 characters plus "...", giving
     * 499 characters.
     */
    private static final int DISPLAY_MSG_LENGTH = 500;

    private Long depreuseId = null;

    private Long periodId = null;

    /**
     * Orgs whose split setups and schemas are read; the four-argument setDatas replaces this set,
     * the two-argument one adds to it.
     */
    private Set<Long> orgIdSet = new HashSet<>(4);

    /**
     * Restricts the fa_card_fin query in queryDimInfo.
     */
    private Set<Object> fincardIds = new HashSet<>(1000);

    /**
     * Entity number to display name, filled from schemas first and then overwritten by
     * bos_entityobject names for entities used in setups.
     */
    Map<String, String> bosEntityNameMap = new HashMap<>(16);

    /**
     * Assistant group id to group name, taken from schema dimensions.
     */
    Map<String, String> asstGroupNameMap = new HashMap<>(8);

    /**
     * Setups are stored against master card ids, so every lookup converts the report's real card
     * id through this map.
     */
    Map<Long, Long> realCardMasterMap = new HashMap<>();   // realCardId,realCardMasterId

    /**
     * Fin card id to a row holding every schema dimension field (aliased by its configured path)
     * plus realcard.headusedept.
     */
    Map<Object, DynamicObject> extraFinCardMap = new HashMap<>(); // card_fin 字段

    /**
     * Using-department org id to a duty name; left empty when no org has a schema.
     */
    Map<Long, String> orgDutyNameMap = new HashMap<>(); // 实物卡片使用部门，org 是 realcard 中的 headusedept

    /**
     * Key "org.depreuse.masterCard" to one entry per setup detail row, each carrying a message
     * prebuilt by fillDepreSplitAssInfoMsg.
     */
    Map<String, List<DepreSplitAssInfo>> cardAssInfoMap = new HashMap<>();

    /**
     * Org id to its schema dimensions; an org absent here has no schema.
     */
    Map<Long, DepreSplitAssInfo> orgSchemaAssInfo = new HashMap<>(16);


    public CardDepreSplitDimInfoProcessor(Long depreuseId, Long periodId) {
        this.depreuseId = depreuseId;
        this.periodId = periodId;
    }

    /**
     * Org ids come from the caller here; the org column of the query is not read.
     */
    public void setDatas(Set<Long> orgIdSet, Set<Object> realCardIdSet, Set<Object> fincardIds) {

        this.orgIdSet = orgIdSet;
        this.fincardIds = fincardIds;

        // 获取主卡片Id
        DynamicObjectCollection realCardMaster = QueryServiceHelper.query("fa_card_real", "id,masterid,org", new QFilter[]{
                new QFilter("id", "in", realCardIdSet)
        });
        for (DynamicObject realCard : realCardMaster) {
            realCardMasterMap.put(realCard.getLong("id"), realCard.getLong("masterid"));
        }
    }

    /**
     * Derives org ids from each real card's org instead of taking them from the caller.
     */
    public void setDatas(Set<Object> realCardIdSet, Set<Object> fincardIds) {

        this.fincardIds = fincardIds;

        // 获取主卡片Id
        DynamicObjectCollection realCardMaster = QueryServiceHelper.query("fa_card_real", "id,masterid,org", new QFilter[]{
                new QFilter("id", "in", realCardIdSet)
        });
        for (DynamicObject realCard : realCardMaster) {
            realCardMasterMap.put(realCard.getLong("id"), realCard.getLong("masterid"));
            orgIdSet.add(realCard.getLong("org"));
        }
    }

    /**
     * Loads everything getDepresetUpMsg needs, in order: setups, per-org schemas, fin card values,
     * duty names, then base and assistant data names used to prebuild each setup row's message.
     */
    public void queryDimInfo() {

        // 拆分设置
        QFilter[] splitSetUpFilters = new QFilter[]{
                new QFilter("status", "=", "C"),
                new QFilter("beginperiod", "<=", periodId),
                new QFilter("endperiod", ">", periodId),
                new QFilter("depreuse", "=", depreuseId),
                new QFilter("createorg", "in", orgIdSet),
                new QFilter("realcard", "in", realCardMasterMap.values())
        };

        // Only confirmed setups whose period range covers periodId (begin inclusive, end
        // exclusive) and whose card is one of the master cards are loaded.
        DynamicObject[] depreSplitSetup = BusinessDataServiceHelper.load("fa_depresplitsetup",
                "createorg.id createorg, depreuse.id depreuse, realcard.id realcard, assentry.orgduty, assentry.orgduty.name, assentry.percent, assentry.assinfo, assentry.assinfoimport",
                splitSetUpFilters);

        boolean hasSplitSchema = false;
        Map<Long, Map<DynamicObject, String>> orgSchemeMap = new HashMap<>(orgIdSet.size());
        for (Long orgId : orgIdSet) {
            // 拆分维度信息
            Map<DynamicObject, String> splitSchemaMap = getOrgDepreSplitSchema(orgId, depreuseId);
            // Empty or null schemas are dropped so orgSchemeMap.size() tells whether any org has a
            // schema.
            if (splitSchemaMap != null && splitSchemaMap.size() > 0) {
                orgSchemeMap.put(orgId, splitSchemaMap);
            }
        }
        hasSplitSchema = orgSchemeMap.size() > 0;

        // Returning here leaves extraFinCardMap and the other maps empty, so every later
        // getDepresetUpMsg call returns an empty string.
        if (!hasSplitSchema && (depreSplitSetup == null || depreSplitSetup.length == 0)) {
            // 没有拆分设置和拆分维度信息，直接退出
            return;
        }

        Map<String, BasedataEntityType> bosEntityTypeMap = new HashMap<>(20);
        Set<Long> asstDataIdSet = new HashSet<>(10);

        Set<String> schemaConfigFields = new HashSet<>(6);
        // 有拆分方案的组织，拆分维度信息
        for (Map.Entry<Long, Map<DynamicObject, String>> orgSchema : orgSchemeMap.entrySet()) {
            Long orgId = orgSchema.getKey();

            Map<DynamicObject, String> orgSplitSchema = orgSchema.getValue(); // <dimhook, 维度字段名称>

            DepreSplitAssInfo depreSplitAssInfo = new DepreSplitAssInfo();

            // 方案中信息
            for (Map.Entry<DynamicObject, String> entry : orgSplitSchema.entrySet()) {

                DynamicObject assType = entry.getKey();
                // Value type "1" is handled as base data and "2" as assistant data; other types
                // add nothing to the schema info.
                String valueType = assType.getString("valuetype");
                String bizNum = "";
                String bizEntityName = "";
                if ("1".equals(valueType)) {
                    // 基础资料
                    bizNum = assType.getString("valuesource.number");
                    bizEntityName = assType.getString("valuesource.name");
                    if (!bosEntityNameMap.containsKey(bizNum)) {
                        bosEntityNameMap.put(bizNum, bizEntityName);
                    }

                    // 基础资料实体类型
                    if (!bosEntityTypeMap.containsKey(bizNum)) {
                        // Entity types are cached per number, so metadata is fetched once per
                        // distinct entity across all orgs.
                        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(bizNum);
                        bosEntityTypeMap.put(bizNum, dataEntityType);
                    }
                    String nameProperty = bosEntityTypeMap.get(bizNum).getNameProperty();
                    // The value path is built with Fa.dot from the schema's field name and the
                    // entity's name property, so the card query returns the display name rather
                    // than an id.
                    depreSplitAssInfo.addSchemaBaseDataInfo(bizNum, 0L, Fa.dot(entry.getValue(), nameProperty));
                } else if ("2".equals(valueType)) {
                    // 辅助资料名称
                    bizNum = assType.getString("assistanttype.id");
                    bizEntityName = assType.getString("assistanttype.name");

                    asstGroupNameMap.put(bizNum, bizEntityName);
                    // Assistant dimensions read the "name" of the configured field.
                    depreSplitAssInfo.assSchemaAsstDataInfo(bizNum, Fa.dot(entry.getValue(), "name"));
                }
            }

            // Collecting every org's value fields lets a single fa_card_fin query serve all
            // schemas.
            orgSchemaAssInfo.put(orgId, depreSplitAssInfo);

            List<String> schemaAssValueField = depreSplitAssInfo.getSchemaAssValueField();
            schemaConfigFields.addAll(schemaAssValueField);
        }


        // 查询Card_fin 查询字段
        Set<String> selectFields = new HashSet<>(schemaConfigFields.size());
        for (String field : schemaConfigFields) {
            // Fields prefixed "fincard." are queried without the prefix but aliased back to the
            // full path, e.g. "fincard.x.name" becomes "x.name as fincard.x.name", so
            // extraCard.get(schemaPath) finds the value.
            if (field.startsWith("fincard.")) {
                selectFields.add(field.replaceFirst("fincard\\.", "") + " as " + field);
            } else {
                selectFields.add(field);
            }
        }
        // id keys the result map; realcard.headusedept feeds the duty lookup and
        // appendSplitSchemaMsg.
        selectFields.add("id");
        selectFields.add("realcard.headusedept");

        // 查询Card_fin 信息
        DynamicObjectCollection finExtra = QueryServiceHelper.query("fa_card_fin",
                String.join(",", selectFields), new QFilter[]{
                        new QFilter("id", "in", fincardIds)
                });

        // Keyed by the id object as the query returns it, so later lookups must pass an id of the
        // same type.
        extraFinCardMap = finExtra.stream().collect(Collectors.toMap(c -> c.get("id"), c -> c));

        // 使用部门对应岗位信息
        if (hasSplitSchema) {
            // Duty names are only needed when a schema may be used for a card without a setup.
            Set<Long> headUseDepts = finExtra.stream().map(c -> c.getLong("realcard.headusedept")).collect(Collectors.toSet());
            orgDutyNameMap = getOrgDuty(headUseDepts);
        } else {
            orgDutyNameMap = Collections.emptyMap();
        }

        // 分组
        Map<String, Set<Long>> baseDataKeyMap = new HashMap<>(10); // <valuesource, Set<id>>

        // 拆分设置信息
        for (DynamicObject setup : depreSplitSetup) {
            // The key uses the same dot format that getDepresetUpMsg rebuilds, e.g. org 10, use
            // 20, card 30 gives "10.20.30"; the local depreuseId shadows the field but equals it
            // through the query filter.
            long orgId = setup.getLong("createorg.id");
            long depreuseId = setup.getLong("depreuse.id");
            long realcardId = setup.getLong("realcard.id");
            String key = orgId + "." + depreuseId + "." + realcardId;

            DynamicObjectCollection assentry = setup.getDynamicObjectCollection("assentry");
            List<DepreSplitAssInfo> assInfoList = new ArrayList<>(assentry.size());
            cardAssInfoMap.put(key, assInfoList);
            for (DynamicObject detail : assentry) {
                // 使用部门
                long orgDutyId = detail.getLong("orgduty.id");
                String orgDutyName = detail.getString("orgduty.name");

                // 使用比例
                BigDecimal percent = detail.getBigDecimal("percent");

                // 拆分设置
                String assinfo = detail.getString("assinfo"); //维度字段.id|bizdataid;
                String assinfoimport = detail.getString("assinfoimport"); //[2][10][20],

                // 拆分维度分组
                String[] assGroups = assinfo.split(";");
                String[] assImportGroups = assinfoimport.split(",");

                // 设置卡片分摊组辅助属性数据信息
                DepreSplitAssInfo depreSplitAssInfo = new DepreSplitAssInfo();
                depreSplitAssInfo.setOrgDutyName(orgDutyName);
                depreSplitAssInfo.setPercent(percent);

                assInfoList.add(depreSplitAssInfo);

                for (int i = 0; i < assGroups.length; i++) {
                    String assGroup = assGroups[i];
                    String importGroup = assImportGroups[i];
                    String[] split = assGroup.split("\\|");
                    String bizNum = split[0];
                    String bizDataId = split[1];
                    // A tag starting with "[2]" marks assistant data; every other tag is treated
                    // as base data.
                    if (importGroup.startsWith("[2]")) {
                        // 辅助资料
                        depreSplitAssInfo.addAsstData(bizNum, Long.parseLong(bizDataId));
                        asstDataIdSet.add(Long.parseLong(bizDataId));
                    } else {
                        // 基础资料
                        depreSplitAssInfo.addBaseDataInfo(bizNum, Long.parseLong(bizDataId));
                        // Base data ids are grouped per entity so each entity is loaded once
                        // below.
                        putKeyMap(baseDataKeyMap, bizNum, Long.parseLong(bizDataId));
                    }
                }
            }
        }

        // 查询基础资料名称
        Map<String, Map<Object, DynamicObject>> baseDataNameMap = new HashMap<>(baseDataKeyMap.size());
        if (baseDataKeyMap.size() > 0) {
            // 查询 BOS bosentity name
            DynamicObject[] bosEntities = BusinessDataServiceHelper.load("bos_entityobject", "number, name", new QFilter[]{
                    new QFilter("number", "in", baseDataKeyMap.keySet())
            });
            // These names overwrite any schema-derived name for the same entity number.
            Map<String, String> setBosEntityNameMap = Arrays.stream(bosEntities)
                    .collect(Collectors.toMap(b -> b.getString("number"), b -> b.getString("name")));
            bosEntityNameMap.putAll(setBosEntityNameMap);

            for (Map.Entry<String, Set<Long>> bizNumEntry : baseDataKeyMap.entrySet()) {
                String bizNum = bizNumEntry.getKey();
                // Setup entities may not appear in any schema, so their types are loaded and added
                // here for fillDepreSplitAssInfoMsg.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(bizNum);
                BasedataEntityType entityType = (BasedataEntityType) dataEntityType;
                String nameProp = entityType.getNameProperty();
                String numberProp = entityType.getNumberProperty();
                bosEntityTypeMap.put(bizNum, entityType);
                // Only the name and number properties are read, keyed by data id.
                Map<Object, DynamicObject> baseDataCache = BusinessDataServiceHelper.loadFromCache(bizNum, String.join(",", nameProp, numberProp), new QFilter[]{
                        new QFilter("id", "in", bizNumEntry.getValue())
                });
                baseDataNameMap.put(bizNum, baseDataCache);
            }
        }

        // 查询辅助资料
        Map<Long, DynamicObject> asstDataNameMap = new HashMap<>(asstDataIdSet.size());
        if (asstDataIdSet.size() > 0) {
            // All assistant data across all setups is loaded in one query, keyed by id.
            DynamicObject[] asstData = BusinessDataServiceHelper.load("bos_assistantdata_detail",
                    "id, number,name,group.id,group.name",
                    new QFilter[]{
                            new QFilter("id", "in", asstDataIdSet)
                    });
            // 封装辅助资料
            asstDataNameMap = Arrays.stream(asstData).collect(Collectors.toMap(b -> b.getLong("id"), b -> b));
        }

        // 填充基础资料、辅助资料msg信息 到 DepreSplitAssInfo
        fillDepreSplitAssInfoMsg(bosEntityTypeMap, bosEntityNameMap, cardAssInfoMap, baseDataNameMap, asstDataNameMap);
    }

    /**
     * 折旧拆分设置信息 转 文本描述
     *
     * @param realCard 实物卡片
     * @param dataRow  数据行
     * @return 拆分设置描述
     */
    public String getDepresetUpMsg(DynamicObject realCard, DynamicObject dataRow) {

        // The fin card id is read from the row's "fid" column through Fa.id and the org from
        // assetbook.id.
        Object fincardId = dataRow.get(Fa.id("fid"));
        Object orgId = dataRow.get("assetbook.id");
        long realcardId = realCard.getLong("id");
        return getDepresetUpMsg(orgId, realcardId, fincardId);
    }

    public String getDepresetUpMsg(Object orgId, Object realcardId, Object fincardId) {

        DynamicObject extraCard = extraFinCardMap.get(fincardId);
        // A real card absent from realCardMasterMap gives a null master id and a key ending in
        // "null" that matches no setup.
        Long masterId = realCardMasterMap.get(realcardId);

        // 获取拆分设置
        String key = orgId + "." + depreuseId + "." + masterId;
        List<DepreSplitAssInfo> assInfoList = cardAssInfoMap.get(key);

        // 获取方案
        DepreSplitAssInfo schemaAssInfo = orgSchemaAssInfo.get(orgId);

        // Neither a setup nor a schema applies to this card.
        if (assInfoList == null && schemaAssInfo == null) {
            return "";
        }

        StringBuilder msgBuilder = null;
        // A card-level setup takes precedence; the org schema then only adds dimensions the setup
        // lacks, otherwise the schema alone describes the card.
        if (assInfoList != null) {
            msgBuilder = appendSplitSetupMsg(bosEntityNameMap, asstGroupNameMap, extraCard, assInfoList, schemaAssInfo);
        } else {
            msgBuilder = appendSplitSchemaMsg(bosEntityNameMap, asstGroupNameMap, extraCard, schemaAssInfo, orgDutyNameMap);
        }

        // Every segment ends with ";", so the last character is dropped, e.g. "A;B;" becomes
        // "A;B".
        String depresetupmsg = msgBuilder.substring(0, msgBuilder.length() - 1);
        // E.g. a 600-character message becomes its first 496 characters plus "...".
        if (depresetupmsg.length() > DISPLAY_MSG_LENGTH) {
            depresetupmsg = depresetupmsg.substring(0, DISPLAY_MSG_LENGTH - 4) + "...";
        }
        return depresetupmsg;
    }

    /**
     * 填充基础资料、辅助资料msg信息 到DepreSplitAssInfo
     *
     * @param bosEntityTypeMap
     * @param bosEntityNameMap
     * @param cardAssInfoMap
     * @param baseDataNameMap
     * @param asstDataNameMap
     */
    private void fillDepreSplitAssInfoMsg(Map<String, BasedataEntityType> bosEntityTypeMap, Map<String, String> bosEntityNameMap, Map<String, List<DepreSplitAssInfo>> cardAssInfoMap, Map<String, Map<Object, DynamicObject>> baseDataNameMap, Map<Long, DynamicObject> asstDataNameMap) {
        // 填充数据
        for (Map.Entry<String, List<DepreSplitAssInfo>> entry : cardAssInfoMap.entrySet()) {
            List<DepreSplitAssInfo> depreSplitAss = entry.getValue();
            for (DepreSplitAssInfo assInfo : depreSplitAss) {

                // Builds "duty percent% entity-name/group-name..." for each setup row and stores
                // it on the row for reuse by every card sharing the setup.
                StringBuilder msgBuilder = new StringBuilder();

                msgBuilder.append(assInfo.getOrgDutyName()).append(" ");
                // Percent is shown with four decimals rounded half up, e.g. 33.33335 becomes
                // "33.3334% ".
                msgBuilder.append(assInfo.getPercent().setScale(4, BigDecimal.ROUND_HALF_UP)).append("% ");

                for (int i = 0; i < assInfo.getDataIndex(); ++i) {

                    if (i != 0) {
                        msgBuilder.append("/");
                    }

                    // Dimensions keep their index order from assinfo, so the text follows the
                    // setup's segment order.
                    if (assInfo.isBaseDataByIndex(i)) {
                        // 基础资料
                        String bizNum = assInfo.getBizNum().get(i);
                        Long dataId = assInfo.getBizDataId().get(i);

                        // 实体名名称、字段文本名
                        String entityName = bosEntityNameMap.get(bizNum);
                        BasedataEntityType basedataEntityType = bosEntityTypeMap.get(bizNum);
                        Map<Object, DynamicObject> dataMap = baseDataNameMap.get(bizNum);

                        DynamicObject baseData = null;
                        if (dataMap != null) {
                            baseData = dataMap.get(dataId);
                        }

                        // The entity label is written even when the data record was not found,
                        // leaving "Entity-" with no name.
                        msgBuilder.append(entityName).append("-");

                        if (baseData != null) {
                            msgBuilder.append(baseData.getString(basedataEntityType.getNameProperty()));
                        }

                    } else {
                        // 查询辅助资料
                        Long dataId = assInfo.getBizDataId().get(i);

                        DynamicObject asstData = asstDataNameMap.get(dataId);

                        // A missing assistant record adds nothing, so only the "/" separator
                        // remains for that dimension.
                        if (asstData != null) {
                            msgBuilder.append(asstData.getString("group.name")).append("-").append(asstData.getString("name"));
                        }
                    }
                }

                assInfo.setMsg(msgBuilder.toString());
            }
        }
    }

    /**
     * 追加 方案信息
     *
     * @param bosEntityNameMap
     * @param asstGroupNameMap
     * @param extraCard
     * @param schemaAssInfo
     * @param orgDutyNameMap
     * @return
     */
    private StringBuilder appendSplitSchemaMsg(Map<String, String> bosEntityNameMap, Map<String, String> asstGroupNameMap, DynamicObject extraCard,
                                               DepreSplitAssInfo schemaAssInfo, Map<Long, String> orgDutyNameMap) {

        // Used only when the card has no setup, so the schema applies to the whole amount.
        StringBuilder msgBuilder = new StringBuilder();

        long useOrgId = extraCard.getLong("realcard.headusedept");
        // The duty name prefix is shown only when the card's using department has a duty.
        if (orgDutyNameMap.containsKey(useOrgId)) {
            // 岗位名称
            String orgDutyName = orgDutyNameMap.get(useOrgId);
            msgBuilder.append(orgDutyName).append(" ");

        }
        // Fixed 100 percent because the schema applies to the whole card.
        msgBuilder.append("100.0000% ");
        for (int i = 0; i < schemaAssInfo.getDataIndex(); ++i) {

            if (i != 0) {
                msgBuilder.append("/");
            }

            List<String> schemaAssValueField = schemaAssInfo.getSchemaAssValueField();

            if (schemaAssInfo.isBaseDataByIndex(i)) {
                // 基础资料
                String bizNum = schemaAssInfo.getBizNum().get(i);
                String bizEntityName = bosEntityNameMap.get(bizNum);
                msgBuilder.append(bizEntityName).append("-");
                // The value is read by the configured field path, which queryDimInfo used as the
                // query alias.
                Object assValue = extraCard.get(schemaAssValueField.get(i));
                msgBuilder.append(assValue == null ? "" : assValue);
            } else {

                String asstGroupId = schemaAssInfo.getBizNum().get(i);
                String asstGroupName = asstGroupNameMap.get(asstGroupId);

                msgBuilder.append(asstGroupName).append("-");

                Object assValue = extraCard.get(schemaAssValueField.get(i));
                msgBuilder.append(assValue == null ? "" : assValue);
            }
        }
        // Trailing ";" matches the segment format getDepresetUpMsg trims.
        msgBuilder.append(";");
        return msgBuilder;
    }

    /**
     * 追加行，拆分设置信息
     *
     * @param bosEntityNameMap
     * @param asstGroupNameMap
     * @param extraCard
     * @param assInfoList
     * @param schemaAssInfo
     */
    private StringBuilder appendSplitSetupMsg(Map<String, String> bosEntityNameMap, Map<String, String> asstGroupNameMap, DynamicObject extraCard,
                                              List<DepreSplitAssInfo> assInfoList, DepreSplitAssInfo schemaAssInfo) {

        StringBuilder msgBuilder = new StringBuilder();

        for (DepreSplitAssInfo assInfo : assInfoList) {
            // The setup's dimension keys are compared against the schema's keys to avoid repeating
            // a dimension.
            Set<String> splitSetupHeadAss = assInfo.getHeadAssEntity();

            String setupMsg = assInfo.getMsg();
            // With no schema, each setup row's prebuilt message is used unchanged.
            if (schemaAssInfo == null) {
                // 没有方案，直接返回原样
                msgBuilder.append(setupMsg).append(";");
                continue;
            }

            StringBuilder schemaMsgBuilder = new StringBuilder();

            for (int i = 0; i < schemaAssInfo.getDataIndex(); ++i) {
                // Only schema dimensions the setup does not cover are appended, each preceded by
                // "/" to continue the setup's dimension list.
                if (!splitSetupHeadAss.contains(schemaAssInfo.getBizNum().get(i))) {
                    // 拆分设置中未包含的方案维度
                    schemaMsgBuilder.append("/");

                    List<String> schemaAssValueField = schemaAssInfo.getSchemaAssValueField();

                    if (schemaAssInfo.isBaseDataByIndex(i)) {
                        // 基础资料
                        String bizNum = schemaAssInfo.getBizNum().get(i);
                        String bizEntityName = bosEntityNameMap.get(bizNum);
                        schemaMsgBuilder.append(bizEntityName).append("-");
                        Object assValue = extraCard.get(schemaAssValueField.get(i));
                        schemaMsgBuilder.append(assValue == null ? "" : assValue);
                    } else {

                        String asstGroupId = schemaAssInfo.getBizNum().get(i);
                        String asstGroupName = asstGroupNameMap.get(asstGroupId);

                        schemaMsgBuilder.append(asstGroupName).append("-");
                        Object assValue = extraCard.get(schemaAssValueField.get(i));
                        schemaMsgBuilder.append(assValue == null ? "" : assValue);
                    }

                }
            }
            // One segment per setup row, e.g. "DutyA 60.0000% X-a/Y-b;DutyB 40.0000% X-c/Y-d;".
            msgBuilder.append(setupMsg).append(schemaMsgBuilder).append(";");
        }
        return msgBuilder;
    }

    /**
     * 查询使用部门岗位名称
     *
     * @param orgIds
     * @return
     */
    private static Map<Long, String> getOrgDuty(Set<Long> orgIds) {

        // Load factor 1 sizes the map for one entry per org without resizing.
        Map<Long, String> map = new HashMap<>(orgIds.size(), 1f);

        String selectFields = "id,org.id orgId, orgduty.id dutyId, orgduty.name dutyName";
        // Only duty relations whose duty group id equals 1 are read.
        QFilter groupFilter = new QFilter("orgduty.group", "=", 1);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[]{groupFilter, orgFilter};

        try (DataSet ds = QueryServiceHelper.queryDataSet("faOrgDuty", "bos_org_dutyrelation",
                selectFields, filters, null)) {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                // If an org has several matching duties, the last row read wins.
                map.put(row.getLong("orgId"), row.getString("dutyName"));
            }
        }
        return map;
    }

    /**
     * 查询拆分方案维度信息
     *
     * @param orgId
     * @param depreuse
     * @return
     */
    private Map<DynamicObject, String> getOrgDepreSplitSchema(long orgId, long depreuse) {

        // Cached per thread by org and depreciation use, so repeated calls in one thread query the
        // schema once.
        return (Map<DynamicObject, String>) ThreadCache.get("getOrgDepreSplitSchema#" + orgId + "#" + depreuse, () ->
                DepreSplitDetailUtils.queryDepreSplitSchema(orgId, depreuse)
        );
    }

    /**
     * 按维度实体归集基础资料id：<维度实体，Set<基础资料id>>
     *
     * @param keyMap
     * @param bizNum
     * @param dataId
     */
    private void putKeyMap(Map<String, Set<Long>> keyMap, String bizNum, Long dataId) {
        // Creates the id set on first use for an entity; re-putting the same set is harmless.
        Set<Long> dataIdSet = keyMap.get(bizNum);
        if (dataIdSet == null) {
            dataIdSet = new HashSet<>(10);
        }
        dataIdSet.add(dataId);
        keyMap.put(bizNum, dataIdSet);
    }


}
