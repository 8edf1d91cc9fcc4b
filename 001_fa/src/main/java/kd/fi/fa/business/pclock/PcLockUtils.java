/*
 * Checks lock parameters and then hands them to PcLockFactory to create parent (total) or child
 * (sub) locks; it also removes locks by force. The eight-argument createParentLock packs loose
 * values into a PcParentLockParameter and calls the parameter form. That form checks the locked
 * entity, the purpose, every locked data item, the source holder and the target holder.
 * createChildLock checks its own fields the same way. forceUnlock deletes matching rows of
 * fa_pc_lock_n directly, without the factory. Every failed check throws KDBizException with a
 * localized message.
 */
package kd.fi.fa.business.pclock;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.FromHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcForceUnLockParameter;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.sdk.annotation.SdkDeprecated;

public class PcLockUtils {

    /**
     * 创建总锁
     *
     */
    public static PcParentLock createParentLock(String lockedEntityName, String usePurpose, String statusCode, Set<LockedBaseData> lockedData,
                                                FromHoldLockBill fromHoldLockBill, HoldLockBill toHoldLockBill, boolean isUpdateBaseData, boolean isRequiresNew) {
        // fromHoldLockBill must be non-null because its getters run before any check. A null
        // toHoldLockBill is passed through and rejected by the parameter form.
        PcParentLockParameter parameter = new PcParentLockParameter();
        parameter.setLockedEntityName(lockedEntityName);
        parameter.setUsePurpose(usePurpose);
        parameter.setStatusCode(statusCode);
        parameter.setLockedData(lockedData);
        parameter.setFromHoldLockEntityName(fromHoldLockBill.getFromHoldLockEntityName());
        parameter.setFromHoldLockDataId(fromHoldLockBill.getFromHoldLockDataId());
        parameter.setFromBizStatusList(fromHoldLockBill.getFromBizStatusList());
        parameter.setToHoldLockBill(toHoldLockBill);
        parameter.setUpdateBaseData(isUpdateBaseData);
        parameter.setRequiresNew(isRequiresNew);
        return createParentLock(parameter);
    }

