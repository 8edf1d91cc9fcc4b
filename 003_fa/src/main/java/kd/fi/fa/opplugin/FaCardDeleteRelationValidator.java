/*
 * Before a delete, checks whether the bills being deleted are referenced by other data, and
 * attaches one error message to each referenced bill. It maps bill id to bill number for the
 * entities still worth checking, then calls FaCheckBaseDataRef.checkRef with the bill key given to
 * the constructor and the operation option. The returned entries are keyed by number and are
 * mapped back to the entities. Any exception from that step becomes a single business exception.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.FaCheckBaseDataRef;

/**
 * 删除单据时的校验，实物卡片的引用检查
 */
public class FaCardDeleteRelationValidator extends AbstractValidator {

    /**
     * The bill key passed to checkRef. It is set only in the constructor.
     */
    private String billNumber;

    public FaCardDeleteRelationValidator(String billNumber) {
        this.billNumber = billNumber;
    }

    @Override
    public void validate() {
        PKFieldProp pkProp = (PKFieldProp) getValidateContext().getSubEntityType().getPrimaryKey();
        // Without a primary key property there are no ids to check, so nothing is flagged.
        if (pkProp == null) {
            return;
        }
        Map<Object, String> idToNumber = new HashMap<>(dataEntities.length);
        Map<String, ExtendedDataEntity> numberToExtendedDateEntity = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataObj : dataEntities) {
            /*
             * 已有校验错误的数据不再检查引用
             */
            if (!(validateContext.getValidateResults().getErrorDataIndexs().contains(dataObj.getDataEntityIndex()))) {
                Object idValue = dataObj.getBillPkId();
                // An id for which the key's value comparator returns true is skipped, and that
                // entity stays out of both maps.
                if (!(pkProp.getValueComparator().compareValue(idValue))) {
                    String number = dataObj.getDataEntity().getString("number");
                    idToNumber.put(idValue, number);
                    // The number is the key used to map results back; if two entities share a
                    // number, the later one replaces the earlier, so an error for that number
                    // lands only on the later entity.
                    numberToExtendedDateEntity.put(number, dataObj);
                }
            }
        }
        // Nothing left to check, so the ignore option is not set and checkRef is not called.
        if (idToNumber.isEmpty()) {
            return;
        }

        // 引用检查时忽略以下单据
        getOption().setVariableValue("ignorerefentityids",
                String.join(",", "fa_clearapplybill",
                        "fa_additiondevrecord",
                        "fa_synccard_tpl",
                        "fa_synccard_init"));
        try {
            Map<String, String> checkRefResult = FaCheckBaseDataRef.checkRef(this.billNumber, getOption(), idToNumber);
            for (Map.Entry<String, String> checkRef : checkRefResult.entrySet()) {
                String number = checkRef.getKey();
                ExtendedDataEntity extendedDataEntity = numberToExtendedDateEntity.get(number);
                this.addErrorMessage(extendedDataEntity, checkRef.getValue());
            }
        } catch (Exception e) {
            // Only the message of the caught exception is kept in the new business exception.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("卡片检查引用异常：%s", "FaCardDeleteRelationValidator_0", "fi-fa-opplugin", new Object[0]), e.getMessage()));
        }
    }
}
