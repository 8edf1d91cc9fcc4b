/*
 * Extends CodeRuleOp for fa_card_real so that the subclass hook setRuleFields fills rule-related
 * fields on each data entity before code-rule work runs. That happens before validators are added,
 * before the parent's transaction step and before the parent's return handling. When the
 * bill-number field is mandatory and the operation has an enabled MustInput validation, it adds a
 * validator that errors on bills with an empty number and no code rule. isOpenForOnlyNumber
 * reports number uniqueness only for a GroupFieldUnique rule led by the number field. A billno
 * match is also scoped to the bill's asset unit.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.fa.opplugin.realcard.base.CodeRuleOp;

/**
 * <b>BaseRealCardCodeRuleOp</b> 该类针对实物卡片编码的差异性，对CodeRuleOp
 * 的功能进行了扩展，将基础数据和非基础数据的实物卡片的编码规则选择、字段赋
 * 值等一系列的操作的执行抽象到了父类中，差异部分则通过抽象方法由子类实现
 *
 */
public abstract class BaseRealCardCodeRuleOp extends CodeRuleOp {

    private static final Log logger = LogFactory.getLog(BaseRealCardCodeRuleOp.class);

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add keys to it.
     */
    public List<java.lang.String> getSkipPropKeysForDirtyCheck() {
        return Arrays.asList("billnocoderule", "numberrule", "barcoderule");
    }

    /**
     * 任务单据标识
     */
    protected String getClassName() {
        return "fa_card_real";
    }

