/*
 * Imports Excel files for the lease change bill entity, one attachment URL at a time. Each file is
 * read by a sheet handler built from the import context, the bill's main entity type and a shared
 * heartbeat. A failure in one file is logged, an empty result is recorded for that URL, and the
 * loop goes on to the next file. Every URL is marked resolved whether or not its read succeeded.
 * The default locked UI keys are supplied separately.
 */
package kd.fi.fa.formplugin.lease;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class LeaseChangeImportPlugin extends BatchImportPlugin {
    private static final String BOS_IMPORT = "bos-import";
    private static Log log = LogFactory.getLog(LeaseChangeImportPlugin.class);
    /**
     * One heartbeat instance is shared by every sheet handler this plugin creates.
     */
    private HeartBeat heartbeat = new HeartBeat();

    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = this.ctx.getOption();

        // Each URL is handled in its own try block, so an error in one file does not skip the
        // remaining files.
        for (String url : this.ctx.getAllUrls()) {

            try {
                InputStream in = service.getInputStream(url);
                Throwable primaryError = null;

                try {
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_change_bill");
                    // Unwraps a query entity type to its main entity type, so the handler always
                    // receives the bill's main entity.
                    if (mainEntityType instanceof QueryEntityType) {
                        mainEntityType = ((QueryEntityType)mainEntityType).getMainEntityType();
                    }

                    reader.read(in, new BatchImportSheetHandler(this.ctx, mainEntityType, url, option, this.heartbeat));
                } catch (Throwable readError) {
                    primaryError = readError;
                    throw readError;
                } finally {
                    // 关闭输入流，关闭异常附加到读取异常上
                    if (in != null) {
                        // When reading has failed, a close error is attached as suppressed so the
                        // read error stays primary; without a read error, a close error reaches
                        // the outer catch.
                        if (primaryError != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }

                }
            } catch (Throwable e) {
                log.error(e);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    this.ctx.getLogger(url).log(0, e);
                } else {
                    Throwable cause = e.getCause();
                    // Shows the exception's own message when its cause is a KDBizException, and a
                    // generic parse-error text for any other failure.
                    String importErrMsg = cause instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("解析异常，请查日志分析。", "LeaseChangeImportPlugin_0", "bos-import", new Object[0]);
                    this.ctx.getLogger(url).log(0, importErrMsg);
                }

                // Records empty bill data with zero counts, so a failed URL still has a result
                // entry.
                this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                // Runs on both success and failure, so the context never waits on this URL.
                this.ctx.setResolveComplete(url);
            }
        }

    }

    public List<String> getDefaultLockUIs() {
        // The initial capacity of 2 is only a hint; the list grows to hold the four keys.
        List<String> lockFields = new ArrayList<>(2);
        lockFields.add("keyfields");
        lockFields.add("radiofield1");
        lockFields.add("radiofield2");
        lockFields.add("btndownload");
        return lockFields;
    }
}
