/*
 * Operation plugin that invalidates depreciation split setups. It adds the org, depreciation use,
 * period and card fields to the data loaded for the operation and registers the invalid validator.
 * Before the transaction it sets each setup's endperiod to the current period of the asset book
 * for its organization and depreciation use. When the transaction ends it saves the entities,
 * groups card ids by organization, depreciation use and end period, and calls
 * DepreSplitSum.updateDepreSplit4SetUp once per group with those cards.
 */
package kd.fi.fa.opplugin.depresetup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractDepreSplitSetUpOpPlugin;
import kd.fi.fa.opplugin.DepreSumParam;

/**
 *描述 ：折旧分摊设置失效
 */
public class DepreSplitSetupInvalidOp extends AbstractDepreSplitSetUpOpPlugin{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The validator and the transaction steps below read these fields from the operation's
        // entities, so each field that is read must be listed here.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add(Fa.id("depreuse"));
        e.getFieldKeys().add("beginperiod");
        e.getFieldKeys().add(Fa.id("beginperiod"));
        e.getFieldKeys().add("realcard");
        e.getFieldKeys().add("realcard.masterid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DepreSplitSetupInvalidValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Books are cached per org_depreuse key, so 50 rows for org 10 and use 2 trigger one cache
        // load instead of 50.
        Map<String, DynamicObject> orgBookMap = new HashMap<>(4);
        for(DynamicObject dataEntity : e.getDataEntities()){
            long orgId = dataEntity.getLong(Fa.id("org"));
            long depreUseId = dataEntity.getLong(Fa.id("depreuse"));
            String orgKey = orgId + "_" + depreUseId;
            DynamicObject bookInfo = null;
            if(orgBookMap.containsKey(orgKey)){
                bookInfo = orgBookMap.get(orgKey);
            }else{
                bookInfo = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("depreuse", "=", depreUseId),
                });
                orgBookMap.put(orgKey, bookInfo);
            }
            // The invalidated setup ends at the book's current period, and endOperationTransaction
            // later uses this period as part of the grouping key for the split update.
            dataEntity.set("endperiod", bookInfo.get("curperiod"));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The save runs before the split update, so the endperiod written earlier is stored before
        // split data is changed.
        SaveServiceHelper.save(e.getDataEntities());

        DynamicObject[] datas = e.getDataEntities();
        Map<DepreSumParam, Set<Long>> allparams = new HashMap<>(datas.length);
        for (DynamicObject data : datas) {
            DepreSumParam param = new DepreSumParam();
            param.setOrgid(data.getLong("org.id"));
            param.setDepreuseid(data.getLong("depreuse.id"));
            param.setPeriodid(data.getLong("endperiod.id"));
            // Rows with an equal DepreSumParam share one card set; put is repeated on reuse, which
            // keeps the same set.
            Set<Long> realcardcol = allparams.get(param)!=null?allparams.get(param) : new HashSet<>();
            realcardcol.add(data.getLong("realcard_id"));
            allparams.put(param,realcardcol);
        }
        // 按组织、折旧用途及期间更新折旧分摊数据
        Iterator<Map.Entry<DepreSumParam,Set<Long>>> iterator = allparams.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<DepreSumParam,Set<Long>> next = iterator.next();
            DepreSumParam param = next.getKey();
            Set<Long> cardIds = next.getValue();
            // Each group gets its own DepreSplitSum call carrying its org, use and end period, the
            // true flag and only that group's card ids.
            new DepreSplitSum().updateDepreSplit4SetUp(param.getOrgid(),param.getDepreuseid(),param.getPeriodid(),99999999999L,true, cardIds);
        }
    }
}
