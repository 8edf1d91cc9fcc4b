/*
 * Runs the checks and status updates when an asset transfer bill is submitted from the user's
 * asset list. onPreparePropertys loads the receiving department and status fields. The inline
 * validator then checks that a receiver is present, that the receiver differs from the sender, and
 * that the receiving department belongs to the transferring organization, using getAssetOrg to
 * resolve the receiver's asset organization. Two further validators check the cards in the
 * transfer entries and any change applications. At transaction begin each bill is marked submitted
 * and FaModiRealStatsUtils updates the status of the cards in the entries.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.business.validator.SourceFlagDataAssetValidator;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;

import org.apache.log4j.Logger;

/**
 * 我的资产-资产转移提报
 */
public class FaAssetTransferSubmitOp extends AbstractOperationServicePlugIn {
    private static Logger log = Logger.getLogger(FaAssetTransferSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // receiver_dpt is read by the validator and bizstatus is written at transaction begin, so
        // both must be loaded with the bill.
        fieldKeys.add("receiver_dpt");
        fieldKeys.add("bizstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 接收人不能为空、判断移交人和接收人是否相等
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    //  判断接收去部门是否资产使用部门共享的组织，否者则接收部门必须是移交资产的组织里

                    // 接收人不能为空
                    if (bill.getDynamicObject("receiver") == null) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写接收人。", "FaAssetTransferSubmitOp_0", "fi-fa-opplugin", new Object[0]));
                        // Skipping the remaining checks keeps the code below from using a null
                        // receiver, so a bill with no receiver gets only this one error.
                        continue;
                    }
                    // 判断移交人和接收人是否相等
                    DynamicObject receiver = bill.getDynamicObject("receiver");
                    DynamicObject sender = bill.getDynamicObject("sender");

                    if (sender != null && Objects.equals(receiver.getPkValue(), sender.getPkValue())) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("移交人和接收人不能相同。", "FaAssetTransferSubmitOp_3", "fi-fa-opplugin", new Object[0]));
                    }
                    // 判断接收人是否是兼职部门的
                    DynamicObject assetorg = bill.getDynamicObject("assetorg");
                    DynamicObject receiver_dpt = bill.getDynamicObject("receiver_dpt");
                    // A bill without a receiving department is checked as id 0 against the
                    // organization's department list further down.
                    Long receiver_dpt_id = 0L;
                    if (null != receiver_dpt) {
                        receiver_dpt_id = (Long) receiver_dpt.getPkValue();
                    }
                    Long assetorgId = (Long) assetorg.getPkValue();
                    Long receiver_id = (Long) receiver.getPkValue();

                    // Only a null return fails here, and getAssetOrg returns null only when the
                    // receiver has no admin organization; otherwise it returns an id, possibly 0,
                    // and that value is only logged.
                    Long orgId = getAssetOrg(receiver, assetorgId);
                    if (orgId == null) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("接收人不存在非兼职部门，请检查人员信息", "FaAssetTransferSubmitOp_1", "fi-fa-opplugin", new Object[0]));
                    } else {
                        log.info("接收人资产组织：" + orgId + "移交人资产组织：" + assetorgId);
                        DynamicObjectCollection transferEntries = bill.getDynamicObjectCollection("assettransferentry");
                        Long realcardorg = assetorgId;
                        // The first entry's card decides which organization the sharing check
                        // uses; with no entries, the bill's asset organization is used. A first
                        // entry without a card skips the department check for this bill.
                        if (transferEntries.size() > 0) {
                            DynamicObject realcard = transferEntries.get(0).getDynamicObject("realcard");
                            if (null != realcard) {
                                realcardorg = (Long) realcard.getLong("org.id");
                            } else {
                                continue;
                            }
                        }
                        // With department sharing off for the card's organization, the receiving
                        // department must be one of the enabled departments of the bill's asset
                        // organization; an id of 0, or a department from another organization,
                        // gets the error below.
                        boolean departsharing = FaAssetUnitAndUseDeptUnits.checkDepartSharingByOrgId(realcardorg);
                        if (!departsharing) {
                            if (assetorgId != null) {
                                List<Long> resultList = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetorgId);
                                if (!resultList.contains(receiver_dpt_id)) {
                                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("接收人所在部门不在移交卡片的组织内，请检查是否需要开启部门共享。", "FaAssetTransferSubmitOp_2", "fi-fa-opplugin", new Object[0]));
                                }
                            }
                        }
                    }

                }
            }
        });
        // Each assettransferentry row is checked on its realcard field by
        // SourceFlagDataAssetValidator, and FaChangeApplyValidator then adds its own checks on the
        // bill.
        e.addValidator(new SourceFlagDataAssetValidator("assettransferentry", null, "realcard"));
        e.addValidator(new FaChangeApplyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dycol = e.getDataEntities();
        for (DynamicObject dy : dycol) {
            // The bill header status is set first; the helper then updates the cards referenced by
            // the assettransferentry rows, receiving TRANSFERING and READY as the status pair.
            dy.set("bizstatus", FaAssetTranfer.BizStatusEnum.SUBMITTED.getValue());
        }
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "assettransferentry", "realcard", BizStatusEnum.TRANSFERING, BizStatusEnum.READY);
    }

    /**
     * 获取接收人的资产部门,先找到接收人的组织，通过组织找到上级组织，判断上级组织里那个是委托业务单元。
     * 找不到根据接收人所在部门找相关联的业务单元组织
     */
    private Long getAssetOrg(DynamicObject user, Long orgId) {
        // Without an administrative department for the receiver, null is returned and the caller
        // reports that the receiver has no non-part-time department.
        DynamicObject dep = FaUserUtils.getAdminOrgByUser(user);
        if (dep == null) {
            return null;
        }
        // Holds only the department id; it seeds the parent-chain lookup and is reused below to
        // test the department itself for the "09" duty.
        List<Long> Orgs = new LinkedList<>();
        Orgs.add(Long.valueOf(dep.getLong("id")));
        log.info("获取到的部门：" + dep.getLong("id"));
        // 递归到根节点获取所有组织，并且开始排序。
        List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(Orgs, false);
        if (allOrgs != null && allOrgs.size() > 0) {
            log.info("委托的第一个组织：" + allOrgs.get(0));
            log.info("委托的组织：" + allOrgs.toString());
        }
        // 递归到根结点前过滤返回有资产组织的所有组织
        List<Long> assetOrgs = OrgUnitServiceHelper.filterOrgDuty(allOrgs, "09");
        Long assetOrgId = 0L;
        if (assetOrgs.size() > 0) {

            // The bill's asset organization wins when it is among the qualifying organizations;
            // otherwise the first one in the returned order is taken. Example: qualifying [A, B]
            // with bill org B gives B, and with bill org C gives A.
            if (assetOrgs.contains(orgId)) {
                log.info("委托的组织中包括:" + orgId);
                assetOrgId = orgId;
            } else {
                log.info("委托的组织中不包括:" + orgId + "所以随便选一个委托组织");
                assetOrgId = assetOrgs.get(0);
                log.info(assetOrgId + "有资产组织职能");
            }

        } else {
            log.info("没有委托业务单元");
            // When no organization in the chain has the duty, the department alone is tested. The
            // user's asset organization from FaUserUtils is the last fallback, and if that is also
            // missing, 0 is returned.
            assetOrgs = OrgUnitServiceHelper.filterOrgDuty(Orgs, "09");
            if (assetOrgs.size() > 0) {
                assetOrgId = assetOrgs.get(0);
                log.info("当前部门" + assetOrgId + "有资产职能");
            } else {
                log.info("当前部门没有资产职能");
                dep = FaUserUtils.getAssetOrgByUser(user);
                if (dep != null) {
                    assetOrgId = (Long) dep.getPkValue();
                    log.info("当前资产组织：" + assetOrgId);
                }
            }

        }
        return assetOrgId;
    }


}
