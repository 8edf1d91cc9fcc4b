/*
 * Checks restart bills for asset real cards before they are submitted, and skips every check when
 * FinSwitchUtils reports tax-depreciation mode for the batch. For each bill that has a restart
 * date, it looks for later business on the cards, for depreciation adjustments and clear bills in
 * the restart period, for a failing depreciation-sum check, and for other bills between a partial
 * clear and the restart. These errors are attached to that bill only. Whole-clear entries from all
 * bills are grouped by org and checked after the loop against other real cards' asset numbers and
 * card numbers. A duplicate found there, or an org with no main asset book, throws and stops the
 * whole batch.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;

/**
 * FaReStartRealBillSubmitValidator 提交校验
 *
 */
public class FaReStartRealBillSubmitValidator extends AbstractValidator {
    /**
     * Passed as the first argument to the QueryServiceHelper.query calls in the clear-bill,
     * depreciation-adjust and duplicate-number checks.
     */
    private static final String A_LGO_KEY = "kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillSubmitValidator";

    /**
     * Runs the per-bill checks in the order shown, collecting whole-clear entries as it goes. The
     * cross-bill duplicate check runs once, after every bill has been visited.
     */
    @Override
    public void validate() {
        // When the switch is on, no check runs at all, including the duplicate-number check at the
        // end.
        Boolean isTaxDepre= FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if(isTaxDepre){
            return;
        }

        // Whole-clear entries from different bills of the same org are merged here. Two bills in
        // one batch are therefore checked against each other's cards in checkNumberRepeat.
        Map<Long, List<DynamicObject>> orgId2AllClearReStartDynObjListMap = new HashMap<>(16);
        // Holds the main asset book per org so several bills of one org query it once. Only
        // non-null books are stored.
        Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject reStartRealBill = dataEntity.getDataEntity();
            DynamicObject orgDynObj = reStartRealBill.getDynamicObject("org");
            Long orgId = orgDynObj.getLong("id");
            String orgName = orgDynObj.getString("name");
            String reStartRealBillNo = reStartRealBill.getString("billno");

            // 单据头的重启日期
            Date reStartDate = reStartRealBill.getDate("restartdate");
            // A bill without a restart date skips every check. Its whole-clear entries also never
            // reach the final duplicate check.
            if (reStartDate == null) {
                continue;
            }

            // 未来业务：指重启日期后，上线前有其他业务。
            DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
            // 得到本次被重启的卡片的masterid
            Set<Object> realCardMasterIds = reStartEntity.stream()
                    .map(dynObj -> dynObj.getLong(Fa.id("realcard")))
                    .collect(Collectors.toSet());

            // 1.判断重启日期后的是否有其他业务
            checkFutureBiz(orgId, reStartDate, realCardMasterIds, dataEntity);

            // 主账簿必须设置
            // 根据orgId查询主账簿,再取期间类型id
            DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            if (Objects.isNull(mainAssetBookDynObj)) {
                // 查询组织的主账簿
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse", "periodtype"));
                if (Objects.nonNull(mainAssetBookDynObj)) {
                    orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
                }
            }

            // This throws instead of calling addErrorMessage, so one org without a main book fails
            // the whole batch rather than just this bill.
            if (Objects.isNull(mainAssetBookDynObj)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。", "FaReStartRealBillSubmitValidator_3", "fi-fa-opplugin", new Object[0]), orgName));
            }

            // The book's period type decides which period the restart date falls in. That period
            // id then limits the depreciation-adjust and clear-bill queries.
            long periodTypeId = mainAssetBookDynObj.getLong("periodtype");

            //获取会计期间
            DynamicObject reStartPeriod = PeriodUtil.getPeriodFullObjByDate(reStartDate, periodTypeId);
            Long reStartPeriodId = reStartPeriod.getLong("id");

            // 2.当期做过折旧调整的卡片不允许重启
            long depUseId = mainAssetBookDynObj.getLong("depreuse");
            checkDepAdjust(orgId, depUseId, reStartPeriodId, realCardMasterIds, dataEntity);

            // 3.单据不能允许操作，若发现对应的资产卡片在当前期间管理中做过清理
            checkClearBill(orgId, reStartPeriodId, realCardMasterIds, dataEntity);

            // 按重启类型对重启分录进行分组：
            // 这是包含所有全部清理的重启分录
            List<DynamicObject> allClearReStartDynObjList = new ArrayList<>(reStartEntity.size());
            // 这是包含所有部分清理的实物卡片id和资产编码的map
            Map<Long, String> partClearRealCardId2NumberMap = new HashMap<>(16);
            // 这是包含所有部分清理的实物卡片和最早清理业务日期的map
            Map<Long, Date> partClearRealCardId2BizDateMap = new HashMap<>(16);

            for (DynamicObject entityDynObj : reStartEntity) {
                String reStartType = entityDynObj.getString("restarttype");
                // "1" marks a whole-clear restart. Any other value, null included, is handled as a
                // partial clear and reads realcard and clearbilldetailid.
                if ("1".equals(reStartType)) {
                    allClearReStartDynObjList.add(entityDynObj);
                } else {
                    DynamicObject realCardDyn = entityDynObj.getDynamicObject("realcard");
                    // The card id comes from the primary key's string form, so the map key matches
                    // the Long ids that checkOtherBiz uses as keys.
                    Long realCardId = Long.parseLong(realCardDyn.getPkValue().toString());
                    String realCardAssetNumber = realCardDyn.getString("number");
                    partClearRealCardId2NumberMap.put(realCardId, realCardAssetNumber);

                    // 只记录最早的清理业务日期
                    Date partClearBizDate = entityDynObj.getDynamicObject("clearbilldetailid").getDate("bizdate");
                    // Keeps the earliest clear date per card. If one card has entries dated the
                    // 5th and then the 3rd, the map ends with the 3rd, which widens the window
                    // searched by checkOtherBiz.
                    Date date = partClearRealCardId2BizDateMap.get(realCardId);
                    if (Objects.isNull(date)) {
                        partClearRealCardId2BizDateMap.put(realCardId, partClearBizDate);
                    } else {
                        if (date.compareTo(partClearBizDate) > 0) {
                            partClearRealCardId2BizDateMap.put(realCardId, partClearBizDate);
                        }
                    }
                }
            }

            // 校验折旧金额合计
            String checkResult = CommonCheckUtils.checkDepSum(orgId, reStartRealBillNo, reStartDate);
            // CommonCheckUtils returns null when the depreciation sum is acceptable. Otherwise it
            // returns the error text for this bill.
            if (checkResult != null) {
                this.addErrorMessage(dataEntity, checkResult);
            }

            // 检查本次重启资产的其他非重启的业务：在重启日期和部分清理的业务日期中间不能存在其他业务
            checkOtherBiz(partClearRealCardId2NumberMap, partClearRealCardId2BizDateMap, reStartRealBill, dataEntity);
            // The first list found for an org is stored as it is. Lists from later bills of the
            // same org are appended to it.
            if (allClearReStartDynObjList.size() > 0) {
                // 先尝试取出集合
                List<DynamicObject> isAllClearReStartDynObjList = orgId2AllClearReStartDynObjListMap.get(orgId);
                if (Objects.isNull(isAllClearReStartDynObjList)) {
                    // 1.如果没取到，直接把这次的的全部清理重启的集合放进去
                    orgId2AllClearReStartDynObjListMap.put(orgId, allClearReStartDynObjList);
                } else {
                    isAllClearReStartDynObjList.addAll(allClearReStartDynObjList);
                }
            }
        }

