/*
 * Three period operation states with string codes: CLOSED is "1", OPEN "0" and REOPEN "2"; getType
 * returns the code.
 */
package kd.fi.fa.business.closebook.enums;

/**
 * @Description: 固定资产-操作状态
 */
public enum FaOptStatusEnum {
    CLOSED("1"),//已期末结账
    OPEN("0"),//开放中
    REOPEN("2");//期末重开

    private String type;

    private FaOptStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
