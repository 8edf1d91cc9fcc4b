/*
 * Copies field values between two dynamic objects according to a mapping configuration whose
 * colsmap entries each give a source field, target field, select type, fixed value and enabled
 * flag. The constructor resolves the target entity metadata from the configuration's targetobj
 * number. convert walks the entries: entity-field entries resolve the source path relative to the
 * object and copy through setVal in either direction, while fixed-value entries parse text into
 * the target property's type. The remaining methods read the same entries to list configured
 * fields or build a field-name map.
 */
package kd.fi.fa.business.billmapping;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BillFieldMappingSelectTypeEnum;

/**
 * <p>
 * 单据字段(实体)映射转换帮助类（单据字段(实体)携带信息转换）
 * <p>
 *
 */
public class BillFieldMappingConvertHelper {

    private static Log logger = LogFactory.getLog(BillFieldMappingConvertHelper.class);

    private final String targetEntityNo;
    private final MainEntityType targetEntityType;
    private final DynamicObject mappingConfig;

    /**
     * 根据字段映射设置，构建转换帮手实体类
     *
     * @param mappingConfig 字段映射设置
     */
    public BillFieldMappingConvertHelper(DynamicObject mappingConfig) {
        this.mappingConfig = mappingConfig;
        // targetobj must be set on the configuration; its number selects the cached metadata kept
        // for getTargetEntityType.
        DynamicObject targetBillObj = mappingConfig.getDynamicObject("targetobj");
        targetEntityNo = targetBillObj.getString("number");
        targetEntityType = EntityMetadataCache.getDataEntityType(targetEntityNo);
    }

    /**
     * <p>
     * 根据字段映射设置，将原单对象的指定字段数据，设置到目标单对象上
     * <p>
     *
     * @param fromObj fromBill
     * @param toObj toBill
     * @param isReversed  true:表示反向构造（toBill->fromBill）
     * @param isForceConvert  true:表示强制转换（targetField不判断为空即覆盖targetObj上的原值，反之则判断为空才设置值）
     * @param unNeededFields 不需要转换的字段
     */
    public void convert(DynamicObject fromObj, DynamicObject toObj, boolean isReversed, boolean isForceConvert, Set<String> unNeededFields) {
        // Entries are read afresh from the configuration on each call, so changes to it between
        // calls take effect.
        DynamicObjectCollection configEntries = mappingConfig.getDynamicObjectCollection("colsmap");
        String targetField;
        for (DynamicObject entry : configEntries) {
            // An entry is skipped when it is disabled or when either its source or its target
            // field appears in unNeededFields; an empty or null set excludes nothing.
            if ((CollectionUtils.isNotEmpty(unNeededFields) && (unNeededFields.contains(entry.getString("sourcebillcol"))
                    || unNeededFields.contains(entry.getString("targetobjcol")))) || !entry.getBoolean("isenablee")) continue;
            targetField = entry.getString("targetobjcol");
            if (StringUtils.isEmpty(targetField)) {
                logger.error("entryId[{}]目标字段标识未配置！", entry.get("id"));
                continue;
            }
            BillFieldMappingSelectTypeEnum selectTypeEnum = BillFieldMappingSelectTypeEnum.getEnumByVal(entry.getString("selecttype"));
            switch (selectTypeEnum) {
                case ENTITYFIELD:
                    // In reverse mode toObj plays the source bill and fromObj the target, so the
                    // source path is resolved against toObj and the two field names are swapped;
                    // values are still read from fromObj and written to toObj.
                    String sourceField = getSourceFieldByObj(entry.getString("sourcebillcol"), isReversed ? toObj : fromObj);
                    if (StringUtils.isEmpty(sourceField)) {
                        logger.error("entryId[{}]来源字段标识未配置！", entry.get("id"));
                        // break leaves only the switch, so processing moves on to the next entry.
                        break;
                    }
                    setVal(fromObj, toObj, isReversed ? targetField : sourceField, isReversed ? sourceField : targetField, isForceConvert);
                    break;
                case FIXEDVAL:
                    // Fixed values apply only in the forward direction; continue moves straight to
                    // the next entry.
                    if (isReversed) continue;
                    String fixedVal = entry.getString("fixedvalue");
                    // The target field must be a direct property of toObj's type; otherwise the
                    // fixed value is silently ignored.
                    DynamicProperty property = toObj.getDynamicObjectType().getProperty(targetField);
                    if (property != null) setFixedVal(toObj, targetField, fixedVal, property.getPropertyType().getTypeName());
            }
        }
    }

