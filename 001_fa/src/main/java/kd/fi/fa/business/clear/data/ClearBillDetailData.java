/*
 * Carries the amounts and references for one clear-bill detail row: original value, accumulated
 * depreciation, impairment, net amount, clear quantity, fare and income, finance and real card
 * IDs, currency, depreciation use, measure unit, business date and the lease debt figures. Every
 * member is a plain getter/setter pair with no logic, and ClearBillData groups lists of these rows
 * under keys in its detail map.
 */
package kd.fi.fa.business.clear.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 *<p> 清理单据明细信息
 */
public class ClearBillDetailData {
    /**
     * Monetary fields start as null, not BigDecimal.ZERO, so any code that sums them must guard
     * against null for each value the builder did not set.
     */
    private BigDecimal originalVal; //原值
    private BigDecimal addupDepre; //累计折旧
    private BigDecimal decVal; //减值准备
    /**
     * Stored as given and not derived here from original value, accumulated depreciation and
     * impairment, so changing any of those leaves this value as it was.
     */
    private BigDecimal netAmount; //净值
    private BigDecimal preresidualval;
    private BigDecimal clearIncome;
    /**
     * ID fields are typed Object, so their equality depends on the type the caller sets. For
     * example, Long 5 and the String "5" compare unequal.
     */
    private Object baseCurrencyID; //本位币
    private Object finCardID;
    private Object realCardID;
    private BigDecimal clearQty;
    private BigDecimal clearFare;
    private String remark; //清理原因
    private Object depreuseID;
    private Object measureunit;
    /**
     * The Date is kept by reference, unlike the dates in ClearBillHeadData, which are copied.
     * Later changes to the caller's Date object show through this getter.
     */
    private Date bizDate;//业务日期

    private BigDecimal leaseDebtOrigin; //租赁合同应付债款(追溯)
    private BigDecimal leaseDebtPresent; //租赁合同应付债款（入账币）
    private BigDecimal noConfirmFinCost; //未确认融资费用
    public BigDecimal getLeaseDebtOrigin() {
        return leaseDebtOrigin;
    }

    public void setLeaseDebtOrigin(BigDecimal leaseDebtOrigin) {
        this.leaseDebtOrigin = leaseDebtOrigin;
    }

    public BigDecimal getLeaseDebtPresent() {
        return leaseDebtPresent;
    }

    public void setLeaseDebtPresent(BigDecimal leaseDebtPresent) {
        this.leaseDebtPresent = leaseDebtPresent;
    }

    public BigDecimal getNoConfirmFinCost() {
        return noConfirmFinCost;
    }

    public void setNoConfirmFinCost(BigDecimal noConfirmFinCost) {
        this.noConfirmFinCost = noConfirmFinCost;
    }



    public Object getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(Object measureunit) {
        this.measureunit = measureunit;
    }


    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BigDecimal getOriginalVal() {
        return originalVal;
    }

    public void setOriginalVal(BigDecimal originalVal) {
        this.originalVal = originalVal;
    }

    public BigDecimal getAddupDepre() {
        return addupDepre;
    }

    public void setAddupDepre(BigDecimal addupDepre) {
        this.addupDepre = addupDepre;
    }

    public BigDecimal getDecVal() {
        return decVal;
    }

    public void setDecVal(BigDecimal decVal) {
        this.decVal = decVal;
    }

    public BigDecimal getNetAmount() {
        return netAmount;
    }

    public void setNetAmount(BigDecimal netAmount) {
        this.netAmount = netAmount;
    }

    public BigDecimal getPreresidualval() {
        return preresidualval;
    }

    public void setPreresidualval(BigDecimal preresidualval) {
        this.preresidualval = preresidualval;
    }

    public BigDecimal getClearIncome() {
        return clearIncome;
    }

    public void setClearIncome(BigDecimal clearIncome) {
        this.clearIncome = clearIncome;
    }

    public Object getBaseCurrencyID() {
        return baseCurrencyID;
    }

    public void setBaseCurrencyID(Object baseCurrencyID) {
        this.baseCurrencyID = baseCurrencyID;
    }

    public Object getFinCardID() {
        return finCardID;
    }

    public void setFinCardID(Object finCardID) {
        this.finCardID = finCardID;
    }

    public Object getRealCardID() {
        return realCardID;
    }

    public void setRealCardID(Object realCardID) {
        this.realCardID = realCardID;
    }

    public BigDecimal getClearQty() {
        return clearQty;
    }

    public void setClearQty(BigDecimal clearQty) {
        this.clearQty = clearQty;
    }

    public BigDecimal getClearFare() {
        return clearFare;
    }

    public void setClearFare(BigDecimal clearFare) {
        this.clearFare = clearFare;
    }

    public Object getDepreuseID() {
        return depreuseID;
    }

    public void setDepreuseID(Object depreuseID) {
        this.depreuseID = depreuseID;
    }


    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
