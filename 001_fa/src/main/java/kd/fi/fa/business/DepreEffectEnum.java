/*
 * Lists depreciation effect scopes NEXT, CUR and NEW_AND_CLEAR, each carrying a name equal to its
 * identifier.
 */
package kd.fi.fa.business;

public enum DepreEffectEnum {

    NEXT("NEXT"),
    /**
     * 本期
     */
    CUR("CUR"),
    /**
     * 所有非期初及未处理的折旧记录
     */
    NEW_AND_CLEAR("NEW_AND_CLEAR");

    private String name;

    DepreEffectEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