    /**
     * Chooses the parse by the property's Java type name. Reference properties are set through the
     * field's _id key, with an empty value becoming 0. Booleans become true only for "true"
     * ignoring case. BigDecimal goes through a double, so "0.1" gives 0.1. Any other type receives
     * the raw text. A number or date parse failure is logged and leaves the field unchanged.
     */
    private void setFixedVal(DynamicObject toObj, String targetField, String fixedVal, String type) {
        try {
            if ("kd.bos.dataentity.entity.DynamicObject".equals(type)) {
                toObj.set(targetField + "_id", Long.parseLong(StringUtils.isEmpty(fixedVal) ? "0" : fixedVal));
            } else if ("java.lang.Boolean".equals(type) || "boolean".equals(type)) {
                toObj.set(targetField, Boolean.parseBoolean(fixedVal));
            } else if ("java.lang.Short".equals(type)) {
                toObj.set(targetField, Short.parseShort(fixedVal));
            } else if ("java.lang.Integer".equals(type)) {
                toObj.set(targetField, Integer.parseInt(fixedVal));
            } else if ("java.lang.Long".equals(type)) {
                toObj.set(targetField, Long.parseLong(fixedVal));
            } else if ("java.lang.Float".equals(type)) {
                toObj.set(targetField, Float.parseFloat(fixedVal));
            } else if ("java.lang.Double".equals(type)) {
                toObj.set(targetField, Double.parseDouble(fixedVal));
            } else if ("java.math.BigDecimal".equals(type)) {
                toObj.set(targetField, BigDecimal.valueOf(Double.parseDouble(fixedVal)));
            } else if ("java.util.Date".equals(type)) {
                SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
                // The format is chosen by content: a space means date and time, otherwise a colon
                // means time only, otherwise a date alone.
                if (fixedVal.indexOf(' ') != -1) {
                    toObj.set(targetField, datetime.parse(fixedVal));
                } else if (fixedVal.indexOf(':') != -1) {
                    toObj.set(targetField, time.parse(fixedVal));
                } else {
                    toObj.set(targetField, date.parse(fixedVal));
                }
            } else if ("java.lang.Byte".equals(type)) {
                toObj.set(targetField, Byte.parseByte(fixedVal));
            } else if ("java.lang.Character".equals(type)) {
                // Only the first character is kept, and an empty value sets null.
                toObj.set(targetField, StringUtils.isEmpty(fixedVal) ? null : fixedVal.charAt(0));
            } else if ("kd.bos.dataentity.entity.ILocaleString".equals(type)) {
                toObj.set(targetField, new LocaleString(fixedVal));
            } else
                toObj.set(targetField, fixedVal);
        } catch (NumberFormatException | ParseException e) {
            logger.error("parseFixedVal({}) failed", fixedVal);
        }
    }

    /**
     * 获取字段映射字段集合
     * @param onlyLastGrade 是否只获取最后一级名称(单据体--标识可能是：单据体.标识，则只获取：标识)
     * @param sourceBillIsKey 以源单字段为key，false-以目标单字段为key
     */
    public Map<String, String> getColsMap(boolean onlyLastGrade, boolean sourceBillIsKey) {
        DynamicObjectCollection configEntries = mappingConfig.getDynamicObjectCollection("colsmap");
        Map<String, String> colsMap = new HashMap<>(configEntries.size());
        configEntries.stream().forEach(t -> {
            BillFieldMappingSelectTypeEnum selectTypeEnum = BillFieldMappingSelectTypeEnum.getEnumByVal(t.getString("selecttype"));
            if (BillFieldMappingSelectTypeEnum.ENTITYFIELD == selectTypeEnum) {
                String sourceBillField = t.getString("sourcebillcol");
                String targetBillField = t.getString("targetobjcol");
                if (onlyLastGrade) {
                    // Only the source field is trimmed to its last segment, for example "a.b.c"
                    // becomes "c"; the target field stays as configured.
                    String[] fieldArray = sourceBillField.split("\\.");
                    sourceBillField = fieldArray[fieldArray.length-1];
                }
                colsMap.put(sourceBillIsKey ? sourceBillField : targetBillField, sourceBillIsKey ? targetBillField : sourceBillField);
            }
        });
        return colsMap;
    }

