package kd.fi.fa.business;

/**
 * Bills whose card master id columns the master-id upgrade repairs; the value is the entity name
 * written to t_fa_masterid_upgrade_log.fbilltype.
 */
public enum FaUpgradeMasterIdBillTypeEnum {
    /** 财务卡片：frealcardmasterid */
    CARD_FIN("fa_card_fin", "t_fa_card_fin");

    private final String value;
    private final String table;

    FaUpgradeMasterIdBillTypeEnum(String value, String table) {
        this.value = value;
        this.table = table;
    }

    public String getValue() {
        return value;
    }

    public String getTable() {
        return table;
    }
}