    /**
     * 创建总锁
     *
     */
    @SdkDeprecated
    public static PcParentLock createParentLock(PcParentLockParameter parameter) {
        // Checks run in a fixed order and stop at the first failure, so the message names the
        // first missing item.
        if (StringUtils.isEmpty(parameter.getLockedEntityName())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，被锁基础资料标识不能为空", "PcLockUtils_0", "fi-fa-business", new Object[0])));
        }
        if (StringUtils.isEmpty(parameter.getUsePurpose())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，用途不能为空", "PcLockUtils_1", "fi-fa-business", new Object[0])));
        }
        // A null or empty set fails here. Every item in it then needs an entity name, a non-zero
        // master ID and a number.
        if (parameter.getLockedData() == null || parameter.getLockedData().size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，被锁数据不能为空", "PcLockUtils_2", "fi-fa-business", new Object[0])));
        }
        Set<LockedBaseData> lockedDataSet = parameter.getLockedData();
        for (LockedBaseData lockedBaseData : lockedDataSet) {
            String lockedEntityName = lockedBaseData.getLockedEntityName();
            Long lockedDataMasterId = lockedBaseData.getLockedDataMasterId();
            // A master ID of 0 counts as missing, the same as null.
            if (StringUtils.isEmpty(lockedEntityName) || lockedDataMasterId == null || lockedDataMasterId == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，被锁数据不能为空", "PcLockUtils_2", "fi-fa-business", new Object[0])));
            }
            if (StringUtils.isEmpty(lockedBaseData.getLockedDataNum())) {
                throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，被锁基础资料编码不能为空。", "PcLockUtils_3", "fi-fa-business", new Object[0])));
            }
        }
        if (StringUtils.isEmpty(parameter.getFromHoldLockEntityName())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，持锁单据来源字段不能为空。", "PcLockUtils_4", "fi-fa-business", new Object[0])));
        }
        // Only a source entity named fa_noentityname may have a null or zero source data ID; any
        // other name needs a non-zero ID.
        if (!parameter.getFromHoldLockEntityName().equals("fa_noentityname")
                && (parameter.getFromHoldLockDataId() == null || parameter.getFromHoldLockDataId() == 0L)) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，持锁单据来源字段不为初始单据，且持锁单据ID为空或0。", "PcLockUtils_5", "fi-fa-business", new Object[0])));
        }
        if (parameter.getToHoldLockBill() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，持锁数据不能为空。", "PcLockUtils_6", "fi-fa-business", new Object[0])));
        }
        // The target holder must name an entity. The same fa_noentityname exception then waives
        // both the ID check and the number check below. Example: that name with ID 0 and an empty
        // number passes, while any other name with ID 0 fails.
        String holdLockEntityName = parameter.getToHoldLockBill().getHoldLockEntityName();
        if (StringUtils.isEmpty(holdLockEntityName)) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，持锁数据不能为空。", "PcLockUtils_6", "fi-fa-business", new Object[0])));
        }
        Long holdLockDataId = parameter.getToHoldLockBill().getHoldLockDataId();
        if (!parameter.getToHoldLockBill().getHoldLockEntityName().equals("fa_noentityname")
                && (holdLockDataId == null || holdLockDataId == 0L)) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，持锁单据不为初始单据，而持锁单据ID为0或空", "PcLockUtils_7", "fi-fa-business", new Object[0])));
        }
        String holdLockDataNum = parameter.getToHoldLockBill().getHoldLockDataNum();
        if (!parameter.getToHoldLockBill().getHoldLockEntityName().equals("fa_noentityname")
                && StringUtils.isEmpty(holdLockDataNum)) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，持锁单据不为初始单据，且持锁单据编码不能为空。", "PcLockUtils_8", "fi-fa-business", new Object[0])));
        }
        // Lock creation itself is delegated; this method only guards the input.
        return PcLockFactory.createParentLock(parameter);
    }

    /**
     * 创建分锁
     *
     */
    public static PcChildLock createChildLock(PcChildLockParameter parameter) {
        if (StringUtils.isEmpty(parameter.getLockedEntityName())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，被锁基础资料标识不能为空", "PcLockUtils_0", "fi-fa-business", new Object[0])));
        }
        if (StringUtils.isEmpty(parameter.getUsePurpose())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，用途不能为空", "PcLockUtils_1", "fi-fa-business", new Object[0])));
        }
        // Unlike the parent form, a child lock names one master ID and one number directly rather
        // than a set of LockedBaseData.
        if (parameter.getLockedDataMasterId() == null || parameter.getLockedDataMasterId() == 0L) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，被锁数据masterID不能为空或0。", "PcLockUtils_9", "fi-fa-business", new Object[0])));
        }
        if (StringUtils.isEmpty(parameter.getLockedDataNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，被锁基础资料编码不能为空。", "PcLockUtils_3", "fi-fa-business", new Object[0])));
        }

        // An initial entity name and a non-empty set of detail hold-lock bills are both required.
        // The contents of that set are not checked here.
        if (StringUtils.isEmpty(parameter.getInitEntityName())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，持锁初始化单据不能为空", "PcLockUtils_10", "fi-fa-business", new Object[0])));
        }

        if (parameter.getDetailHoldLockBillSet() == null || parameter.getDetailHoldLockBillSet().size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，持锁单据集合不能为空", "PcLockUtils_11", "fi-fa-business", new Object[0])));
        }

        return PcLockFactory.createChildLock(parameter);
    }

    /**
     * 强制解锁
     *
     */
    public static void forceUnlock(PcForceUnLockParameter parameter) {
        if (StringUtils.isEmpty(parameter.getLockedEntityName())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，强制解锁基础资料标识不能为空", "PcLockUtils_12", "fi-fa-business", new Object[0])));
        }
        if (StringUtils.isEmpty(parameter.getUsePurpose())) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，强制解锁用途不能为空", "PcLockUtils_13", "fi-fa-business", new Object[0])));
        }
        if (parameter.getLockedMasterIds() == null || parameter.getLockedMasterIds().size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁参数异常，强制解锁基础资料masterID不能为空", "PcLockUtils_14", "fi-fa-business", new Object[0])));
        }

        // All three filters must match: the entity name, the purpose, and one of the given master
        // IDs. The holding bill and the lock status play no part, so every such lock row is
        // removed.
        QFilter[] filters = {new QFilter("lockedentityname", "=", parameter.getLockedEntityName())
                , new QFilter("usepurpose", "=", parameter.getUsePurpose())
                , new QFilter("lockeddatamasterid", "in", parameter.getLockedMasterIds().toArray())};
        // The delete goes straight to the lock entity fa_pc_lock_n rather than through any lock
        // object from PcLockFactory.
        DeleteServiceHelper.delete("fa_pc_lock_n", filters);
    }
}
