/*
 * Plain holder for a financial card's organization, book, depreciation-use, number, physical card
 * and depreciation-method ids, extending FaBillPo. It has a getter and setter for each field and a
 * toString that prints all six.
 */
package kd.fi.fa.po;

import kd.sdk.annotation.SdkDeprecated;

public class FaFinCardPo extends FaBillPo {

    private Long orgId;
    /**
     * 账簿ID
     */
    private Long assetbookId;

    private Long depreuseId;

    /**
     * 编码
     */
    private String number;

    /**
     * 实物卡片id
     */
    private Long realcardId;

    /**
     * 折旧方法ID
     */
    private Long depremethodId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAssetbookId() {
        return assetbookId;
    }

    public void setAssetbookId(Long assetbookId) {
        this.assetbookId = assetbookId;
    }

    public Long getDepreuseId() {
        return depreuseId;
    }

    public void setDepreuseId(Long depreuseId) {
        this.depreuseId = depreuseId;
    }

    @SdkDeprecated
    public String getNumber() {
        return number;
    }

    @SdkDeprecated
    public void setNumber(String number) {
        this.number = number;
    }

    @SdkDeprecated
    public Long getRealcardId() {
        return realcardId;
    }

    @SdkDeprecated
    public void setRealcardId(Long realcardId) {
        this.realcardId = realcardId;
    }

    public Long getDepremethodId() {
        return depremethodId;
    }

    @SdkDeprecated
    public void setDepremethodId(Long depremethodId) {
        this.depremethodId = depremethodId;
    }

    @Override
    public String toString() {
        // Fields are concatenated directly, so unset values print as null, and fields inherited
        // from FaBillPo are not included.
        return "FaFinCardPo [orgId=" + orgId + ", assetbookId=" + assetbookId + ", depreuseId=" + depreuseId
                + ", number=" + number + ", realcardId=" + realcardId + ", depremethodId=" + depremethodId + "]";
    }

}
