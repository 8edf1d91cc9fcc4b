/*
 * Writes string grids to .xls attachments and runs the batch import for the lease change bill over
 * them. It then checks what was saved and what each file's logger recorded. upload builds an HSSF
 * workbook with one sheet, creates one row per array entry and one string cell per non-null value,
 * and stores the bytes under the given url. The test uploads a valid file and a file whose title
 * names another form, then imports both in one call.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** The lease change import reads Excel files into bills, which the import binds and saves. */
public class LeaseChangeImportTest extends FaSeed002 {
    /**
     * A null entry leaves its cell absent, and an empty inner array yields an empty row; the test
     * uses both to shape the template. The workbook and stream are closed by try-with-resources
     * once the upload returns.
     */
    public static void upload(String url, String[][] rows) throws Exception {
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
    void sheetRowsImportedAsBillsAndWrongTemplateLogged() throws Exception {
        DynamicObject contract = obj("fa_lease_contract", "number", "LC1", "status", "C", "bizstatus", "A");
        // Layout: a title naming the form after '#', a blank row, field keys, captions, then data
        // from index 4. The row with leading nulls continues bill B1 with a second amount of 20.
        // B2 at index 6 names contract LC9, which was never created.
        upload("ok.xls", new String[][] {{"租赁变更 # fa_lease_change_bill"}, {}, {"billno", "leasecontract.number", "entryentity.amount"},
                {"单据编号", "租赁合同", "金额"}, {"B1", "LC1", "10"}, {null, null, "20"}, {"B2", "LC9", "5"}});
        upload("bad.xls", new String[][] {{"租赁合同 # fa_lease_contract"}});
        ImportContext ctx = BatchImportPlugin.importFiles("fa_lease_change_bill", List.of("ok.xls", "bad.xls"), null);

        // B1 (rows 4-5) is saved with its two entry rows; B2 names no known contract
        DynamicObject b1 = QueryServiceHelper.queryOne("fa_lease_change_bill", "id,leasecontract", new QFilter[] {new QFilter("billno", "=", "B1")});
        assertEquals(contract.getPkValue(), b1.get("leasecontract"));
        assertEquals("10,20", QueryServiceHelper.query("fa_lease_change_bill", "entryentity.amount", new QFilter[] {new QFilter("billno", "=", "B1")})
                .stream().map(r -> r.getString("entryentity.amount")).collect(Collectors.joining(",")));
        // The 6 is B2's zero-based sheet row, and it is the only log entry, so B1 went through
        // with no message.
        assertEquals(List.of("6: 请选择租赁合同。"), ctx.getLogger("ok.xls").getLogs());
        assertTrue(ctx.isResolveComplete("ok.xls") && ctx.isNewFormat());

        // The file whose title names fa_lease_contract fails to parse and logs against row 0, yet
        // it still counts as resolved.
        assertEquals(List.of("0: 解析异常，请查日志分析。"), ctx.getLogger("bad.xls").getLogs());
        assertTrue(ctx.isResolveComplete("bad.xls"));
    }
}
