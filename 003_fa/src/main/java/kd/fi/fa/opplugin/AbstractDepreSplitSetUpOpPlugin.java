/*
 * Base for depreciation split setup operations. onPreparePropertys adds org, depreuse, realcard
 * and the begin and end periods to the loaded fields, so the data entities carry them. Subclasses
 * call updateDepreSplit at transaction end. It groups the entities by org, depreciation use and
 * begin period, collects their real card ids, and then runs one DepreSplitSum update per group.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.depretask.DepreSplitSum;

/**
 * 折旧分摊设置操作插件基类：按组织、折旧用途、开始期间重算折旧分摊数据
 */
public abstract class AbstractDepreSplitSetUpOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("realcard");
        e.getFieldKeys().add("beginperiod");
        e.getFieldKeys().add("endperiod");
    }

    /**
     * 分摊设置自开始期间起生效：同组织、折旧用途、开始期间的卡片一起重算
     */
    protected void updateDepreSplit(EndOperationTransactionArgs e) {
        Map<DepreSumParam, Set<Long>> allparams = new HashMap<>(e.getDataEntities().length);
        for (DynamicObject data : e.getDataEntities()) {
            DepreSumParam param = new DepreSumParam();
            param.setOrgid(data.getLong("org.id"));
            param.setDepreuseid(data.getLong("depreuse.id"));
            param.setPeriodid(data.getLong("beginperiod.id"));
            // Grouping relies on DepreSumParam equality. For example, rows for org 1, use 2 and
            // begin period P with cards 10 and 11, plus one row with period Q, make two update
            // calls; the first gets cards {10, 11}.
            allparams.computeIfAbsent(param, k -> new HashSet<>()).add(data.getLong("realcard.id"));
        }
        for (Map.Entry<DepreSumParam, Set<Long>> entry : allparams.entrySet()) {
            DepreSumParam param = entry.getKey();
            new DepreSplitSum().updateDepreSplit4SetUp(param.getOrgid(), param.getDepreuseid(), param.getPeriodid(),
                    99999999999L, false, entry.getValue());
        }
    }
}
