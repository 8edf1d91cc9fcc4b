/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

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

    /**
     * How the columns of a sheet map to an entity: a column key "field" (or "a.b", a value nested in
     * head field a) goes to the bill head, "entry.field" to a row of entry "entry" of the type.
     * A row whose head cells are all blank continues the bill of the row before it.
     */
    public static class ImportEntityMapping {
        private final Map<Integer, String> keys = new LinkedHashMap<>();
        private final Map<Integer, String> entries = new LinkedHashMap<>();
        private int firstCol = Integer.MAX_VALUE;

        /** Old format: the name row holds "label # key" cells. */
        public static ImportEntityMapping create(MainEntityType type, Map<Integer, String> nameRow) {
            return create(type, nameRow, null, null);
        }

        /** New format: the name row holds the keys, the next row their labels. */
        public static ImportEntityMapping create(MainEntityType type, Map<Integer, String> nameRow,
                Map<Integer, String> labelRow, Map<String, Object> option) {
            ImportEntityMapping m = new ImportEntityMapping();
            for (Map.Entry<Integer, String> c : nameRow.entrySet()) {
                String key = c.getValue().contains(" # ") ? c.getValue().split(" # ", -1)[1] : c.getValue();
                key = key.trim();
                if (key.isEmpty()) {
                    continue;
                }
                m.keys.put(c.getKey(), key);
                m.firstCol = Math.min(m.firstCol, c.getKey());
                int dot = key.indexOf('.');
                if (dot > 0 && !key.substring(0, dot).equals(type.getName())
                        && type.getAllEntities().containsKey(key.substring(0, dot))) {
                    m.entries.put(c.getKey(), key.substring(0, dot));
                }
            }
            return m;
        }

        private Map<Integer, String> head(Map<Integer, String> data) {
            Map<Integer, String> h = new LinkedHashMap<>();
            for (Map.Entry<Integer, String> c : data.entrySet()) {
                if (keys.containsKey(c.getKey()) && !entries.containsKey(c.getKey())) {
                    h.put(c.getKey(), c.getValue());
                }
            }
            return h;
        }

        public boolean isEntityEmpty(Map<Integer, String> data) {
            return head(data).isEmpty();
        }

        public boolean isSameOne(ParsedRow prev, Map<Integer, String> data) {
            return prev != null && head(data).isEmpty();
        }

        /** Puts the row's cells into the bill; cells under a column without key are errors. */
        public List<String> push(ParsedRow prev, ParsedRow row, JSONObject data) {
            List<String> errors = new ArrayList<>();
            Map<String, JSONObject> entryRows = new LinkedHashMap<>();
            for (Map.Entry<Integer, String> c : row.getData().entrySet()) {
                String key = keys.get(c.getKey());
                String entry = entries.get(c.getKey());
                if (key == null) {
                    if (c.getKey() > firstCol) {
                        errors.add("第" + (c.getKey() + 1) + "列没有字段标识");
                    }
                } else if (entry == null) {
                    put(data, key, c.getValue());
                } else {
                    put(entryRows.computeIfAbsent(entry, k -> new JSONObject()), key.substring(entry.length() + 1), c.getValue());
                }
            }
            for (Map.Entry<String, JSONObject> e : entryRows.entrySet()) {
                JSONArray rows = data.getJSONArray(e.getKey());
                if (rows == null) {
                    rows = new JSONArray();
                    data.put(e.getKey(), rows);
                }
                rows.add(e.getValue());
            }
            return errors;
        }

        private static void put(JSONObject target, String path, String value) {
            int dot = path.indexOf('.');
            if (dot < 0) {
                target.put(path, value);
                return;
            }
            JSONObject child = target.getJSONObject(path.substring(0, dot));
            if (child == null) {
                child = new JSONObject();
                target.put(path.substring(0, dot), child);
            }
            put(child, path.substring(dot + 1), value);
        }
    }
}
