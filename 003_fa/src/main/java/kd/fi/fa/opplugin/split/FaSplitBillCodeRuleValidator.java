/*
 * Leaves the split bill's code rule unchecked: validate is empty and never adds a message.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 资产拆分单编码规则校验器（当前不做校验）
 */
public class FaSplitBillCodeRuleValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

}
