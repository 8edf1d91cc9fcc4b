/*
 * Supports scan-based asset inventory counting. It can look up a user's newest inventory scheme,
 * and it can check a scanned barcode against the current user's newest inventory record for that
 * asset. updateRecord is the entry point for scanning: it queries the record, and when none exists
 * it inspects the physical card to choose a message. Otherwise it runs getErrorInfo and only then
 * marks the record counted through a direct SQL update in updateRecordSuccess. Every outcome,
 * including failures, comes back as a localized message string rather than an exception.
 */
package kd.fi.fa.api.utils;

import java.sql.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.api.bean.Scheme;
import kd.fi.fa.common.util.ContextUtil;

public class FaInventoryUtils {
    private static Log log = LogFactory.getLog(FaInventoryUtils.class);
    private static String inventoryReportTable = "t_fa_inventory_record";

    /**
     * 获取最新的盘点方案
     */
    public static Scheme getLatestSchemeId(Long userId) {
        //初始化扫描盘点单据状态id
        LinkedList<String> recordStateList = new LinkedList<>();

        //根据使用人获取盘点记录，按照盘点方案时间倒排序只取第一笔
        QFilter qFilter = new QFilter("realCard.headuseperson", "=", userId);
        // Sorting by scheme creation time descending with a limit of 1 means only the record
        // belonging to the most recently created scheme is considered.
        List<DynamicObject> inventorySchemes = ORM.create().query("fa_inventory_record", "id,inventschemeentry.id,inventschemeentry.name",
                new QFilter[]{qFilter}, "inventschemeentry.createtime desc", 1);

        // Returns null when the user has no inventory records at all, so callers must handle null.
        if (inventorySchemes.size() > 0) {
            DynamicObject inventoryScheme = inventorySchemes.get(0);
            return new Scheme(inventoryScheme.getLong("inventschemeentry.id"), inventoryScheme.getString("inventschemeentry.name"));
        }
        return null;
    }

    /**
     * 获取最新的盘点方案
     */
    public static Scheme getLatestSchemeId(String userId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id.
        return getLatestSchemeId(Long.valueOf(userId));
    }

    /**
     * 盘点记录扫码更新
     */
    public static String updateRecord(String barCode, Long curSchemeId, String schemename) {
        log.info("FaInventoryUtils.updateRecord-----curSchemeId----" + curSchemeId);
        log.info("FaInventoryUtils.updateRecord-----schemename2----" + schemename);
        QFilter qBarCode = new QFilter("realcard.barcode", "=", barCode);
        Long user = ContextUtil.getUserId();
        QFilter qUser = new QFilter("realcard.headuseperson", "=", user);
        String selectProperties = getSelectField2();

        // Both the barcode and the current-user filters apply, and only the newest record by
        // scheme time is fetched; older schemes' records for the same asset are ignored.
        List<DynamicObject> records = ORM.create().query("fa_inventory_record", selectProperties,
                new QFilter[]{qBarCode, qUser}, "inventschemeentry.createtime desc", 1);
        if (null == records || records.size() == 0) {
            //下面分类判断，是没有盘点记录，还是没有卡片
            log.info("下面分类判断，是没有盘点记录，还是没有卡片");
            // With no record found, the card lookup separates three cases: no card for the
            // barcode, a card held by this user but not scheduled for counting, or a card held by
            // someone else.
            qBarCode = new QFilter("barcode", "=", barCode);
            DynamicObject card = BusinessDataServiceHelper.loadSingle("fa_card_real", "headuseperson", new QFilter[]{qBarCode});
            if (card == null) {
                log.info("卡片都没有");
                return ResManager.loadKDString("该资产编码不存在对应实物卡片。", "FaInventoryUtils_0", "fi-fa-webapi", new Object[0]);
            } else {
                if (user.equals(card.getLong("headuseperson.id"))) {
                    //有当前用户的实物卡片，但是这张卡片没有盘点记录
                    log.info("98---资产无需盘点");
                    return ResManager.loadKDString("该资产本次无需盘点，请扫描待盘资产的条码。", "FaInventoryUtils_1", "fi-fa-webapi", new Object[0]);
                } else {
                    log.info("102---非本人资产");
                    return ResManager.loadKDString("该资产不在你名下，请和资产管理员联系。", "FaInventoryUtils_2", "fi-fa-webapi", new Object[0]);
                }
            }
        }
        DynamicObject record = records.get(0);
        String error = getErrorInfo(record,
                curSchemeId, schemename);

        // An empty result from getErrorInfo is the only path that writes to the database.
        if (StringUtils.isEmpty(error)) {
            //没有抛错，修改盘点记录状态
            String recordId = String.valueOf(record.getPkValue());
            boolean status = updateRecordSuccess(recordId);
            if (status) {
                return ResManager.loadKDString("盘点成功", "FaInventoryUtils_3", "fi-fa-webapi", new Object[0]);
            } else {
                return ResManager.loadKDString("执行sql,更新数据库失败!", "FaInventoryUtils_4", "fi-fa-webapi", new Object[0]);
            }
        } else {
            return error;
        }

    }

