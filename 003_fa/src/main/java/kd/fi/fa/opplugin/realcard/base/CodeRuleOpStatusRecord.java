/*
 * Records, for one coding-rule operation, where the operation came from, and for each registered
 * record its progress through four stages: data status, bill-number status, result, and recycling.
 * It can render all of this as localized text. initDataOperateProcess has to run first. Each tag
 * method only updates records already in the map, and the getters return DEFAULT for any other
 * record. Every status enum stores a short code string, and its getDesc turns that code into a
 * localized label, which toString and processToString combine into a readable trace.
 */
package kd.fi.fa.opplugin.realcard.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class CodeRuleOpStatusRecord {

    /**
     * Stays DEFAULT until tagOperateSourceStatus sets it, and it is shared by every record in the
     * operation.
     */
    private OperateSourceStatus sourceStatus = OperateSourceStatus.DEFAULT;

    /**
     * Entries are created only by initDataOperateProcess. Lookups use DynamicObject's equals and
     * hashCode as HashMap keys.
     */
    private Map<DynamicObject, OperateProcess> dataOperateProcess = new HashMap<>(16);

    /**
     * Identifies the channel that started the operation: default, WebApi batch, import batch,
     * push, or a single form or list record.
     */
    enum OperateSourceStatus{

        DEFAULT("1"),
        WEBAPI_BATCH_GENERATE("2"),
        IMPORT_BATCH_GENERATE("3"),
        PUSH_GENERATE_NUMBERS("4"),
        BILL_GENERATE_NUMBER("5");

        private final String desc;

        public String getDesc() {
            // Each declared constant's code has its own case, so the default branch is reached
            // only if a code without a case is added.
            switch(desc) {
                case "1": return ResManager.loadKDString("未开始操作", "CodeRuleOpStatusRecord_1",
                        "fi-fa-opplugin", new Object[0]);
                case "2": return ResManager.loadKDString("WebApi批量处理多条数据", "CodeRuleOpStatusRecord_2",
                        "fi-fa-opplugin", new Object[0]);
                case "3": return ResManager.loadKDString("引入批量处理多条数据", "CodeRuleOpStatusRecord_3",
                        "fi-fa-opplugin", new Object[0]);
                case "4": return ResManager.loadKDString("列表或全部下推批量处理多条数据", "CodeRuleOpStatusRecord_4",
                        "fi-fa-opplugin", new Object[0]);
                case "5": return ResManager.loadKDString("表单或列表仅处理一条数据", "CodeRuleOpStatusRecord_5",
                        "fi-fa-opplugin", new Object[0]);
                default: return ResManager.loadKDString("未开始操作", "CodeRuleOpStatusRecord_1",
                        "fi-fa-opplugin", new Object[0]);
            }
        }

        OperateSourceStatus(String desc) {
            this.desc = desc;
        }

    }

    /**
     * Describes how a record was classified: not yet judged, batch generation, new, or update.
     */
    enum DataStatus {

        DEFAULT("1"),
        BATCH_GENERATE("2"),
        DATA_NEW("3"),
        DATA_UPDATE("4");

        private final String desc;

        public String getDesc() {
            switch(desc) {
                case "1": return ResManager.loadKDString("未进入数据状态判断", "CodeRuleOpStatusRecord_6",
                        "fi-fa-opplugin", new Object[0]);
                case "2": return ResManager.loadKDString("当前为批量生成", "CodeRuleOpStatusRecord_7",
                        "fi-fa-opplugin", new Object[0]);
                case "3": return ResManager.loadKDString("当前为新增", "CodeRuleOpStatusRecord_8",
                        "fi-fa-opplugin", new Object[0]);
                case "4": return ResManager.loadKDString("当前为更新", "CodeRuleOpStatusRecord_9",
                        "fi-fa-opplugin", new Object[0]);
                default: return ResManager.loadKDString("未进入数据状态判断", "CodeRuleOpStatusRecord_6",
                        "fi-fa-opplugin", new Object[0]);
            }
        }

        DataStatus(String desc) {
            this.desc = desc;
        }

    }

    /**
     * Describes what was found in the record's bill-number field before numbering.
     */
    enum BillNoStatus {

        DEFAULT("1"),
        EMPTY("2"),
        NOT_EMPTY("3"),
        FORMAT_MISMATCH("4"),
        IS_USER_INPUT("5");

        private final String desc;

        public String getDesc() {
            switch(desc) {
                case "1": return ResManager.loadKDString("未获取单据编号状态", "CodeRuleOpStatusRecord_10",
                        "fi-fa-opplugin", new Object[0]);
                case "2": return ResManager.loadKDString("单据编号为空", "CodeRuleOpStatusRecord_11",
                        "fi-fa-opplugin", new Object[0]);
                case "3": return ResManager.loadKDString("单据编号有值", "CodeRuleOpStatusRecord_12",
                        "fi-fa-opplugin", new Object[0]);
                case "4": return ResManager.loadKDString("单据编号格式不一致判断当前场景是单元测试", "CodeRuleOpStatusRecord_13",
                        "fi-fa-opplugin", new Object[0]);
                case "5": return ResManager.loadKDString("编号是用户传入", "CodeRuleOpStatusRecord_14",
                        "fi-fa-opplugin", new Object[0]);
                default: return ResManager.loadKDString("未获取单据编号状态", "CodeRuleOpStatusRecord_10",
                        "fi-fa-opplugin", new Object[0]);
            }
        }

        BillNoStatus(String desc) {
            this.desc = desc;
        }

    }

    /**
     * Describes the outcome of numbering: no number, no matching rule, a new number, or an updated
     * number.
     */
    enum ResultStatus {
        DEFAULT("1"),
        NO_NUMBER_GENERATE("2"),
        NOT_MATCH_RULE("3"),
        NEW_NUMBER("4"),
        UPDATE_NUMBER("5");

        private final String desc;

        public String getDesc() {
            switch(desc) {
                case "1": return ResManager.loadKDString("未获取操作结果", "CodeRuleOpStatusRecord_15",
                        "fi-fa-opplugin", new Object[0]);
                case "2": return ResManager.loadKDString("未生成编号", "CodeRuleOpStatusRecord_16",
                        "fi-fa-opplugin", new Object[0]);
                case "3": return ResManager.loadKDString("未匹配到编码规则", "CodeRuleOpStatusRecord_17",
                        "fi-fa-opplugin", new Object[0]);
                case "4": return ResManager.loadKDString("生成编号", "CodeRuleOpStatusRecord_18",
                        "fi-fa-opplugin", new Object[0]);
                case "5": return ResManager.loadKDString("更新编号", "CodeRuleOpStatusRecord_19",
                        "fi-fa-opplugin", new Object[0]);
                default: return ResManager.loadKDString("未获取操作结果", "CodeRuleOpStatusRecord_15",
                        "fi-fa-opplugin", new Object[0]);
            }
        }

        ResultStatus(String desc) {
            this.desc = desc;
        }

    }

    /**
     * Says whether an old number has to be returned: not at all, because the user supplied a new
     * one, or because the record was renumbered.
     */
    enum RecycleStatus {

        DEFAULT("1"),
        USER_INPUT_RECYCLE_OLD("2"),
        GENERATE_NEW_RECYCLE_OLD("3");

        private final String desc;

        public String getDesc() {
            switch(desc) {
                case "1": return ResManager.loadKDString("无需回收编号。", "CodeRuleOpStatusRecord_20",
                        "fi-fa-opplugin", new Object[0]);
                case "2": return ResManager.loadKDString("用户传入新编号旧编号需要回收。", "CodeRuleOpStatusRecord_21",
                        "fi-fa-opplugin", new Object[0]);
                case "3": return ResManager.loadKDString("重新编号旧编号需要回收。", "CodeRuleOpStatusRecord_22",
                        "fi-fa-opplugin", new Object[0]);
                default: return ResManager.loadKDString("无需回收编号。", "CodeRuleOpStatusRecord_20",
                        "fi-fa-opplugin", new Object[0]);
            }
        }

        RecycleStatus(String desc) {
            this.desc = desc;
        }

    }

    public OperateSourceStatus getOperateSourceStatus() {
        return sourceStatus;
    }

    public void tagOperateSourceStatus(OperateSourceStatus sourceStatus) {
        this.sourceStatus = sourceStatus;
    }

    /**
     * Package-private, so only classes in this package can create a record.
     */
    CodeRuleOpStatusRecord() {
    }

    /**
     * Registers each record with a fresh process whose four statuses are DEFAULT. A record already
     * in the map gets a new process, which discards its earlier statuses. A null array throws
     * NullPointerException in the loop.
     */
    public void initDataOperateProcess(DynamicObject[] allData) {
        for (DynamicObject data : allData) {
            dataOperateProcess.put(data, new OperateProcess());
        }
    }

    /**
     * If the record was never registered, the call does nothing and no error is raised.
     */
    public void tagDataStatus(DynamicObject data, DataStatus dataStatus) {
        OperateProcess operateProcess = dataOperateProcess.get(data);
        if (operateProcess != null) {
            operateProcess.setDataStatus(dataStatus);
        }
    }

    /**
     * Follows the same rule for each element: unregistered records are skipped and the rest are
     * updated.
     */
    public void batchTagDataStatus(DynamicObject[] allData, DataStatus dataStatus) {
        for (DynamicObject data : allData) {
            OperateProcess operateProcess = dataOperateProcess.get(data);
            if (operateProcess != null) {
                operateProcess.setDataStatus(dataStatus);
            }
        }
    }

    public void tagBillNoStatus(DynamicObject data, BillNoStatus billNoStatus) {
        OperateProcess operateProcess = dataOperateProcess.get(data);
        if (operateProcess != null) {
            operateProcess.setBillNoStatus(billNoStatus);
        }
    }

    public void tagResultStatus(DynamicObject data, ResultStatus resultStatus) {
        OperateProcess operateProcess = dataOperateProcess.get(data);
        if (operateProcess != null) {
            operateProcess.setResultStatus(resultStatus);
        }
    }

    public void tagRecycleStatus(DynamicObject data, RecycleStatus recycleStatus) {
        OperateProcess operateProcess = dataOperateProcess.get(data);
        if (operateProcess != null) {
            operateProcess.setRecycleStatus(recycleStatus);
        }
    }

    /**
     * For example, a record that was never passed to initDataOperateProcess reports DEFAULT, which
     * reads as needing no recycling.
     */
    public RecycleStatus getDataRecycleStatus(DynamicObject data) {
        OperateProcess operateProcess = dataOperateProcess.get(data);
        if (operateProcess != null) {
            return operateProcess.getRecycleStatus();
        }
        return RecycleStatus.DEFAULT;
    }

    /**
     * Like getDataRecycleStatus, an unregistered record reports DEFAULT.
     */
    public ResultStatus getDataResultStatus(DynamicObject data) {
        OperateProcess operateProcess = dataOperateProcess.get(data);
        if (operateProcess != null) {
            return operateProcess.getResultStatus();
        }
        return ResultStatus.DEFAULT;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller change this record.
     */
    public Map<DynamicObject, OperateProcess> getDataOperateProcess() {
        return dataOperateProcess;
    }

    /**
     * Holds the four statuses of one record, and each starts at DEFAULT.
     */
    static class OperateProcess {
        
        private DataStatus dataStatus = DataStatus.DEFAULT;
        private BillNoStatus billNoStatus = BillNoStatus.DEFAULT;
        private ResultStatus resultStatus = ResultStatus.DEFAULT;
        private RecycleStatus recycleStatus = RecycleStatus.DEFAULT;

        public DataStatus getDataStatus() {
            return dataStatus;
        }

        public void setDataStatus(DataStatus dataStatus) {
            this.dataStatus = dataStatus;
        }

        public BillNoStatus getBillNoStatus() {
            return billNoStatus;
        }

        public void setBillNoStatus(BillNoStatus billNoStatus) {
            this.billNoStatus = billNoStatus;
        }

        public ResultStatus getResultStatus() {
            return resultStatus;
        }

        public void setResultStatus(ResultStatus resultStatus) {
            this.resultStatus = resultStatus;
        }

        public RecycleStatus getRecycleStatus() {
            return recycleStatus;
        }

        public void setRecycleStatus(RecycleStatus recycleStatus) {
            this.recycleStatus = recycleStatus;
        }

        /**
         * The positional placeholders %1$s to %4$s receive the data, bill-number, result and
         * recycle labels in that order. A translated template can move them without mixing them
         * up.
         */
        public String processToString() {
            return String.format(ResManager.loadKDString("当前数据状态：%1$s, 单据编号状态：%2$s, 操作结果状态：%3$s, 编号回收状态：%4$s",
                    "CodeRuleOpStatusRecord_0", "fi-fa-opplugin",
                    new Object[0]),
                    this.dataStatus.getDesc(),
                    this.billNoStatus.getDesc(),
                    this.resultStatus.getDesc(),
                    this.recycleStatus.getDesc());
        }

    }

    /**
     * Writes one header line with the source status, then one line per registered record.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("操作来源状态：", "CodeRuleOpStatusRecord_23", "fi-fa-opplugin",
                new Object[0])).append(sourceStatus.getDesc()).append(System.lineSeparator());
        // HashMap iteration order is not the order of registration. For two records, the output is
        // three lines: the header, then each record's primary key and statuses in whatever order
        // the map yields them.
        for (Map.Entry<DynamicObject, OperateProcess> processEntry : dataOperateProcess.entrySet()) {
            sb.append(ResManager.loadKDString("内码：", "CodeRuleOpStatusRecord_24", "fi-fa-opplugin",
                    new Object[0])).append(processEntry.getKey().getPkValue()).append('，');
            sb.append(processEntry.getValue().processToString()).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
