/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/** Receives the rows of a sheet, one by one, from ExcelReader. */
public abstract class SheetHandler {
    private int rowCount;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    public void endDocument() throws SAXException {
    }

    public int getRowCount() { return rowCount; }
    public void setRowCount(int rowCount) { this.rowCount = rowCount; }
    public boolean isInterrupt() { return interrupt; }
    public void setInterrupt(boolean interrupt) { this.interrupt = interrupt; }

    /** A row: its number (from 0) and its non-empty cells by column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data == null ? new LinkedHashMap<>() : data;
        }

        public int getRowNum() { return rowNum; }
        public Map<Integer, String> getData() { return data; }
        public String get(int col) { return data.get(col); }
        public boolean isEmpty() { return data.isEmpty(); }
    }
}
