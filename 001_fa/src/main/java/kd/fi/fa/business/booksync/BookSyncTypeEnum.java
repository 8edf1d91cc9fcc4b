/*
 * Defines the three book sync types, each with the one-letter code stored in the task's synctype
 * field and a multi-language display name.
 */
package kd.fi.fa.business.booksync;

import kd.fi.fa.common.util.MultiLangEnumBridge;

public enum BookSyncTypeEnum {

    INIT("A", new MultiLangEnumBridge("初始化卡片同步", "", "fi-fa-business")),
    PERIOD("B", new MultiLangEnumBridge("财务卡片同步", "", "fi-fa-business")),
    BILL("C",new MultiLangEnumBridge("业务单据同步", "", "fi-fa-business"));

    private final String val;
    private final MultiLangEnumBridge name;

    BookSyncTypeEnum(String val, MultiLangEnumBridge name) {
        this.val = val;
        this.name = name;
    }

    /**
     * Codes "A" and "B" map to INIT and PERIOD; any other value, including null, falls through to
     * BILL.
     */
    public static BookSyncTypeEnum fromVal(String val) {
        if ("A".equals(val)) {
            return INIT;
        } else if ("B".equals(val)) {
            return PERIOD;
        } else {
            return BILL;
        }
    }

    public String getVal() {
        return val;
    }

    /**
     * The display name is resolved through MultiLangEnumBridge each time this is called.
     */
    public String getDisplayName() {
        return name.loadKDString();
    }
}
