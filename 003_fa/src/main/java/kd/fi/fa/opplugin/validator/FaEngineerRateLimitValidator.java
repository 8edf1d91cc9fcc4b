/*
 * Enforces configured row limits on engineering material bills across the whole batch. Limits come
 * from BDUtil.getRateLimitConfigMaxList4Bill for the entity and operation type. Rows of
 * assetsentryadd are counted for bills whose businesstype is "0", and rows of assetsentrychange
 * for "1", summed over all bills. When a total exceeds its limit, the operation is aborted with an
 * exception rather than given per-bill errors.
 */
package kd.fi.fa.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.BDUtil;

/**
 * 工程物资限额限度校验
 */
public class FaEngineerRateLimitValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey =getOperateType();
        String entityKey = getEntityKey();
        List<Tuple<String, Integer>> tupleList = BDUtil.getRateLimitConfigMaxList4Bill(entityKey, operateKey);
        if(tupleList == null || tupleList.size() == 0){
            return;
        }

        Integer addMax = null;
        Integer changeMax = null;
        // A limit left null, because its entry name is absent from the config, turns off counting
        // and checking for that entry.
        for (Tuple<String, Integer> tuple : tupleList) {
            if("assetsentryadd".equals(tuple.item1)){
                addMax = tuple.item2;
            }else if("assetsentrychange".equals(tuple.item1)){
                changeMax = tuple.item2;
            }
        }

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        int countAdd = 0;
        int countChg = 0;
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject purchaseBill = dataEntity.getDataEntity();
            String buildWay = purchaseBill.getString("businesstype");
            if("0".equals(buildWay) && addMax != null){
                countAdd+=purchaseBill.getDynamicObjectCollection("assetsentryadd").size();
            }else if("1".equals(buildWay) && changeMax != null){
                countChg+=purchaseBill.getDynamicObjectCollection("assetsentrychange").size();
            }
        }
        // The change limit is tested first, so when both totals exceed their limits only the
        // change message appears. For example, 12 change rows against a limit of 10 throws here.
        if(changeMax != null && countChg>changeMax){
            throw new KDBizException(String.format(BDUtil.getRateLimitMsg(),countChg,changeMax));
        }
        if(addMax != null && countAdd>addMax){
            throw new KDBizException(String.format(BDUtil.getRateLimitMsg(),countAdd,addMax));
        }
    }
}
