/*
 * Immutable pair that hands a validator a financial card together with its real card as one
 * argument. Both fields are set once in the constructor and can be null.
 */
package kd.fi.fa.business.validator.po;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务卡片校验的一组数据：财务卡片及其所属的实物卡片
 */
public class FinCardValidatorParam {

    private final DynamicObject realCard;
    private final DynamicObject finCard;

    public FinCardValidatorParam(DynamicObject realCard, DynamicObject finCard) {
        this.realCard = realCard;
        this.finCard = finCard;
    }

    public DynamicObject getRealCard() {
        return realCard;
    }

    public DynamicObject getFinCard() {
        return finCard;
    }
}
