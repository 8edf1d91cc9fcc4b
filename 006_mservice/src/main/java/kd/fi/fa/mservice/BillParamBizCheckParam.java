/*
 * A serializable input for a bill-parameter check. It holds the entity number, the parameter key
 * and its value, all null on a new instance until the setters fill them.
 */
package kd.fi.fa.mservice;

import java.io.Serializable;

/**
 * 单据参数业务校验入参：被修改的单据参数所属实体与参数标识。
 */
public class BillParamBizCheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private String paramKey;

    /**
     * Held as Object, so a check must cast it to the parameter's own type.
     */
    private Object paramValue;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public Object getParamValue() {
        return paramValue;
    }

    public void setParamValue(Object paramValue) {
        this.paramValue = paramValue;
    }
}
