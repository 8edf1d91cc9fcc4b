/*
 * Audit plugin for depreciation split setups: it loads the fields it reads, adds an audit
 * validator, and after the transaction closes older open setups. For each audited setup, stored
 * audited rows with the same use and card, the open end period, and an earlier begin period get
 * this setup's begin period as their end. The parent's updateDepreSplit then runs.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.common.util.Fa;

/**
 * 审核按钮事务结束前执行
 */
public class DepreSplitSetUpAuditOp extends AbstractDepreSplitSetUpOpPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 将直接使用到的字段加载到执行插件
        super.onPreparePropertys(e);
        // These ids are read in endOperationTransaction.
        List<String> keys = e.getFieldKeys();
        keys.add("org.id");
        keys.add("depreuse.id");
        keys.add("realcard.id");
        keys.add("beginperiod.id");
        keys.add("endperiod.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加自定义验证器进行审核数据校验
        super.onAddValidators(e);
        e.addValidator(new DepreSplitSetUpAuditValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // 批量更新t_fa_depresplitsetup
        List<Object[]> paramsList = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            long depreuseId = data.getLong(Fa.id("depreuse"));
            long cardid = data.getLong("realcard.id");
            long beginPeriodID = data.getLong("beginperiod.id");
            // Order matches the placeholders: the new end period, use, card, then the begin period
            // for the "<" test. A setup beginning in period P closes older open rows with P.
            paramsList.add(new Object[]{beginPeriodID, depreuseId, cardid, beginPeriodID});
        }
        // Only audited ('C') rows still carrying the open end value are changed. That is the same
        // value the save operation writes.
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_depresplitsetup set fendperiodid=? where fdepreuseid=? " +
                "and frealcardid=? and fstatus='C' and fendperiodid=99999999999 and fbeginperiodid<?", paramsList);
        super.updateDepreSplit(e);
    }
}
