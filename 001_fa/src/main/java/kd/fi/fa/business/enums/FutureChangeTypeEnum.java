package kd.fi.fa.business.enums;

/**
 * 未来实物变动处理方式 (system param futurechangesystemparameter, bill param FUTURE_CHANG_TYPE).
 */
public enum FutureChangeTypeEnum {
    ONE("1"),
    TWO("2"),
    THREE("3");

    private final String value;

    FutureChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
