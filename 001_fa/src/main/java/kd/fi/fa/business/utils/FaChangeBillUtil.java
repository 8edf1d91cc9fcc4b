/*
 * Converts the before and after values stored as text on fixed-asset change bills into typed card
 * values. It also classifies a bill as a physical-card, financial-card or combined change, and
 * finds change bills for given cards that are dated later or already have vouchers. The longest
 * path, addField2ChangeEntry, rebuilds the bill's change items from its change type and groups the
 * flat field-entry rows by real card and depreciation use. It then fills the main-book and
 * other-book entries in fixed order: common fields, then type defaults and card values, then the
 * recorded before and after values. Other methods colour grid cells whose after value differs from
 * the before value, list must-input card fields, and copy the use person of a change into
 * inventory records on audit and unaudit.
 */
package kd.fi.fa.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.FutureChangeTypeEnum;
import kd.fi.fa.common.exception.FaException;
import kd.fi.fa.common.util.Fa;

import org.apache.poi.ss.formula.eval.EvaluationException;
import org.apache.poi.ss.util.DateParser;

/**
 * 变动单 工具类
 */
public class FaChangeBillUtil {

    /**
     * Shared logger for SQL failures, missing cards and the values read from control filters.
     */
    private static final Log logger = LogFactory.getLog(FaChangeBillUtil.class);

    /**
     * Metadata types of the physical and financial cards, looked up once when the class loads;
     * parseValue picks one of them from the prefix of a "card.field" key.
     */
    public final static DynamicObjectType REAL_TYPE = EntityMetadataCache.getDataEntityType("fa_card_real");
    public final static DynamicObjectType FIN_TYPE = EntityMetadataCache.getDataEntityType("fa_card_fin");

    /**
     * Parts of entry column names of the form prefix_stage_item, e.g. "m_bef_originalval" for the
     * main-book before value of item originalval; in the cell-style methods the caller's prefix is
     * placed directly before "bef" or "aft".
     */
    private static final String PREFIX_KEY_MAIN = "m";
    private static final String PREFIX_KEY_OTHER = "o";
    private static final String PREFIX_KEY_BEFORE = "bef";
    private static final String PREFIX_KEY_AFTER = "aft";

    /**
     * Field-name fragments; canAdjustDepre accepts any change item whose text contains one of
     * them.
     */
    private static final String[] CAN_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval", "preresidualval", "realaccountdate", "usestatus"};

    // 其它账簿分录带出常规字段（非变动项目）
    private static final String[] OTHER_ENTRY_STANDARD_FIELDS_NOALIAS = {"o_aft_assetcat", "o_bef_assetcat", "o_aft_usestatus", "o_bef_usestatus", "o_aft_headusedept", "o_bef_headusedept", "o_bef_headuseperson", "o_aft_headuseperson",
            "o_bef_storeplace", "o_aft_storeplace", "o_bef_isstoraged", "o_aft_isstoraged", "o_bef_realaccountdate", "o_aft_realaccountdate"};

    /**
     * Allowed values of the future-change business parameter, filled by the static block; capacity
     * 3 with load factor 1 holds the three entries without a resize. Both future-bill checks throw
     * when the parameter is not in this set.
     */
    private static final Set<String> futureChangType = new HashSet<>(3, 1);

    static {
        futureChangType.add(FutureChangeTypeEnum.ONE.getValue());
        futureChangType.add(FutureChangeTypeEnum.TWO.getValue());
        futureChangType.add(FutureChangeTypeEnum.THREE.getValue());
    }

    /**
     * 转换成Object型
     */
    public static Object parseValue(String field, String raw) {

        // field must look like "fa_card_real.name"; a key without a dot fails when split[1] is
        // read.
        String[] split = field.split("\\.");
        String cardType = split[0];
        String propName = split[1];

        DynamicObjectType type;

        // The prefix is compared ignoring case, and any prefix other than fa_card_real resolves to
        // the financial card type.
        if ("fa_card_real".equalsIgnoreCase(cardType)) {
            type = REAL_TYPE;
        } else {
            type = FIN_TYPE;
        }

        return parseValue(type, propName, raw);
    }

    /**
     * Turns stored text into the Java type of the named card property. Blank input gets a per-type
     * default: 0 for Integer and 0L for Long, null for references, amounts and dates. References
     * come back as their Long id, not as a loaded object. Types not handled below return the raw
     * text. Example: an amount property with raw "12.50" yields a BigDecimal of 12.50.
     */
    public static Object parseValue(DynamicObjectType type, String propName, String raw) {
        DynamicProperty property = type.getProperty(propName);
        Class<?> propertyType = property.getPropertyType();

        // 整型
        if (propertyType == Integer.class) {
            if (StringUtils.isEmpty(raw)) {
                return 0;
            }
            return Integer.valueOf(raw);
        }

        // 长整型、基础资料
        if (propertyType == Long.class || propertyType == DynamicObject.class) {
            if (StringUtils.isEmpty(raw)) {
                return propertyType == Long.class ? 0L : null;
            }
            return Long.valueOf(raw);
        }

        // 金额字段
        if (propertyType == BigDecimal.class) {
            if (StringUtils.isEmpty(raw)) {
                return null;
            }
            return new BigDecimal(raw);
        }

        // 日期
        if (propertyType == Date.class) {
            // A new formatter on every call keeps SimpleDateFormat, which is not thread-safe, from
            // being shared between threads; a parse failure is logged and rethrown as FaException.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (StringUtils.isEmpty(raw)) {
                return null;
            }
            try {
                return sdf.parse(raw);
            } catch (ParseException e) {
                logger.error(e);
                throw new FaException(e);
            }
        }

