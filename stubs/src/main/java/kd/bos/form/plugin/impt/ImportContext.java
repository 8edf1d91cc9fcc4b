/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;

/** One import run: the files, options, the queue of read bills and a logger per file. */
public class ImportContext {
    private final String billFormId;
    private final List<String> urls;
    private final Map<String, Object> option;
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new HashMap<>();
    private final Map<String, ImportLogger> loggers = new HashMap<>();
    private final Set<String> resolved = new HashSet<>();
    private boolean batchByEntry;
    private int batchEntryRowSize = 1000;
    private boolean newFormat;
    private int progress;

    public ImportContext(String billFormId, List<String> urls, Map<String, Object> option) {
        this.billFormId = billFormId;
        this.urls = urls == null ? new ArrayList<>() : urls;
        this.option = option == null ? new HashMap<>() : option;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.computeIfAbsent(url, k -> new LinkedBlockingQueue<>());
    }

    public void addBillData(String url, ImportBillData billData) {
        getDataQueue(url).add(billData);
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    public boolean isBatchByEntry() {
        return batchByEntry;
    }

    public void setBatchByEntry(boolean batchByEntry) {
        this.batchByEntry = batchByEntry;
    }

    public int getBatchEntryRowSize() {
        return batchEntryRowSize;
    }

    public void setBatchEntryRowSize(int batchEntryRowSize) {
        this.batchEntryRowSize = batchEntryRowSize;
    }

    public boolean isNewFormat() {
        return newFormat;
    }

    public void setNewFormat(boolean newFormat) {
        this.newFormat = newFormat;
    }

    /** Progress report of the reading: the rows read so far by the logger's file. */
    public void feedbackProgress(int progress, ImportLogger logger, Object data) {
        this.progress = Math.max(progress, logger == null ? 0 : logger.getRowIndex());
    }

    public int getProgress() {
        return progress;
    }
}
