/*
 * Handles unauditing a depreciation adjustment bill, building on DepreAdjustBillAuditPlugin: it
 * returns false from isAudit and overrides handleDynamicCard. Its extra validator blocks bills
 * whose cards were cleared later in the same period after the bill's audit. It also reports bills
 * whose org and depreciation use belong to an asset book with status "D", using the abandoned-book
 * message. When unauditing, handleDynamicCard deletes the card dynamic rows this bill created, but
 * only if at least one entry was flagged for depreciation adjustment.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 反审核操作插件
 */
public class DepreAdjustBillUnAuditPlugin extends DepreAdjustBillAuditPlugin {
    @Override
    protected boolean isAudit() {
        return false;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These fields are read by the validator below, by queryDepReAdjustCurrPreClearBusiness
        // and by handleDynamicCard.
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("realcard");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                // 1.查询 账簿
                Set<Long> orgIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                        .map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("org", "in", orgIds).and("status", "=", "D");
                Set<String> abandonBookSet = QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "depreuse"),
                        new QFilter[]{qFilter}).stream().map(v -> v.getLong("org") + "_" + v.getLong("depreuse"))
                        .collect(Collectors.toSet());

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();

                    // Every card number found on the matching clear bills goes into one message
                    // for this bill.
                    DynamicObjectCollection data = queryDepReAdjustCurrPreClearBusiness(bill);
                    if (!data.isEmpty()) {
                        Set<Object> numberSet = data.stream().map(v -> v.get(Fa.dot(Fa.dot("detail_entry", "realcard"), "number")))
                            .collect(Collectors.toSet());
                        // Unlike the book check below, this message is added without an explicit
                        // ErrorLevel.
                        addMessage(dataEntity, String
                                .format(ResManager.loadKDString("选择的卡片“%s”当期折旧调整后存在清理业务，不能反审核。", "DepreAdjustBillUnAuditPlugin_0", "fi-fa-opplugin", new Object[0]),
                                        numberSet.toString()));
                    }

                    DynamicObject org = bill.getDynamicObject("org");
                    long orgId = org.getLong("id");
                    DynamicObject depreUse = bill.getDynamicObject("depreuse");
                    long depreUseId = depreUse.getLong("id");
                    // Example: org 100 with depreciation use 3 gives the key "100_3", which
                    // matches a status-D book row for that org and use.
                    String key = orgId + "_" + depreUseId;

                    if (abandonBookSet.contains(key)) {
                        String message = ResManager.loadKDString("账簿已经废弃，不允许操作。",
                                "FaReStartRealBillUnAuditValidator_3", "fi-fa-opplugin", new Object[0]);
                        addMessage(dataEntity, message, ErrorLevel.Error);
                    }
                }
            }
        });
    }

    @Override
    protected void handleDynamicCard(DynamicObject depreAdjustBill) {

        DynamicObjectCollection entries = depreAdjustBill.getDynamicObjectCollection("entryentity");
        // The flagged set only decides whether to delete at all. The delete filter is by bill id
        // and entity name, so it removes every dynamic row of this bill, whichever entries were
        // flagged.
        Set<Object> adjustRealCardPkSet = entries.stream().filter(v -> v.getBoolean("isadjustdepre"))
                .map(v -> v.getDynamicObject("realcard").getPkValue()).collect(Collectors.toSet());
        // If no entry is flagged, nothing is deleted.
        if (adjustRealCardPkSet.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("fa_card_dynamic", new QFilter[]{new QFilter("entityname", "=", "fa_depreadjustbill"),
                new QFilter("changebillid", "=", depreAdjustBill.getLong("id"))});
    }

    /**
     * 查询当前期末存在清理业务的卡片
     *
     * @param bill 当前单据
     */
    protected DynamicObjectCollection queryDepReAdjustCurrPreClearBusiness(DynamicObject bill) {
        // A card matches when a clear bill in the same org uses this bill's period as its clear
        // period, was created strictly after this bill's audit date, and has the card in one of
        // its detail rows.
        Date depReAdjustAuditDate = bill.getDate("auditdate");
        long periodId = bill.getDynamicObject("period").getLong("id");
        long orgId = bill.getDynamicObject("org").getLong("id");

        // 1. 区分区分重复分录
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // realcard_id is read directly from each entry. Repeated cards collapse into one id in the
        // set.
        Set<Long> realCardIdSet = entries.stream().map(v -> v.getLong("realcard_id")).collect(Collectors.toSet());

        QFilter[] qFilters = new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("clearperiod", "=", periodId),
                new QFilter("createtime", ">", depReAdjustAuditDate),
                new QFilter(Fa.dot("detail_entry", "realcard"), "in", realCardIdSet)};

        // 3. 查询处置信息
        DynamicObjectCollection queryData = QueryServiceHelper.query("fa_clearbill", Fa.dot(Fa.dot("detail_entry", "realcard"), "number"), qFilters);
        return queryData;
    }
}
