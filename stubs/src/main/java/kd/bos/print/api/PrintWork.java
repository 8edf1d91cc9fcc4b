/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintWork {
    private String pageId;
    private String printLang;
    private String expType;
    private Map<String, Object> extParam = new HashMap<>();
    private final List<PrintTask> taskList = new ArrayList<>();

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getPrintLang() { return printLang; }
    public void setPrintLang(String printLang) { this.printLang = printLang; }
    public String getExpType() { return expType; }
    public void setExpType(String expType) { this.expType = expType; }
    public Map<String, Object> getExtParam() { return extParam; }
    public void setExtParam(Map<String, Object> extParam) { this.extParam = extParam; }
    public List<PrintTask> getTaskList() { return taskList; }
    public void add(PrintTask task) { taskList.add(task); }
}
