/*
 * Reads a spreadsheet row by row and turns the rows into ImportBillData items, which it puts on
 * the context's blocking queue for this url. Row 0 must carry a "name # key" marker whose key
 * matches mainEntityType. Row 2 is the field name row and decides between the new and old layout.
 * The new layout reads a second header at row 3 and builds ImportEntityMapping from both header
 * rows; the old layout builds it from row 2 alone. Data rows are collected in a JSONObject. A new
 * bill starts when the mapping says a row belongs to another bill, and a batch is cut when the
 * entry rows reach the batch size. endDocument flushes the last bill and marks resolution
 * complete.
 */
package kd.fi.fa.formplugin.lease;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;

import org.xml.sax.SAXException;

public class BatchImportSheetHandler extends SheetHandler {

    private static final String BOS_IMPORT = "bos-import";

    private String url;

    private MainEntityType mainEntityType;

    private LinkedBlockingQueue<ImportBillData> dataQueue;

    private ImportLogger logger;

    private Map<Integer, String> nameRow;

    private ImportEntityMapping entityMapping;

    /**
     * Ordinal of the current bill. It rises only when addNewBillData closes a bill, so all entry
     * batches of one bill share it.
     */
    private int dataIndex = 0;

    /**
     * First sheet row of the current bill.
     */
    private int startRowNum = 0;

    /**
     * End row of the bill at the last progress report. It is 0 until the first report.
     */
    private int lastStartRowNum = 0;

    /**
     * First sheet row of the current batch. Its offset from startRowNum is stored as the batch's
     * start index inside the bill.
     */
    private int startEntryRowNum = 0;

    /**
     * Set when any row of the current batch failed push. Such a batch is counted as failed instead
     * of being queued.
     */
    private boolean errorData = false;

    private boolean isNewFormat = true;

    /**
     * Set when the first cell of row 0 is empty. Header markers are then read from column 1
     * instead of column 0.
     */
    private boolean hasErrorCol;

    /**
     * JSON of the batch being built. It stays null until the first bill row has been handled.
     */
    private JSONObject data;

    /**
     * The previously handled row, which is compared with the next one to decide whether both
     * belong to the same bill.
     */
    private SheetHandler.ParsedRow currentRow;

    private Map<String, Object> option = new HashMap<>();

    private ImportContext ctx;

    private HeartBeat heartbeat;

    public Map<String, Object> getOption() {
        return option;
    }

