package kd.fi.fa.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;

/**
 * Form plugin that checks the change-type rows of an asset change bill, one book entry (main or
 * other) at a time, and keeps card and depreciation-use keys for the page.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

    /**
     * 校验分录中变更类型是否满足,主副账簿分开校验的规则
     */
    private List<String> checkEntityChangeStatus(String entityName) {
        // Date and depreciation-method errors return at the first failing row, so later rows are
        // never checked. "No change" messages do not return and add up across all rows.
        List<String> result = new ArrayList<>();
        IDataModel model = this.getModel();
        String changeNo = this.getPageCache().get("changeNo");
        Date changeDate = (Date) model.getValue("changedate");
        // Any entity name other than main_changebillentry reads the o_ fields.
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        String isAdjustKey = "main_changebillentry".equals(entityName) ? "m_isadjustdepre" : "o_isadjustdepre";
        String bizDateKey = "main_changebillentry".equals(entityName) ? "m_bizdate" : "o_bizdate";
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        // The row number is 1-based and also counts rows without a card, so messages match the
        // rows shown in the grid.
        int rowPos = 0;
        SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
        changeDate = DateUtil.getDateFormat(changeDate, true);
        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            rowPos++;
            if(dy.getDynamicObject(cardKey) == null){continue;}
            DynamicObject realCard =dy.getDynamicObject(cardKey);
            DynamicObject depreuse =dy.getDynamicObject(depreuseKey);
            boolean isAdjust =dy.getBoolean(isAdjustKey);
            QFilter qmasterId = new QFilter("realcard","=", realCard.getLong("masterid"));
            QFilter qdepreuse =new QFilter("depreuse","=",depreuse.getPkValue());
            DynamicObject isDynamic = BusinessDataServiceHelper.loadSingle("fa_card_dynamic", "id", new QFilter[]{qmasterId,qdepreuse});
            boolean isAccdate = FaChangeBillUtil.getIsAccdate(realCard.getLong("masterid"));
            // 保证每个卡片至少存在一个变更信息
            Boolean isChangeFlag = Boolean.FALSE;
            // 增加是否符合条件存在不允许互转的工作量法flag
            Boolean errorDepre = Boolean.FALSE;
            // 增加是否符合条件存在不允许互转的按日折旧法flag
            Boolean errorDayDepreChange = Boolean.FALSE;
            // 增加是否符合条件存在变更后日期晚于变更单记账日期flag
            Boolean errorEndDate = Boolean.FALSE;
            // 变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日
            Boolean errorStartDate = Boolean.FALSE;
            // Any break below ends checking for this row, and the remaining change types are
            // skipped. If no earlier type had changed, a row stopped by the messages at 123 or 138
            // also gets the "no change" message.
            for (ChangeTypeItem changeTypeItem : changeTypeItems) {
                // 副账簿分录跳过实物卡片上的变更类型
                if (changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")) {
                    continue;
                }

                // Index 0 of mapFields is the before-change property and index 1 is the
                // after-change property.
                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                String bizdateStr = (String) FaUtils.getValueFromDy(dy, bizDateKey);
                Date bizdate = new Date();
                Date realaccountdate = realCard.getDate("realaccountdate");
                // Formatting and then parsing with yyyy-MM-dd drops the time of day from the
                // accounting date.
                String time = datePattern.format(realaccountdate);
                try {
                    bizdate = datePattern.parse(bizdateStr);
                    realaccountdate = datePattern.parse(time);
                } catch (ParseException e1) {
                    log.error(e1);
                }

                DynamicObject org = realCard.getDynamicObject("org");
                // 获取资产账簿
                DynamicObject assetMainbook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
                Long curperiodId = assetMainbook.getLong("curperiod");
                DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(curperiodId, 1);
                nextPeriod.getDate("enddate");

                // Property names are matched by substring, so any property containing depremethod
                // takes this path.
                if (befProperty.indexOf("depremethod") > -1) {
                    // 工作量法与非工作量法不能互转
                    Long befDepre = (Long) beforeValue;
                    Long afterDepre = (Long) afterValue;
                    Set<Object> allWorkLoad = FaChangeBillUtil.getAllTypeIsWorkLoad();
                    // A workload method on either side blocks any change of method. This includes
                    // moving between two different workload methods, because only equal ids pass.
                    if ((allWorkLoad.contains(befDepre) || allWorkLoad.contains(afterDepre)) && !befDepre.equals(afterDepre)) {
                        errorDepre = Boolean.TRUE;
                        // The workload flag breaks first, so one row never carries both
                        // depreciation flags.
                        break;
                    }

                    // 按日折旧法与非按日折旧法不能互转
                    Set<Object> allDayDepreIds = FaChangeBillUtil.getAllTypeIsDayDepre();
                    // A day-based method is flagged only when exactly one side is day-based.
                    // Moving between two different day-based methods passes.
                    if (!befDepre.equals(afterDepre) && (allDayDepreIds.contains(befDepre) && !allDayDepreIds.contains(afterDepre) ||
                            (!allDayDepreIds.contains(befDepre) && allDayDepreIds.contains(afterDepre)))) {
                        errorDayDepreChange = Boolean.TRUE;
                        break;
                    }
                }

                // 卡片已使用追溯调整时，启用日期的变更不可未来适用
                if(isAccdate && befProperty.indexOf("realaccountdate") > -1){
                    String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“追溯调整”，不可进行“未来适用”。",
                            "FaChangeBillChangeTypeEditPlugin_6", "fi-fa-formplugin", new Object[0]), rowPos) :
                        String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“追溯调整”，不可进行“未来适用”。",
                            "FaChangeBillChangeTypeEditPlugin_7", "fi-fa-formplugin", new Object[0]), rowPos);
                    result.add(String.valueOf(errStr));
                    break;
                }else{
                    boolean canAdjust = ChangeBillUtils.canAdjustDepre(befProperty);
                    boolean isDynamicCanAdjust = false;
                    // 卡片已有未来适用记录时，涉及折旧的变更类型不可进行追溯调整
                    if (isDynamic != null && !isAdjust && canAdjust) {
                        isDynamicCanAdjust = true;
                    }

                    if (isDynamicCanAdjust) {
                        String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“未来适用”，不可进行“追溯调整”。",
                            "FaChangeBillChangeTypeEditPlugin_8", "fi-fa-formplugin", new Object[0]), rowPos) :
                            String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“未来适用”，不可进行“追溯调整”。",
                                "FaChangeBillChangeTypeEditPlugin_9", "fi-fa-formplugin", new Object[0]), rowPos);
                        result.add(String.valueOf(errStr));
                        break;
                    }else {
                        if (befProperty.indexOf("realaccountdate") > -1) {
                            List<DynamicObject> assetbooks = FaBizUtils.getAsstBooksByOrg(org.getLong("id"));
                            List<Date> periodTypes = new LinkedList<>();
                            for (DynamicObject assetbook : assetbooks) {
                                Date compareDate = null;
                                // For each asset book, this finds the earliest begin date among
                                // the periods of that book's period type.
                                QFilter qPeriodType = new QFilter("periodtype", "=", assetbook.get("periodtype"));
                                DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,begindate", new QFilter[]{qPeriodType});
                                for(DynamicObject period : periods){
                                    Date temp = period.getDate("begindate");
                                    if (compareDate == null) {
                                        compareDate = temp;
                                    } else {
                                        if (temp.before(compareDate)) {
                                            compareDate = temp;
                                        }
                                    }
                                }
                                periodTypes.add(compareDate);
                            }
                            Date compareDate = null;
                            // This takes the latest of those per-book minimums. If one book's
                            // periods start at X and another's start at a later Y, the after date
                            // must not be earlier than Y.
                            for (Date date : periodTypes) {
                                Date temp = date;
                                if (compareDate == null) {
                                    compareDate = temp;
                                } else {
                                    if (temp.after(compareDate)) {
                                        compareDate = temp;
                                    }
                                }
                            }
                            // An after value that does not parse leaves the current time in place.
                            Date afterDepre = new Date();
                            try {
                                afterDepre = datePattern.parse(afterValue.toString());
                            } catch (ParseException e2) {
                            }
                            // The non-empty test keeps a blank after value from raising the
                            // start-date error.
                            if (afterDepre.before(compareDate)&&StringUtils.isNotEmpty(afterValue.toString())) {
                                errorStartDate = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                }
                // This end-date check also runs after the start-date branch passes. It compares
                // against the bill date normalized at 48.
                if (befProperty.indexOf("realaccountdate") > -1) {
                    Date afterDepre = new Date();
                    try {
                        afterDepre = datePattern.parse(afterValue.toString());
                    } catch (ParseException e2) {
                    }
                    if(changeDate.compareTo(afterDepre) < 0 && StringUtils.isNotEmpty(afterValue.toString())) {
                        errorEndDate = Boolean.TRUE;
                        break;
                    }
                }
                // A missing changeNo cache entry parses as false.
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                // One changed type is enough for the row to count as changed.
                if (!isChangeFlag && changeStatus) {
                    isChangeFlag = Boolean.TRUE;
                }
            }
            // When several checks fail, they are reported in this order: start date, end date,
            // workload, day-based. Only the first row that fails is reported.
            if (errorStartDate) {
                String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。",
                    "FaChangeBillChangeTypeEditPlugin_10", "fi-fa-formplugin", new Object[0]), rowPos) :
                    String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。",
                        "FaChangeBillChangeTypeEditPlugin_11", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }
            if (errorEndDate) {
                String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。",
                    "FaChangeBillChangeTypeEditPlugin_12", "fi-fa-formplugin", new Object[0]), rowPos) :
                    String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。",
                        "FaChangeBillChangeTypeEditPlugin_13", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }
            // 提示类型 工作量法与非工作量法不能互转  (出现一条就不提示了)
            if (errorDepre) {
                String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在工作量法与非工作量法相互转换。", "FaChangeBillChangeTypeEditPlugin_14", "fi-fa-formplugin", new Object[0]), rowPos) :
                        String.format(ResManager.loadKDString("副账簿%d行存在工作量法与非工作量法相互转换。", "FaChangeBillChangeTypeEditPlugin_15", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }
            if (errorDayDepreChange) {
                String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿第%d行，存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillChangeTypeEditPlugin_20", "fi-fa-formplugin", new Object[0]), rowPos) :
                        String.format(ResManager.loadKDString("副账簿第%d行，存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillChangeTypeEditPlugin_21", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }
            // Unlike the checks above, this does not return, so every unchanged row is listed.
            if (!isChangeFlag) {
                // 该行没有检测到任何变更
                String errMsg = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_16", "fi-fa-formplugin", new Object[0]), rowPos) :
                        String.format(ResManager.loadKDString("副账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_17", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(errMsg);
            }
        }
        return result;
    }

    /**
     * This maps "cardPk_depreusePk" to the 0-based row position. Rows without a card are left out
     * but still advance the position. If a key repeats, the later row's position replaces the
     * earlier one. LinkedHashMap keeps the rows in grid order.
     */
    private Map<String, Integer> getCardIndexMap(String entityName) {
        IDataModel model = this.getModel();
        Map<String, Integer> result = new LinkedHashMap<>();
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        int pos = 0;
        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            DynamicObject realCard = dy.getDynamicObject(cardKey);
            DynamicObject depreuse = dy.getDynamicObject(depreuseKey);
            if (realCard != null) {
                // A missing depreciation use is keyed as 0.
                Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                result.put(String.format("%s_%s", realCard.getPkValue(), depruseId), pos);
            }
            pos++;
        }
        return result;
    }

    private void setOprationCardCache() {
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        // The field entry is read only when both change entries are empty. Otherwise the main and
        // other entries are combined, and keys shared by both appear once in the set.
        if (model.getEntryRowCount("main_changebillentry") <= 0 && model.getEntryRowCount("other_changebillentry") <= 0) {
            for (DynamicObject dy : model.getEntryEntity("fieldentry")) {
                DynamicObject realCard = dy.getDynamicObject("realcard1");
                DynamicObject depreuse = dy.getDynamicObject("depreuse1");
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        } else {
            for (DynamicObject dy : model.getEntryEntity("main_changebillentry")) {
                DynamicObject realCard = dy.getDynamicObject("m_realcard");
                DynamicObject depreuse = dy.getDynamicObject("m_depreuse");
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
            for (DynamicObject dy : model.getEntryEntity("other_changebillentry")) {
                DynamicObject realCard = dy.getDynamicObject("o_realcard");
                DynamicObject depreuse = dy.getDynamicObject("o_depreuse");
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        }
        // The cache is written only when at least one key exists. When the set is empty, any value
        // already cached stays unchanged.
        if (realCardIds.size() > 0) {
            // 序列化
            String realCardsStr = SerializationUtils.serializeToBase64(realCardIds);
            this.getPageCache().put("cacherealcardopration", realCardsStr);
        }
    }
}
