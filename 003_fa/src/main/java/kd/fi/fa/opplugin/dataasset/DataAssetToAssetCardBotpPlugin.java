/*
 * Converts data asset cards into asset cards during push-down and holds a modify mutex on each
 * source card while the conversion runs. afterGetSourceData locks all source ids in one batch and
 * records a message that names the cards it could not lock. It also stores the locked ids as JSON
 * in the option variable "dataObjIds". afterConvert reads that variable back, drops targets whose
 * source was not locked and initializes the rest. It then releases the locks, or throws the stored
 * message when nothing was locked. The two hooks share state only through the option variables.
 */
package kd.fi.fa.opplugin.dataasset;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.fi.fa.business.utils.FaMutexRequireUtil;

/**
 * @Description: 数据资产卡片下推到资产卡片时，对正在修改的卡片进行过滤及锁的处理
 */
public class DataAssetToAssetCardBotpPlugin extends AbstractConvertPlugIn {

    @Override public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Both fields are added because afterGetSourceData reads id and billno from every source
        // row.
        e.addSrcField("billno");
        e.addSrcField("id");
    }

    @Override public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> sourceRows = e.getSourceRows();
        Set<Long> allDataAssetIds = new HashSet<>(sourceRows.size());
        Map<Long, String> dataAssetMap = new HashMap<>(sourceRows.size());
        for (DynamicObject sourceRow : sourceRows) {
            long id = sourceRow.getLong("id");
            allDataAssetIds.add(id);
            String billNo = sourceRow.getString("billno");
            dataAssetMap.put(id, billNo);
        }

        // 加锁定
        Set<Long> locks = FaMutexRequireUtil.requireMutexBatch("fa_dataasset_card",allDataAssetIds, "dataasset_mdf", "detailmodify");

        // 找出加锁失败的卡片提示
        allDataAssetIds.removeAll(locks);
        String modifyMessage = "";
        // After the removal only unlocked ids remain; for example, sources {1,2,3} with locks
        // {1,3} leave {2}, which is reported here.
        if (allDataAssetIds.size() > 0){
            StringBuilder billNoSb = new StringBuilder();
            for (Long dataAssetId : allDataAssetIds) {
                String billNo = dataAssetMap.get(dataAssetId);
                if(billNo != null){
                    billNoSb.append(billNo).append(",");
                }
            }
            // Drops the trailing comma, turning "A,B," into "A,B".
            String billNoStr = billNoSb.substring(0, billNoSb.length() - 1);
            modifyMessage = String.format(ResManager.loadKDString("下推失败，登记编号为%s的数据资产卡片正在修改。",
                    "DataAssetToAssetCardBotpPlugin_0", "fi-fa-opplugin",new Object[0]), billNoStr);

            // 传递到afterConvert，组装最终的错误信息
            this.getOption().setVariableValue("errorMsg",modifyMessage);
        }
        // This is written even when no lock was obtained, in which case afterConvert reads an
        // empty set and removes every target.
        this.getOption().setVariableValue("dataObjIds", SerializationUtils.toJsonString(locks));
    }

    @Override public void afterConvert(AfterConvertEventArgs e) {
        Map<String, String> variables = this.getOption().getVariables();
        String dataObjIdStr = variables.get("dataObjIds");
        // The empty default applies when the variable is missing, which also makes every target
        // card fail the check below.
        Set<Long> dataObjIds = new HashSet<>(16);
        if(!StringUtils.isEmpty(dataObjIdStr)){
            dataObjIds = SerializationUtils.fromJsonString(dataObjIdStr, Set.class);
        }
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        Map<String, List<ExtendedDataEntity>> extDataEntityMap = entitySet.getExtDataEntityMap();
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : extDataEntityMap.entrySet()) {
            Iterator<ExtendedDataEntity> iterator = entry.getValue().iterator();
            while (iterator.hasNext()){
                ExtendedDataEntity extendedDataEntity = iterator.next();
                DynamicObject realCard = extendedDataEntity.getDataEntity();
                // 被锁定的保留，未被锁定的删除
                if(!dataObjIds.contains(realCard.getLong("srcbillid"))){
                    iterator.remove();
                    continue;
                }
                // 初始化资产数量
                realCard.set("assetamount", BigDecimal.ONE);
                // 标记为已入库
                realCard.set("isstoraged",true);
            }
        }
        String errorMsg = variables.get("errorMsg");

        // When at least one card was locked, the locks are released and the failure message is not
        // thrown, so the cards that converted go through; only a push with no locked card at all
        // fails with the message.
        if(!CollectionUtils.isEmpty(dataObjIds)){
            // 解锁
            FaMutexRequireUtil.batchRelease("fa_dataasset_card",dataObjIds, "dataasset_mdf", "detailmodify");
        }else if(!StringUtils.isEmpty(errorMsg)){
            throw new KDBizException(errorMsg);
        }
    }
}
