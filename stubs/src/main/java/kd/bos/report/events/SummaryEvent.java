/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.report.events;

/** The total of one column in the summary row of a report. */
public class SummaryEvent {
    private final String columnName;
    private Object srcSummaryValue;
    private Object formatSummaryValue;

    public SummaryEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getSrcSummaryValue() {
        return srcSummaryValue;
    }

    public void setSrcSummaryValue(Object srcSummaryValue) {
        this.srcSummaryValue = srcSummaryValue;
    }

    public Object getFormatSummaryValue() {
        return formatSummaryValue;
    }

    public void setFormatSummaryValue(Object formatSummaryValue) {
        this.formatSummaryValue = formatSummaryValue;
    }
}
