/*
 * Deletes physical cards. Validators are added only when the option deleteRealCardByInvdiffer is
 * absent. Inside the transaction, cards sourced from PURCHASE give their quantity back to their
 * purchase bill entries, then fa_additiondevrecord rows whose realcard is one of the cards' master
 * ids are deleted.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.opplugin.FaCardDeleteRelationValidator;
import kd.fi.fa.opplugin.FaRealCheckClearApplyValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @description 实物卡片删除
 */
public class FaRealCardDeleteOp extends FaAbstractRealCardOp {

    private static final Log logger = LogFactory.getLog(FaRealCardDeleteOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 判断是来源于库存差异单反审核操作
        boolean deleteClearBillByUnAudit = getOption().containsVariable("deleteRealCardByInvdiffer");
        // 若是来源于库存差异单反审核操作 则不执行操作插件校验
        if (deleteClearBillByUnAudit) {
            // Returns before super.onAddValidators, so the inherited validators are skipped as
            // well.
            return;
        }
        super.onAddValidators(e);
        // 删除校验
        e.addValidator(new FaRealCardDeleteValidator());
        // 清理记录校验
        e.addValidator(new FaRealCheckClearApplyValidator(billEntityType));
        // 设置忽略引用校验的实体
        getOption().setVariableValue("ignorerefentityids", FaConstants.ignorerefentityids_forRealCard);
        // The relation check is added through the validator list, with fa_card_real_base as its
        // entity.
        e.getValidators().add(new FaCardDeleteRelationValidator("fa_card_real_base"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 处理采购转固卡片
        dealPurchaseCard(e);
        // 删除卡片对应的 fa_additiondevrecord 记录
        Set<Long> cardIds = Arrays.stream(e.getDataEntities()).map(card -> card.getLong("masterid")).collect(Collectors.toSet());
        // The filter matches realcard against masterid values, not against the card ids.
        DeleteServiceHelper.delete("fa_additiondevrecord", new QFilter[]{new QFilter("realcard", "in", cardIds)});
    }

    /**
     * 删除采购转固卡片时，回写采购转固单分录的可生成数量
     *
     * @param e 操作事务开始参数
     */
    private void dealPurchaseCard(BeginOperationTransactionArgs e) {
        // Only cards with sourceflag PURCHASE came from a purchase bill entry, so only they adjust
        // fassetqtyleft.
        List<DynamicObject> purchaseObjects = FaOpUtils.getDataEntities(e).stream().filter(item ->
                "PURCHASE".equals(item.getString("sourceflag"))).collect(Collectors.toList());

        Map<Object, List<DynamicObject>> collect =
                purchaseObjects.stream().collect(Collectors.groupingBy(t -> t.getLong("sourceentryid")));
        List<Object[]> listUpdateObject = new ArrayList<>();
        collect.forEach((k, v) -> {
            // The element order must match the SQL placeholders: the increment first, then the
            // entry id.
            Object[] objects = new Object[]{v == null ? 0 : v.size(), k};
            listUpdateObject.add(objects);
        });

        // With no purchase cards there is nothing to write back, so the batch update is skipped.
        if (CollectionUtils.isEmpty(listUpdateObject)) {
            logger.info("更新采购转固单相应可生成数量:listUpdatObject为空");
            return;
        }
        String sql = "update T_FA_PURCHASEBILLENTRY set fassetqtyleft = fassetqtyleft + ? where fentryid= ?";

        DB.executeBatch(DBRoute.of("fa"), sql, listUpdateObject);
    }

}
