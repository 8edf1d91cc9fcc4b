/*
 * Fills the count labels of a manager home widget for the asset unit taken from the view. When the
 * unit id is non-zero, it loads the ids of assets the current user manages in that unit. It then
 * asks FapManagerHomeUtil for transfer, withdrawal, repair and inventory counts over that id set.
 * Each count starts as "0", so a zero unit id shows zeros on every label.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;
import kd.fi.fa.business.utils.fap.FapManagerHomeUtil;

/**
 * desc: 主管的主页-我负责管理的资产
 */
public class FapManageAssetsWidgetPlugin extends AbstractFormPlugin {


    /**
     * 我负责管理的资产-数量
     */
    private static final String CNT_MANAGEDASSETS = "managecnt";
    /**
     * 我经办的“领用/转移”申请单-数量
     */
    private static final String CNT_REQUISTION = "requisitoncnt";
    /**
     * 我经办的“资产转移”申请单-数量
     */
    private static final String CNT_TRANSFER = "transfercnt";
    /**
     * 我经办的“资产退废”申请单-数量
     */
    private static final String CNT_WITHDRAW = "drawbackcnt";
    /**
     * 我经办的“送修”申请单-数量
     */
    private static final String CNT_REPAIR = "reparicnt";
    /**
     * 本月盘点的资产-数量
     */
    private static final String CNT_INVENT = "inventcnt";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取资产单元ID
        Long assetUnitId = FapManagerHomeUtil.getAssetUnitId(this.getView());

        // These defaults are what the labels show when no unit is selected.
        String manageCnt = "0", reqCnt = "0";
        String transCnt = "0", withdrawCnt = "0";
        String repairCnt = "0", inventCnt = "0";

        if (assetUnitId != 0) {
            // 获取最新负责人在本资产单元下的所有的管理资产ID
            List<Object> manageAssetIds = FaManageAssetsUtils.getLatestManageAssetIds(assetUnitId, UserServiceHelper.getCurrentUserId());
            // The helpers receive the set, so duplicate ids are dropped for them. manageCnt is
            // taken from the list size, so a repeated id would be counted twice there.
            Set<Object> manageAssetIdSet = new HashSet<>(manageAssetIds);

            // 我负责管理的资产-数量
            manageCnt = String.valueOf(manageAssetIds.size());

            // 我经办的“资产转移”申请单-数量
            transCnt = FapManagerHomeUtil.getTransAssetsCnt(manageAssetIdSet, assetUnitId);

            // 我经办的“资产退废”申请单-数量
            withdrawCnt = FapManagerHomeUtil.getTWithdrawAssetsCnt(manageAssetIdSet, assetUnitId);

            // 我经办的“送修”申请单-数量
            repairCnt = FapManagerHomeUtil.getRepairAssetsCnt(manageAssetIdSet, assetUnitId);

            // 本月盘点的资产-数量
            inventCnt = FapManagerHomeUtil.getInventAssetsCnt(manageAssetIdSet);
        }


        // Five labels are written here, and each write goes through setText.
        setText(CNT_MANAGEDASSETS, manageCnt);
        this.setText(CNT_TRANSFER, transCnt);
        this.setText(CNT_WITHDRAW, withdrawCnt);
        this.setText(CNT_REPAIR, repairCnt);
        this.setText(CNT_INVENT, inventCnt);
    }

    /**
     * 设置label显示值
     */
    private void setText(String key, String text) {
        // A key with no matching Label on the form returns null and is skipped without error.
        Label label = this.getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

}
