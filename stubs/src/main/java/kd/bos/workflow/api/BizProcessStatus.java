/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.workflow.api;

/** The state of a workflow process of a bill. */
public class BizProcessStatus {
    private String processStatus;
    private String currentNodeName;
    private String participantName;

    public String getProcessStatus() { return processStatus; }
    public void setProcessStatus(String processStatus) { this.processStatus = processStatus; }
    public String getCurrentNodeName() { return currentNodeName; }
    public void setCurrentNodeName(String currentNodeName) { this.currentNodeName = currentNodeName; }
    public String getParticipantName() { return participantName; }
    public void setParticipantName(String participantName) { this.participantName = participantName; }
}
