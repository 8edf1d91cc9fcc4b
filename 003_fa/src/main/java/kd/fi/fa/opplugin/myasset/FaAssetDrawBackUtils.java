/*
 * Fills an empty use department on a drawback entry from the admin org of a user: the entry's
 * storekeeper first, else the bill's signer.
 */
package kd.fi.fa.opplugin.myasset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.FaUserUtils;

public class FaAssetDrawBackUtils {

    /**
     * 退库单 明细 使用部门赋值
     *
     * @param dataEntity  单据
     * @param entryEntity 明细
     */
    public static void assetDrawbackEntryUseDept(DynamicObject dataEntity, DynamicObject entryEntity) {
        // An entry that already has a use department is left unchanged.
        if (entryEntity.getDynamicObject("usedept") == null) {
            // 默认使用部门赋值的顺序：优先取明细行的库管员；其次取单头签收人 userId
            DynamicObject storeKeeper = entryEntity.getDynamicObject("storekeeper");
            if (storeKeeper == null) {
                storeKeeper = dataEntity.getDynamicObject("signer");
                if (storeKeeper == null) {
                    // With neither user set, usedept stays empty.
                    return;
                }
            }
            entryEntity.set("usedept", FaUserUtils.getAdminOrgByUser(storeKeeper));
        }
    }

}