    /**
     * 检查盘点记录是否正确
     *
     * @param record  盘点记录
     * @param curSchemeId 页面最新的盘点方案id
     * @return 错误信息,返回""代表没有问题
     */
    private static String getErrorInfo(DynamicObject record, Long curSchemeId, String schemename2) {
        // The checks run in sequence and each failing one overwrites detailTip, so the last
        // failure wins. For example, another user's asset from an older scheme reports "no need to
        // count" rather than "not yours", and an already-counted record overrides both.
        String detailTip = "";
        Long userId = record.getLong("realcard.headuseperson.id");
        String schemeId = record.getString("inventschemeentry.id");
        log.info("扫描的实物的使用人：+" + userId);
        if (!ContextUtil.getUserId().equals(userId)) {
            //使用人不一致
            detailTip = ResManager.loadKDString("该资产不在你名下，请和资产管理员联系。", "FaInventoryUtils_2", "fi-fa-webapi", new Object[0]);
        }
        log.info("扫描的实物的盘点方案id+" + schemeId);
        log.info("本页面对应的最新的盘点方案id+" + curSchemeId);
        // The ids are compared as strings, so a null curSchemeId becomes "null" and never matches.
        if (!String.valueOf(curSchemeId).equals(schemeId)) {
            //盘点方案不一致
            detailTip = ResManager.loadKDString("该资产本次无需盘点，请扫描待盘资产的条码。", "FaInventoryUtils_1", "fi-fa-webapi", new Object[0]);
        }
        String status = record.getString("inventorystate");
        int difference = record.getInt("difference");
        log.info("扫描的盘点记录状态：+" + status);
        // State "A" with a difference of zero or more counts as already scanned; a record in state
        // "A" with a negative difference can still be scanned again.
        if ("A".equals(status) && difference >= 0) {
            detailTip = ResManager.loadKDString("该资产已扫码盘点，请扫描待盘资产的条码。", "FaInventoryUtils_5", "fi-fa-webapi", new Object[0]);
        }
        return detailTip;
    }

    /**
     * t_fa_inventory_record
     * 更新盘点状态为A且盘点数量为1
     *
     * @param recordId 盘点记录id
     */
    private static boolean updateRecordSuccess(Object recordId) {
        // Counting sets quantity to 1 and difference to 1 minus book quantity: a book quantity of
        // 1 gives 0, and a book quantity of 0 gives 1. Only a row whose inventory user is the
        // current user and whose id matches is changed.
        String sql = "update " + inventoryReportTable + " set finventorystate = 'A',finventoryway = 'A',finventoryquantity = 1,finventorytime = ?,fdifference = 1-fbookquantity," +
                "freason='' where finventoryuser = '" + ContextUtil.getUserId() + "' and fid = '" + recordId + "'";
        log.info("----------------更新语句sql：" + sql);
        // The single placeholder receives today's date as a java.sql.Date, and the boolean from
        // DB.execute is returned to updateRecord unchanged.
        return DB.execute(DBRoute.of("fa"), sql, new Object[]{new Date(new java.util.Date().getTime())});
    }

    /**
     * 盘点记录查询字段
     */
    private static String getSelectField2() {
        // These fields must include everything getErrorInfo reads (user id, scheme id, state,
        // difference); dropping one would break those checks.
        StringBuilder fields = new StringBuilder(13);
        fields.append("realcard.number,").append("id,").append("realcard.billno,").append("realcard.id,").append("realcard.assetname,").append("realcard.picturefield,")
                .append("realcard.model,").append("realcard.assetcat.name,").append("inventschemeentry.id,").append("inventschemeentry.name,")
                .append("realcard.headuseperson.id,").append("difference,").append("inventorystate");
        return fields.toString();
    }
}
