/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiQueryResult {
    private List<Map<String, Object>> rows = new ArrayList<>();
    private boolean lastPage;

    public List<Map<String, Object>> getRows() { return rows; }
    public void setRows(List<Map<String, Object>> rows) { this.rows = rows; }
    public boolean getLastPage() { return lastPage; }
    public void setLastPage(boolean lastPage) { this.lastPage = lastPage; }
}