        // Text, boolean and any other property types come back unchanged as the raw string.
        return raw;
    }

    /**
     * 获取相应字段的值
     */
    public static Object getValueFromDy(DynamicObject dy, String propertyName) {

        // Returns "" when dy is null or no property has the requested name; otherwise the loop
        // stops at the first property whose name matches exactly.
        Object valueStr = "";
        if (dy != null) {

            final DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
            for (final Iterator iterator = propertys.iterator(); iterator.hasNext(); ) {
                final IDataEntityProperty property = (IDataEntityProperty) iterator.next();
                final String name = property.getName();

                if (name.equals(propertyName)) {
                    // 基础资料类字段取主键，折旧方法取其类型
                    if (property instanceof BasedataProp || property instanceof OrgProp || property instanceof UserProp
                            || property instanceof AssistantProp) {
                        // A null reference becomes 0L. For a depreciation method (base entity
                        // fa_depremethod) the method's "type" text is parsed as a long instead of
                        // reading its key, so the result identifies the method type, not the
                        // single method. Every other reference yields its primary key as a long.
                        if (dy.getDynamicObject(name) != null) {
                            if (property instanceof BasedataProp) {
                                BasedataProp prop = (BasedataProp) property;
                                if ("fa_depremethod".equalsIgnoreCase(prop.getBaseEntityId())) {
                                    valueStr = Long.parseLong(dy.getDynamicObject(name).getString("type"));
                                } else {
                                    valueStr = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
                                }
                            } else {
                                valueStr = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
                            }
                        } else {
                            valueStr = 0L;
                        }
                        break;
                    } else {
                        // 实现类为下列类型，取其现在的值，根据相应的Prop类型和属性名获取对应的值
                        if (property instanceof BooleanProp) {
                            final Boolean curValue = dy.getBoolean(name);
                            valueStr = curValue == true ? "1" : "0";
                            break;
                        }
                        if (property instanceof LongProp) {
                            valueStr = dy.getLong(propertyName);
                            break;
                        }
                        if (property instanceof IntegerProp) {
                            valueStr = dy.getInt(propertyName);
                            break;
                        }
                        if (property instanceof AmountProp || property instanceof DecimalProp) {
                            valueStr = dy.getBigDecimal(propertyName);
                            break;
                        }
                        // Dates become yyyy-MM-dd text; a null date gives "" rather than null, and
                        // booleans above become the text "1" or "0".
                        if (property instanceof DateProp) {
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            final Date date = dy.getDate(propertyName);
                            if (date == null) {
                                valueStr = "";
                                break;
                            } else {
                                valueStr = sdf.format(date);
                                break;
                            }
                        }
                    }
                    // Reached for text, combo and any other property kinds not matched above,
                    // which are read as strings.
                    valueStr = dy.getString(propertyName);
                    break;
                }
            }
        }

        return valueStr;
    }

    /**
     * 工作量法的折旧方法列表
     */
    public static Set<Object> getAllTypeIsWorkLoad() {
        // Loads from the cache the depreciation methods whose type equals "5" and returns only the
        // key set of the loaded map.
        final QFilter[] qFilters = new QFilter[]{new QFilter("type", "=", "5")};
        final Map<Object, DynamicObject> workLoadData = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "id", qFilters);
        return workLoadData.keySet();
    }

    /**
     * 按天折旧法的折旧方法列表
     */
    public static Set<Object> getAllTypeIsDayDepre() {
        // Same cached lookup as the workload list, with the type filter "51".
        final QFilter[] qFilters = new QFilter[]{new QFilter("type", "=", "51")};
        final Map<Object, DynamicObject> dayDepreMethods = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "id", qFilters);
        return dayDepreMethods.keySet();
    }

    /**
     * 判断变动项目是否可调折旧 true 可调 false 不可调
     */
    public static boolean canAdjustDepre(String changeItem) {
        // Matching is by substring, so "fa_card_fin.originalval" returns true because it contains
        // "originalval".
        boolean result = false;
        for (String canadjust : CAN_IS_ADJUSTDEPRE) {
            if (changeItem.indexOf(canadjust) > -1) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 判断卡片是否存在已审核的入账日期变动
     */
    public static boolean getIsAccdate(long masterid) {

        // Joins each change-field entry to its bill and to the physical card matched through
        // fmasterid. A row qualifies only if its bill has status 'C' and the entry changed
        // fa_card_real.realaccountdate.
        String sql = "select A.fid from t_fa_changefieldentry A " +
                "left join T_FA_CHANGEBILL B on A.fid = B.fid " +
                "left join T_FA_CARD_REAL C on A.frealcardid = C.fid " +
                " where B.fbillstatus = 'C' and A.ffield = 'fa_card_real.realaccountdate' " +
                "and C.fmasterid = ?";
        try (final DataSet dataSet = DB.queryDataSet("kd.fi.fa.formplugin.FaChangeBillChangeTypeEditPlugin", DBRoute.of("fa"), sql, new Object[]{masterid})) {
            // Only whether a row exists is checked; try-with-resources closes the DataSet.
            return dataSet.hasNext();
        }
    }

    /**
     * Batch form of getIsAccdate that returns the fmasterid of each matching row, so a master can
     * appear once per qualifying entry and may repeat. An empty input list returns an empty list
     * without querying.
     */
    public static List<Long> getAccdatedList(List<Long> sourceCardIdList) {
        List<Long> resultList = new ArrayList<>();
        if (CollectionUtils.isEmpty(sourceCardIdList)) {
            return resultList;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select C.fmasterid from t_fa_changefieldentry A ");
        sqlBuilder.append("left join T_FA_CHANGEBILL B on A.fid = B.fid ");
        sqlBuilder.append("left join T_FA_CARD_REAL C on A.frealcardid = C.fid ");
        sqlBuilder.append(" where B.fbillstatus = 'C' and A.ffield = 'fa_card_real.realaccountdate' and ");
        sqlBuilder.appendIn("C.fmasterid", sourceCardIdList.toArray());
        try {
            try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.formplugin.FaChangeBillChangeTypeEditPlugin", DBRoute.of("fa"), sqlBuilder)) {
                while (dataSet.hasNext()) {
                    resultList.add(dataSet.next().getLong("fmasterid"));
                }
            }
        } catch (Exception e) {
            // Query errors are logged and swallowed, so callers get the rows read before the
            // failure, possibly none.
            logger.error("sql error is : ", e);
        }
        return resultList;
    }

    /**
     * 获取资产一和资产动态信息的map 保存realcardid和depreuseid 用于校验分录资产是否存在其中
     */
    public static Map<Long, List<Long>> getDynamicMapList(List<Long> sourceCardIdList) {
        // Groups the depreciation-use ids of fa_card_dynamic rows by real card id: rows (100,7)
        // and (100,8) give {100=[7,8]}. Cards that have no rows are absent from the map.
        Map<Long, List<Long>> resultMap = new HashMap<>();
        QFilter qMasterId = new QFilter("realcard", "in", sourceCardIdList);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fa_card_dynamic",
                "realcard".concat(",").concat("depreuse"), new QFilter[]{qMasterId});
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return resultMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long cardId = dynamicObject.getLong("realcard");
            Long depreuseId = dynamicObject.getLong("depreuse");
            List<Long> valueList;
            if (resultMap.containsKey(cardId)) {
                valueList = resultMap.get(cardId);
            } else {
                valueList = new LinkedList<>();
            }
            valueList.add(depreuseId);
            // For an existing key this puts back the same list, so only the first put for a card
            // changes the map.
            resultMap.put(cardId, valueList);
        }
        return resultMap;
    }

    /**
     * 根据变动类型中变动项目的topic判断变动明细类型
     */
    public static BusyTypeDetailEnum getChangeTypeDetail4F7(DynamicObject changetype, Map<Long, String> changeItemID2TopMap) {

        // A missing change type is treated as a combined physical and financial change.
        if (changetype == null) {
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        }

        DynamicObjectCollection changeTypeEntry = changetype.getDynamicObjectCollection("changetypeentry");

        final Set<String> topicSet = new HashSet<>(8);
        for (DynamicObject changeItemEntry : changeTypeEntry) {
            DynamicObject changeItem = changeItemEntry.getDynamicObject("changeitem");
            // The topic comes from the supplied id-to-topic map built by getChangeItemMap; an id
            // absent from the map adds null to the set.
            final String topic = changeItemID2TopMap.get(changeItem.getLong("id"));
            topicSet.add(topic);
        }

        // Only a set holding exactly one topic gives a single-card result: {fa_card_real} gives
        // REAL_CHG and {fa_card_fin} gives FIN_CHG. Two topics, a lone null topic or an empty
        // entry all fall through to REAL_FIN_CHG.
        if (topicSet.contains("fa_card_real") && topicSet.size() == 1) {
            return BusyTypeDetailEnum.REAL_CHG;
        } else if (topicSet.contains("fa_card_fin") && topicSet.size() == 1) {
            return BusyTypeDetailEnum.FIN_CHG;
        } else {
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        }
    }

    /**
     * 获取变动类型
     */
    public static BusyTypeDetailEnum getChangeTypeDetail(DynamicObjectCollection fieldList) {

        // Classifies by the prefixes of the entries' field text rather than by the change type;
        // null input, or no field with either prefix, gives REAL_FIN_CHG.
        if (fieldList == null) {
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        }

        boolean isReal = false;
        boolean isFin = false;

        for (DynamicObject fieldDy : fieldList) {
            String field = fieldDy.getString("field");
            if (!isReal && field.startsWith("fa_card_real.")) {
                isReal = true;
            }
            if (!isFin && field.startsWith("fa_card_fin.")) {
                isFin = true;
            }

            // Returns as soon as both prefixes have been seen, since later rows cannot change the
            // result.
            if (isReal && isFin) {
                return BusyTypeDetailEnum.REAL_FIN_CHG;
            }
        }

        if (isReal) {
            return BusyTypeDetailEnum.REAL_CHG;
        } else if (isFin) {
            return BusyTypeDetailEnum.FIN_CHG;
        } else {
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        }
    }

    /**
     * 变动分录中是否有实物卡片字段包含在给定的变动项目中
     */
    public static boolean checkChangeItemIn(DynamicObjectCollection fieldList, Set<String> changeItemSet) {

        // Only physical-card fields count: "fa_card_real.usestatus" matches when changeItemSet
        // holds "usestatus", but "fa_card_fin.usestatus" never does. The field text is trimmed
        // before splitting.
        if (fieldList == null || changeItemSet == null) {
            return false;
        }

        for (DynamicObject fieldDy : fieldList) {
            String field = fieldDy.getString("field");
            String[] fieldArr = field.trim().split("\\.");
            if (fieldArr[0].equals("fa_card_real") && changeItemSet.contains(fieldArr[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collectors.toMap throws IllegalStateException when two rows share an id, and
     * NullPointerException on a null topic; the preset map is replaced by the collected one.
     */
    public static Map<Long, String> getChangeItemMap() {
        Map<Long, String> changeItemID2TopMap = new HashMap<>(50);
        final DynamicObjectCollection changeItemLit = QueryServiceHelper.query("fa_change_item", "id,topic", null);
        changeItemID2TopMap = changeItemLit.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("topic")));
        return changeItemID2TopMap;
    }


    /**
     * @param curPeriodEndDate 业务日期
     * @param realIds          实物卡片id
     * @return 已生成凭证的变动单编号
     */
    public static Set<String> getGenVoucherChangeBillNo(Long orgId, Date curPeriodEndDate, Set<Long> realIds) {
        // Returns null, not an empty set, when no later physical-change bill references the cards
        // or none of those bills has a voucher.
        final DynamicObjectCollection changeBills = getChangeBill4Real(orgId, curPeriodEndDate, realIds);
        if (changeBills == null || changeBills.size() == 0) {
            return null;
        }
        return getGenVoucherChangeBillNoV2(changeBills);
    }

    /**
     * Rows that share a bill id keep the first billno. FaDepreUtil then reports which
     * fa_change_dept ids have vouchers, and those ids are mapped back to bill numbers. Returns
     * null when none has a voucher.
     */
    public static Set<String> getGenVoucherChangeBillNoV2(DynamicObjectCollection changeBills) {

        // 组装变动单主键与单据编号的映射
        Map<String, String> id2BillNoMap = new HashMap<>(changeBills.size(), 1);
        List<String> ids = new ArrayList<>(changeBills.size());
        for (DynamicObject changeBill : changeBills) {
            if (id2BillNoMap.get(changeBill.getString("id")) == null) {
                id2BillNoMap.put(changeBill.getString("id"), changeBill.getString("billno"));
                ids.add(changeBill.getString("id"));
            }
        }
        // 已生成凭证的变动单
        final Set<Long> existedSet = FaDepreUtil.getIds4HaveVouncher(ids, "fa_change_dept");
        if (existedSet == null || existedSet.size() == 0) {
            return null;
        }
        // 转换为变动单编号后返回
        Set<String> existedBillNoSet = new HashSet<>(existedSet.size());
        for (Long id : existedSet) {
            // The voucher ids are Longs while the map is keyed by the id text, hence toString; an
            // id that is not among the input bills would add null.
            existedBillNoSet.add(id2BillNoMap.get(id.toString()));
        }
        return existedBillNoSet;
    }

    /**
     * Selects bills of the org that are classified REAL_CHG and dated strictly after
     * curPeriodEndDate, whose field entry references one of realIds. The entry's realcard1 is
     * selected with each row so callers can map a row back to its card.
     */
    public static DynamicObjectCollection getChangeBill4Real(Long orgId, Date curPeriodEndDate, Set<Long> realIds) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("changedate", ">", curPeriodEndDate), new QFilter("chtypedetail", "=", BusyTypeDetailEnum.REAL_CHG.getValue()),
                new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realIds),};
        return QueryServiceHelper.query("fa_change_dept", Fa.comma(new String[]{"id", "billno", Fa.dot("fieldentry", "realcard1")}), filters);
    }

    /**
     * @return 未来实物变动有单据，卡片编号
     */
    private static Set<String> getNumber4haveFutureRealChangeBill(DynamicObjectCollection changeBills, Map<Long, String> realId2numberMap) {

        // One card number per row; rows for the same card collapse in the set, and a card missing
        // from realId2numberMap adds null.
        Set<String> realNumbers = new HashSet<>(changeBills.size());

        for (DynamicObject changeBill : changeBills) {
            Long realId = changeBill.getLong(Fa.dot("fieldentry", "realcard1"));
            realNumbers.add(realId2numberMap.get(realId));
        }
        return realNumbers;
    }

    /**
     * 业务日期之后是否存在实物变动单，如果有，返回对应的卡片编号
     *
     * @param realId2numberMap 实物卡片主键与卡片编号的映射
     * @param curPeriodEndDate 业务日期
     * @param orgId            财务组织ID
     */
    public static Set<String> checkhaveFutureRealChangeBill(Long orgId, Date curPeriodEndDate, Map<Long, String> realId2numberMap) {

        // 未来实物变动单处理类型
        final String futureChangeSystemParameter = SystemParamHelper.getStringParam("futurechangesystemparameter", orgId, "1");

        // Decides whether future bills must be looked for. When the system parameter equals
        // FutureChangeTypeEnum.ONE, the bill parameter FUTURE_CHANG_TYPE must be one of the three
        // allowed values, or the method throws. The check then runs unless that value is THREE and
        // an org parameter row exists. Any other system parameter runs the check unless it equals
        // THREE.
        boolean isNeedFuture = false;
        if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())) {
            // 未来变动业务参数
            final String billParamV = FaBillParamUtils.queryOne(null, null, null, "FUTURE_CHANG_TYPE", FutureChangeTypeEnum.ONE.getValue());

            if (!futureChangType.contains(billParamV)) {
                throw new KDBizException(ResManager.loadKDString("未来实物业务参数为1、2、3以外的值。", "FaChangeBillUtil_0", "fi-fa-business", new Object[0]));
            }

            if (billParamV.equals(FutureChangeTypeEnum.THREE.getValue())) {
                // 未来业务类型为3时，业务组织参数里边是否有值
                if (FaBillParamUtils.queryOne(orgId, 0L, "", "FUTURE_CHANG_ORGIDS") == null) {
                    isNeedFuture = true;
                }
            } else {
                isNeedFuture = true;
            }
        } else {

            if (!futureChangeSystemParameter.equals(FutureChangeTypeEnum.THREE.getValue())) {
                isNeedFuture = true;
            }
        }

        if (isNeedFuture) {
            // Queries the later bills for every card id in the map and returns their card numbers,
            // or null when none is found.
            DynamicObjectCollection changeBills = getChangeBill4Real(orgId, curPeriodEndDate, realId2numberMap.keySet());

            if (changeBills == null || changeBills.size() == 0) {
                return null;
            }

            final Set<String> billNumbers = getNumber4haveFutureRealChangeBill(changeBills, realId2numberMap);

            if (billNumbers != null && billNumbers.size() > 0) {
                return billNumbers;
            }
        }

        return null;
    }

    /**
     * 业务日期之后是否存在实物变动单，如果有，返回对应的卡片编号
     *
     * @param realId2numberMap 实物卡片主键与卡片编号的映射
     */
    public static Set<String> checkHaveFutureRealChangeBillV2(DynamicObjectCollection changeBill4Real, Map<Long, String> realId2numberMap,
                                                              String fuChSysPara, String billParamV, DynamicObject futureChangeOrgIdParam) {

        // Same decision as checkhaveFutureRealChangeBill, but both parameters, the org parameter
        // row and the bill rows come from the caller, so this version runs no queries itself.
        boolean isNeedFuture = false;
        if (fuChSysPara.equals(FutureChangeTypeEnum.ONE.getValue())) {

            // A billParamV outside the allowed set throws the localized KDBizException; null is
            // not in the set, so it throws too.
            if (!futureChangType.contains(billParamV)) {
                throw new KDBizException(ResManager.loadKDString("未来实物业务参数为1、2、3以外的值。", "FaChangeBillUtil_0", "fi-fa-business", new Object[0]));
            }
            if (billParamV.equals(FutureChangeTypeEnum.THREE.getValue())) {
                // 未来业务类型为3时，业务组织参数里边是否有值
                if (futureChangeOrgIdParam == null) {
                    isNeedFuture = true;
                }
            } else {
                isNeedFuture = true;
            }
        } else {
            if (!fuChSysPara.equals(FutureChangeTypeEnum.THREE.getValue())) {
                isNeedFuture = true;
            }
        }

        if (isNeedFuture) {
            // Returns null rather than an empty set when no bill rows are given.
            if (changeBill4Real == null || changeBill4Real.isEmpty()) {
                return null;
            }
            // 取变动单对应的卡片编号
            final Set<String> billNumbers = getNumber4haveFutureRealChangeBill(changeBill4Real, realId2numberMap);
            if (billNumbers.size() > 0) {
                return billNumbers;
            }
        }

        return null;
    }

    /**
     * @param realCardsMap 实物卡片mp
     * @return key为实物卡片主卡id_折旧用途id, value为fa_card_fin的Map
     */
    public static Map<String, DynamicObject> getFinCardByRealAndBook(Collection<Long> realCardIds, Map<Object, DynamicObject> realCardsMap,
                                                                     Collection<DynamicObject> allAssetBooks, Set<String> fieldSet) {

        // 拆分参数通过这个接口获取数据
        final List<DynamicObject> finCardLst = FaUtils.queryFinCardList4BookCurPeriod(realCardIds, fieldSet, allAssetBooks);

        // key为实物卡片主卡id_折旧用途id,value为DynamicObject
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());

        // Keys the current-period financial cards as "realMaster_depreuse", e.g. "100_7"; a later
        // card with the same key replaces an earlier one.
        genRealDep2FinMap(finCardLst.toArray(new DynamicObject[0]), finCardMap);

        // This is a live view of finCardMap, so cards added for one book are already seen when the
        // next book's missing cards are worked out.
        final Set<String> finCardMapKeys = finCardMap.keySet();

        // 组装新增的主键
        for (DynamicObject book : allAssetBooks) {
            // 存在key为卡片编号，value为实物卡片主键，这里面的账簿都要新增
            Map<String, Long> number2RealIdMap = getNumber2RealMap(realCardIds, realCardsMap, finCardMapKeys, book);

            // Every card already has a financial card for this book's depreciation use, so no
            // extra query runs for it.
            if (number2RealIdMap.size() == 0) {
                continue;
            }

            // The loaded fields are the common financial-card fields plus any requested fieldSet,
            // joined into one selector.
            Set<String> fieldSet2 = new HashSet<>(FaUtils.getFinCommonQueryField());

            if (fieldSet != null) {
                fieldSet2.addAll(fieldSet);
            }
            // select 语句里边必须包含的字段，获取变动单的字段 和 公共查询字段
            String selector = String.join(",", fieldSet2);

            // Finds financial cards by card number, the book's depreciation use and org, and
            // fendperiodid 99999999999; the ids found are then loaded as full objects.
            SqlBuilder queryNewFinIdSql = new SqlBuilder();
            queryNewFinIdSql.append("SELECT fid ");
            queryNewFinIdSql.append("FROM t_fa_card_fin WHERE ");
            queryNewFinIdSql.appendIn("fnumber", number2RealIdMap.keySet().toArray());
            queryNewFinIdSql.append("and fdepreuseid = ?", book.getLong(Fa.id("depreuse")));
            queryNewFinIdSql.append("and forg = ?", book.getLong(Fa.id("org")));
            queryNewFinIdSql.append("and fendperiodid = ?", 99999999999L);

            List<Long> newFinIds = new ArrayList<>(number2RealIdMap.size());
            // try-with-resources closes the DataSet before the ids are loaded below.
            try (final DataSet dsFins = DB.queryDataSet("getFinCardByRealAndBook", new DBRoute("fa"), queryNewFinIdSql)) {

                for (Row fin : dsFins) {
                    // 只有一个字段
                    Long finId = fin.getLong("fid");
                    newFinIds.add(finId);
                }
            }

            QFilter[] filters = new QFilter[]{new QFilter("id", "in", newFinIds)};

            // The loaded cards pass through the same keying, so the result holds one card per real
            // master and depreciation use across all books.
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);

            // key为实物卡片主卡id_折旧用途id,value为DynamicObject
            genRealDep2FinMap(finCards, finCardMap);
        }
        return finCardMap;
    }

    /**
     * Key format must match getNumber2RealMap, which builds masterid + "_" + depreuse id; %s
     * prints a Long exactly as concatenation does.
     */
    private static void genRealDep2FinMap(DynamicObject[] finCardLst, Map<String, DynamicObject> finCardMap) {
        // 组织finCardMap的值
        for (DynamicObject finCard : finCardLst) {
            Long realCardMasterId = finCard.getLong("realcardmasterid");
            Long depreUseId = finCard.getLong(Fa.id("depreuse"));
            // 唯一的字段
            String keyStr = String.format("%s_%s", realCardMasterId, depreUseId);
            finCardMap.put(keyStr, finCard);
        }
    }

    /**
     * @return key为卡片编号，value为实物卡片主键，这里面的账簿都要新增
     */
    private static Map<String, Long> getNumber2RealMap(Collection<Long> realCardIds, Map<Object, DynamicObject> realCardsMap,
                                                       Set<String> finCardMapKeys, DynamicObject book) {
        // Maps card number to real card id for cards with no masterid_depreuse key yet. Every id
        // in realCardIds must be in realCardsMap, or getLong is called on null.
        Map<String, Long> number2RealIdMap = new HashMap<>(realCardIds.size());

        for (Long realCardId : realCardIds) {

            final DynamicObject realDy = realCardsMap.get(realCardId);

            // Example: a real card with masterid 100 is skipped for a book with depreuse 7 when
            // "100_7" is already mapped.
            if (finCardMapKeys.contains(realDy.getLong("masterid") + "_" + book.getLong(Fa.id("depreuse")))) {
                // 能找到记录就证明这些记录不用新增
                continue;
            }
            // Cards that share a number overwrite each other here, keeping the last id.
            number2RealIdMap.put(realDy.getString("number"), realCardId);
        }
        return number2RealIdMap;
    }

    /**
     * Builds one list of ChangeTypeItem per entry from the same change items. Item originalval
     * gives m_bef_originalval and m_aft_originalval for the main book, and o_bef_originalval and
     * o_aft_originalval for other books. The result is keyed main_changebillentry and
     * other_changebillentry.
     */
    public static Map<String, List<ChangeTypeItem>> getAllChangeTypeItems(Collection<DynamicObject> changeItems) {

        // 主会计账簿
        final List<ChangeTypeItem> mainChangeItems = new ArrayList<>(changeItems.size());

        // 其它会计账簿
        final List<ChangeTypeItem> otherChangeItems = new ArrayList<>(changeItems.size());

        // These locals hold the same text as the PREFIX_KEY constants.
        String mainPrefix = "m";
        String otherPrefix = "o";

        String prefixKeyBefore = "bef";
        String prefixKeyAfter = "aft";

        for (DynamicObject changeItem : changeItems) {

            String number = changeItem.getString("number");

            List<String> mainFields = new ArrayList<>(2);
            String before = String.format("%s_%s_%s", mainPrefix, prefixKeyBefore, number);
            String after = String.format("%s_%s_%s", mainPrefix, prefixKeyAfter, number);
            mainFields.add(before);
            mainFields.add(after);

            List<String> otherFields = new ArrayList<>(2);
            before = String.format("%s_%s_%s", otherPrefix, prefixKeyBefore, number);
            after = String.format("%s_%s_%s", otherPrefix, prefixKeyAfter, number);

            otherFields.add(before);
            otherFields.add(after);

            // 主会计账薄
            ChangeTypeItem mainItem = convert2ChangeTypeItem(changeItem, mainFields);

            // 其它
            ChangeTypeItem otherItem = convert2ChangeTypeItem(changeItem, otherFields);
            mainChangeItems.add(mainItem);
            otherChangeItems.add(otherItem);
        }

        final Map<String, List<ChangeTypeItem>> changeEntry2ChangeItems = new HashMap<>(2);
        changeEntry2ChangeItems.put("main_changebillentry", mainChangeItems);
        changeEntry2ChangeItems.put("other_changebillentry", otherChangeItems);
        return changeEntry2ChangeItems;
    }

    /**
     * Copies number, name and topic from the change item; the field list holds the before column
     * first and the after column second.
     */
    private static ChangeTypeItem convert2ChangeTypeItem(DynamicObject baseItemDy, List<String> mainFields) {
        ChangeTypeItem changeItem = new ChangeTypeItem();
        changeItem.setItemKey(baseItemDy.getString("number"));
        changeItem.setItemName(baseItemDy.getString("name"));
        changeItem.setMapFields(mainFields);
        changeItem.setFormMeta(baseItemDy.getString("topic"));
        return changeItem;
    }

    /**
     * 返回资产卡片必录字段(含基础档案字段)，含实物和财务卡片
     *
     * @return : java.util.List<java.lang.String>
     */
    public static List<String> hasMustField() {

        // Physical-card fields come first in the result, followed by financial-card fields, all
        // taken from getAllFields of each type.
        final MainEntityType realCardType = MetadataServiceHelper.getDataEntityType("fa_card_real");
        final MainEntityType finCardType = MetadataServiceHelper.getDataEntityType("fa_card_fin");

        List<IDataEntityProperty> realCardProps = new ArrayList<>(realCardType.getAllFields().values());
        List<IDataEntityProperty> finCardProps = new ArrayList<>(finCardType.getAllFields().values());
        realCardProps.addAll(finCardProps);

        List<String> mustInputCardFields = new ArrayList<>(realCardProps.size());

        for (IDataEntityProperty cardProp : realCardProps) {

            String field = cardProp.getName();
            if (isMustInputField(cardProp)) {
                mustInputCardFields.add(field);
            }

            // 原值和残值，特殊：即使控制了其它字段必录，这两个字段也不能删除
            if ("originalval".equals(field) || "preresidualval".equals(field)) {
                // Added whatever their must-input flag, from each card type that declares them.
                mustInputCardFields.add(field);
            }
        }
        return mustInputCardFields;
    }

    /**
     * 返回财务卡片的必录字段
     *
     * @return : java.util.List<java.lang.String>
     */
    public static List<String> hasMustFields4FinCard() {
        // Scans only the financial card type. The two value fields are added once and skip the
        // must-input check through continue.
        final MainEntityType finCardType = MetadataServiceHelper.getDataEntityType("fa_card_fin");
        List<IDataEntityProperty> finCardProps = new ArrayList<>(finCardType.getAllFields().values());

        List<String> finCardFields = new ArrayList<>(finCardProps.size());
        for (IDataEntityProperty finCardProp : finCardProps) {
            String field = finCardProp.getName();
            // 原值和残值，特殊：即使控制了其它字段必录，这两个字段也不能删除
            if ("originalval".equals(field) || "preresidualval".equals(field)) {
                finCardFields.add(field);
                continue;
            }
            if (isMustInputField(finCardProp)) {
                finCardFields.add(field);
            }
        }
        return finCardFields;
    }

    /**
     * 是否是必录字段
     *
     * @param cardProp : 属性对象
     */
    private static boolean isMustInputField(IDataEntityProperty cardProp) {

        // 判断基础字段是否必录
        if (cardProp instanceof FieldProp) {
            // FieldProp is tested first, so a property of that kind returns its own flag without
            // reaching the later checks.
            if (((FieldProp) cardProp).isMustInput()) {
                return true;
            }
            return false;
        }

        // 判断单选基础资料是否必录
        if (cardProp instanceof BasedataProp) {
            if (((BasedataProp) cardProp).isMustInput()) {
                return true;
            }
            return false;
        }

        // 判断多选基础资料是否必录
        if (cardProp instanceof MulBasedataProp) {
            if (((MulBasedataProp) cardProp).isMustInput()) {
                return true;
            }
            return false;
        }
        // Properties of none of the three kinds count as optional.
        return false;
    }

    /**
     * 判断字段值是否为空，多语言值按当前语言判断
     */
    public static Boolean checkEmptyField(Object fieldValue) {
        // For a multilingual value only the current request language is checked. A blank entry for
        // that language counts as empty, while a value with no entry for it counts as non-empty.
        // All other values go to ObjectUtils.isEmpty.
        boolean isEmpty = false;
        if (fieldValue instanceof OrmLocaleValue) {
            String langName = RequestContext.get().getLang().name();
            if (((OrmLocaleValue) fieldValue).containsKey(langName))
                if (StringUtils.isEmpty(((OrmLocaleValue) fieldValue).get(langName)))
                    isEmpty = true;
        } else {
            isEmpty = ObjectUtils.isEmpty(fieldValue);
        }
        return isEmpty;
    }

    /**
     * @param : prefix 字段前缀
     * @param : property 如果具体值，表示只更新一个字段
     * @param : changeNo 变动有单变动无单参数
     * @param : open 为false时未变动的单元格重置为白色
     */
    public static void setEntryCellStyleChange(boolean changeNo,
                                               boolean open, IDataModel model, EntryGrid entryGrid, String changeItemStr,
                                               String entryName, String prefix, List<DynamicObject> entryEntity, String property) {
        // 也可以用于全量更新
        DynamicObjectCollection changeItemTypes = (DynamicObjectCollection) model.getValue(changeItemStr);

        // With no rows passed, all rows of the named entry are styled, wrapped in a new list.
        if (entryEntity == null) {
            entryEntity = new ArrayList<>(model.getEntryEntity(entryName));
        }

        // 单元格变色的预处理数据
        ArrayList<CellStyle> cellStyles = new ArrayList<>(entryEntity.size());

        // Pairs every row with every change item; each pair adds at most one style, always on that
        // item's after column.
        for (DynamicObject dy : entryEntity) {
            for (DynamicObject changeItemType : changeItemTypes) {

                // 变动项目的字段
                DynamicObject changeItem = changeItemType.getDynamicObject("fbasedataid");

                // Grid rows are zero-based while seq starts at 1, so seq 3 styles row 2.
                int index = dy.getInt("seq") - 1;

                if (changeItem == null) {
                    continue;
                }

                String number = changeItem.getString("number");

                String fieldKey = "";
                // Items that have no changeapplykey property keep the column names built from
                // their number.
                if (changeItem.containsProperty("changeapplykey")) {
                    fieldKey = changeItem.getString("changeapplykey");
                }

                String befProperty = prefix + PREFIX_KEY_BEFORE + "_" + number;
                String aftProperty = prefix + PREFIX_KEY_AFTER + "_" + number;

                // A changeapplykey other than null, "" or a single space replaces the item number:
                // key "abc" with a prefix of "m_" gives m_bef_abc and m_aft_abc.
                if (fieldKey != null && !fieldKey.isEmpty() && !fieldKey.equals(" ")) {
                    befProperty = prefix + PREFIX_KEY_BEFORE + "_" + fieldKey;
                    aftProperty = prefix + PREFIX_KEY_AFTER + "_" + fieldKey;
                }

                // With property given, only the item whose after column equals it is styled; a
                // before-column name matches nothing.
                if (property != null && !aftProperty.equals(property)) {
                    continue;
                }

                // Values are read through FaUtils.getValueFromDy, and FaBizUtils decides whether
                // they differ under the changeNo setting.
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);

                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);

                // Changed cells get the highlight colour. Unchanged cells are reset to white only
                // when open is false, so with open true earlier highlights stay.
                if (changeStatus) {
                    CellStyle aftCellStyle = new CellStyle();
                    aftCellStyle.setFieldKey(aftProperty);
                    aftCellStyle.setRow(index);
                    aftCellStyle.setBackColor("#DEE5F7");
                    cellStyles.add(aftCellStyle);
                } else {
                    // 未变动时恢复白色背景
                    if (!open) {
                        CellStyle aftCellStyle = new CellStyle();
                        aftCellStyle.setFieldKey(aftProperty);
                        aftCellStyle.setRow(index);
                        aftCellStyle.setBackColor("#ffffff");
                        cellStyles.add(aftCellStyle);
                    }
                }
            }
        }
        // setCellStyle is called once with every collected style, and skipped when nothing is to
        // be styled.
        if (!cellStyles.isEmpty()) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * Full-refresh variant that styles every row of the entry. The row index comes from position
     * in the collection rather than from seq, so collection order must match grid order.
     */
    public static void setEntryCellStyleChange(boolean changeNo,
                                               boolean open, IDataModel model, EntryGrid entryGrid, String changeItemStr,
                                               String entryName, String prefix) {
        // 也可以用于全量更新
        DynamicObjectCollection changeItemTypes = (DynamicObjectCollection) model.getValue(changeItemStr);

        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);

        // 单元格变色的预处理数据
        int index = 0;
        ArrayList<CellStyle> cellStyles = new ArrayList<>(entryEntity.size());
        // 全量更新每行数据
        for (DynamicObject dy : entryEntity) {
            // 设置每列变色处理
            for (DynamicObject changeItemType : changeItemTypes) {

                // 变动项目的字段
                DynamicObject changeItem = changeItemType.getDynamicObject("fbasedataid");

                if (changeItem == null) {
                    continue;
                }

                String number = changeItem.getString("number");

                String fieldKey = "";
                if (changeItem.containsProperty("changeapplykey")) {
                    fieldKey = changeItem.getString("changeapplykey");
                }

                String befProperty = prefix + PREFIX_KEY_BEFORE + "_" + number;
                String aftProperty = prefix + PREFIX_KEY_AFTER + "_" + number;

                if (fieldKey != null && !fieldKey.isEmpty() && !fieldKey.equals(" ")) {
                    befProperty = prefix + PREFIX_KEY_BEFORE + "_" + fieldKey;
                    aftProperty = prefix + PREFIX_KEY_AFTER + "_" + fieldKey;
                }

                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);

                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);

                if (changeStatus) {
                    CellStyle aftCellStyle = new CellStyle();
                    aftCellStyle.setFieldKey(aftProperty);
                    aftCellStyle.setRow(index);
                    aftCellStyle.setBackColor("#DEE5F7");
                    cellStyles.add(aftCellStyle);
                } else {
                    // 未变动时恢复白色背景
                    if (!open) {
                        CellStyle aftCellStyle = new CellStyle();
                        aftCellStyle.setFieldKey(aftProperty);
                        aftCellStyle.setRow(index);
                        aftCellStyle.setBackColor("#ffffff");
                        cellStyles.add(aftCellStyle);
                    }
                }
            }
            // Advanced after all items of a row, so every style of one row shares its index.
            index++;
        }
        // 设置单元格
        if (!cellStyles.isEmpty()) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * @param changeNo 变动有单变动无单参数
     */
    public static boolean checkChangeStatus(DynamicObject dy, boolean changeNo) {

        // Values start as text and are re-read in the property's type below; a property kind not
        // listed stays text.
        Object befValue = dy.getString("beforevalue");
        Object aftValue = dy.getString("aftervalue");

        final String mateFiledStr = dy.getString("field");

        // field must be "entity.property", e.g. "fa_card_fin.originalval", where the first part
        // names the entity whose metadata is read.
        final String[] mateArr = mateFiledStr.split("\\.");

        final String propertyName = mateArr[1];

        final MainEntityType dyType = EntityMetadataCache.getDataEntityType(mateArr[0]);

        final DynamicProperty property = dyType.getProperty(propertyName);

        // References, org, user, long and integer properties are compared as longs, so ids stored
        // as text compare by number.
        if (property instanceof BasedataProp || property instanceof OrgProp || property instanceof UserProp
                || property instanceof LongProp || property instanceof IntegerProp) {
            befValue = dy.getLong("beforevalue");
            aftValue = dy.getLong("aftervalue");
        } else {
            // Booleans stay text, so "1" and "0" are compared as strings.
            if (property instanceof BooleanProp) {
                befValue = dy.getString("beforevalue");
                aftValue = dy.getString("aftervalue");
            } else {
                // For amounts, an empty after value is passed as null instead of being read as a
                // decimal.
                if (property instanceof AmountProp || property instanceof DecimalProp) {
                    befValue = dy.getBigDecimal("beforevalue");
                    aftValue = StringUtils.isEmpty(dy.getString("aftervalue")) ? null : dy.getBigDecimal("aftervalue");
                }
            }
        }

        return FaBizUtils.checkChangeStatus(befValue, aftValue, changeNo);
    }

    /**
     * 卡片+账簿分组变动记录
     */
    public static Map<String, List<DynamicObject>> groupFieldEntry(DynamicObjectCollection fieldEntries) {

        // Key is "realCardId_depreuseId", e.g. "100_7"; entries keep their original order inside
        // each group.
        Map<String, List<DynamicObject>> results = new HashMap<>(16);
        for (DynamicObject fieldEntry : fieldEntries) {

            Long realCardId = fieldEntry.getLong(Fa.id("realcard1"));
            Long depreuseId = fieldEntry.getLong(Fa.id("depreuse1"));

            String key = realCardId + "_" + depreuseId;

            List<DynamicObject> oneGroupEntries = results.get(key);

            if (oneGroupEntries == null) {
                oneGroupEntries = new ArrayList<>(16);
                results.put(key, oneGroupEntries);
            }

            oneGroupEntries.add(fieldEntry);
        }

        return results;
    }

    public static Set<String> getNeedConvertFields(String entityName) {

        Set<String> needConvertFields = new HashSet<>();

        // The entry name is compared ignoring case; any other name is handled as the other-book
        // entry.
        boolean isMainEntry = "main_changebillentry".equalsIgnoreCase(entityName);

        final MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_change_dept");

        Map<String, EntityType> allEntities = entityType.getAllEntities();

        EntityType fieldEntityType = allEntities.get(entityName);

        DataEntityPropertyCollection properties = fieldEntityType.getProperties();

        Set<String> otherEntryStandardFieldsNoAlias = Arrays.stream(OTHER_ENTRY_STANDARD_FIELDS_NOALIAS).collect(Collectors.toSet());

        // Only properties without an alias are returned; for the other-book entry the fixed
        // standard fields listed above are also left out.
        properties.stream().forEach(t -> {
            // 过滤少量固定的非变动字段
            String propName = t.getName();
            String alias = t.getAlias();
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(alias)) {
                if (isMainEntry || !otherEntryStandardFieldsNoAlias.contains(propName)) {
                    needConvertFields.add(propName);
                }
            }
        });

        return needConvertFields;
    }

    /**
     * Fills the main and other entries only while the main entry is empty. Cards, properties and
     * parameters are loaded once and shared by every new row.
     */
    public static void addField2ChangeEntry(DynamicObject changeBill, DynamicObject mainBook) {

        // 变动单头主会计分录---变动项目
        DynamicObjectCollection mainBookEntry = changeBill.getDynamicObjectCollection("main_changebillentry");

        // Runs before the early return, so the bill's changeitem collection is reset from its
        // change type even when the entries are left alone.
        List<DynamicObject> changeItems = getChangeItems(changeBill);

        // 如果不为空，则不大批量带分录
        if (!mainBookEntry.isEmpty()) {
            return;
        }

        // 获取变动分录
        DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");

        // 根据账簿分组结果
        Map<Long, List<DynamicObject>> mainBookFieldEntry = new HashMap<>(16);
        // Rows of the main book's depreciation use are grouped by real card id alone, and rows of
        // other books by "realId_depreuseId".
        Map<String, List<DynamicObject>> otherBookFieldEntry = new HashMap<>(16);

        // 分组实物卡片+账簿
        groupFieldEntry(mainBook, fieldEntry, mainBookFieldEntry, otherBookFieldEntry);

        // 需要查询实物卡片和财务卡片的主键
        Set<Long> realCardIds = new HashSet<>(fieldEntry.size());
        Set<Long> finCardIds = new HashSet<>(fieldEntry.size());
        // Duplicate ids collapse in the sets, so each card is loaded once.
        for (DynamicObject entry : fieldEntry) {
            realCardIds.add(entry.getLong(Fa.id("realcard1")));
            finCardIds.add(entry.getLong(Fa.id("fincard1")));
        }

        // 根据主键查询实物卡片和财务卡片的信息
        Map<Object, DynamicObject> realCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", new QFilter[]{new QFilter("id", "in", realCardIds)});
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_fin", new QFilter[]{new QFilter("id", "in", finCardIds)});

        // 获取卡片字段属性
        final Map<String, IDataEntityProperty> field2Prop = getRealFinBaseDataFields();

        final Long orgId = changeBill.getLong(Fa.id("org"));

        // The parameter helper takes a list of orgs; only this bill's org is passed, and its value
        // is read as changeNo.
        final List<Long> orgIdList = new ArrayList<>(2);
        orgIdList.add(orgId);
        // 变动有单变动无单的系统参数
        final Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);

        // 变动有单变动无单
        Boolean changeNo = changeEmptyParam.get(orgId);

        // Shared cache of property types for parseDefaultValue, sized for two columns per change
        // item.
        Map<String, Class<?>> field2PropMap = new HashMap<>(FaUtils.getInitialCapacity43(changeItems.size() * 2));

        // 主会计账簿分录带出处理
        if (!mainBookFieldEntry.isEmpty() && mainBookEntry.isEmpty()) {
            // One new row per real card. Common fields are set first, then defaults and card
            // values, then the recorded values, so the before and after values on the change
            // entries overwrite what was read from the cards.
            for (final Map.Entry<Long, List<DynamicObject>> entry : mainBookFieldEntry.entrySet()) {
                // 新增记录
                DynamicObject newRow = mainBookEntry.addNew();

                // 一个卡片＋账簿就够了，一层汇总的变动项目值都一样
                List<DynamicObject> oneCardEntries = entry.getValue();

                // 给新增的记录赋值
                setVal4OneCardEntryCommonField(newRow, oneCardEntries.get(0), true);

                // 初始化行的变动项目列
                initSetValByChangeItems(newRow, oneCardEntries.get(0), changeItems, true, realCardMap, finCardMap, field2Prop, changeNo, field2PropMap);

                // 设置变动前后值和增减值
                setBefAftAndChgVal(newRow, oneCardEntries, true, field2Prop);

            }
        }

        // Other-book rows are added only while that entry is empty, one row per card and
        // depreciation use, in the same three steps.
        DynamicObjectCollection otherBookEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
        // 其它会计账簿分录带出处理
        if (!otherBookFieldEntry.isEmpty() && otherBookEntry.isEmpty()) {
            for (final Map.Entry<String, List<DynamicObject>> entry : otherBookFieldEntry.entrySet()) {
                // 新增记录
                DynamicObject newRow = otherBookEntry.addNew();

                // 一个卡片＋账簿就够了，一层汇总的变动项目值
                List<DynamicObject> oneCardEntries = entry.getValue();

                // 设置到新的动态表格行
                setVal4OneCardEntryCommonField(newRow, oneCardEntries.get(0), false);

                initSetValByChangeItems(newRow, oneCardEntries.get(0), changeItems, false, realCardMap, finCardMap, field2Prop, changeNo, field2PropMap);

                setBefAftAndChgVal(newRow, oneCardEntries, false, field2Prop);
            }
        }
    }

    /**
     * Keys are "card.property" for both card types, e.g. "fa_card_fin.originalval", matching both
     * the field text of change entries and a change item's topic plus number.
     */
    private static Map<String, IDataEntityProperty> getRealFinBaseDataFields() {

        final DataEntityPropertyCollection realProps = EntityMetadataCache.getDataEntityType("fa_card_real").getProperties();
        final DataEntityPropertyCollection finProps = EntityMetadataCache.getDataEntityType("fa_card_fin").getProperties();

        Map<String, IDataEntityProperty> field2Prop = new HashMap<>(64);

        for (IDataEntityProperty realProp : realProps) {
            field2Prop.put(Fa.dot("fa_card_real", realProp.getName()), realProp);
        }

        for (IDataEntityProperty finProp : finProps) {
            field2Prop.put(Fa.dot("fa_card_fin", finProp.getName()), finProp);
        }

        return field2Prop;
    }

    private static void groupFieldEntry(DynamicObject mainBook, DynamicObjectCollection fieldEntry, Map<Long, List<DynamicObject>> mainBookFieldEntry,
                                        Map<String, List<DynamicObject>> otherBookFieldEntry) {

        // Compared as primitive longs, so equal ids match regardless of boxing.
        long mainBookDepreuseId = mainBook.getLong(Fa.id("depreuse"));
        for (DynamicObject entry : fieldEntry) {

            Long realId = entry.getLong(Fa.id("realcard1"));
            long depreuseId = entry.getLong(Fa.id("depreuse1"));

            if (mainBookDepreuseId == depreuseId) {
                List<DynamicObject> datas = mainBookFieldEntry.get(realId);
                if (datas == null) {
                    datas = new ArrayList<>(16);
                    mainBookFieldEntry.put(realId, datas);
                }
                datas.add(entry);
            } else {
                String key = realId + "_" + depreuseId;

                List<DynamicObject> datas = otherBookFieldEntry.get(key);
                if (datas == null) {
                    datas = new ArrayList<>(16);
                    otherBookFieldEntry.put(key, datas);
                }

                datas.add(entry);
            }
        }
    }

    /**
     * Discards the bill's own changeitem rows and rebuilds them from the items of its change type,
     * so the returned list and the bill hold the same items.
     */
    private static List<DynamicObject> getChangeItems(DynamicObject changeBill) {

        // 变动类型中的变动项目主键
        Set<Long> changeItemIds = new HashSet<>();

        // 先获取本单子上的变动项目
        DynamicObjectCollection changeItems = changeBill.getDynamicObjectCollection("changeitem");

        // 变动类型的主键
        Long changeTypeId = changeBill.getLong(Fa.id("changetype"));

        // 变动项目
        DynamicObjectCollection items = QueryServiceHelper.query("fa_change_type", Fa.dot("changetypeentry", "changeitem"),
                new QFilter[]{new QFilter("id", "=", changeTypeId)});
        // 将变动类型中的变动项目保存到集合里边
        items.stream().forEach(t -> changeItemIds.add(t.getLong(Fa.dot("changetypeentry", "changeitem"))));

        final Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(changeItemIds.toArray(new Long[0]), "fa_change_item");

        // 用查询到的变动项目重置单据上的变动项目
        changeItems.clear();
        // Each new row wraps one loaded item in its fbasedataid field.
        for (DynamicObject changeItem : datas.values()) {
            DynamicObject tempDyObj = new DynamicObject(changeItems.getDynamicObjectType());
            tempDyObj.set("fbasedataid", changeItem);
            changeItems.add(tempDyObj);
        }

        // 设置到主表上
        changeBill.set("changeitem", changeItems);

        // Returns a new list, separate from the bill's collection.
        return new ArrayList<>(datas.values());
    }

    private static void setVal4OneCardEntryCommonField(DynamicObject row4MainOtherEntry, DynamicObject oneCardFieldEntry, boolean isMain) {

        // Column names are the m or o prefix plus the common field name, e.g. o_fincard on an
        // other-book row.
        String cardKey = isMain ? "m_realcard" : "o_realcard";
        String finKey = (isMain ? "m" : "o") + "_" + "fincard";
        String depreuseKey = (isMain ? "m" : "o") + "_" + "depreuse";
        String reasonKey = (isMain ? "m" : "o") + "_" + "reason";

        String baseCurrencyKey = (isMain ? "m" : "o") + "_basecurrency";
        String currencyKey = (isMain ? "m" : "o") + "_" + "currency";

        String isAdjustDepreKey = (isMain ? "m" : "o") + "_" + "isadjustdepre";
        String bizDateKey = (isMain ? "m" : "o") + "_" + "bizdate";

        String changeModeKey = (isMain ? "m" : "o") + "_" + "changemode";
        String deleteModeKey = (isMain ? "m" : "o") + "_" + "deletemode";
        String addModeKey = (isMain ? "m" : "o") + "_" + "addmode";

        // Values come from the single entry passed in, the first of its card group.
        DynamicObject realDy = oneCardFieldEntry.getDynamicObject("realcard1");
        DynamicObject finDy = oneCardFieldEntry.getDynamicObject("fincard1");
        DynamicObject depreuseDy = oneCardFieldEntry.getDynamicObject("depreuse1");

        row4MainOtherEntry.set(cardKey, realDy);
        row4MainOtherEntry.set(finKey, finDy);
        row4MainOtherEntry.set(depreuseKey, depreuseDy);
        row4MainOtherEntry.set(reasonKey, oneCardFieldEntry.getString("reason"));

        row4MainOtherEntry.set(baseCurrencyKey, oneCardFieldEntry.getDynamicObject("basecurrency1"));
        row4MainOtherEntry.set(currencyKey, oneCardFieldEntry.getDynamicObject("currency1"));

        row4MainOtherEntry.set(isAdjustDepreKey, oneCardFieldEntry.get("isadjustdepre1"));
        row4MainOtherEntry.set(bizDateKey, oneCardFieldEntry.getDate("bizdate1"));

        row4MainOtherEntry.set(changeModeKey, oneCardFieldEntry.getDynamicObject("changemode"));
        row4MainOtherEntry.set(deleteModeKey, oneCardFieldEntry.getDynamicObject("deletemode"));
        row4MainOtherEntry.set(addModeKey, oneCardFieldEntry.getDynamicObject("addmode"));
    }

    /**
     * 选择的每个变动项目，赋新的值
     */
    private static void initSetValByChangeItems(DynamicObject row4MainOtherEntry, DynamicObject oneCardFieldEntry, List<DynamicObject> changeItems,
                                                boolean isMain, Map<Object, DynamicObject> realCardMap, Map<Object, DynamicObject> finCardMap, Map<String, IDataEntityProperty> field2Prop, Boolean changeNo, Map<String, Class<?>> field2PropMap) {

        // 如果卡片对应的值为空
        DynamicObject realDy = oneCardFieldEntry.getDynamicObject("realcard1");

        // A missing card reference, or a card absent from the loaded maps, is logged and the row
        // keeps only the common fields already set.
        if (realDy == null) {
            logger.error(oneCardFieldEntry.getPkValue() + "real card is null");
            return;
        }

        DynamicObject real4Db = realCardMap.get(realDy.getPkValue());

        if (real4Db == null) {
            logger.error(realDy.getPkValue() + "not exists in DB");
            return;
        }

        DynamicObject finDy = oneCardFieldEntry.getDynamicObject("fincard1");

        if (finDy == null) {
            logger.error(oneCardFieldEntry.getPkValue() + "fin card is null");
            return;
        }

        DynamicObject fin4Db = finCardMap.get(finDy.getPkValue());

        if (fin4Db == null) {
            logger.error(realDy.getPkValue() + "not exists in DB");
            return;
        }

        // 需要设置过值的前后字段
        Set<String> changeBefAftFields = new HashSet<>(16);

        // 收集变动项目对应的前后字段
        if (!CollectionUtils.isEmpty(changeItems)) {
            for (DynamicObject item : changeItems) {

                String number = item.getString("number");

                String befField = String.format("%s_%s_%s", isMain ? "m" : "o", "bef", number);
                String aftField = String.format("%s_%s_%s", isMain ? "m" : "o", "aft", number);

                // 需要设置值的字段
                changeBefAftFields.add(befField);
                changeBefAftFields.add(aftField);
            }
        }

        String befPrefix = String.format("%s_%s_", isMain ? "m" : "o", "bef");
        String aftPrefix = String.format("%s_%s_", isMain ? "m" : "o", "aft");

        /**
         * 设置默认值
         */
        DynamicObjectType dataEntityType = row4MainOtherEntry.getDynamicObjectType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        // Every before or after column of this entry that belongs to no selected item is reset to
        // its type default, so those columns hold 0, 0L, "" or null.
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();

            if (StringUtils.isNotEmpty(propertyName)) {
                // 属性/字段不为空，且以xx_bef/xx_aft开头
                if (propertyName.startsWith(befPrefix) || propertyName.startsWith(aftPrefix)) {
                    if (!changeBefAftFields.contains(propertyName)) {
                        // bef或aft字段中，未在当前变动单设置初始值的字段，设置为默认初始值
                        row4MainOtherEntry.set(propertyName, parseDefaultValue(dataEntityType, propertyName, field2PropMap));
                    }
                }
            }
        }

        if (!CollectionUtils.isEmpty(changeItems)) {
            for (DynamicObject item : changeItems) {

                String topic = item.getString("topic");
                String number = item.getString("number");

                String befField = String.format("%s_%s_%s", isMain ? "m" : "o", "bef", number);
                String aftField = String.format("%s_%s_%s", isMain ? "m" : "o", "aft", number);

                // 给前一列和后一列赋值
                Object cardVal;
                // Reads the value from the physical card when topic is fa_card_real, otherwise
                // from the financial card, using the item number as property name.
                if ("fa_card_real".equals(topic)) {
                    cardVal = real4Db.get(number);
                } else {
                    cardVal = fin4Db.get(number);
                }

                String key = topic + "." + number;

                // Reference columns are set through their id field, and a missing reference gives
                // id 0. Example: if fa_card_real.assetcat is a BasedataProp, the id of
                // m_bef_assetcat receives the category's id.
                if (field2Prop.containsKey(key) && (field2Prop.get(key) instanceof BasedataProp)) {
                    long id = cardVal == null ? 0L : ((DynamicObject) cardVal).getLong("id");
                    row4MainOtherEntry.set(Fa.id(befField), id);
                    // changeNo 为真时变动后值同变动前值
                    if (changeNo) {
                        row4MainOtherEntry.set(Fa.id(aftField), id);
                    }
                    continue;
                }

                // Plain values are copied as read. The after column is prefilled only for fields
                // in FaChangeBill.AFT_FIN_CARRY_FIELDS or when changeNo is true; otherwise it
                // keeps the default set above.
                row4MainOtherEntry.set(befField, cardVal);

                // 属于财务带出字段或 changeNo 为真时，变动后值同变动前值
                if (FaChangeBill.AFT_FIN_CARRY_FIELDS.contains(aftField) || changeNo) {
                    row4MainOtherEntry.set(aftField, cardVal);
                }
            }
        }
    }

    /**
     * Type defaults without caching: 0 for Integer, 0L for Long and references, BigDecimal.ZERO
     * for amounts, null for dates and "" for everything else.
     */
    public static Object parseDefaultValue(DynamicObjectType type, String propName) {
        DynamicProperty property = type.getProperty(propName);
        Class<?> propertyType = property.getPropertyType();

        // 整型
        if (propertyType == Integer.class) {
            return 0;
        }

        // 长整型、基础资料
        if (propertyType == Long.class || propertyType == DynamicObject.class) {
            return 0L;
        }

        // 金额字段
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }

        // 日期
        if (propertyType == Date.class) {
            return null;
        }
        return "";
    }

    /**
     * 缓存字段类型,减少反射调用次数
     */
    public static Object parseDefaultValue(DynamicObjectType type, String propName, Map<String, Class<?>> field2PropMap) {

        // The first call for a property name reads its type from metadata and stores it, and later
        // calls use the map. Keys are bare names, which stay distinct here because main and other
        // columns differ by prefix.
        Class<?> propertyType = field2PropMap.get(propName);

        if (propertyType == null) {
            DynamicProperty property = type.getProperty(propName);
            propertyType = property.getPropertyType();
            field2PropMap.put(propName, propertyType);
        }

        // 整型
        if (propertyType == Integer.class) {
            return 0;
        }

        // 长整型、基础资料
        if (propertyType == Long.class || propertyType == DynamicObject.class) {
            return 0L;
        }

        // 金额字段
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }

        // 日期
        if (propertyType == Date.class) {
            return null;
        }
        return "";
    }

    private static void setBefAftAndChgVal(DynamicObject row4MainOtherEntry, List<DynamicObject> oneCardEntries, boolean isMain, Map<String, IDataEntityProperty> field2Prop) {

        // 设置变动前后值和增减值
        for (DynamicObject fieldEntry : oneCardEntries) {

            String field = fieldEntry.getString("field"); // "field" eg: fa_card_real.name
            Object aftVal = fieldEntry.get("aftervalue");
            Object befVal = fieldEntry.get("beforevalue");

            // Column names follow the card field: "fa_card_fin.originalval" on a main row gives
            // m_bef_originalval and m_aft_originalval.
            String[] fieldArray = field.split("\\.");
            String cardType = fieldArray[0];
            String cardField = fieldArray[1];
            String befChgField = String.format("%s_%s_%s", isMain ? "m" : "o", "bef", cardField);
            String aftChgField = String.format("%s_%s_%s", isMain ? "m" : "o", "aft", cardField);

            // References are written to the id field as stored, dates are parsed from their text,
            // and all other values are copied unchanged.
            if (field2Prop.containsKey(field) && (field2Prop.get(field) instanceof BasedataProp)) {
                // 基础资料，给id赋值
                row4MainOtherEntry.set(Fa.id(befChgField), befVal);
                row4MainOtherEntry.set(Fa.id(aftChgField), aftVal);

            } else if (field2Prop.containsKey(field) && (field2Prop.get(field) instanceof DateProp)) {
                row4MainOtherEntry.set(befChgField, getDate4Str(befVal.toString()));
                row4MainOtherEntry.set(aftChgField, getDate4Str(aftVal.toString()));
            } else {
                row4MainOtherEntry.set(befChgField, befVal);
                row4MainOtherEntry.set(aftChgField, aftVal);
            }

            // 财务卡片的原值及租赁负债相关字段需要设置增减值
            if ("fa_card_fin".equals(cardType) && ("originalval".equals(cardField) || "leasedebtorigin".equals(cardField) || "leasedebtpresent".equals(cardField) || "noconfirmfincost".equals(cardField))) {

                // 设置变动值
                String chgField = String.format("%s_%s_%s", isMain ? "m" : "o", cardField, "chg");

                // 后值
                final BigDecimal aftValDecimal = new BigDecimal(((aftVal == null) || StringUtils.isEmpty(aftVal.toString())) ? "0" : aftVal.toString());
                // 前值
                final BigDecimal befValDecimal = new BigDecimal(((befVal == null) || StringUtils.isEmpty(befVal.toString())) ? "0" : befVal.toString());
                // 后值减前值并赋到变动值
                final BigDecimal chgDecimal = aftValDecimal.subtract(befValDecimal);
                // Example: before "1000" and after "1200" for originalval on a main row set
                // m_originalval_chg to 200; a null or empty side counts as 0.
                row4MainOtherEntry.set(chgField, chgDecimal);

            }
        }
    }

    /**
     * Parses with Apache POI's DateParser; text it cannot parse becomes a KDBizException that
     * shows the text.
     */
    private static Date getDate4Str(final String dataStr) {
        try {
            return DateParser.parseDate(dataStr).getTime();
        } catch (final EvaluationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("时间“%s”转换异常，请检查数据。", "FaChangeBillUtil_1", "fi-fa-business", new Object[0]), dataStr));
        }
    }

    /**
     * @return 变动类型对应的变动项目编码
     */
    public static Set<String> getChangeItemFieldByTypeIds(Set<Long> changeTypeIds) {
        // Returns the distinct item numbers of all given change types; the left join keeps entry
        // rows even when no item matches.
        Set<String> results = new HashSet<>();
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select b.fnumber from t_fa_changetype_entry a left join t_fa_change_item b on a.fchangeitemid = b.fid where ");
        querySql.appendIn(" a.fid ", changeTypeIds.toArray(new Long[0]));

        try (final DataSet dataSet = DB.queryDataSet("getChangeItemFieldByTypeIds", DBRoute.of("fa"), querySql)) {
            for (final Row row : dataSet) {
                results.add(row.getString("fnumber"));
            }
        }
        return results;
    }

    public static Set<String> getChangeItemFieldByTypeNumbers(Set<String> changeTypeNumbers) {
        // Two queries: change-type numbers to ids, then ids to item numbers. If no type matches,
        // an empty set is returned without the second query.
        Set<Long> changeTypeIds = new HashSet<>();
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid from t_fa_changetype where ");
        querySql.appendIn(" fnumber ", changeTypeNumbers.toArray(new String[0]));

        try (final DataSet dataSet = DB.queryDataSet("getChangeItemFieldByTypeNumbers", DBRoute.of("fa"), querySql)) {
            for (final Row row : dataSet) {
                changeTypeIds.add(row.getLong("fid"));
            }
        }

        if (!CollectionUtils.isEmpty(changeTypeIds)) {
            return getChangeItemFieldByTypeIds(changeTypeIds);
        }
        return new HashSet<>();
    }

    /**
     * 取过滤条件中目标字段的值，过滤掉空值
     */
    public static Set<Object> getValuesFromControlFilter(Map<String, ControlFilter> controlFilterMap, String targetKey) {
        // Flattens one level: a value that is a collection contributes its elements, anything else
        // contributes itself, and values whose text is empty are dropped. A missing key returns an
        // empty set.
        Set<Object> values = new HashSet<>();
        ControlFilter controlFilter = controlFilterMap.get(targetKey);
        if (controlFilter != null) {
            List<Object> firstLevelVals = controlFilter.getValue();
            // 第一层循环处理
            for (Object val : firstLevelVals) {
                if (val instanceof Collection) {
                    // 复数
                    for (Object thisVal : (Collection) val) {
                        if (StringUtils.isNotEmpty(thisVal.toString())) {
                            values.add(thisVal);
                        }
                    }
                } else {
                    if (val instanceof JSONArray) {
                        // 复数
                        for (Object thisVal : (JSONArray) val) {
                            if (StringUtils.isNotEmpty(thisVal.toString())) {
                                values.add(thisVal);
                            }
                        }
                    } else {
                        // 单数
                        if (StringUtils.isNotEmpty(val.toString())) {
                            values.add(val);
                        }
                    }
                }
            }
        }
        // Logged at info level, with the values serialized by fastjson.
        logger.info("getValuesFromControlFilter -> targetKey is : {}; values is : {}", targetKey, JSON.toJSONString(values));
        return values;
    }

    /**
     * Reads only the first exported row; data without a fieldentry property is taken as the
     * main/other entry template.
     */
    public static boolean isMainOtherEntryTemplate(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        DynamicObject oneData = queryValues[0];
        return !oneData.containsProperty("fieldentry");
    }

    /**
     * 变动单审核后更新盘点记录中的使用人
     */
    public static void updateInventoryRecord(DynamicObject[] dataEntities) {
        // Builds one (person id, card id) pair per headuseperson change, skipping after values
        // that are empty or a single space.
        List<Object[]> params = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject row : fieldEntry) {
                String field = row.getString("field");
                if ("fa_card_real.headuseperson".equals(field)) {
                    long realCardId = row.getDynamicObject("realcard1").getLong("id");
                    String value = row.getString("aftervalue");
                    if (StringUtils.isNotEmpty(value) && !value.equals(" ")) {
                        // The after value holds the person id as text; text that is not a number
                        // throws NumberFormatException.
                        long usePersonId = Long.parseLong(value);
                        Object[] param = {usePersonId, realCardId};
                        params.add(param);
                    }
                }
            }
        }

        if (!params.isEmpty()) {
            // One batch update for all bills, touching only inventory records of the card whose
            // state is 'B'.
            String sql = "update t_fa_inventory_record set fheadusepersonid = ? where frealcardid = ? and finventorystate = 'B'";
            DB.executeBatch(DBRoute.of("fa"), sql, params);
        }
    }

    /**
     * 变动单反审核后恢复盘点记录中的使用人
     */
    public static void updateInventoryRecordUnaudit(DynamicObject[] dataEntities) {
        // Mirror of updateInventoryRecord that writes the before value back, with the same
        // skipping rules and state filter.
        List<Object[]> params = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject row : fieldEntry) {
                String field = row.getString("field");
                if ("fa_card_real.headuseperson".equals(field)) {
                    long realCardId = row.getDynamicObject("realcard1").getLong("id");
                    String value = row.getString("beforevalue");
                    if (StringUtils.isNotEmpty(value) && !value.equals(" ")) {
                        long usePersonId = Long.parseLong(value);
                        Object[] param = {usePersonId, realCardId};
                        params.add(param);
                    }
                }
            }
        }

        if (!params.isEmpty()) {
            String sql = "update t_fa_inventory_record set fheadusepersonid = ? where frealcardid = ? and finventorystate = 'B'";
            DB.executeBatch(DBRoute.of("fa"), sql, params);
        }
    }

}
