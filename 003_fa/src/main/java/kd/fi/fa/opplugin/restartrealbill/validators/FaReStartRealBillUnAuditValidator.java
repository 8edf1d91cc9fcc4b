/*
 * Blocks the unaudit of asset restart bills that later data no longer allows. One query first
 * collects every org/depreciation-use pair whose asset book has status "D" for all orgs in the
 * batch. Each bill's entries are then matched against that set. A match gives one error and ends
 * the checks for that bill. Otherwise the bill runs, in order, the book date or close check, the
 * voucher check, the depreciation-sum check, the later-business reference check and the
 * operability check, and each failing check adds its own error.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 反审核校验器
 */
public class FaReStartRealBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Org ids from every bill go into one set, so the book query below runs once per batch and
        // not once per bill, and duplicate orgs collapse.
        Set<Long> orgIds = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getLong(Fa.id("org")))
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("org", "in", orgIds).and("status", "=", "D");
        Set<String> abandonBookSet = QueryServiceHelper.query("fa_assetbook",
                        Fa.comma(new String[]{"org", "depreuse"}), new QFilter[]{qFilter}).stream()
                .map(v -> v.getLong("org") + "_" + v.getLong("depreuse"))
                .collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject reStartRealBill = dataEntity.getDataEntity();
            DynamicObject orgDynObj = reStartRealBill.getDynamicObject("org");
            Long orgId = orgDynObj.getLong("id");
            DynamicObjectCollection entries = reStartRealBill.getDynamicObjectCollection("restartentity");
            // 1、分录的折旧用途对应的账簿已废弃时不允许操作
            boolean abandon = false;
            // The loop stops at the first entry whose key matches; a bill with no entries leaves
            // abandon false.
            for (DynamicObject entry : entries) {
                String key = orgId + "_" + entry.getLong(Fa.id("entitydepreuse"));
                if (abandonBookSet.contains(key)) {
                    abandon = true;
                    break;
                }
            }
            // On this path only the abandoned-book error is reported; every later check sits in
            // the else branch and is skipped.
            if (abandon) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("账簿已经废弃，不允许操作。", "FaReStartRealBillUnAuditValidator_3", "fi-fa-opplugin", new Object[0]),
                        ErrorLevel.Error);
            } else {
                // All books of the org are loaded once and shared by the date check and the close
                // check.
                DynamicObject[] assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
                // 2、记账日期须处于账簿当前期间
                String bookNames = FaOpUtils.checkAssetBookDate(assetBookObjs, dataEntity.getDataEntity(),
                        "restartdate");
                // A non-empty result is put into the message as the book names. The close check
                // runs only when the result is empty, so at most one of these two errors is added.
                if (!bookNames.isEmpty()) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("记账日期不在账簿“%s”当前期间。",
                            "FaReStartRealBillUnAuditValidator_0", "fi-fa-opplugin", new Object[0]), bookNames));
                } else {
                    boolean closed = FaBizUtils.checkOrgBookCloseStatus(assetBookObjs);
                    if (closed) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("账簿当前期间已关账，不允许反审核。",
                                "FaOpCommomTis_2", "fi-fa-opplugin", new Object[0]));
                    }
                }
                //3、已生成凭证的重启单不允许反审核
                Object reStartRealBillPkValue = reStartRealBill.getPkValue();
                // The voucher check runs whatever the date and close results were, so one bill can
                // collect several errors.
                boolean hasVoucher = FaDepreUtil.hashVouncherV2(Collections.singletonList(reStartRealBillPkValue),
                        "fa_restartrealbill");
                if (hasVoucher) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("资产重启单已生成凭证，不允许反审核。",
                            "FaReStartRealBillUnAuditValidator_1", "fi-fa-opplugin", new Object[0]));
                }
                //4、校验重启期间的折旧数据
                String reStartRealBillNo = reStartRealBill.getString("billno");
                Date reStartDate = reStartRealBill.getDate("restartdate");
                // A null result means the check passed; any other string is used as the error text
                // as it stands.
                String checkResult = CommonCheckUtils.checkDepSum(orgId, reStartRealBillNo, reStartDate);
                if (checkResult != null) {
                    this.addErrorMessage(dataEntity, checkResult);
                }
                //5.重启单的卡片存在后续业务引用时，不允许操作
                List<DynamicObject> realCards = entries.stream()
                        .map(v -> v.getDynamicObject("realcard"))
                        .collect(Collectors.toList());
                // A set is used so that a card appearing in several entries is passed only once.
                Set<Object> realCardIds = realCards.stream().map(v -> v.get("id")).collect(Collectors.toSet());
                // The checker gets the bill id, org, card ids, audit date and business type
                // REAL_FIN_CHG. A present result from checkWhenun describes the later business and
                // is put into the message.
                FutureBizChecker futureBizChecker = new FutureBizChecker(
                        reStartRealBill.getPkValue(), orgId,
                        realCardIds, reStartRealBill.getDate("auditdate"),
                        BusyTypeDetailEnum.REAL_FIN_CHG);
                Optional<String> optional = futureBizChecker.checkWhenun();
                if (optional.isPresent()) {
                    String result = String.format(ResManager.loadKDString("重启单的卡片存在后续业务引用，不允许操作：%s。",
                            "FaReStartRealBillUnAuditValidator_2", "fi-fa-opplugin",
                            new Object[0]), optional.get());
                    this.addMessage(dataEntity, result, ErrorLevel.Error);
                }
                // checkDoOperable reports failure by throwing. The catch turns any exception
                // message into an error on this bill, so the remaining bills in the batch are
                // still checked.
                try {
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "restartentity",
                            "realcard.masterid", "fa_restartrealbill");
                } catch (Exception e) {
                    this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                }
            }
        }
    }


}
