/*
 * Mobile stocktaking helpers built on inventory records. queryMobileInventAll reads the user's
 * records, drops entrusted ones the caller did not ask for, and lays each out as a DataSet row in
 * COLS order. queryInventSchemeList reads that DataSet for task ids. scanInventory finds the
 * user's record for a scanned barcode, marks it counted and saves it, then opens the success page
 * through showBillForm.
 */
package kd.fi.fa.inventory.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ClientMethod;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.inventory.InventoryBackLogEnum;
import kd.fi.fa.utils.FapUtils;

/**
 * 移动端盘点工具：我的盘点记录、我的盘点任务、扫码盘点、打开盘点记录页面
 */
public class FaInventMobUtil {

    private static final String RECORD = "fa_inventory_record";

    /**
     * queryMobileInventAll 的列：本人记录用 id、realcard.*、inventorystate、difference、inventorytask.id，
     * consignee/consignee.name 为受托人；委托给本人的记录用 recordid、recordid.*、c 开头的卡片列、consignor.name，consignee 为本人
     */
    private static final String[] COLS = {"id", "realcard.id", "realcard.number", "realcard.assetname", "realcard.model",
            "realcard.assetcat.name", "realcard.picturefield", "inventorystate", "difference", "inventorytask.id",
            "consignee", "consignee.name", "consignor.name", "recordid", "recordid.inventorystate", "recordid.difference",
            "crealcard", "cassetname", "cassetcategory", "cmodel", "cpicturefield", "ctaskid"};

    /**
     * 委托给本人的记录：c 列取自记录的卡片
     */
    private static final String[][] CARD_COLS = {{"realcard.id", "crealcard"}, {"realcard.assetname", "cassetname"},
            {"realcard.assetcat.name", "cassetcategory"}, {"realcard.model", "cmodel"}, {"realcard.picturefield", "cpicturefield"},
            {"inventorytask.id", "ctaskid"}, {"id", "recordid"}, {"inventorystate", "recordid.inventorystate"},
            {"difference", "recordid.difference"}, {"consignorname", "consignor.name"}};

