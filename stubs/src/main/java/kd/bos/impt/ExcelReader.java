/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.SAXException;

/** Reads the first sheet of a workbook and hands its rows, as text, to a SheetHandler. */
public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException, SAXException {
        try (Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            handler.setRowCount(sheet.getLastRowNum() + 1);
            for (int r = 0; r <= sheet.getLastRowNum() && !handler.isInterrupt(); r++) {
                Row row = sheet.getRow(r);
                Map<Integer, String> data = new LinkedHashMap<>();
                if (row != null) {
                    for (Cell c : row) {
                        String v = fmt.formatCellValue(c);
                        if (!v.isEmpty()) {
                            data.put(c.getColumnIndex(), v);
                        }
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(r, data));
            }
            handler.endDocument();
        }
    }
}
