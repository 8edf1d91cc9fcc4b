package kd.fi.fa.opplugin.assetcard;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.fi.fa.test.FaSeed003;

/** The import of asset cards matches by id only, in forced batches of 2000. */
class AssetCardImportConfigTest extends FaSeed003 {

    @Test
    void importMatchesCardsByIdInBatches() throws Exception {
        DynamicObject org = org(1);
        DynamicObject card = save("fa_asset_card", "number", "A1", "name", "card", "org", org, "mergedcard", true);
        String[][] rows = {{"资产卡片 # fa_asset_card"}, {}, {"id", "number", "name", "org.number"}, {"ID", "编码", "名称", "组织"},
                {card.getPkValue().toString(), "A1", "renamed", "ORG1"}, {null, "A1", "other", "ORG1"}};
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
            FileServiceFactory.getAttachmentFileService().upload("cards.xls", out.toByteArray());
        }
        ImportContext ctx = BatchImportPlugin.importFiles("fa_asset_card", List.of("cards.xls"), null);
        // row 4 is the stored merged card found by its id, row 5 (same number, no id) a new card; both are saved in one batch, so each check reports on both
        assertEquals(List.of("5: 非资产卡片，不允许操作。", "4: 实物卡片未找到对应的财务卡片。", "5: 实物卡片未找到对应的财务卡片。"),
                ctx.getLogger("cards.xls").getLogs());
        assertEquals("card", load("fa_asset_card", card.getPkValue()).getString("name"));
    }
}