    /**
     * 我的盘点记录（开启方案下我使用的、指定我盘点的、委托给我的），一条记录一行
     *
     * @param withEntrustOut 含我已委托他人的记录
     * @param withEntrustIn  含委托给我的记录
     */
    public static DataSet queryMobileInventAll(Long userId, boolean withEntrustOut, boolean withEntrustIn) {
        // The consignee and the two names come from the record's entrust link under the aliases
        // consignee, consigneename and consignorname; FapUtils decides which records belong to the
        // user.
        DynamicObjectCollection records = QueryServiceHelper.query(RECORD, String.join(",", "id", "realcard.id",
                "realcard.number", "realcard.assetname", "realcard.model", "realcard.assetcat.name", "realcard.picturefield",
                "inventorystate", "difference", "inventorytask.id", "inventoryentrust.consignee.id consignee",
                "inventoryentrust.consignee.name consigneename", "inventoryentrust.consignor.name consignorname"),
                new QFilter[]{FapUtils.FindInventoryRecordByUserId(userId)});
        List<Object[]> rows = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            long consignee = record.getLong("consignee");
            // consignee 0 is taken as not entrusted; userId is unboxed in this comparison, so a
            // null userId throws NullPointerException.
            boolean entrustIn = consignee == userId;
            // Unentrusted records are always kept. Records entrusted to the caller need
            // withEntrustIn, and those entrusted to someone else need withEntrustOut.
            // queryInventSchemeList passes false and true, so work the user handed off is left
            // out.
            if (consignee != 0 && !(entrustIn ? withEntrustIn : withEntrustOut)) {
                continue;
            }
            Map<String, Object> values = new HashMap<>(COLS.length);
            if (entrustIn) {
                for (String[] col : CARD_COLS) {
                    values.put(col[1], record.get(col[0]));
                }
            } else {
                for (int i = 0; i < 10; i++) {
                    values.put(COLS[i], record.get(COLS[i]));
                }
                // Own rows name the consignee, if any, and leave consignor.name null.
                values.put("consignee.name", record.get("consigneename"));
            }
            // Filled for both kinds of row: null when not entrusted, otherwise the consignee id.
            values.put("consignee", consignee == 0 ? null : consignee);
            Object[] row = new Object[COLS.length];
            for (int i = 0; i < COLS.length; i++) {
                row[i] = values.get(COLS[i]);
            }
            rows.add(row);
        }
        DataType[] types = new DataType[COLS.length];
        for (int i = 0; i < COLS.length; i++) {
            String col = COLS[i];
            // difference is checked first, so recordid.difference is BigDecimal, not Long. Other
            // names ending in id, such as ctaskid, and consignee are Long; the rest, such as
            // cmodel, are String.
            types[i] = col.endsWith("difference") ? DataType.BigDecimalType
                    : col.endsWith("id") || "consignee".equals(col) ? DataType.LongType : DataType.StringType;
        }
        return Algo.create(FaInventMobUtil.class.getName()).createDataSet(rows, new RowMeta(COLS, types));
    }

    /**
     * 我的盘点任务：我需盘点的记录（不含已委托他人的）及委托给我的记录所在任务
     */
    public static Set<Long> queryInventSchemeList(Long userId) {
        Set<Long> taskIds = new HashSet<>();
        DataSet dataSet = queryMobileInventAll(userId, false, true);
        try {
            for (Row row : dataSet) {
                // Rows entrusted to the user carry their task in ctaskid, own rows in
                // inventorytask.id; a null or 0 task is skipped.
                Long taskId = row.get("ctaskid") != null ? row.getLong("ctaskid") : row.getLong("inventorytask.id");
                if (taskId != null && taskId != 0L) {
                    taskIds.add(taskId);
                }
            }
        } finally {
            // The DataSet is closed even if reading a row throws.
            dataSet.close();
        }
        return taskIds;
    }

    /**
     * 扫码盘点：未给条码时请客户端扫码（结果经 customEvent 返回）；给了条码时把本人该方案下此卡片的待盘记录
     * 记为已盘（扫码，数量1，盈亏 = 1 - 账面数量）并打开盘点成功页
     */
    public static void scanInventory(MobileFormView view, Long userId, String barcode, String schemeId, String schemeName) {
        // Only null asks the client to scan; an empty string is queried as given.
        if (barcode == null) {
            view.callClientAppMethod(ClientMethod.ScanQRCode, null);
            return;
        }
        QFilter filter = new QFilter("realcard.barcode", "=", barcode).and(FapUtils.FindInventoryRecordByUserId(userId));
        if (schemeId != null) {
            // A scheme id that is not a decimal long makes Long.valueOf throw
            // NumberFormatException.
            filter.and(new QFilter("inventschemeentry.id", "=", Long.valueOf(schemeId)));
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD,
                "inventorystate,inventoryway,inventoryquantity,bookquantity,difference,inventoryuser,inventorytime,reason",
                new QFilter[]{filter});
        if (records.length == 0) {
            view.showTipNotification(ResManager.loadKDString("该资产本次无需盘点，请扫描待盘资产的条码。", "FaInventMobUtil_0", "fi-fa-formplugin"));
            return;
        }
        // If several records match, only the first is marked.
        DynamicObject record = records[0];
        if (InventoryBackLogEnum.A.equals(record.getString("inventorystate"))) {
            view.showTipNotification(ResManager.loadKDString("该资产已扫码盘点，请扫描待盘资产的条码。", "FaInventMobUtil_1", "fi-fa-formplugin"));
            return;
        }
        record.set("inventorystate", InventoryBackLogEnum.A);
        record.set("inventoryway", "A");
        record.set("inventoryquantity", BigDecimal.ONE);
        // The counted quantity is always one, so book quantity 1 gives difference 0 and book
        // quantity 3 gives -2.
        record.set("difference", BigDecimal.ONE.subtract(record.getBigDecimal("bookquantity")));
        record.set("inventoryuser_id", userId);
        record.set("inventorytime", new Date());
        record.set("reason", null);
        SaveServiceHelper.update(new DynamicObject[]{record});
        // The success page gets the record id and scheme, but no card, reason or close callback.
        showBillForm(view, "fa_mobile_inventsuccess", record.getPkValue().toString(), schemeId, schemeName, null, null, null);
    }

    /**
     * 打开盘点记录页面（浮动），给出的值作为参数传入；callBack 为空时不回调
     */
    public static void showBillForm(IFormView view, String formId, String recordId, String schemeId, String schemeName,
                                    Long realCardId, String reason, CloseCallBack callBack) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        // schemename is passed only together with a non-null schemeId; a name given without an id
        // is dropped.
        if (schemeId != null) {
            showParameter.setCustomParam("schemeid", schemeId);
            showParameter.setCustomParam("schemename", schemeName);
        }
        if (realCardId != null) {
            showParameter.setCustomParam("realCardId", realCardId);
        }
        if (reason != null) {
            showParameter.setCustomParam("detailreason", reason);
        }
        if (callBack != null) {
            showParameter.setCloseCallBack(callBack);
        }
        view.showForm(showParameter);
    }
}
