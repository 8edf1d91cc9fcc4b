/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill read from an import file: its values and the rows of the file it came from. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final Object entityMapping;
    private int dataIndex;
    private int startRowIndex;
    private Integer emptyRowNum;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this(data, startIndex, endIndex, null);
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex, Object entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public Object getEntityMapping() {
        return entityMapping;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public Integer getEmptyRowNum() {
        return emptyRowNum;
    }

    public void setEmptyRowNum(Integer emptyRowNum) {
        this.emptyRowNum = emptyRowNum;
    }
}
