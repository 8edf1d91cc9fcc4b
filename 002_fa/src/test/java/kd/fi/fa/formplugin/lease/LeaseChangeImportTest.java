package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.fi.fa.test.FaSeed002;

/** Row 62: the lease change import reads Excel files into bills on the import queue. */
class LeaseChangeImportTest extends FaSeed002 {
    static void upload(String url, String[][] rows) throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            var sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            wb.write(out);
            FileServiceFactory.getAttachmentFileService().upload(url, out.toByteArray());
        }
    }

    @Test
    void sheetRowsGroupedIntoBillsAndWrongTemplateLogged() throws Exception {
        upload("ok.xls", new String[][] {{"租赁变更 # fa_lease_change_bill"}, {}, {"billno", "entryentity.amount"},
                {"单据编号", "金额"}, {"B1", "10"}, {null, "20"}, {"B2", "5"}});
        upload("bad.xls", new String[][] {{"租赁合同 # fa_lease_contract"}});
        ImportContext ctx = new ImportContext("fa_lease_change_bill", List.of("ok.xls", "bad.xls"), null);
        LeaseChangeImportPlugin plugin = (LeaseChangeImportPlugin) PlugInRegistry.create("import.fa_lease_change_bill").get(0);
        plugin.setContext(ctx);
        plugin.resolveExcel();

        List<ImportBillData> bills = new ArrayList<>(ctx.getDataQueue("ok.xls"));
        assertEquals(2, bills.size());
        assertEquals("B1", bills.get(0).getData().getString("billno"));
        assertEquals("[{\"amount\":\"10\"},{\"amount\":\"20\"}]", bills.get(0).getData().getJSONArray("entryentity").toJSONString());
        assertEquals(4, bills.get(0).getStartIndex());
        assertEquals(5, bills.get(0).getEndIndex());
        assertEquals("B2", bills.get(1).getData().getString("billno"));
        assertTrue(ctx.isResolveComplete("ok.xls") && ctx.isNewFormat());

        assertEquals(List.of("0: 解析异常，请查日志分析。"), ctx.getLogger("bad.xls").getLogs());
        assertTrue(new ArrayList<>(ctx.getDataQueue("bad.xls")).get(1).getData().isEmpty());
        assertTrue(ctx.isResolveComplete("bad.xls"));
    }
}
