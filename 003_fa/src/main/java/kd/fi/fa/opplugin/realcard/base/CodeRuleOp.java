/*
 * Assigns bill numbers from the coding rule inside the operation transaction. onAddValidators
 * keeps the batch for subclasses, and beginOperationTransaction handles each entity in turn. It
 * looks up the rule for the entity's org, keeps an existing number unless uniqueness is on and the
 * number is taken, and otherwise draws numbers until one is free. Subclasses can change the entity
 * name, the uniqueness switch and the existence filter through the protected hooks.
 */
package kd.fi.fa.opplugin.realcard.base;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 按编码规则给单据编码字段取号：编码为空时取号；编码需唯一且已被占用时重新取号
 */
public abstract class CodeRuleOp extends AbstractOperationServicePlugIn {

    /**
     * This is null until onAddValidators runs, so getAllData returns null if it is called earlier.
     */
    private DynamicObject[] allData;

    /**
     * 取号的单据标识
     */
    protected String getClassName() {
        return billEntityType.getName();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The batch is captured at the validator stage so that subclasses can reach every entity
        // through getAllData.
        allData = e.getDataEntities();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            BillEntityType entityType = (BillEntityType) dataEntity.getDataEntityType();
            String billNoField = getBillNoField(entityType);
            CodeRuleInfo codeRuleInfo = getCodeRuleInfo(dataEntity);
            // Without a rule for the org, the number is left as it is, even when it is empty.
            if (codeRuleInfo == null) {
                continue;
            }
            String number = dataEntity.getString(billNoField);
            // Numbering only runs for an empty number, or for a number that uniqueness checking
            // finds already stored.
            if (StringUtils.isNotEmpty(number) && !isUsed(billNoField, number, codeRuleInfo, dataEntity)) {
                continue;
            }
            // With the default isOpenForOnlyNumber returning false, isUsed is always false and
            // exactly one number is drawn. With uniqueness on, each drawn number is checked
            // against stored bills before it is accepted.
            do {
                number = CodeRuleServiceHelper.getNumber(codeRuleInfo, dataEntity);
            } while (isUsed(billNoField, number, codeRuleInfo, dataEntity));
            dataEntity.set(billNoField, number);
        }
    }

    private boolean isUsed(String billNoField, String number, CodeRuleInfo codeRuleInfo, DynamicObject dataEntity) {
        // The && short-circuits, so no query runs when uniqueness is off.
        return isOpenForOnlyNumber(billNoField, codeRuleInfo, dataEntity)
                && QueryServiceHelper.exists(getClassName(), getQFilterExistUniqueBillNo(billNoField, number, dataEntity));
    }

    protected DynamicObject[] getAllData() {
        return allData;
    }

    protected String getBillNoField(BillEntityType entityType) {
        return entityType.getBillNo();
    }

    protected String getBillNoDisplayName(BillEntityType entityType) {
        IDataEntityProperty property = entityType.getAllFields().get(getBillNoField(entityType));
        // Falls back to the field key when the property or its display name is missing.
        return property == null || property.getDisplayName() == null ? getBillNoField(entityType) : property.getDisplayName().toString();
    }

    /**
     * 单据所属组织适用的编码规则，没有时为 null
     */
    protected CodeRuleInfo getCodeRuleInfo(DynamicObject dataEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        // A card without an org passes a null org id to the rule lookup.
        return CodeRuleServiceHelper.getCodeRule(getClassName(), dataEntity, org == null ? null : String.valueOf(org.getPkValue()));
    }

    /**
     * 编码是否要求唯一
     */
    protected boolean isOpenForOnlyNumber(String billNoFldKey, CodeRuleInfo codeRuleInfo, DynamicObject dynamicObject) {
        // The default turns uniqueness off, so a non-empty number is always kept.
        return false;
    }

    protected QFilter[] getQFilterExistUniqueBillNo(String billNoFldKey, String number, DynamicObject dynamicObject) {
        // The default filter matches only the number field. Subclasses can narrow it, for example
        // by org.
        return new QFilter(billNoFldKey, "=", number).toArray();
    }
}
