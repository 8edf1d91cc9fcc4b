/*
 * Turns configuration records for total/sub locks into parameter objects, then pulls the locked
 * base data out of a business bill. handleConfigBaseData loads config records whose bill number is
 * listed and whose bill status is C. For each record it takes the parent-bill entry row for the
 * current bill entity, or failing that the child-bill row, and fills a PcLockConfigParameter with
 * lock type P or C. For P it also adds the status rule that lists the operation. getLockedBaseData
 * then uses the field codes of that side to read base data from the bill head or from each row of
 * one entry. It builds one LockedBaseData per item found.
 */
package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.pclock.enums.PcLockType;
import kd.fi.fa.business.pclock.enums.PcRelBaseType;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcLockConfigParameter;

public class PcLockConfigUtils {

    /**
     * 描述：根据总分锁配置参数获取被锁基础资料数据
     *
     */
    public static Set<LockedBaseData> getLockedBaseData(DynamicObject bill, PcLockConfigParameter configPara) {
        // The lock type picks whose field codes are read: P uses the parent-bill codes, and any
        // other type uses the child-bill codes. handleConfigBaseData fills only the codes of the
        // side whose type it sets.
        PcLockType lockType = configPara.getLockType();
        String relBaseType;
        String headBaseCode;
        String entryCode;
        String entryBaseCode;
        if (lockType.name().equals(PcLockType.P.name())) {//引用基础资料是父单
            relBaseType = configPara.getpRelBaseType();
            headBaseCode = configPara.getpHeadBaseCode();
            entryCode = configPara.getpEntryCode();
            entryBaseCode = configPara.getpEntryBaseCode();
        } else {
            relBaseType = configPara.getcRelBaseType();
            headBaseCode = configPara.getcHeadBaseCode();
            entryCode = configPara.getcEntryCode();
            entryBaseCode = configPara.getcEntryBaseCode();
        }

        Set<LockedBaseData> lockedBaseDataSet = new HashSet<>(16);
        // relBaseType holds an enum name as text. HEAD reads one field on the head, ONEENTITY
        // reads the same field from every row of one entry, UNSUPPORTED yields an empty set, and
        // any other text raises a business error. A null relBaseType throws NullPointerException
        // on this equals call.
        if (relBaseType.equals(PcRelBaseType.HEAD.name())) {//字段位置：业务单据头
            // An empty head field yields null, not an empty set, so callers see two different
            // "nothing locked" results.
            DynamicObject lockedDataDo = bill.getDynamicObject(headBaseCode);
            if (lockedDataDo == null) {//基础资料为空不管理
                return null;
            }
            LockedBaseData lockedBaseData = generateLockedBaseData(configPara.getLockedEntityCode(), lockedDataDo);
            lockedBaseDataSet.add(lockedBaseData);
        } else if (relBaseType.equals(PcRelBaseType.ONEENTITY.name())) {//字段位置：单据体
            // A missing or empty entry yields null. Rows with an empty base data field are
            // skipped, so an entry whose rows are all empty yields an empty set instead.
            DynamicObjectCollection lockedEntry = bill.getDynamicObjectCollection(entryCode);
            if (lockedEntry == null || lockedEntry.size() == 0) {//单据体为空不管理
                return null;
            }
            for (DynamicObject lockedDataEntryDo : lockedEntry) {
                DynamicObject lockedDataDo = lockedDataEntryDo.getDynamicObject(entryBaseCode);
                if (lockedDataDo == null) {//基础资料为空跳过
                    continue;
                }
                LockedBaseData lockedBaseData = generateLockedBaseData(configPara.getLockedEntityCode(), lockedDataDo);
                lockedBaseDataSet.add(lockedBaseData);
            }
        } else if (relBaseType.equals(PcRelBaseType.UNSUPPORTED.name())) {//字段位置：暂时不支持

        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("总分锁配置的引用基础资料类型不支持“%s”。", "PcLockConfigUtils_0", "fi-fa-business", new Object[0]), relBaseType));
        }
        return lockedBaseDataSet;
    }

    /**
     * 描述：总分锁配置中被锁数据对象拼装
     *
     */
    private static LockedBaseData generateLockedBaseData(String lockedEntityCode, DynamicObject lockedDataDo) {
        // The actual entity of the loaded object decides the sources. fa_cleardetail_base takes
        // its number from assetnumber and its master ID from its own id, and every other entity
        // uses number and masterid.
        String lockedEntityNameDo = lockedDataDo.getDataEntityType().getName();
        String number;
        long masterId;
        if ("fa_cleardetail_base".equals(lockedEntityNameDo)) {
            number = lockedDataDo.getString("assetnumber");
            masterId = lockedDataDo.getLong("id");
        } else {
            number = lockedDataDo.getString("number");
            masterId = lockedDataDo.getLong("masterid");
        }

        // The number is read before this check so the error can name the record. An object whose
        // entity differs from the configured locked entity stops lock creation with a business
        // error.
        if (!lockedEntityCode.equals(lockedEntityNameDo)) {
            throw new KDBizException(String.format(ResManager.loadKDString("创建锁失败，编码为“%1$s”基础资料的单据类型不是“%2$s”。", "PcLockConfigUtils_1", "fi-fa-business", new Object[0]), number, lockedEntityCode));
        }

        LockedBaseData lockedBaseData = new LockedBaseData();
        lockedBaseData.setLockedEntityName(lockedEntityCode);
        // The primary key is cast to Long, so a key of another type throws ClassCastException.
        lockedBaseData.setLockedDataId((Long) lockedDataDo.getPkValue());
        lockedBaseData.setLockedDataMasterId(masterId);
        lockedBaseData.setLockedDataNum(number);
        return lockedBaseData;
    }

    /**
     * 描述：根据单据标识、操作标识、单号获取单个总分锁配置表数据
     *
     */
    public static PcLockConfigParameter handleConfigBaseData(String entityName, String operationKey, String pcLockCofigBillNo) {
        // Wraps the single bill number in a one-element list. It returns the first element of the
        // list result, or null when that result is null or empty.
        List<String> pcLockCofigBillNoList = new ArrayList<>(1);
        pcLockCofigBillNoList.add(pcLockCofigBillNo);
        List<PcLockConfigParameter> configList = handleConfigBaseData(entityName, operationKey, pcLockCofigBillNoList);
        if (configList == null || configList.size() == 0) {
            return null;
        } else {
            return configList.get(0);
        }
    }

    /**
     * 描述：根据单据标识、操作标识、单号集合获取总分锁配置表数据
     *
     */
    public static List<PcLockConfigParameter> handleConfigBaseData(String entityName, String operationKey, List<String> pcLockCofigBillNoList) {
        List<PcLockConfigParameter> configParameterList = new ArrayList<>(pcLockCofigBillNoList.size());

        // Both filters apply together: billno must be in the given list and billstatus must equal
        // BillStatus.C. The matches come from the cache-backed loader.
        QFilter[] filters = {new QFilter("billno", "in", pcLockCofigBillNoList.toArray())
                , new QFilter("billstatus", "=", BillStatus.C.name())};
        Map<Object, DynamicObject> pcLockCofigMap = BusinessDataServiceHelper.loadFromCache("fa_pc_lock_config_n", filters);
        // No matching config gives null rather than an empty list.
        if (pcLockCofigMap == null || pcLockCofigMap.size() == 0) {
            return null;
        }
        for (DynamicObject pcLockCofig : pcLockCofigMap.values()) {

            PcLockConfigParameter lockConfigPara = new PcLockConfigParameter();
            // These header values are copied for every record, before it is known whether the
            // parent side or the child side matches.
            String lockedEntityCode = pcLockCofig.getString("lockedentitycode.id");
            String usePurpose = pcLockCofig.getString("usepurpose");
            lockConfigPara.setLockedEntityCode(lockedEntityCode);
            lockConfigPara.setUsePurpose(usePurpose);
            lockConfigPara.setBizNormalStatus(pcLockCofig.getString("biznormalstatus"));
            lockConfigPara.setBizFinalStatus(pcLockCofig.getString("bizfinalstatus"));
            lockConfigPara.setStatusCode(pcLockCofig.getString("statuscode"));

            //获取父单配置信息
            DynamicObjectCollection parentBillList = pcLockCofig.getDynamicObjectCollection("parententryentity");
            // A record without parent-bill rows makes the whole call return null, even when
            // earlier records were already collected.
            if (parentBillList == null || parentBillList.size() == 0) {
                return null;
            }
            for (DynamicObject parentBill : parentBillList) {
                String parentBillEntityCode = parentBill.getString("parentbillentitycode.id");
                // Only the first parent row whose entity equals the current bill entity is used;
                // the outer break after the rule loop ends the row loop.
                if (!entityName.equals(parentBillEntityCode)) {//获取当前业务单据的配置信息
                    continue;
                }
                String pRelBaseType = parentBill.getString("prelbasetype");
                String pHeadBaseCode = parentBill.getString("pheadbasecode");
                String pEntryCode = parentBill.getString("pentrycode");
                String pEntryBaseCode = parentBill.getString("pentrybasecode");

                lockConfigPara.setParentBillEntityCode(parentBillEntityCode);
                lockConfigPara.setpRelBaseType(pRelBaseType);
                lockConfigPara.setpHeadBaseCode(pHeadBaseCode);
                lockConfigPara.setpEntryCode(pEntryCode);
                lockConfigPara.setpEntryBaseCode(pEntryBaseCode);
                lockConfigPara.setLockType(PcLockType.P);

                //获取父单配置规则
                DynamicObjectCollection statusEntityList = parentBill.getDynamicObjectCollection("statusentryentity");
                // With no status rules the config does not control status, so validatePcLockConfig
                // has nothing to check for it.
                if (statusEntityList == null || statusEntityList.size() == 0) {
                    lockConfigPara.setControlStatus(false);
                    break;
                }

                lockConfigPara.setControlStatus(true);
                // operations holds operation keys separated by commas, and the first row that
                // lists operationKey exactly supplies the from and to status. Example:
                // "submit,audit" matches operationKey "audit", but "submit, audit" does not,
                // because split keeps the leading space.
                for (DynamicObject statusEntity : statusEntityList) {
                    String operations = statusEntity.getString("operations");
                    if (StringUtils.isEmpty(operations)) {//忽略操作标识为空的行
                        continue;
                    }
                    String[] operationArray = operations.split(",");
                    List<String> operationList = Arrays.asList(operationArray);
                    if (!operationList.contains(operationKey)) {
                        continue;
                    }
                    String fromBizStatus = statusEntity.getString("frombizstatus");
                    String toBizStatus = statusEntity.getString("tobizstatus");
                    // If no row matches, controlStatus stays true while operationKey and both
                    // statuses stay unset, so validatePcLockConfig throws for every operation
                    // except delete.
                    lockConfigPara.setOperationKey(operationKey);
                    lockConfigPara.setFromBizStatus(fromBizStatus);
                    lockConfigPara.setToBizStatus(toBizStatus);
                    break;
                }
                break;
            }
            // A matched parent row takes precedence, so the child rows are not examined. Parent
            // configs are checked by validatePcLockConfig before being added, but for delete, which
            // only releases its locks.
            if (lockConfigPara.getLockType() != null) {//父单信息获取成功，可以不需要查找子单配置信息了
                if (!"delete".equals(operationKey)) {
                    validatePcLockConfig(operationKey, lockConfigPara);
                }
                configParameterList.add(lockConfigPara);
                continue;
            }

            //没有找到父单配置，查找子单配置信息
            DynamicObjectCollection childBillList = pcLockCofig.getDynamicObjectCollection("childentryentity");
            if (childBillList == null || childBillList.size() == 0) {
                return null;
            }
            // The first child row for the current bill entity wins. Child rows carry no status
            // rules here, so controlStatus and the status fields are never set on this path.
            for (DynamicObject childBill : childBillList) {
                String childBillEntityCode = childBill.getString("childbillentitycode.id");
                if (!entityName.equals(childBillEntityCode)) {//获取当前业务单据的配置信息
                    continue;
                }
                String cRelBaseType = childBill.getString("crelbasetype");
                String cHeadBaseCode = childBill.getString("cheadbasecode");
                String cEntryCode = childBill.getString("centrycode");
                String cEntryBaseCode = childBill.getString("centrybasecode");

                lockConfigPara.setChildBillEntityCode(childBillEntityCode);
                lockConfigPara.setcRelBaseType(cRelBaseType);
                lockConfigPara.setcHeadBaseCode(cHeadBaseCode);
                lockConfigPara.setcEntryCode(cEntryCode);
                lockConfigPara.setcEntryBaseCode(cEntryBaseCode);
                lockConfigPara.setLockType(PcLockType.C);
                break;
            }

            // A record that matches neither side is left out of the result without any error.
            if (lockConfigPara.getLockType() != null) {//子单信息获取成功
                //做一些简单校验
                validatePcLockConfig(operationKey, lockConfigPara);
                configParameterList.add(lockConfigPara);
                continue;
            }
        }
        return configParameterList;
    }

    /**
     * 描述：对总分锁配置表数据做一些简单校验
     *
     */
    private static void validatePcLockConfig(String operationKey, PcLockConfigParameter lockConfigPara) {
        // Only status-controlled configs are checked. The operation key, the from status and the
        // to status must all be non-empty, and this fails when no rule row listed the operation.
        if (lockConfigPara.isControlStatus()) {
            if (StringUtils.isEmpty(lockConfigPara.getOperationKey())
                    || StringUtils.isEmpty(lockConfigPara.getFromBizStatus()) || StringUtils.isEmpty(lockConfigPara.getToBizStatus())) {
                throw new KDBizException(String.format(ResManager.loadKDString("总分锁配置规则：操作符“%s”未找到状态数据定义。", "PcLockConfigUtils_2", "fi-fa-business", new Object[0]), operationKey));
            }
        }
    }
}
