package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.PeriodUtil;

/**
 * Form plugin for the change bill. It turns the flat "fieldentry" rows, one per changed field,
 * into rows of the main book entry and the other book entry, one row per real card and
 * depreciation use.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

    /**
     * 加载真实卡片到数据改面数据
     */
    private void loadReal2Entity() {
        boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
        IDataModel model = this.getModel();
        Map<String, ChangeBillEntry> mainEntry = new LinkedHashMap<String, ChangeBillEntry>();
        Map<String, ChangeBillEntry> otherEntry = new LinkedHashMap<String, ChangeBillEntry>();
        List<AssetBook> mainAssetBooks = getAssetBookByEntity("main_changebillentry");
        List<Long> mainDepreuses = mainAssetBooks.stream().map(book -> Long.parseLong(book.depreuse))
                .collect(Collectors.toList());
        // The default depreciation use is the first main book's use, or 0 when there are no main
        // books. loadEntryModel uses the same default for rows with an empty use.
        Long defmDepreuseId = mainDepreuses.size() > 0 ? mainDepreuses.get(0) : Long.valueOf(0L);

        List<Object> cardAndDepeuses = new ArrayList<Object>();
        for (DynamicObject dy : this.getModel().getEntryEntity("fieldentry")) {
            Long realCardId = dy.getDynamicObject("realcard1").getLong("id");// 实物卡片
            Long finCardId = getDyPkValue(dy, "fincard1");
            Long depreuseId = getDyPkValue(dy, "depreuse1");// 折旧用途
            // A row with no depreciation use (id 0) is counted under the first main book use. This
            // only happens when main books exist; otherwise the key keeps 0.
            if (depreuseId == 0L && mainDepreuses.size() > 0) {
                depreuseId = defmDepreuseId;
            }
            // The key is "realCardId_depreuseId", for example "1001_5". It must match the keys
            // built in addField2ChangeEntry and loadEntryModel, or rows will not find their
            // changes.
            String realAndDep = String.format("%s_%s", realCardId, depreuseId);
            if ((!cardAndDepeuses.contains(realAndDep))) {
                cardAndDepeuses.add(realAndDep);
            }
            Long baseCurrencyId = getDyPkValue(dy, "basecurrency1");
            String fieldName = dy.getString("field");// 修改字段
            String beforeStr = dy.getString("beforevalue");// 修改前
            String afterStr = dy.getString("aftervalue");// 修改后
            // In changeNo mode an empty after value is stored as null instead of an empty string.
            afterStr = changeNo && StringUtils.isEmpty(afterStr) ? null : afterStr;// changeNo 为真且修改后为空时置为 null

            String reasonStr = dy.getString("reason");// 修改原因
            DynamicObject changeMode = dy.getDynamicObject("changemode");// 变更方式
            DynamicObject deleteMode = dy.getDynamicObject("deletemode");// 减少方式
            DynamicObject addMode = dy.getDynamicObject("addmode");// 增加方式
            String isAdjustdepre = dy.getString("isadjustdepre1");
            Date date = dy.getDate("bizdate1");// 业务日期
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 格式化日期

            // These values are keyed by the fin card id, and the date is stored as yyyy-MM-dd, or
            // "" when missing. A later row with the same fin card overwrites earlier values.
            getPageCache().put(String.valueOf(finCardId), isAdjustdepre);
            getPageCache().put(finCardId + "_date", date == null ? "" : sdf.format(date));

            // Rows whose use belongs to a main book go to the main entry; all others go to the
            // other entry.
            if (mainDepreuses.contains(depreuseId)) {
                this.addField2ChangeEntry(mainEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName,
                        beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            } else {
                this.addField2ChangeEntry(otherEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName,
                        beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            }
        }

        // The keys are cached as a HashSet, so the cached copy does not keep the first-seen order
        // of the list.
        String cardsStr = SerializationUtils.serializeToBase64(new HashSet<>(cardAndDepeuses));
        getPageCache().put("cacherealcardopration", cardsStr);// 缓存实物卡片与折旧用途

        // Card ids are taken from the part of each key before "_". Duplicates are dropped because
        // one card may have several uses, for example "1001_5" and "1001_7" give [1001].
        List<Long> cardIds = new ArrayList<Long>(cardAndDepeuses.size());
        for (Object idStr : cardAndDepeuses) {
            Long cardId = Long.valueOf(idStr.toString().split("_")[0]);
            if (!cardIds.contains(cardId)) {
                cardIds.add(Long.valueOf(idStr.toString().split("_")[0]));
            }
        }

        // An empty fieldentry has nothing to load. The method returns before beginInit, so no init
        // state is left open.
        if (cardIds.size() == 0) {
            return;
        }
        model.beginInit();
        // A bill that has not been saved (id 0) passes null instead of the card and use keys.
        List<Object> usedCardAndDepeuses = model.getDataEntity().getLong("id") == 0L ? null : cardAndDepeuses;

        // The rows are built from the maps only when both entries are empty. Otherwise the
        // existing rows are converted from fieldentry.
        if (mainOtherEntryAllEmpty()) {
            // 插入选中行
            insertSelectRow(cardIds, usedCardAndDepeuses);

            this.loadEntryModel(mainEntry, "main_changebillentry", defmDepreuseId, changeNo);
            this.loadEntryModel(otherEntry, "other_changebillentry", defmDepreuseId, changeNo);
        } else {
            fieldEntryConvert2MainOtherEntry(usedCardAndDepeuses);
        }
        model.endInit();

        // Cell styles and view refresh run after endInit, once all values are in the model.
        EntryGrid mainEntryGrid = this.getControl("main_changebillentry");
        EntryGrid otherEntryGrid = this.getControl("other_changebillentry");
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), mainEntryGrid, "changeitem",
                "main_changebillentry", "m_", null, null);
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), otherEntryGrid, "changeitem",
                "other_changebillentry", "o_", null, null);
        this.getView().updateView("main_changebillentry");
        this.getView().updateView("other_changebillentry");
    }

    private boolean mainOtherEntryAllEmpty() {
        DynamicObjectCollection mainEntries = this.getModel().getEntryEntity("main_changebillentry");
        DynamicObjectCollection otherEntries = this.getModel().getEntryEntity("other_changebillentry");
        return CollectionUtils.isEmpty(mainEntries) && CollectionUtils.isEmpty(otherEntries);
    }

    // 取基础资料主键，为空时返回0
    private Long getDyPkValue(DynamicObject dy, String propertyName) {
        Long id = 0L;
        if (dy.getDynamicObject(propertyName) != null) {
            id = dy.getDynamicObject(propertyName).getLong("id");
        }
        return id;
    }

    /**
     * The first field for a key creates the entry with its reason and modes. Later fields for the
     * same key only add a FieldEntry, so reason and modes always come from the first row for that
     * key.
     */
    private void addField2ChangeEntry(Map<String, ChangeBillEntry> changeEntryMap, Long realCardId, Long finCardId,
                                      Long depreuseId, Long baseCurrencyId, String fieldName, String beforeStr, String afterStr, String reasonStr,
                                      DynamicObject changeMode, DynamicObject deleteMode, DynamicObject addMode) {
        String keyStr = String.format("%s_%s", realCardId, depreuseId);
        ChangeBillEntry changeEntryMapV = changeEntryMap.get(keyStr);// 如果不存在该实物卡片则创建改面数据
        if (changeEntryMapV != null) {
            FieldEntry curEntry = getFieldEntry(fieldName, beforeStr, afterStr);
            changeEntryMapV.fieldEntryList.add(curEntry);// 每次添加都是添加到对应实物的修改字段中，一个实物对应多个修改字段
        } else {
            ChangeBillEntry changeEntry = new ChangeBillEntry();
            changeEntry.realCard = realCardId;// 实物卡片
            changeEntry.finCard = finCardId;// 财务卡片
            changeEntry.depreuse = depreuseId;// 折旧用途
            changeEntry.basecurrent = baseCurrencyId;// 本位币
            changeEntry.reason = reasonStr;
            changeEntry.changeMode = changeMode;
            changeEntry.deleteMode = deleteMode;
            changeEntry.addMode = addMode;
            List<FieldEntry> fieldEntrys = new ArrayList<FieldEntry>();
            FieldEntry curEntry = getFieldEntry(fieldName, beforeStr, afterStr);
            fieldEntrys.add(curEntry);
            changeEntry.fieldEntryList = fieldEntrys;
            changeEntryMap.put(keyStr, changeEntry);
        }
    }

    /**
     * 根据字段构建字段结构，字段名形如 表单.字段 时拆分出表单标识
     *
     * @param fieldName 字段名称
     * @param beforeStr 修改前的值
     * @param afterStr  修改后的值
     * @return 字段结构
     */
    FieldEntry getFieldEntry(String fieldName, String beforeStr, String afterStr) {
        FieldEntry fieldEntry = new FieldEntry();
        fieldEntry.beforeValue = beforeStr;
        fieldEntry.afterValue = afterStr;
        String[] filedArr = fieldName.split("\\.");
        fieldEntry.filedName = filedArr.length == 1 ? filedArr[0] : filedArr[1];
        fieldEntry.formMeta = filedArr.length == 1 ? "" : filedArr[0];
        return fieldEntry;
    }

    /**
     * 给变更单改面赋值
     *
     * @param changeEntryMap
     * @param entityName 表体名称
     */
    private void loadEntryModel(Map<String, ChangeBillEntry> changeEntryMap, String entityName, Long defmDepreuseId,
                                boolean changeNo) {
        IDataModel model = this.getModel();
        boolean mainEntity = "main_changebillentry".equals(entityName) ? true : false;
        // 表体是主表还是其他表
        String cardKey = mainEntity ? "m_realcard" : "o_realcard";
        String depreuseKey = mainEntity ? "m_depreuse" : "o_depreuse";
        String reasonKey = mainEntity ? "m_reason" : "o_reason";
        String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
        String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
        String addModeKey = mainEntity ? "m_addmode" : "o_addmode";
        String prefixStr = mainEntity ? "m" : "o";
        String originalChg = mainEntity ? "m_originalval_chg" : "o_originalval_chg";
        // 变更项目
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        // 赋值之处修改的字段名称
        String beforeFiledName = "";
        String afterFiledName = "";
        // 检查一下变更单，是否有变更项
        Boolean hasChangeItem = this.checkChangeItem(entityName, changeTypeItems);
        if (!hasChangeItem) {
            return;
        }
        // 遍历表体行
        for (int rowIndex = 0; rowIndex < model.getEntryRowCount(entityName); rowIndex++) {
            DynamicObject realDy = (DynamicObject) model.getValue(cardKey, rowIndex);// 获取真实卡片
            DynamicObject depreuseDy = (DynamicObject) model.getValue(depreuseKey, rowIndex);
            Object depreuseId = depreuseDy == null ? defmDepreuseId : depreuseDy.getPkValue();
            String keyStr = String.format("%s_%s", realDy.getPkValue(), depreuseId);
            // 判断是否修改了实物加行
            if (changeEntryMap.containsKey(keyStr)) {
                ChangeBillEntry changeRow = changeEntryMap.get(keyStr);
                model.setValue(reasonKey, changeRow.reason, rowIndex);// 原因
                model.setValue(changeModeKey, changeRow.changeMode, rowIndex);// 变更方式
                model.setValue(deleteModeKey, changeRow.deleteMode, rowIndex);// 减少方式
                model.setValue(addModeKey, changeRow.addMode, rowIndex);// 增加方式
                // 加载改面数据
                Collections.reverse(changeRow.fieldEntryList);

                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    // 修改前
                    beforeFiledName = addPerfixKey(prefixStr, "bef", fieldEntry.filedName);

                    // A stored "0" means an empty value. processBaseDataShow sets base data fields
                    // to null and other fields to "0".
                    if ("0".equals(fieldEntry.beforeValue)) {
                        processBaseDataShow(beforeFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = model.getProperty(beforeFiledName);
                        // Flex fields and quantity fields depend on other fields (a type field or
                        // a unit), so they are skipped here and set in the second pass, after
                        // those other fields hold values.
                        if (!(propType instanceof ItemClassProp || propType instanceof QtyProp)) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }

                    // 修改后
                    afterFiledName = addPerfixKey(prefixStr, "aft", fieldEntry.filedName);
                    if ("0".equals(fieldEntry.afterValue)) {
                        processBaseDataShow(afterFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = model.getProperty(afterFiledName);
                        if (!(propType instanceof ItemClassProp || propType instanceof QtyProp)) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }

                    // 计算“原值增减”变更项的值
                    if ("originalval".equals(fieldEntry.filedName)) {
                        String beforeValue = fieldEntry.beforeValue;
                        String afterValue = fieldEntry.afterValue;
                        BigDecimal befValue = (beforeValue == null) ? BigDecimal.ZERO : new BigDecimal(beforeValue);
                        BigDecimal aftValue = (afterValue == null) ? BigDecimal.ZERO : new BigDecimal(afterValue);
                        model.setValue(originalChg, aftValue.subtract(befValue), rowIndex);
                    }
                }

                // 弹性域与数量字段依赖其他字段，单独再赋值一次
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    // 修改前
                    beforeFiledName = addPerfixKey(prefixStr, "bef", fieldEntry.filedName);
                    IDataEntityProperty befPropType = model.getProperty(beforeFiledName);
                    if (befPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp)befPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }
                    if (befPropType instanceof QtyProp) {
                        model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                    }
                    
                    // 修改后
                    afterFiledName = addPerfixKey(prefixStr, "aft", fieldEntry.filedName);
                    IDataEntityProperty aftPropType = model.getProperty(afterFiledName);
                    if (aftPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp)aftPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        // When not in changeNo mode and the after type field is empty, it takes
                        // the before type field's value. That field's name is found by replacing
                        // the first "aft" with "bef".
                        if (!changeNo && typeFieldValue == null) {
                            String befTypeFieldName = typeFieldName.replaceFirst("aft", "bef");
                            typeFieldValue = model.getValue(befTypeFieldName, rowIndex);
                            model.setValue(typeFieldName, typeFieldValue, rowIndex);
                        }
                        // A flex value is written only when its type field has a value. Without
                        // one, the flex field has no type to resolve against.
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }
                    if (aftPropType instanceof QtyProp) {
                        model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                    }
                }
            }
        }
    }

    private void processBaseDataShow(String showFiledName, FieldEntry fieldEntry, int rowIndex) {

        String filedName = fieldEntry.filedName;
        String formMeta = fieldEntry.formMeta;
        // Property metadata is cached per thread under "changebilledit" plus the form id, so each
        // form's metadata is looked up once per thread.
        DataEntityPropertyCollection properties = ThreadCache.get("changebilledit" + formMeta,
                () -> EntityMetadataCache.getDataEntityType(formMeta).getProperties(), true);

        if (properties.get(filedName) instanceof BasedataProp) {
            getModel().setValue(showFiledName, null, rowIndex);
        } else {
            getModel().setValue(showFiledName, "0", rowIndex);
        }
    }

    /**
     * 初始化变更项
     */
    private void initChangeItems() {
        IDataModel model = this.getModel();
        // 变更类型
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        // 变更项
        DynamicObjectCollection changeItems = model.getDataEntity().getDynamicObjectCollection("changeitem");

        // When a change type is set but no items are chosen yet, the items default to the change
        // type's entries. When items already exist, the columns are built from them. With neither,
        // only a warning is logged.
        if (changeType != null && CollectionUtils.isEmpty(changeItems)) {
            DynamicObjectCollection entries = changeType.getDynamicObjectCollection("changetypeentry");
            List<Object> changeItemsPK = new ArrayList<>(entries.size());

            for (DynamicObject entry : entries) {
                DynamicObject changeItem = entry.getDynamicObject("changeitem");
                changeItemsPK.add(changeItem.getPkValue());
            }

            this.getModel().setValue("changeitem", changeItemsPK.toArray(new Object[] {}));

            // Only these fields are loaded, which is enough for getChangeTypeItems.
            String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,changeitem.topic,issystem,masterid,name,number";
            DynamicObject changeTypeDy =
                    BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);

            List<ChangeTypeItem> mainChangeTypeItems = getChangeTypeItems(changeTypeDy, "main_changebillentry");
            this.showDyanamicEntity("main_changebillentry", mainChangeTypeItems);
            List<ChangeTypeItem> otherChangeTypeItems = getChangeTypeItems(changeTypeDy, "other_changebillentry");
            this.showDyanamicEntity("other_changebillentry", otherChangeTypeItems);
        } else if (!CollectionUtils.isEmpty(changeItems)) {
            initChangeItems(changeItems);

        } else {
            log.warn("变更单数据异常,变更项不正确");
        }
    }

    private void initChangeItems(DynamicObjectCollection changeItems) {
        if (changeItems == null || changeItems.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        List<ChangeTypeItem> mainChangeItems = new ArrayList<>();
        List<ChangeTypeItem> otherChangeItems = new ArrayList<>();
        // 是否包含财务卡片修改信息
        boolean hasFinItem = false;
        for (DynamicObject baseData : changeItems) {
            // 变更项基础资料
            DynamicObject baseItemDy = baseData.getDynamicObject("fbasedataid");
            String number = baseItemDy.getString("number");
            String topic = baseItemDy.getString("topic");
            // The other book panel is needed only when at least one item's topic is fa_card_fin;
            // the comparison ignores case.
            if (!hasFinItem) {
                if ("fa_card_fin".equalsIgnoreCase(topic)) {
                    hasFinItem = true;
                }
            }

            // Each item gives a before and an after field name for both the main prefix "m" and
            // the other prefix "o".
            List<String> mainFields = new ArrayList<>(2);
            String before = addPerfixKey("m", "bef", number);
            String after = addPerfixKey("m", "aft", number);
            mainFields.add(before);
            mainFields.add(after);

            List<String> otherFields = new ArrayList<>(2);
            before = addPerfixKey("o", "bef", number);
            after = addPerfixKey("o", "aft", number);
            otherFields.add(before);
            otherFields.add(after);
            ChangeTypeItem mainItem = convert2ChangeTypeItem(baseItemDy, mainFields);
            ChangeTypeItem otherItem = convert2ChangeTypeItem(baseItemDy, otherFields);

            mainChangeItems.add(mainItem);
            otherChangeItems.add(otherItem);
        }
        this.showDyanamicEntity("main_changebillentry", mainChangeItems);
        this.showDyanamicEntity("other_changebillentry", otherChangeItems);

        if (!hasFinItem) {
            AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
            othercontainAp.setCollapse(true);// 收缩折叠屏
            this.getView().setVisible(Boolean.FALSE, new String[] {"other_advconap_info"});// 隐藏其他账簿面板
        } else {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                // This looks for a book of the same org that is not a main book, does not have
                // status "D", and is not a tax depreciation use. The panel is shown only when such
                // a book exists; otherwise its state is left unchanged.
                QFilter[] filters = new QFilter[] {new QFilter("org", "=", Long.valueOf(org.getLong("id"))),
                        new QFilter("ismainbook", "=", Boolean.FALSE), new QFilter("status", "!=", "D"),
                        new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", Boolean.valueOf(false))};
                boolean exists = QueryServiceHelper.exists("fa_assetbook", filters);
                if (exists) {
                    AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
                    othercontainAp.setCollapse(false);// 展开
                    this.getView().setVisible(Boolean.TRUE, new String[] {"other_advconap_info"});// 显示其他账簿面板
                }
            }
        }
    }

    private void setDefaultChangeItem(ChangeData changeData) {
        DynamicObject changeType = (DynamicObject) changeData.getNewValue();

        // Clearing the change type also clears the change items.
        if (changeType == null) {
            this.getModel().setValue("changeitem", null);
            return;
        }

        String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,changeitem.topic,issystem,masterid,name,number";
        DynamicObject changeTypeDy =
                BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);
        // If the change type cannot be loaded, the current items are kept.
        if (changeTypeDy == null) {
            return;
        }

        DynamicObjectCollection entries = changeTypeDy.getDynamicObjectCollection("changetypeentry");

        List<Object> changeItems = new ArrayList<>(entries.size());

        for (DynamicObject entry : entries) {
            DynamicObject changeItem = entry.getDynamicObject("changeitem");
            changeItems.add(changeItem.getPkValue());
        }
        this.getModel().setValue("changeitem", changeItems.toArray(new Object[] {}));
    }

    /** 初始化业务日期控制范围 */
    private void setBizDateRange() {
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        // The range applies only to the system workload depreciation method change type. It limits
        // both business date editors to the current period of the org's main book.
        if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
            DateEdit mBizDateEdit = (DateEdit) this.getView().getControl("m_bizdate");
            DateEdit oBizDateEdit = (DateEdit) this.getView().getControl("o_bizdate");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(Long.valueOf(org.getLong("id")));
            Long curPeriodId = mainBook.getLong("curperiod");
            DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
            if (curPeriodId != null) {
                mBizDateEdit.setMinDate(curPeriod.getDate("begindate"));
                mBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
                oBizDateEdit.setMinDate(curPeriod.getDate("begindate"));
                oBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
            }
        }
    }

    /**
     * Called when the change items are edited. A null or empty new value changes nothing, because
     * initChangeItems returns at once.
     */
    private void changeItemAction(ChangeData changeData) {
        DynamicObjectCollection changeItems = (DynamicObjectCollection) changeData.getNewValue();
        this.initChangeItems(changeItems);
    }

}
