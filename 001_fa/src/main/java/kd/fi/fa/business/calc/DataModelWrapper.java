/*
 * Adapts an IDataModel to IObjWrapper so FinCardCalc's setters can work on a form's model. Reads
 * and writes go through model.getValue and model.setValue, and getDynamicObject returns the
 * model's data entity.
 */
package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 基于数据模型的包装实现类
 *
 */
public class DataModelWrapper implements IObjWrapper {
    private IDataModel model;

    @SdkDeprecated
    public DataModelWrapper(IDataModel model) {
        this.model = model;
    }

    @Override
    public void setValue(String prop, Object val) {
        this.model.setValue(prop, val);
    }

    @Override
    public Object getValue(String prop) {
        return this.model.getValue(prop);
    }

    @Override
    public DynamicObject getDynamicObject() {
        return this.model.getDataEntity();
    }
}
