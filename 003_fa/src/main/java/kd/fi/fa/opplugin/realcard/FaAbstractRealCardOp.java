/*
 * Shared steps for real-card operation plug-ins. Subclasses call them with the transaction args,
 * and each one changes the cards in those args in place. One step gives a new card its master id
 * and default business status. The other reads this entity's change items that carry a backfield
 * and resets those fields on every card to an "unwritten" marker. Which marker it writes depends
 * on the type of the card's own property.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaCardInitFieldUtil;

/**
 * 实物卡片操作的公共部分：新卡片的基础信息、初始字段（变更前首次值）的复位
 */
public abstract class FaAbstractRealCardOp extends AbstractOperationServicePlugIn {

    /**
     * 新增的卡片：masterid 取自身 id，业务状态默认新增
     */
    protected void setBaseInfoForAddNew(BeginOperationTransactionArgs e) {
        for (DynamicObject card : e.getDataEntities()) {
            // A zero masterid counts as unset, so the card becomes its own master. A card that
            // already carries a masterid keeps it.
            if (card.getLong("masterid") == 0) {
                card.set("masterid", card.getPkValue());
            }
            // Null and an empty string both count as a missing status. Any status already present,
            // such as READY, is left alone.
            if (card.get("bizstatus") == null || "".equals(card.get("bizstatus"))) {
                card.set("bizstatus", BizStatusEnum.ADD);
            }
        }
    }

    /**
     * 把卡片的初始字段（变更项目的 backfield）复位为未回写标记：金额为 INIT_DECIMAL_VAL，基础资料为 -1
     */
    protected void restoreInitFields(BeginOperationTransactionArgs e) {
        String entityName = billEntityType.getName();
        // This builds a map from change-item number to backfield. Null backfields are filtered out
        // first because Collectors.toMap throws on a null value. If two items share a number, the
        // first one wins.
        Map<String, String> backFields = QueryServiceHelper.query("fa_change_item", "number,backfield",
                new QFilter[]{new QFilter("topic", "=", entityName), new QFilter("backfield", "!=", "")}).stream()
                .filter(v -> v.getString("backfield") != null)
                .collect(Collectors.toMap(v -> v.getString("number"), v -> v.getString("backfield"), (a, b) -> a));
        for (DynamicObject card : e.getDataEntities()) {
            for (Map.Entry<String, String> entry : backFields.entrySet()) {
                // The type check uses the card property named by the item number, but the value is
                // written to the backfield. If that property is missing or is neither decimal nor
                // basedata, the backfield is left unchanged.
                IDataEntityProperty prop = card.getDynamicObjectType().getProperty(entry.getKey());
                if (prop instanceof DecimalProp) {
                    card.set(entry.getValue(), FaCardInitFieldUtil.INIT_DECIMAL_VAL);
                } else if (prop instanceof BasedataProp) {
                    card.set(entry.getValue(), -1L);
                }
            }
        }
    }
}