    /**
     *  目标单与原单相应字段值：选用目标单带来-->逻辑为isForceConvert || 目标单相应字段无值
     */
    private void setVal(DynamicObject fromObj, DynamicObject toObj, String fromFiled, String toField, boolean isForceConvert) {
        // Copies when forced, or when the target value is null or prints as an empty string. A
        // target holding 0 prints as "0", so it counts as filled and is kept.
        if (isForceConvert || toObj.get(toField) == null
                || StringUtils.isEmpty(String.valueOf(toObj.get(toField)))) {
            toObj.set(toField, fromObj.get(fromFiled));
        }
    }

    /**
     * 获取相对sourceObj的字段标识：取配置字段中与sourceObj实体名匹配的那一级之后的部分；
     * 无法匹配时原样返回配置的字段标识
     */
    private String getSourceFieldByObj(String sourceField, DynamicObject sourceObj) {
        if (StringUtils.isEmpty(sourceField)) return null;
        String[] sourceFieldArray = sourceField.split("\\.");
        int matchIndex = 0;
        String objTypeName = sourceObj.getDataEntityType().getName();
        // The comparison ignores case. For "bill.entry.field" and an object named bill the match
        // is at index 0 and the result is "entry.field".
        for (String item : sourceFieldArray) {
            if (item.equalsIgnoreCase(objTypeName)) {
                break;
            }
            matchIndex++;
        }
        // When there is no match, for example "entry.field" and an object named bill, matchIndex
        // reaches the length. When the name is only the last segment it is length minus one. Both
        // cases fall through and return the configured text unchanged.
        if (matchIndex < sourceFieldArray.length - 1) {
            StringBuffer resultBuf = new StringBuffer();
            for (int i = matchIndex + 1; i < sourceFieldArray.length; i++) {
                // A dot is placed before every appended segment except the first.
                resultBuf.append(i > matchIndex + 1 ? "." : "").append(sourceFieldArray[i]);
            }
            return resultBuf.toString();
        }
        //当前对象与配置的来源字段不匹配
        logger.error("sourceObj[{}]与配置的原单字段标识[{}]不匹配！", objTypeName, sourceField);
        return sourceField;
    }

    /**
     * Returns target fields of enabled entries in configuration order, including empty ones and
     * duplicates, regardless of select type.
     */
    public List<String> getConfigFields4Target() {
        DynamicObjectCollection configEntries = mappingConfig.getDynamicObjectCollection("colsmap");
        List<String> configFields = new ArrayList<>(configEntries.size());
        String targetField;
        for (DynamicObject entry : configEntries) {
            if (!entry.getBoolean("isenablee")) continue;
            targetField = entry.getString("targetobjcol");
            configFields.add(targetField);
        }
        return configFields;
    }

    /**
     * A source path whose second-to-last segment is subassetsplitentry is cut to its last segment,
     * so "x.subassetsplitentry.qty" gives "qty"; every other path is kept whole.
     */
    public List<String> getConfigFields4Source() {
        DynamicObjectCollection configEntries = mappingConfig.getDynamicObjectCollection("colsmap");
        List<String> configFields = new ArrayList<>(configEntries.size());
        String sourceField;
        for (DynamicObject entry : configEntries) {
            if (!entry.getBoolean("isenablee")) continue;
            sourceField = entry.getString("sourcebillcol");
            String[] split = sourceField.split("\\.");
            if (sourceField.contains("subassetsplitentry") && split.length > 1 && "subassetsplitentry".equals(split[split.length - 2])) {
                configFields.add(split[split.length - 1]);
            } else {
                configFields.add(sourceField);
            }
        }
        return configFields;
    }

    public MainEntityType getTargetEntityType() {
        return targetEntityType;
    }

    public DynamicObject getMappingConfig() {
        return mappingConfig;
    }
}
