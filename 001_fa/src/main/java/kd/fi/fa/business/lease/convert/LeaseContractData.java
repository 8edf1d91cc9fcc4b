/*
 * Mutable holder for the header values of a lease contract to be generated. A converter fills it
 * through the setters, and whatever builds the contract reads it through the getters. Nothing is
 * validated, so any field may still be null when read. The last three fields point back to the
 * bill the data came from.
 */
package kd.fi.fa.business.lease.convert;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成租赁合同的表头数据
 */
public class LeaseContractData {
    private DynamicObject org;
    private DynamicObject assetUnit;
    private DynamicObject currency;
    private String contractName;
    private DynamicObject leaser;
    private DynamicObject assetCat;
    private String assetName;
    private DynamicObject storePlace;
    private DynamicObject unit;
    /**
     * Stays null unless set. Unlike the BigDecimal fields of CompFieldsValuesPo, it does not
     * default to zero.
     */
    private BigDecimal assetAmount;
    /**
     * The renewal converter sets this to the day after the source contract's lease end date, and
     * leaves it null when that end date is missing.
     */
    private Date leaseStartDate;
    /**
     * The renewal converter takes this from its id-to-date map, so it is null when the map has no
     * entry for the source.
     */
    private Date leaseEndDate;
    /**
     * The whole loaded source contract is held here, so a consumer can read fields that were not
     * copied into this holder.
     */
    private DynamicObject srcContract;
    /**
     * Entity number of the source bill, read together with srcBillId to identify it.
     */
    private String srcEntityNumber;
    /**
     * Typed as Object because it holds the source's primary-key value exactly as getPkValue
     * returned it.
     */
    private Object srcBillId;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getAssetUnit() {
        return assetUnit;
    }

    public void setAssetUnit(DynamicObject assetUnit) {
        this.assetUnit = assetUnit;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public DynamicObject getLeaser() {
        return leaser;
    }

    public void setLeaser(DynamicObject leaser) {
        this.leaser = leaser;
    }

    public DynamicObject getAssetCat() {
        return assetCat;
    }

    public void setAssetCat(DynamicObject assetCat) {
        this.assetCat = assetCat;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public DynamicObject getStorePlace() {
        return storePlace;
    }

    public void setStorePlace(DynamicObject storePlace) {
        this.storePlace = storePlace;
    }

    public DynamicObject getUnit() {
        return unit;
    }

    public void setUnit(DynamicObject unit) {
        this.unit = unit;
    }

    public BigDecimal getAssetAmount() {
        return assetAmount;
    }

    public void setAssetAmount(BigDecimal assetAmount) {
        this.assetAmount = assetAmount;
    }

    public Date getLeaseStartDate() {
        return leaseStartDate;
    }

    /**
     * The setter accepts any date; nothing checks that the start precedes leaseEndDate.
     */
    public void setLeaseStartDate(Date leaseStartDate) {
        this.leaseStartDate = leaseStartDate;
    }

    public Date getLeaseEndDate() {
        return leaseEndDate;
    }

    public void setLeaseEndDate(Date leaseEndDate) {
        this.leaseEndDate = leaseEndDate;
    }

    public DynamicObject getSrcContract() {
        return srcContract;
    }

    public void setSrcContract(DynamicObject srcContract) {
        this.srcContract = srcContract;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public Object getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Object srcBillId) {
        this.srcBillId = srcBillId;
    }
}
