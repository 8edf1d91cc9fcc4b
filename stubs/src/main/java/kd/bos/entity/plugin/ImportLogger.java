/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Messages an import writes per row, and its counts of handled and failed rows. */
public class ImportLogger {
    private final List<String> logs = new ArrayList<>();
    private int rowIndex;
    private int lastRowIndex;
    private int failed;
    private int ticks;

    public ImportLogger log(Integer rowNum, String message) {
        logs.add(rowNum + ": " + message);
        return this;
    }

    public ImportLogger log(Integer rowNum, Throwable error) {
        return log(rowNum, String.valueOf(error.getMessage()));
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public ImportLogger tick() {
        ticks++;
        return this;
    }

    public List<String> getLogs() { return logs; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public int getLastRowIndex() { return lastRowIndex; }
    public void setLastRowIndex(int lastRowIndex) { this.lastRowIndex = lastRowIndex; }
    public int getFailed() { return failed; }
    public int getTicks() { return ticks; }
}
