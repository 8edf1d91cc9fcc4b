/*
 * Turns converter output into new, unsaved fa_lease_contract objects. For each LeaseContractData,
 * generate creates an object, copies the header values and fixed initial statuses onto it, adds a
 * source-bill link row when source details exist, and then runs the LeaseContractCal steps to fill
 * derived fields. If requested, ids are allocated in one batch after all objects exist and
 * assigned in list order. The list is returned to the caller without being persisted in this code.
 */
package kd.fi.fa.business.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.convert.AbstractLeaseContractConverter;
import kd.fi.fa.business.lease.convert.LeaseContractData;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 租赁合同生成器.
 *
 */
public class LeaseContractGenerator {

    /**
     * The converter is called once per generate call, and each item it returns becomes exactly one
     * contract.
     */
    private final AbstractLeaseContractConverter converter;

    /**
     * @Description 构造租赁合同生成器
     * @param converter 租赁合同转换器
     */
    @SdkDeprecated
    public LeaseContractGenerator(AbstractLeaseContractConverter converter) {
        this.converter = converter;
    }

    /**
     * @Description 生成租赁合同
     * @param isGenId 是否生成ID
     * @return 租赁合同
     */
    @SdkDeprecated
    public List<DynamicObject> generate(boolean isGenId){
        List<LeaseContractData> contractDataList = converter.convert();
        // Contracts are added in the converter's order, which generateId relies on when it assigns
        // ids by position.
        List<DynamicObject> contractList = new ArrayList<>(contractDataList.size());
        for (LeaseContractData data : contractDataList) {
            DynamicObject leaseContract = BusinessDataServiceHelper
                    .newDynamicObject("fa_lease_contract");
            this.generateBillHead(leaseContract,data);
            this.setBillHeadLk(leaseContract,data);
            // Derived fields are computed last, after the header and link rows are filled.
            this.handleAutoCalFields(leaseContract);
            contractList.add(leaseContract);
        }
        // When isGenId is false, no ids are allocated here.
        if(isGenId) {
            this.generateId(contractList);
        }
        return contractList;
    }

    private void generateBillHead(DynamicObject leaseContract, LeaseContractData data){
        leaseContract.set("assetunit",data.getAssetUnit());
        leaseContract.set("org",data.getOrg());
        leaseContract.set("currency",data.getCurrency());
        leaseContract.set("name",data.getContractName());
        leaseContract.set("leaser",data.getLeaser());
        leaseContract.set("assetcat",data.getAssetCat());
        leaseContract.set("assetname",data.getAssetName());
        leaseContract.set("storeplace",data.getStorePlace());
        leaseContract.set("unit",data.getUnit());
        leaseContract.set("assetamount",data.getAssetAmount());
        leaseContract.set("leasestartdate",data.getLeaseStartDate());
        leaseContract.set("leaseenddate",data.getLeaseEndDate());
        leaseContract.set("srccontract",data.getSrcContract());
        // Every generated contract starts enabled, in status A and business status A, with an
        // asset quantity of 1 and not marked as a backup.
        leaseContract.set("enable","1");
        leaseContract.set("status", BillStatus.A.name());
        leaseContract.set("bizstatus", LeaseContractBizStatus.A.name());
        leaseContract.set("assetqtycreate", Integer.valueOf(1));
        leaseContract.set("isbak", Boolean.FALSE);
        //初始编制的租赁合同变更次数为0
        leaseContract.set("version", "0");

        // The contract is marked as initial data with source type A.
        leaseContract.set("sourcetype", LeaseContractSourceType.A.name());
        leaseContract.set("isinitdata", Boolean.TRUE);
        // The creator is set through its id property, and the creation time is the moment of
        // generation.
        leaseContract.set(Fa.join("_", "creator", "id"), ContextUtil.getUserId());
        leaseContract.set("createtime", new Date());
    }

    private void setBillHeadLk(DynamicObject leaseContract, LeaseContractData data){
        String srcEntityNumber = data.getSrcEntityNumber();
        Object srcBillId = data.getSrcBillId();
        // No link row is added unless both the source entity number and the source bill id are
        // present.
        if(StringUtils.isBlank(srcEntityNumber) || srcBillId == null){
            return;
        }
        MainEntityType leaseContractType = EntityMetadataCache.getDataEntityType("fa_lease_contract");
        DynamicObjectType billHeadType =
                ((EntryProp) leaseContractType.getProperty("billhead_lk")).getDynamicCollectionItemPropertyType();
        // Despite the variable name, this holds the table id of the source entity, not of the
        // lease contract.
        long leaseContractTableId = EntityMetadataCache.loadTableDefine(srcEntityNumber, srcEntityNumber).getTableId();

        DynamicObjectCollection billHeads = leaseContract.getDynamicObjectCollection("billhead_lk");

        DynamicObject billHead = new DynamicObject(billHeadType);
        billHead.set("billhead_lk_stableid",leaseContractTableId);
        // The source bill id fills both the sbillid and sid fields, and seq is fixed at 1.
        billHead.set("billhead_lk_sbillid",data.getSrcBillId());
        billHead.set("billhead_lk_sid",data.getSrcBillId());
        billHead.set("seq",Integer.valueOf(1));
        billHeads.add(billHead);
    }

    private void handleAutoCalFields(DynamicObject leaseContract){
        // Every step works on this one wrapper, so a field set by one step is visible to the steps
        // after it; keep the order when adding steps.
        IObjWrapper objWrapper = new DynamicObjectWrapper(leaseContract);

        LeaseContractCal.setLeaseMonths(objWrapper);

        LeaseContractCal.setInitConfirmDate(objWrapper);

        LeaseContractCal.setLeaseTermStartDate(objWrapper);

        LeaseContractCal.setIsExempt(objWrapper);

        LeaseContractCal.setDiscountRate(objWrapper);

        LeaseContractCal.setDailyDiscountRate(objWrapper);

        LeaseContractCal.setDepreMonths(objWrapper);
    }

    private void generateId(List<DynamicObject> leaseContracts){
        // This guard is needed because the entity type is read from the first element.
        if(leaseContracts.isEmpty()){
            return;
        }
        IDataEntityType dt = leaseContracts.get(0).getDataEntityType();
        // Exactly one id is requested per contract under the entity's alias, and the ids are
        // assigned by index.
        long[] ids = DBServiceHelper.genLongIds(dt.getAlias(), leaseContracts.size());
        for(int i = 0 ; i < ids.length ; i++){
            leaseContracts.get(i).set("id", ids[i]);
        }
    }

}
