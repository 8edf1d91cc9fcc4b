/*
 * Rejects the listed operations on the mapped asset bills when a product line they carry is not
 * among the enabled product lines visible to the bill's main org. BILL_MAP gives each entity its
 * org field, its entry collection (an empty string means the product line sits on the header) and
 * its product line field. validate reads that mapping, getProductLine builds the allowed subset of
 * the ids the bill actually uses, and checkProductLine turns each id outside that subset into a
 * message. The org filter and the product-line list are cached per org id on the thread.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 保存、提交时校验产品线是否在可用范围内
 */
public class FaProductLineValidator extends AbstractValidator {
    /**
     * Operation keys for which the check runs; any other operation returns at once.
     */
    private static final List<String> OP_KEY;
    /**
     * Entity key to (main org field, entry collection field or "" for header level, product line
     * field); entities not listed are not checked.
     */
    private static final Map<String, ThreeTuple<String, String, String>> BILL_MAP;

    static {
        OP_KEY = Arrays.asList("save", "submit","assetcardinitsave");
        BILL_MAP = new HashMap<>(5);
        BILL_MAP.put("fa_engineeringbill", new ThreeTuple<>("assetunit", "assetsentryadd", "productline"));
        BILL_MAP.put("fa_card_real", new ThreeTuple<>("assetunit", "", "productline"));
        BILL_MAP.put("fa_asset_card", new ThreeTuple<>("org", "", "productline"));

        BILL_MAP.put("fa_initcard_real", new ThreeTuple<>("assetunit", "", "productline"));
        BILL_MAP.put("fa_asset_initcard", new ThreeTuple<>("org", "", "productline"));
    }

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        String entity = this.getEntityKey();
        ThreeTuple<String, String, String> threeTuple = BILL_MAP.get(entity);
        if (!OP_KEY.contains(operateKey) || threeTuple == null) {
            return;
        }


        String mainOrgField = threeTuple.item1;
        String entryField = threeTuple.item2;
        String productLineField = threeTuple.item3;
        // Paths to the id and number of the product line, built once with Fa.dot and reused for
        // every bill and entry.
        String productLineIdField = Fa.dot(productLineField, "id");
        String productLineNumberField = Fa.dot(productLineField, "number");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The main org must be filled in; its id decides which product lines are in scope.
            DynamicObject mainOrg = bill.getDynamicObject(mainOrgField);

            Set<Long> validProductLines = getProductLine(bill, entryField, productLineIdField, mainOrg.getLong("id"));

            // Each failing entry adds its own message, so one bill can collect several.
            if (StringUtils.isNotEmpty(entryField)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
                for (DynamicObject entry : entries) {
                    String message = checkProductLine(entry, productLineNumberField, productLineIdField, validProductLines);
                    if (message != null) {
                        addErrorMessage(dataEntity, message);
                    }
                }
            } else {
                String message = checkProductLine(bill, productLineNumberField, productLineIdField, validProductLines);
                if (message != null) {
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * Returns the ids used on the bill that are also enabled product lines under the org's
     * base-data filter. Zero ids are skipped, so with no product line set the result is empty, and
     * checkProductLine, which also ignores zero, raises nothing. Example: entries use 5 and 9 and
     * the org sees enabled lines {5, 6}; the result is {5}, and the entry with 9 fails.
     */
    private Set<Long> getProductLine(DynamicObject bill, String entryField, String productLineIdField, long mainOrgId) {
        Set<Long> productLineIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(entryField)) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
            for (DynamicObject entry : entries) {
                long productLineId = entry.getLong(productLineIdField);
                if (productLineId != 0L) {
                    productLineIds.add(productLineId);
                }
            }
        } else {
            long productLineId = bill.getLong(productLineIdField);
            if (productLineId != 0L) {
                productLineIds.add(productLineId);
            }
        }
        if (productLineIds.size() == 0) {
            return new HashSet<>(0);
        } else {
            // Cached under a key that holds only the org id, so later bills of the same org on
            // this thread reuse the filter.
            QFilter acctFilter = (QFilter) ThreadCache.get("acctFilter-" + mainOrgId,
                    () -> BaseDataServiceHelper.getBaseDataFilter("bd_productline", mainOrgId));
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Loads every enabled product line in the org's scope, not just the bill's ids, so the
            // list cached per org id fits any bill of that org; the loop below keeps only the ids
            // this bill uses.
            DynamicObjectCollection collection = (DynamicObjectCollection) ThreadCache.get("productLines-" + mainOrgId,
                    () -> QueryServiceHelper.query("bd_productline", "id", new QFilter[]{acctFilter, enableFilter}));
            Set<Long> validProductLines = new HashSet<>(collection.size());
            for (DynamicObject productLine : collection) {
                long id = productLine.getLong("id");
                if (productLineIds.contains(id)) {
                    validProductLines.add(id);
                }
            }
            return validProductLines;
        }
    }

    /**
     * 检查产品线是否可用,返回错误信息
     *
     * @param dynamicObject 业务单据的主数据或分录数据
     * @param validProductLines 可用的产品线
     */
    private String checkProductLine(DynamicObject dynamicObject, String productLineNumberField,
                                    String productLineIdField, Set<Long> validProductLines) {
        long productLineId = dynamicObject.getLong(productLineIdField);
        // Zero means no product line is chosen and always passes; the message names the failing
        // line by its number.
        if (productLineId != 0L && !validProductLines.contains(productLineId)) {
            String productLineNumber = dynamicObject.getString(productLineNumberField);
            return String.format(ResManager.loadKDString("产品线“%s”不在可用范围内，操作失败。",
                    "FaProductLineValidator_0", "fi-fa-opplugin"), productLineNumber);
        }
        return null;
    }
}