    /**
     * 单据校验时，产生新编码
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        // setRuleFields runs before super.onAddValidators, so the parent's rule checks see the
        // fields it fills.
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null) {
            Stream.of(dataEntities).forEach(this::setRuleFields);
        }
        // 父类方法会检查各种规则
        super.onAddValidators(e);
        // 自定义的检查方法，作用是保证填写编码的情况下，未选择编码规则，也可以正常走通编码的逻辑
        checkCodeRule(e, dynamicObject -> setRuleFields(dynamicObject));
    }

    /**
     * 编码字段必录时，校验编码为空且没有可用编码规则的单据
     */
    private void checkCodeRule(AddValidatorsEventArgs e, Consumer<DynamicObject> consumer) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_card_real");
        String billNoField = getBillNoField((BillEntityType) dataEntityType);
        IDataEntityProperty property = dataEntityType.getAllFields().get(billNoField);
        // The method returns early only when the number field is a TextProp that is not
        // must-input. Any other property type, or a missing property, goes on to the validation
        // scan.
        if (property instanceof TextProp && !((TextProp) property).isMustInput()) {
            return;
        }
        Map<String, Object> operateMeta = this.operateMeta;
        List<Map<String, Object>> validationList = (List<Map<String, Object>>) operateMeta.get("validations");
        boolean mustInputValidator = false;
        // Each validation map must carry enabled as a Boolean, and skipMustInput as well for
        // MustInput rules, because a missing value unboxes null and throws.
        for (Map<String, Object> validationInfo : validationList) {
            if ((Boolean) validationInfo.get("enabled") && ("MustInput".equals(validationInfo.get("ruleType"))
                    && !(Boolean) validationInfo.get("skipMustInput"))) {
                mustInputValidator = true;
                break;
            }
        }
        if (mustInputValidator) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity dataEntity : getDataEntities()) {
                        DynamicObject dynamicObject = dataEntity.getDataEntity();
                        // setRuleFields is applied again here, so the code-rule lookup below uses
                        // the fields filled for this exact entity.
                        consumer.accept(dynamicObject);
                        BillEntityType billEntityType = (BillEntityType) dynamicObject.getDataEntityType();
                        String code = dynamicObject.getString(BaseRealCardCodeRuleOp.this.getBillNoField(billEntityType));
                        // An error is raised only when the number is empty and getCodeRuleInfo
                        // also finds no rule; a filled number or an available rule passes.
                        if (StringUtils.isEmpty(code)
                                && BaseRealCardCodeRuleOp.this.getCodeRuleInfo(dynamicObject) == null) {
                            String billNoName = BaseRealCardCodeRuleOp.this.getBillNoDisplayName(billEntityType);
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("实物卡片%s未找到可用的编码规则，请先维护编码规则。",
                                            "BaseRealCardCodeRuleOp_0", "fi-fa-opplugin", new Object[0]), billNoName));
                        }
                    }
                }
            });
        }
    }

    /**
     * 保存整单提交事务处理之前调用
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null) {
            // Fields are filled before the parent's transaction step runs on the same entities.
            Stream.of(dataEntities).forEach(this::setRuleFields);
        }
        super.beginOperationTransaction(e);
    }

    public void onReturnOperation(ReturnOperationArgs e) {
        // The same hook runs on all operation data before the parent's return handling; nothing
        // runs when getAllData returns null.
        if (super.getAllData() != null) {
            Stream.of(super.getAllData()).forEach(this::setRuleFields);
        }
        super.onReturnOperation(e);
    }

    protected CodeRuleInfo getCodeRuleInfo(DynamicObject dynamicObject) {

        // This delegates unchanged; the validator in checkCodeRule reaches it through the outer
        // instance.
        return super.getCodeRuleInfo(dynamicObject);
    }

    /**
     * 执行编码规则时候，给表单的基础字段赋值
     *
     * @param dataEntity 单据数据包
     */
    protected abstract void setRuleFields(DynamicObject dataEntity);

    @Override
    protected boolean isOpenForOnlyNumber(String billNoFldKey, CodeRuleInfo codeRuleInfo, DynamicObject dynamicObject) {

        // 存在以编码字段为首的分组唯一性校验时，视为编码唯一性校验
        boolean onlyBillNoUnique = false;
        Map<String, Object> operMeta = this.operateMeta;
        List<Map<String, Object>> validationList = (List<Map<String, Object>>) operMeta.get("validations");
        for (Map<String, Object> validationInfo : validationList) {
            // Disabled rules and any rule type other than GroupFieldUnique are skipped.
            if (!(Boolean) validationInfo.get("enabled") || !"GroupFieldUnique".equals(validationInfo.get("ruleType"))) {
                continue;
            }

            List<Map<String, Object>> fields = (List<Map<String, Object>>) validationInfo.get("fields");
            // A one- or two-field group counts when its first field map has billNoFldKey among its
            // values. For example, fields [{f: number}, {f: assetunit}] with billNoFldKey number
            // gives true, while number in second place or a three-field group gives false.
            if (fields.size() == 1 && fields.get(0).containsValue(billNoFldKey)) {
                onlyBillNoUnique = true;
                logger.info("[CodeRuleOp]找到编码唯一性校验");
                break;
            }
            if (fields.size() == 2 && fields.get(0).containsValue(billNoFldKey)) {
                onlyBillNoUnique = true;
                logger.info("CodeRuleOp: 找到编码唯一性校验");
                break;
            }
        }
        // The result is false when no rule matched.
        return onlyBillNoUnique;
    }

    @Override
    protected QFilter[] getQFilterExistUniqueBillNo(String billNoFldKey, String number, DynamicObject dynamicObject) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter(billNoFldKey, "=", number));
        // 单据编号按资产组织区分唯一
        if ("billno".equals(billNoFldKey)) {
            // Only the billno field is scoped by asset unit, and the bill must have assetunit set
            // here. Example: billno A01 in unit 100 yields billno = A01 and assetunit = 100, so
            // A01 in unit 200 is not a duplicate.
            DynamicObject assetUnit = dynamicObject.getDynamicObject("assetunit");
            long assetUnitId = assetUnit.getLong("id");
            filters.add(new QFilter("assetunit", "=", assetUnitId));
        }
        return filters.toArray(new QFilter[0]);
    }

}