    // 记录单据中的空行
    private Map<Integer, Integer> emptyRowsInBillData = new HashMap<>(8);

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * Queue and logger are looked up from ctx by url. This constructor leaves heartbeat null and
     * option empty.
     */
    @Deprecated
    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        this.ctx = ctx;
        this.url = url;
        this.mainEntityType = mainEntityType;
        this.dataQueue = ctx.getDataQueue(url);
        this.logger = ctx.getLogger(url);
    }

    // 按心跳解析
    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url);
        this.heartbeat = heartbeat;
    }

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
        Map<String, Object> option, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url);
        this.option = option;
        this.heartbeat = heartbeat;
    }

    public void handleRow(ParsedRow row) {
        if (heartbeat != null) {
            heartbeat.refresh();
        }
        int currRowNum = row.getRowNum();
        logger.setRowIndex(currRowNum);

        // 首行校验实体是否匹配
        if (currRowNum == 0) {
            // Runs once, at row 0, and sets the logger's last row index from the sheet's row
            // count.
            logger.setLastRowIndex(getRowCount());
            if (row.isEmpty()) {
                return;
            }
            String entityName = row.get(0);
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                hasErrorCol = true;
            }
            // The key is the text after the first " # ". For example, "Contract # fa_x" gives
            // "fa_x", which is compared with the entity name ignoring case. A cell without " # "
            // fails the check before split can run.
            if (entityName == null || !entityName.contains(" # ") || !mainEntityType.getName()
                .equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                // Before the exception is thrown, an item is queued and resolution is marked
                // complete. At row 0, data is still null.
                addBillData(new ImportBillData(data, startRowNum, currRowNum));
                ctx.setResolveComplete(url);
                throw new KDBizException(
                    String.format(
                        ResManager.loadKDString("数据模板与单据不匹配，导致导入失败。数据：%s。", "BatchImportSheetHandler_0", "fi-fa-formplugin"),
                        entityName));
            }

        }

        if (currRowNum == 2) {
            nameRow = row.getData();
            // The new layout is used when the name row's first field cell has no " # " marker.
            isNewFormat = !nameRow.get(hasErrorCol ? 1 : 0).contains(" # ");
            ctx.setNewFormat(isNewFormat);
        }

        // Rows 0 and 1 hold only headers, so rows from 2 on are passed to a builder.
        if (currRowNum >= 2) {
            if (isNewFormat) {
                buildBill(row);
            } else {
                buildBillOld(row);
            }
        }
    }

    private void buildBill(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (currRowNum == 3) {
            // Row 3 is the second header row of the new layout. Data starts at row 4.
            entityMapping = ImportEntityMapping.create(this.mainEntityType, nameRow, row.getData(), option);
        } else if (currRowNum > 3) {
            try {
                // When a row starts a different bill but is entity-empty, addNewBillData returns
                // false and the row is skipped. The finally block still makes it currentRow.
                if (!entityMapping.isSameOne(currentRow, row.getData())) {
                    if (!addNewBillData(row)) {
                        return;
                    }
                } else if (ctx.isBatchByEntry() && currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize()) {
                    if (!addNewEntryBatch(row)) {
                        return;
                    }
                }
                if (row.isEmpty()) {
                    Integer emptyRowNum = emptyRowsInBillData.getOrDefault(dataIndex, 0);
                    emptyRowsInBillData.put(dataIndex, emptyRowNum + 1);
                }
                // When data is null, the push goes into a new JSONObject that is then thrown away.
                // Errors are joined with a full-width semicolon and logged against this row.
                List<String> errMsg = entityMapping.push(currentRow, row, data != null ? data : new JSONObject());
                if (!errMsg.isEmpty()) {
                    errorData = true;
                    this.logger.log(currRowNum, String.join("；", errMsg) + "；");
                }
            } finally {
                // Runs even on early return or when push throws, so the next row is always
                // compared with this one.
                currentRow = row;
            }
        }
    }

    /**
     * Follows the same flow as buildBill, but the mapping comes only from the name row and empty
     * rows are not counted.
     */
    private void buildBillOld(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (currRowNum == 2) {
            // 名称行
            nameRow = row.getData();
            entityMapping = ImportEntityMapping.create(this.mainEntityType, nameRow);
        } else if (currRowNum > 2) {
            try {
                if (!entityMapping.isSameOne(currentRow, row.getData())) {
                    if (!addNewBillData(row)) {
                        return;
                    }
                } else if (ctx.isBatchByEntry() && currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize()) {
                    if (!addNewEntryBatch(row)) {
                        return;
                    }
                }
                List<String> errMsg = entityMapping.push(currentRow, row, data != null ? data : new JSONObject());
                if (!errMsg.isEmpty()) {
                    if (!errorData) {
                    }
                    errorData = true;
                    this.logger.log(currRowNum, String.join("；", errMsg) + "；");
                }
            } finally {
                currentRow = row;
            }
        }
    }

    /**
     * 新增一单
     */
    private boolean addNewBillData(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (entityMapping.isEntityEmpty(row.getData())) {
            return false;
        }
        if (data != null) {
            if (errorData) {
                this.logger.fail().tick();
            } else {
                ImportBillData billData = new ImportBillData(data, startEntryRowNum, currRowNum - 1, entityMapping);
                billData.setDataIndex(dataIndex);
                billData.setStartRowIndex(startEntryRowNum - startRowNum);
                billData.setEmptyRowNum(emptyRowsInBillData.getOrDefault(dataIndex, 0));
                addBillData(billData);
            }
            errorData = false;
            dataIndex++;
        }
        data = new JSONObject();
        startRowNum = currRowNum;
        startEntryRowNum = currRowNum;
        return true;
    }

    /**
     * 分录行达到指定数量限制，新增一个批次
     */
    private boolean addNewEntryBatch(ParsedRow row) {
        int currRowNum = row.getRowNum();
        JSONObject lastData = data;
        if (lastData != null) {
            if (errorData) {
                this.logger.fail().tick();
            } else {
                ImportBillData billData = new ImportBillData(data, startEntryRowNum, currRowNum - 1, entityMapping);
                billData.setDataIndex(dataIndex);
                billData.setStartRowIndex(startEntryRowNum - startRowNum);
                addBillData(billData);
            }
            errorData = false;
        }
        data = new JSONObject();
        // 复制多行子单据上一批次的表头字段
        if (lastData != null) {
            // Only non-array values, which are the header fields, are copied into the new batch.
            // Entry arrays start empty, so each batch carries the header with only its own
            // entries.
            for (Map.Entry<String, Object> fieldItem : lastData.entrySet()) {
                if (!(fieldItem.getValue() instanceof JSONArray)) {
                    data.put(fieldItem.getKey(), fieldItem.getValue());
                }
            }
        }
        startEntryRowNum = currRowNum;
        return true;
    }

    /**
     * Waits up to 10 minutes for room in the queue, and a timeout raises a KDBizException. Any
     * other throwable, including interruption, is rethrown as a parse-thread KDBizException. The
     * message is kept only when the error is already a KDBizException.
     */
    private void addBillData(ImportBillData billData) {
        try {
            if (!dataQueue.offer(billData, 10, TimeUnit.MINUTES)) {
                throw new KDBizException(
                    ResManager.loadKDString("导入数据的缓存池异常。", "BatchImportSheetHandler_1", BOS_IMPORT));
            }
        } catch (Throwable e) {
            throw new KDBizException(e instanceof KDBizException ? e.getMessage()
                : ResManager.loadKDString("解析线程异常。", "BatchImportSheetHandler_2", BOS_IMPORT));
        }
        // Progress is reported for the first bill and then each time the end index moves at least
        // 1000 rows past the last report. For example, after a report at 1200, end 2150 is skipped
        // and end 2200 reports.
        if (lastStartRowNum == 0 || billData.getEndIndex() - lastStartRowNum >= 1000) {
            ctx.feedbackProgress(0, logger, null);
            lastStartRowNum = billData.getEndIndex();
        }
    }

    public void endDocument() throws SAXException {
        setInterrupt(currentRow != null);
        if (currentRow != null) {
            int currRowNum = currentRow.getRowNum();
            ImportBillData lastBillData;
            if (errorData) {
                this.logger.fail().tick();
                // The last bill is still queued when it has errors, but with empty JSON and no
                // mapping. It covers the whole bill from startRowNum, not just the last batch.
                lastBillData = new ImportBillData(new JSONObject(), startRowNum, currRowNum);
            } else {
                lastBillData = new ImportBillData(data, startRowNum, currRowNum, entityMapping);
            }
            lastBillData.setDataIndex(dataIndex);
            lastBillData.setStartRowIndex(startEntryRowNum - startRowNum);
            lastBillData.setEmptyRowNum(emptyRowsInBillData.getOrDefault(dataIndex, 0));
            addBillData(lastBillData);
        }
        // Runs even when no data row was read.
        ctx.setResolveComplete(url);
    }
}
