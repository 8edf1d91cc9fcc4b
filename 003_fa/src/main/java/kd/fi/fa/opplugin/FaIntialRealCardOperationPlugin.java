/*
 * Guards the save and delete operations on an initial real asset card. The org field is loaded for
 * the validator. On save, every card's billstatus is forced to C before the transaction. The
 * validator works in two passes. First it runs one batch query for financial cards that refer to
 * the cards already in the database. Then it checks each card: save is refused when the card's org
 * already has an enabled asset book that is not a tax book, or when a financial card exists for
 * the card. Delete is refused when FaOpUtils.checkFinCard reports one. Two further validators are
 * registered after it.
 */
package kd.fi.fa.opplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;
import kd.fi.fa.utils.FaOpUtils;

public class FaIntialRealCardOperationPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(FaIntialRealCardOperationPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // "org" is added to the loaded fields so the validator can read org_id on each card;
        // without it the asset-book lookup would have no org to filter on.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String oerateName = e.getOperationKey();
        // Only the save operation is touched, and every card in the batch gets billstatus C,
        // whatever it held before.
        if ("save".equals(oerateName)){
            DynamicObject[]  daynamicObjects = e.getDataEntities();
            for (DynamicObject dataEntity : daynamicObjects) {
                dataEntity.set("billstatus", BillStatus.C.toString());
            }
        }
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                String operateName = getOperateKey();
                // Caches the asset-book answer per org, keyed by the org id as a string, so a
                // batch of cards from one org runs one exists query rather than one per card.
                Map<String, Boolean> org2HasEndInitBook = new HashMap<>();

                // 有财务卡片保存以后不可修改
                List<Long> realCardIdList = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject realCard = dataEntity.getDataEntity();
                    boolean fromDatabase = realCard.getDataEntityState().getFromDatabase();
                    // Only cards loaded from the database have an id that a financial card could
                    // point to; new cards are left out of the lookup.
                    if (fromDatabase) {
                        long realCardId = realCard.getLong("id");
                        realCardIdList.add(realCardId);
                    }
                }

                QFilter finFilter = new QFilter("realcard", "in", realCardIdList);
                DynamicObjectCollection finCardList = QueryServiceHelper.query("fa_card_fin", "realcard"
                        , finFilter.toArray());
                // The whole batch is covered by one query; the resulting set of realcard ids then
                // answers, per card, whether any fa_card_fin row refers to it.
                Set<Long> hasFinCardIdSet = finCardList.stream().map(v -> v.getLong("realcard")).collect(Collectors.toSet());

                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject realCardObj = extendedDataEntity.getDataEntity();
                    switch (operateName) {
                        case "save":
                            // 期初业务真实卡片需要增加校验
                            // 0校验账簿是否结束了初始化
                            String orgIdStr = realCardObj.getString("org_id");
                            Long orgId = realCardObj.getLong("org_id");
                            long realCardId = realCardObj.getLong("id");

                            Boolean hasEndInitBook = org2HasEndInitBook.get(orgIdStr);
                            if (hasEndInitBook == null) {
                                QFilter filterOrg = new QFilter("org.id", "=", orgId);
                                QFilter filterEnable = new QFilter("status", "=", "C");
                                QFilter filterNoTax = new QFilter(Fa.dot("depreuse", "taxdepre"), "=", false);
                                // True when the org has any asset book with status C whose
                                // depreciation use is not a tax one; the error message treats such
                                // a book as having ended initialization.
                                boolean isHasEndInitBook = QueryServiceHelper.exists("fa_assetbook"
                                        , new QFilter[]{filterOrg, filterEnable, filterNoTax});
                                org2HasEndInitBook.put(orgIdStr, isHasEndInitBook);
                                hasEndInitBook = isHasEndInitBook;
                            }
                            if (hasEndInitBook) {
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("对应账簿已结束初始化，不能操作。", "FaIntialRealCardOperationPlugin_0", "fi-fa-opplugin"));
                            }

                            // This check is independent of the asset-book check, so one card can
                            // collect both messages.
                            if (hasFinCardIdSet.contains(realCardId)) {
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已生成财务卡片，不可以修改。", "FaIntialRealCardOperationPlugin_1", "fi-fa-opplugin"));
                            }
                            break;
                        case "delete":
                            // Delete rejects only cards for which FaOpUtils.checkFinCard returns
                            // true; any operation key other than save or delete passes this
                            // validator with no check at all.
                            if (FaOpUtils.checkFinCard(realCardObj)) {
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在下游初始化财务卡片，不允许手工删除。", "FaIntialRealCardOperationPlugin_2", "fi-fa-opplugin"));
                            }
                            break;
                    }
                }
            }
        });

        // 资产清理申请单校验
        e.addValidator(new FaRealCheckClearApplyValidator(billEntityType));

        e.addValidator(new FaProductLineValidator());
    }

    public Date stripTime(Date d) {
        return java.sql.Date.valueOf(new SimpleDateFormat("yyyy-MM-dd").format(d));
    }
}
