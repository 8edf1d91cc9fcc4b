/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

/** The outcome of one check: passed or not, its messages and where to look at the offending data. */
public class CheckResult {
    private Boolean isSuccess;
    private List<String> messages = new ArrayList<>();
    private String onlineViewId;
    private String onlineQueryParams;

    public Boolean getIsSuccess() { return isSuccess; }
    public void setIsSuccess(Boolean isSuccess) { this.isSuccess = isSuccess; }
    public List<String> getMessages() { return messages; }
    public void setMessages(List<String> messages) { this.messages = messages; }
    public String getOnlineViewId() { return onlineViewId; }
    public void setOnlineViewId(String onlineViewId) { this.onlineViewId = onlineViewId; }
    public String getOnlineQueryParams() { return onlineQueryParams; }
    public void setOnlineQueryParams(String onlineQueryParams) { this.onlineQueryParams = onlineQueryParams; }
}
