/*
 * Runs a platform operation on a batch of bills while holding child locks derived from the bills'
 * lock configuration. The lock step finds the configuration for the bills' entity type, reloads
 * the bills from the database, builds lock parameters into a map and locks each in turn. Both
 * execute methods take those locks before the operation and release all of them in a finally
 * block, whether the operation succeeds or throws. The batch must be of a single entity type,
 * because only the first bill's type is looked up and used to load every id.
 */
package kd.fi.fa.opplugin.pclock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.pclock.EntityName2PcLockConfig;
import kd.fi.fa.business.pclock.PCLockBillUtils;
import kd.fi.fa.business.pclock.PcLockConfigUtils;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcLockConfigParameter;
import kd.fi.fa.business.utils.FaCommonUtils;

public class PcChildLockOperationServiceHelper {

    private static final Log logger = LogFactory.getLog(PcChildLockOperationServiceHelper.class);

    /**
     * 按id执行操作，锁在事务外执行，等操作完成后，清理锁。
     * @param billList 业务单据
     * @param operationKey 操作键标识
     * @param entityNumber 单据唯一标识
     */
    public static void executeOperate(DynamicObject[] billList, String operationKey, String entityNumber){
        // Locks are taken before the try, so a failure while locking skips both the operation and
        // the finally; the lock method has already released whatever it had acquired.
        List<PcChildLock> lockList = getPcLockTryLock(billList);
        List<Long> ids = new ArrayList<>(billList.length);
        for (DynamicObject bill : billList) {
            Long d = bill.getLong("id");
            ids.add(d);
        }
        try {
            OperationResult result = OperationServiceHelper.executeOperate(operationKey,
                    entityNumber, ids.toArray(),
                    OperateOption.create());
            // The result is passed to FaCommonUtils.handleOperationResult while the locks are
            // still held; they are freed only in the finally.
            FaCommonUtils.handleOperationResult(result);
        } catch (Exception e1) {
            logger.error("PcLockOperationServiceHelper", e1);
            // The exception is logged and rethrown unchanged, and the finally still unlocks.
            throw e1;
        } finally {
            if (lockList != null && lockList.size() != 0) {
                for (PcChildLock lock : lockList) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 按id执行操作，锁在事务外执行，等操作完成后，清理锁。
     * @param billList 业务单据
     * @param operationKey 操作键标识
     * @param entityNumber 单据唯一标识
     */
    public static OperationResult executeOperateAndReturnResult(DynamicObject[] billList, String operationKey, String entityNumber){
        List<PcChildLock> lockList = getPcLockTryLock(billList);
        List<Long> ids = new ArrayList<>(billList.length);
        for (DynamicObject bill : billList) {
            Long d = bill.getLong("id");
            ids.add(d);
        }
        try {
            OperateOption option = OperateOption.create();
            // Unlike executeOperate, this sets the ishasright variable to "true" on the option and
            // returns the result to the caller instead of handling it here.
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey,
                    entityNumber, ids.toArray(),
                    option);
            return operationResult;
        } catch (Exception e1) {
            logger.error("PcLockOperationServiceHelper", e1);
            throw e1;
        } finally {
            if (lockList != null && lockList.size() != 0) {
                for (PcChildLock lock : lockList) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 根据单据获取pclock锁集合
     */
    @Deprecated
    protected static List<PcChildLock> getPcLockTryLock(DynamicObject[] billList) {
        // A plain delegate to getPcChildLockTryLock.
        return getPcChildLockTryLock(billList);
    }

    /**
     * 根据单据获取pclock锁集合
     */
    protected static List<PcChildLock> getPcChildLockTryLock(DynamicObject[] billList) {
        if (billList == null || billList.length == 0) {
            // A null or empty batch needs no locks, so an empty list is returned and nothing is
            // loaded.
            return new ArrayList<>(0);
        }
        // The first bill's entity name selects the lock configuration and the metadata used to
        // load every id in the batch.
        String entityName = billList[0].getDataEntityType().getName();
        String pcLockConfig = (String) EntityName2PcLockConfig.entityName2Config.get(entityName);
        if(StringUtils.isEmpty(pcLockConfig)){
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁配置“%s”不存在。", "PcChildLockOperationServiceHelper_0", "fi-fa-opplugin", new Object[0]), pcLockConfig));
        }
        // A missing mapping and a missing configuration record both end with the same exception,
        // naming the configured value.
        PcLockConfigParameter configPara = PcLockConfigUtils.handleConfigBaseData(entityName, "", pcLockConfig);
        if (configPara == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("总分锁配置“%s”不存在。", "PcChildLockOperationServiceHelper_0", "fi-fa-opplugin", new Object[0]), pcLockConfig));
        }

        List<Long> ids = new ArrayList<>(billList.length);
        for (DynamicObject plan : billList) {
            Long d = plan.getLong("id");
            ids.add(d);
        }
        // The bills are reloaded by id so that the lock parameters are built from the stored
        // values.
        DynamicObject[] billListDb = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));

        // Being a map, it holds at most one parameter per key, so there can be fewer locks than
        // bills.
        Map<String, PcChildLockParameter> pcChildLockParameterMap = new HashMap<>(billListDb.length, 1.0f);
        for (DynamicObject bill : billListDb) {
            PCLockBillUtils.setPcChildLockParameterMap(bill, configPara, pcChildLockParameterMap);
        }
        List<PcChildLock> lockList = new ArrayList<>(pcChildLockParameterMap.size());
        try {
            for (PcChildLockParameter parameter : pcChildLockParameterMap.values()) {
                PcChildLock lock = PcLockUtils.createChildLock(parameter);

                // 锁住
                lock.lock();
                // A lock is recorded only after lock() returns, so the catch below releases
                // exactly the locks already held; the lock that failed is not unlocked.
                lockList.add(lock);
            }
        } catch (RuntimeException e) {
            for (PcChildLock acquired : lockList) {
                acquired.unlock();
            }
            throw e;
        }

        return lockList;
    }

}