        // 在循环外部进行：检查本次全部清理的重启分录中
        // 	1.没有重号的重启资产编码
        // 	2.没有重号的实物卡片编码
        checkNumberRepeat(orgId2AllClearReStartDynObjListMap);
    }

    /**
     * For each partially cleared card, this looks up change records dated after its earliest clear
     * date and before the restart date, grouped by bill type. Department transfers count only if
     * they carry a depreciation change item. Clear bills count only if this restart bill does not
     * reference them. All other types always count. Each card with remaining bills gets one error
     * naming each bill type and its numbers.
     */
    private void checkOtherBiz(Map<Long, String> partClearRealCardId2NumberMap, Map<Long, Date> partClearRealCardId2BizDateMap
            , DynamicObject reStartRealBill, ExtendedDataEntity dataEntity) {
        if (Objects.isNull(partClearRealCardId2NumberMap) || partClearRealCardId2NumberMap.isEmpty()) {
            return;
        }
        Date reStartDate = reStartRealBill.getDate("restartdate");
        // fa_busy_chg_record的实物卡片masterid字段
        String realCardIdField = Fa.dot("entryentity", "realcardmasterid");
        // 重启单分录关联的清理单id
        DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
        // Clear bill ids from every entry, whole-clear ones included, are collected here. Those
        // clear bills are then excluded from the conflict list.
        Set<Long> reStartEntityClearBillIdSet = new HashSet<>(reStartEntity.size());
        for (DynamicObject dynObj : reStartEntity) {
            Long reStartEntityClearBillId = (Long) dynObj.getDynamicObject("clearbillid").getPkValue();
            reStartEntityClearBillIdSet.add(reStartEntityClearBillId);
        }
        partClearRealCardId2BizDateMap.forEach(
                (partClearRealCardId, bizDate) -> {
                    // Map<billentityname, Map<billId, billno>
                    Map<String, Map<Long, String>> billEntityName2BillIdBillNoMap = getBusyChgRecord(reStartDate, realCardIdField, partClearRealCardId, DateUtil.getDateFormat(bizDate, false));
                    // This return only ends the lambda for the current card, so the next card is
                    // still checked.
                    if (billEntityName2BillIdBillNoMap.isEmpty()) {
                        return;
                    }
                    Set<String> billSet = new HashSet<>(billEntityName2BillIdBillNoMap.size());
                    // 遍历Map<billentityname, Map<billId, billno>
                    billEntityName2BillIdBillNoMap.forEach(
                            (billEntityName, billId2BillNoMap) -> {
                                // 获取单据名称
                                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityName);
                                LocaleString displayName = dataEntityType.getDisplayName();
                                Set<Long> billIdSet = billId2BillNoMap.keySet();
                                // Transfer bills need a second query because a change record alone
                                // does not show whether depreciation fields were changed.
                                if ("fa_change_dept".equals(billEntityName)) {
                                    // 部门调动单据
                                    // 只统计含折旧变更项的调动单
                                    Set<String> existsEffectDepChangeBillNo = getExistsEffectDepChangeBillNo(billIdSet);
                                    if (existsEffectDepChangeBillNo.size() > 0) {
                                        String allBillNo = String.join("，", existsEffectDepChangeBillNo);
                                        billSet.add(displayName.getLocaleValue() + ":" + allBillNo);
                                    }
                                } else if ("fa_clearbill".equals(billEntityName)) {
                                    // 资产清理单
                                    // 如果是重启单上的清理单，跳过
                                    billIdSet.removeAll(reStartEntityClearBillIdSet);
                                    // 去掉重启的单据关联的清理单据
                                    Set<String> clearBillNoSet = new HashSet<>(billIdSet.size());
                                    for (Long clearBillId : billIdSet) {
                                        // The ids come from this map's own key set, so a bill
                                        // number is found for each one.
                                        String clearBillNo = getClearBillNo(billId2BillNoMap, clearBillId);
                                        clearBillNoSet.add(clearBillNo);
                                    }
                                    if (clearBillNoSet.size() > 0) {
                                        String allBillNo = String.join("，", clearBillNoSet);
                                        billSet.add(displayName.getLocaleValue() + ":" + allBillNo);
                                    }
                                } else {
                                    // Any other bill type in the window blocks the restart, and
                                    // all of its bill numbers are listed.
                                    String allBillNo = String.join("，", billId2BillNoMap.values());
                                    billSet.add(displayName.getLocaleValue() + ":" + allBillNo);
                                }
                            }
                    );
                    if (billSet.size() > 0) {
                        String number = partClearRealCardId2NumberMap.get(partClearRealCardId);
                        // billSet is formatted through its toString, so the message shows
                        // something like "[DisplayName:No1，No2]".
                        String errorMsg = String.format(ResManager.loadKDString("资产编码“%1$s”，部分清理和重启之间存在如下业务单据“%2$s”，重启失败。", "FaReStartRealBillSubmitValidator_14", "fi-fa-opplugin", new Object[0]), number, billSet);
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }
        );
    }

    /**
     * Scans the entries for the id and returns its bill number, or null when the id is absent.
     */
    private String getClearBillNo(Map<Long, String> billId2BillNoMap, Long clearBillId) {
        for (Map.Entry<Long, String> map : billId2BillNoMap.entrySet()) {
            if (Objects.equals(clearBillId, map.getKey())) {
                return map.getValue();
            }
        }
        return null;
    }

    // 查询含折旧变更项的部门调动单的单号
    private Set<String> getExistsEffectDepChangeBillNo(Set<Long> changeBillIdSet) {
        List<QFilter> qFilterList = new ArrayList<>(2);
        QFilter idFilter = new QFilter("id", "in", changeBillIdSet);
        // 筛选出含有折旧变更项的单据
        List<String> sysInitDepreItem = FaChangeItem.SYS_INIT_DEPRE_ITEM;
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in", sysInitDepreItem);
        qFilterList.add(idFilter);
        qFilterList.add(fieldFilter);

        DynamicObjectCollection dynObjCollection = QueryServiceHelper.query("fa_change_dept", "billno", qFilterList.toArray(new QFilter[0]));
        Set<String> billNoSet = new HashSet<>(dynObjCollection.size());
        if (dynObjCollection.size() > 0) {
            for (DynamicObject dynObj : dynObjCollection) {
                billNoSet.add(dynObj.getString("billno"));
            }
        }
        return billNoSet;
    }

    // 获取指定业务日期之后、重启日期之前，指定实物卡片的业务记录
    private Map<String, Map<Long, String>> getBusyChgRecord(Date reStartDate, String realCardIdField, Long partClearRealCardId, Date bizDate) {
        QFilter[] filters = {
                new QFilter(realCardIdField, "=", partClearRealCardId),
                new QFilter("busydate", ">", bizDate),
                new QFilter("busydate", "<", reStartDate),
                new QFilter("isdelete", "=", Boolean.FALSE)
        };
        String selectFields = Fa.comma("billentityname", "billid", "billno");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fa_busy_chg_record", selectFields, filters);
        Map<String, Map<Long, String>> result = new HashMap<>(dynamicObjectCollection.size());
        for (DynamicObject dynObj : dynamicObjectCollection) {
            String billEntityName = dynObj.getString("billentityname");
            // 根据billentityname缓存结果
            Map<Long, String> billId2BillNoMap = result.get(billEntityName);
            if (Objects.isNull(billId2BillNoMap)) {
                billId2BillNoMap = new HashMap<>(16);
                result.put(billEntityName, billId2BillNoMap);
            }
            billId2BillNoMap.put(dynObj.getLong("billid"), dynObj.getString("billno"));
        }
        return result;
    }

    // 查询清理单，条件：清理期间 == 重启日期期间 && 组织 && 实物卡片
    private void checkClearBill(Long orgId, Long reStartPeriodId, Set<Object> realCardIds, ExtendedDataEntity dataEntity) {
        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("clearperiod", "=", reStartPeriodId));
        qFilterList.add(new QFilter("org", "=", orgId));
        qFilterList.add(new QFilter(Fa.dot("detail_entry", "realcardmasterid"), "in", realCardIds));
        String realCardNumber = Fa.dot("detail_entry", "realcard", "number");
        DynamicObjectCollection dynObjCollection = QueryServiceHelper.query(A_LGO_KEY, "fa_clearbill", realCardNumber
                , qFilterList.toArray(new QFilter[0]), null);
        if (Objects.isNull(dynObjCollection) || dynObjCollection.isEmpty()) {
            return;
        }
        // Several clear rows for the same card collapse to one asset number in the set.
        Set<String> realCardNumberSet = dynObjCollection.stream().map(dynObj -> dynObj.getString(realCardNumber)).collect(Collectors.toSet());
        String errorMsg = String.join("，", realCardNumberSet);
        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码“%s”当期做过清理，不允许重启。", "FaReStartRealBillSubmitValidator_13", "fi-fa-opplugin", new Object[0]), errorMsg));
    }

    // 检查当期是否有折旧调整的业务单据
    private void checkDepAdjust(Long orgId, long depUseId, Long reStartPeriodId, Set<Object> realCardIds, ExtendedDataEntity dataEntity) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        // 折旧调整单的条件：折旧用途 == 主账簿折旧用途 && 期间 == 重启日期期间 && 组织
        qFilterList.add(new QFilter("depreuse", "=", depUseId));
        qFilterList.add(new QFilter("period", "=", reStartPeriodId));
        qFilterList.add(new QFilter("org", "=", orgId));
        // 实物卡片条件：本次被重启卡片的
        qFilterList.add(new QFilter(Fa.dot("entryentity", "realcard"), "in", realCardIds));

        // 查询的字段：实物卡片的编码，为了在后面记录错误信息用
        String realCardNumber = Fa.dot("entryentity", "realcard", "number");
        DynamicObjectCollection dynObjCollection = QueryServiceHelper.query(A_LGO_KEY, "fa_depreadjustbill", realCardNumber
                , qFilterList.toArray(new QFilter[0]), null);

        if (Objects.isNull(dynObjCollection) || dynObjCollection.isEmpty()) {
            return;
        }
        // 使用set去重多个卡片，同时多个卡片之间使用"，"分隔
        Set<String> realCardNumberSet = dynObjCollection.stream().map(dynObj -> dynObj.getString(realCardNumber)).collect(Collectors.toSet());
        String errorMsg = String.join("，", realCardNumberSet);
        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("重启失败，下列资产编码当期做过折旧调整：%s。", "FaReStartRealBillSubmitValidator_4", "fi-fa-opplugin", new Object[0]), errorMsg));
    }

    // 全部清理情况下:每个组织下都做了以下两个校验
    private void checkNumberRepeat(Map<Long, List<DynamicObject>> orgId2AllClearReStartDynObjListMap) {
        if (Objects.isNull(orgId2AllClearReStartDynObjListMap) || orgId2AllClearReStartDynObjListMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<Long, List<DynamicObject>>> entries = orgId2AllClearReStartDynObjListMap.entrySet();
        // 遍历这个集合，检查这个map中list的重启分录字段
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            Long orgId = entry.getKey();
            List<DynamicObject> allClearReStartDynObjList = entry.getValue();
            // 1.检查重启分录上实物卡片编码在资产卡片中不能存在已被使用的资产编码
            // 本次重启的实物卡片masterid
            Set<Long> realCardMasterIdSet = allClearReStartDynObjList.stream()
                    .map(dynObj -> dynObj.getDynamicObject("realcard").getLong("masterid"))
                    .collect(Collectors.toSet());
            // 本次涉及到的资产编码
            Set<String> realCardNumberSet = allClearReStartDynObjList.stream()
                    .map(dynObj -> dynObj.getDynamicObject("realcard").getString("number"))
                    .collect(Collectors.toSet());
            // 查询实物卡片，是否存在masterid不同但资产编码相同的卡片
            checkRepeatRealCardNumber(orgId, realCardMasterIdSet, realCardNumberSet);

            // 2.检查重启分录上实物卡片编码在资产卡片中不能存在已被使用的卡片编码
            // 本次涉及到的卡片编码
            Set<String> realCardBillNoSet = allClearReStartDynObjList.stream()
                    .map(dynObj -> dynObj.getDynamicObject("realcard").getString("billno"))
                    .collect(Collectors.toSet());
            // 查询实物卡片，是否存在masterid不同但卡片编码相同的卡片
            checkRepeatRealCardBillNo(orgId, realCardMasterIdSet, realCardBillNoSet);
        }
    }

    // 判断卡片编码是否与其他实物卡片重复
    private void checkRepeatRealCardBillNo(Long orgId, Set<Long> realCardMasterIdSet, Set<String> realCardBillNoSet) {
        List<QFilter> realCardNoQFilterList = new ArrayList<>(3);
        realCardNoQFilterList.add(new QFilter("org", "=", orgId));
        realCardNoQFilterList.add(new QFilter("billno", "in", realCardBillNoSet));
        // Backup rows are excluded so that a card's own backup copies are not counted as
        // duplicates.
        realCardNoQFilterList.add(new QFilter("isbak", "=", Boolean.FALSE));

        String selectFields = Fa.comma("billno", "masterid");
        DynamicObjectCollection realCardsDynObjCollection = QueryServiceHelper.query(A_LGO_KEY, "fa_card_real"
                , selectFields, realCardNoQFilterList.toArray(new QFilter[0]), null);
        if (Objects.isNull(realCardsDynObjCollection) || realCardsDynObjCollection.isEmpty()) {
            return;
        }
        Set<String> repeatRealCardBillNoSet = realCardsDynObjCollection.stream()
                // 如果masterid不在重启的实物卡片集合里，说明是别的卡片存在重号
                .filter(dynObj -> !realCardMasterIdSet.contains(dynObj.getLong("masterid")))
                .map(dynObj -> dynObj.getString("billno"))
                .collect(Collectors.toSet());
        if (repeatRealCardBillNoSet.size() == 0) {
            return;
        }
        String repeatRealCardBillNoStr = String.join("，", repeatRealCardBillNoSet);
        String errorMsg = String.format(ResManager.loadKDString("重启失败，存在重复的卡片编码“%s”。", "FaReStartRealBillSubmitValidator_2", "fi-fa-opplugin", new Object[0]), repeatRealCardBillNoStr);
        throw new KDBizException(errorMsg);
    }

    // 判断资产编码是否与其他实物卡片重复
    private void checkRepeatRealCardNumber(Long orgId, Set<Long> realCardMasterIdSet, Set<String> realCardNumberSet) {
        List<QFilter> realCardNumberQFilterList = new ArrayList<>(3);
        realCardNumberQFilterList.add(new QFilter("org", "=", orgId));
        realCardNumberQFilterList.add(new QFilter("number", "in", realCardNumberSet));
        realCardNumberQFilterList.add(new QFilter("isbak", "=", Boolean.FALSE));

        String selectFields = Fa.comma("number", "masterid");
        DynamicObjectCollection realCardsDynObjCollection = QueryServiceHelper.query(A_LGO_KEY, "fa_card_real"
                , selectFields, realCardNumberQFilterList.toArray(new QFilter[0]), null);

        if (Objects.isNull(realCardsDynObjCollection) || realCardsDynObjCollection.isEmpty()) {
            return;
        }

        Set<String> repeatRealCardNumberSet = realCardsDynObjCollection.stream()
                .filter(dynamicObject -> !realCardMasterIdSet.contains(dynamicObject.getLong("masterid")))
                .map(dynObj -> dynObj.getString("number"))
                .collect(Collectors.toSet());
        if (repeatRealCardNumberSet.size() == 0) {
            return;
        }
        String repeatRealCardNumberStr = String.join("，", repeatRealCardNumberSet);
        String errorMsg = String.format(ResManager.loadKDString("重启失败，存在重复的资产编码“%s”。", "FaReStartRealBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]), repeatRealCardNumberStr);
        throw new KDBizException(errorMsg);
    }

    /**
     * Uses FutureBizChecker with a null first argument, the org, the card masterids, the restart
     * date and the REAL_FIN_CHG business type. A non-empty result becomes an error on this bill
     * listing the later business.
     */
    private void checkFutureBiz(Long orgId, Date reStartDate, Set<Object> realCardMasterIds, ExtendedDataEntity dataEntity) {
        FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, realCardMasterIds, reStartDate, BusyTypeDetailEnum.REAL_FIN_CHG);
        Optional<String> optional = futureBizChecker.check();
        optional.ifPresent(s -> addErrorMessage(dataEntity, String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s。", "FaReStartRealBillSubmitValidator_0", "fi-fa-opplugin", new Object[0]), s)));
    }
}
