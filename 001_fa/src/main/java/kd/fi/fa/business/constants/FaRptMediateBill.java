/*
 * Names the report intermediate entity, its code for an increase and the fields that are read from
 * it.
 */
package kd.fi.fa.business.constants;

/**
 * 报表中间表 fa_rpt_mediate：审核的资产业务单据按卡片记录的原值、累计折旧、减值变动。
 */
public class FaRptMediateBill {

    public static final String ENTITYNAME = "fa_rpt_mediate";

    /**
     * 变动方向：2 增加，其余为减少。
     */
    public static final String CHANGETYPE_ADD = "2";

    /**
     * changetype in these fields is compared with CHANGETYPE_ADD to tell an increase from a
     * decrease.
     */
    public static final String[] rptMediateFields = {"period", "org", "realcard", "assetnumber", "assetcat",
            "sourcetype", "sourceflag", "changetype", "originalvalchg", "addupdepre", "decvalchg", "depreuse",
            "currency", "changemode", "sourceid"};
}
