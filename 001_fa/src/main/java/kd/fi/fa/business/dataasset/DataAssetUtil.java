/*
 * Keeps a data asset card's header quantities in step with its detail entries. It disables entries
 * only after an optimistic check against the card's last modify time, then rebuilds the header and
 * saves.
 */
package kd.fi.fa.business.dataasset;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据资产卡片（fa_dataasset_card）：卡片头的规模数量来自启用的明细分录
 */
public class DataAssetUtil {

    private static final String ENTITY = "fa_dataasset_card";

    /**
     * 按明细构建卡片头：规模数量 = 启用明细行数；首次构建时初始数量取同值
     */
    public static void buildDataAssetByDetail(DynamicObject dataAsset, DynamicObjectCollection entryEntity) {
        // For example, five entries with two disabled give scaleqty 3, and initqty becomes 3 only
        // while it is still 0, so later rebuilds leave it alone.
        long enabled = entryEntity.stream().filter(row -> !row.getBoolean("disabled")).count();
        dataAsset.set("scaleqty", enabled);
        if (dataAsset.getLong("initqty") == 0) {
            dataAsset.set("initqty", enabled);
        }
        // This new time is what the next updateDataAsset call compares against.
        dataAsset.set("lastmodifytime", new Date());
    }

    /**
     * 停用卡片的明细分录：卡片在 lastModifyTime 之后被改过时拒绝，否则停用这些分录并重算卡片头
     */
    public static void updateDataAsset(DBRoute route, Long dataAssetId, Date lastModifyTime, Set<Long> detailIds) {
        DynamicObject dataAsset = BusinessDataServiceHelper.loadSingle(dataAssetId, ENTITY);
        Date modified = dataAsset.getDate("lastmodifytime");
        // Times are compared in whole seconds, so millisecond differences pass, and a card with no
        // modify time skips the check.
        if (modified != null && modified.getTime() / 1000 != lastModifyTime.getTime() / 1000) {
            throw new KDBizException(ResManager.loadKDString("数据资产卡片已被修改，请刷新后重试。", "DataAssetUtil_0", "fi-fa-business"));
        }
        DynamicObjectCollection entryEntity = dataAsset.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryEntity) {
            if (detailIds.contains(row.getLong("id"))) {
                row.set("disabled", Boolean.TRUE);
            }
        }
        // The rebuild refreshes scaleqty and lastmodifytime before the save.
        buildDataAssetByDetail(dataAsset, entryEntity);
        SaveServiceHelper.save(new DynamicObject[]{dataAsset});
    }
}
