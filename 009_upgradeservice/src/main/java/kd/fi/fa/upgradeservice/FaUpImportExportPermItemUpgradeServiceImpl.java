/*
 * Runs before the upgrade SQL and adds import and export permission items to fixed-asset entities,
 * based on permission items those entities already have. beforeExecuteSqlWithResult calls
 * updatePermission once for each pair of entity and item. Export is keyed on the select item for
 * every listed entity, and import is keyed on the new item for a smaller subset. Each call builds
 * a composite key from the existing item, the entity and the FA constant, then passes it to
 * FaPermissionUpgradeServiceImpl.addPermItemsByExistPermItem.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.upgradeservice.util.FaPermissionUpgradeServiceImpl;

public class FaUpImportExportPermItemUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(FaUpImportExportPermItemUpgradeServiceImpl.class);

    /**
     * Shared by every call, both as the last part of the existing-permission key and as a separate
     * argument to the permission service.
     */
    private static final String FA = "83bfebc800001aac";
    private static final String SELECT = "47150e89000000ac";
    private static final String NEW = "47156aff000000ac";
    private static final String IMPORT = "4730fc9f000003ae";
    private static final String EXPORT = "4730fc9f000004ae";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The calls run in order and the first exception stops the rest; calls made before it have
        // already run, while entities later in the list are left untouched.
        try {
            updatePermission("fa_lease_init", SELECT, EXPORT);
            updatePermission("fa_lease_pay_plan", SELECT, EXPORT);
            updatePermission("fa_card_fin", SELECT, EXPORT);
            updatePermission("fa_amortised_cost_report", SELECT, EXPORT);
            updatePermission("fa_assetsplitbill", SELECT, EXPORT);
            updatePermission("fa_change_dept", SELECT, EXPORT);
            updatePermission("fa_lease_rent_settle", SELECT, EXPORT);
            updatePermission("fa_rpt_card_tree", SELECT, EXPORT);
            updatePermission("fa_rpt_depre_assgin", SELECT, EXPORT);
            updatePermission("fa_rpt_depreciation", SELECT, EXPORT);
            updatePermission("fa_asset_record", SELECT, EXPORT);
            updatePermission("fa_assetbook", SELECT, EXPORT);
            updatePermission("fa_assetcategory", SELECT, EXPORT);
            updatePermission("fa_bloc", SELECT, EXPORT);
            updatePermission("fa_changemode", SELECT, EXPORT);
            updatePermission("fa_depresystem", SELECT, EXPORT);
            updatePermission("fa_depreuse", SELECT, EXPORT);
            updatePermission("fa_payment_item", SELECT, EXPORT);
            updatePermission("fa_rpt_depre_forecast", SELECT, EXPORT);
            updatePermission("fa_rpt_health_status", SELECT, EXPORT);
            updatePermission("fa_storeplace", SELECT, EXPORT);
            updatePermission("fa_usestatus", SELECT, EXPORT);
            updatePermission("fa_rpt_card", SELECT, EXPORT);
            // Import is added only for the entities listed from here on, each keyed on the new
            // item instead of select.
            updatePermission("fa_lease_init", NEW, IMPORT);
            updatePermission("fa_depresystem", NEW, IMPORT);
            updatePermission("fa_depreuse", NEW, IMPORT);
            updatePermission("fa_assetbook", NEW, IMPORT);
            updatePermission("fa_changemode", NEW, IMPORT);
            updatePermission("fa_payment_item", NEW, IMPORT);

            log.info("UPGRADE_PERMISSION_SUCCESS");
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("UPGRADE_PERMISSION_ERROR");
            result.setErrorInfo("UPGRADE_PERMISSION_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    /**
     * newPermItem is varargs, though every call here passes a single item. For example,
     * ("fa_assetbook", SELECT, EXPORT) yields one key made of SELECT, fa_assetbook and FA joined
     * by _split_, and a list holding only EXPORT.
     */
    private void updatePermission(String entityName, String permItem, String... newPermItem) {
        // A fresh service instance is created for each call, so no state is shared between
        // entities.
        FaPermissionUpgradeServiceImpl upgradeService = new FaPermissionUpgradeServiceImpl();
        List<String> existPermInfoList = new ArrayList<>(1);
        existPermInfoList.add(String.join("_split_", permItem, entityName, FA));
        List<String> newPermItemList = Arrays.asList(newPermItem);
        upgradeService.addPermItemsByExistPermItem(existPermInfoList, entityName, FA, newPermItemList);
    }
}
