/*
 * Disables entries of a data asset card inside the operation transaction. The card id and its
 * last-modified time arrive as the operation variables "dataAssetId" and "lastModifyTime". They
 * are passed, together with the ids of the entities being operated on, to
 * DataAssetUtil.updateDataAsset on the "fa" database route. A missing variable or a time that
 * cannot be parsed aborts the operation with a business exception.
 */
package kd.fi.fa.opplugin.dataasset;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.fi.fa.business.dataasset.DataAssetUtil;
import kd.fi.fa.common.util.DateUtil;

/**
 * @Description: 停用数据资产卡片分录
 */
public class DataAssetDetailDisableOp extends AbstractOperationServicePlugIn {

    @Override public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables = this.getOption().getVariables();

        String dataAssetIdStr = variables.get("dataAssetId");
        String lastModifyTimeStr = variables.get("lastModifyTime");

        // Both values must be non-empty; if either is null or empty, the else branch throws before
        // any update is attempted.
        if(!StringUtils.isEmpty(dataAssetIdStr) && !StringUtils.isEmpty(lastModifyTimeStr)){
            Date lastModifyTime = null;
            try {
                lastModifyTime = DateUtil.parseDate(lastModifyTimeStr, "yyyy-MM-dd HH:mm:ss", true);
            }catch (ParseException parseException){
                // The parse failure is rethrown as a KDBizException carrying the parser's message,
                // so the transaction stops with nothing updated.
                throw new KDBizException(parseException.getMessage());
            }
            // 获取停用分录
            Set<Long> toDisableDetailIds = Arrays.stream(e.getDataEntities()).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            // Long.valueOf throws NumberFormatException when the id variable is not a number.
            DataAssetUtil.updateDataAsset(DBRoute.of("fa"), Long.valueOf(dataAssetIdStr), lastModifyTime, toDisableDetailIds);
        }else{
            throw new KDBizException("Parameter lost ! dataAssetId or lastModifyTime is empty !");
        }


    }
}
