/*
 * Validates depreciation-use records before they are saved. A first pass throws a business
 * exception, aborting the whole batch, if any record is flagged as default. Records that come from
 * the database are then compared with their stored "taxdepre" value, read in one query. A change
 * to that flag is reported per record only when the record's id appears as a depreuse on any
 * fa_assetbook row. New records skip this comparison.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 默认折旧用途不可保存；已被资产账簿引用的折旧用途不可修改是否税务折旧
 **/
public class FaDepreUseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] fadepreuses = this.getDataEntities();
        for (ExtendedDataEntity fadepreuse : fadepreuses) {
            DynamicObject object = fadepreuse.getDataEntity();
            // The property check lets records without a "default" field pass without calling
            // getBoolean on it.
            if (object.containsProperty("default") && object.getBoolean("default"))
                throw new KDBizException(ResManager.loadKDString("默认折旧用途由系统预置，全局唯一。", "FaDepreUseValidator_0", "fi-fa-opplugin", new Object[0]));
        }

        // 找出已保存过（修改中）的折旧用途
        List<ExtendedDataEntity> updateEntities = new ArrayList<>(10);
        Set<Long> queryIds = new HashSet<>(10);
        for (ExtendedDataEntity fadepreuse : fadepreuses) {
            // Only records loaded from the database can already be referenced by asset books, so
            // they are the only ones compared.
            boolean fromDatabase = fadepreuse.getDataEntity().getDataEntityState().getFromDatabase();
            if (fromDatabase) {
                updateEntities.add(fadepreuse);
                queryIds.add(fadepreuse.getDataEntity().getLong("id"));
            }
        }

        if (queryIds.size() > 0) {

            // A single IN query fetches the stored values for every edited id.
            DynamicObjectCollection oldDepres = QueryServiceHelper.query("fa_depreuse",
                    "id,default,taxdepre", new QFilter[] {new QFilter("id", "in", queryIds)});
            // The map is keyed by id so the loop below can find each record's stored flag
            // directly.
            Map<Long, DynamicObject> oldDepreMap =
                    oldDepres.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

            // 查询已经被使用的折旧用途
            DataSet usedDepreuse =
                QueryServiceHelper.queryDataSet("fa.depreuse", "fa_assetbook", "depreuse", null, "");
            // distinct() returns a new DataSet, so the original is kept in this variable and both
            // can be closed in the finally block.
            DataSet queriedDepreuse = usedDepreuse;
            Set<Long> usedDepreUseIds = new HashSet<>(10);
            try {
                usedDepreuse = usedDepreuse.distinct();
                for (Row row : usedDepreuse) {
                    usedDepreUseIds.add(row.getLong("depreuse"));
                }
            } finally {
                usedDepreuse.close();
                // Closing the original separately is skipped when distinct returned the same
                // object, so it is not closed twice.
                if (usedDepreuse != queriedDepreuse) {
                    queriedDepreuse.close();
                }
            }

            for (ExtendedDataEntity updateEntity : updateEntities) {
                long id = updateEntity.getDataEntity().getLong("id");
                boolean newTaxDepre = updateEntity.getDataEntity().getBoolean("taxdepre");
                boolean oldTaxdepre = oldDepreMap.get(id).getBoolean("taxdepre");
                // Other edits to a referenced record still pass; only a change in the
                // tax-depreciation flag is reported.
                if (newTaxDepre != oldTaxdepre && usedDepreUseIds.contains(id)) {
                    addErrorMessage(updateEntity,
                        ResManager.loadKDString("已被资产账簿引用，不允许开启/关闭“税务折旧”。", "FaDepreUseValidator_1",
                            "fi-fa-opplugin", new Object[0]));
                }

            }
        }

    }

}
