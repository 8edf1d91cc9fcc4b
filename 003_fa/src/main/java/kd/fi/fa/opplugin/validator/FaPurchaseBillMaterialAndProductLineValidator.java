/*
 * Both allowed sets come from one call to getMaterialAndProductLine per bill. validate then walks
 * the same entries again and adds a message for each non-zero material or product line id missing
 * from its set. Queries run once per bill, not once for the batch, and any other entity or
 * operation is skipped.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * 采购单保存、提交时校验物料和产品线
 * 校验资产归属核算组织下的可用物料和产品线
 */
public class FaPurchaseBillMaterialAndProductLineValidator  extends AbstractValidator {
    private static final List<String> OP_KEY = Arrays.asList("save", "submit");

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (OP_KEY.contains(operateKey)) {
            String entity = this.getEntityKey();
            // Other entities return without checking, even on save or submit.
            if(!"fa_purchasebill".equals(entity)){
                return;
            }
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject purchaseBill = dataEntity.getDataEntity();
                // assetunit must be filled in; its id scopes both base-data queries.
                DynamicObject assetUnit = purchaseBill.getDynamicObject("assetunit");
                DynamicObjectCollection assetEntry = purchaseBill.getDynamicObjectCollection("assetsentry");
                // 获取可用的物料，产品线
                Tuple<Set<Long>, Set<Long>> tuple = getMaterialAndProductLine(assetEntry, assetUnit.getLong("id"));
                Set<Long> validMaterials = tuple.item1;
                Set<Long> validProductLines = tuple.item2;

                // Messages carry no row detail, so several failing entries add identical messages
                // to the same bill.
                for (DynamicObject entry : assetEntry) {
                    // 产品线校验
                    long productLineId = entry.getLong("productline.id");
                    if (productLineId != 0L && !validProductLines.contains(productLineId)) {
                        String message = ResManager.loadKDString("产品线不在可用范围内，操作失败。",
                                "FaPurchaseBillMaterialAndProductLineValidator_0", "fi-fa-opplugin");
                        addErrorMessage(dataEntity, message);
                    }
                    // 物料校验
                    long materialId = entry.getLong("materielfield.id");
                    if (materialId != 0L && !validMaterials.contains(materialId)) {
                        String message = ResManager.loadKDString("物料不在可用范围内，操作失败。",
                                "FaPurchaseBillMaterialAndProductLineValidator_1", "fi-fa-opplugin");
                        addErrorMessage(dataEntity, message);
                    }
                }
            }
        }
    }

    /**
     * 获取业务单据的物料和产品线，资产归属核算组织下的可用物料和产品线
     * @param entries 业务单据的分录
     * @param assetUnitId 资产归属核算组织
     */
    public Tuple<Set<Long>, Set<Long>> getMaterialAndProductLine(DynamicObjectCollection entries, long assetUnitId) {
        // Zero ids mean the field is empty; they are skipped and never count as invalid.
        Set<Long> materialIds = new HashSet<>(entries.size());
        Set<Long> productLineIds = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            long materialId = entry.getLong("materielfield.id");
            if (materialId != 0L) {
                materialIds.add(materialId);
            }
            long productLineId = entry.getLong("productline.id");
            if (productLineId != 0L) {
                productLineIds.add(productLineId);
            }
        }
        // With neither field filled on any entry, both queries are skipped and empty sets are
        // returned; validate then flags nothing because every id is zero.
        if (materialIds.size() == 0 && productLineIds.size() == 0) {
            return new Tuple<>(new HashSet<>(0), new HashSet<>(0));
        }
        // Each query combines the org's base-data visibility filter, the ids used on the bill and
        // enable = "1". Example: materials {11, 12} are used and only 11 is enabled and visible,
        // so validMaterials is {11} and the entry with 12 is flagged.
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", assetUnitId);
        QFilter idFilter = new QFilter("id", "in", materialIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_material", "id", new QFilter[]{acctFilter, idFilter, enableFilter});

        Set<Long> validMaterials = new HashSet<>(collection.size());
        for (DynamicObject material : collection) {
            validMaterials.add(material.getLong("id"));
        }

        // The same enableFilter object is reused; only the org filter and the id filter are
        // rebuilt for bd_productline.
        acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_productline", assetUnitId);
        idFilter = new QFilter("id", "in", productLineIds);
        collection = QueryServiceHelper.query("bd_productline", "id", new QFilter[]{acctFilter, idFilter, enableFilter});
        Set<Long> validProductLines = new HashSet<>(collection.size());
        for (DynamicObject productLine : collection) {
            validProductLines.add(productLine.getLong("id"));
        }
        // item1 holds materials and item2 product lines, the order validate reads them in.
        return new Tuple<>(validMaterials, validProductLines);
    }
}
