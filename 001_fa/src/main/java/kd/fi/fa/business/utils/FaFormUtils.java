/*
 * Helpers for mobile bill pages that move data between DynamicObjects, the form model and
 * controls. Head fields are copied by identical name. Entry rows are created one per source
 * object, using a model-to-object key map. The approval record control is shown only when the
 * workflow service returns records for the bill.
 */
package kd.fi.fa.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 移动端单据页面取值工具
 */
public class FaFormUtils {

    /**
     * 单据有审批记录时显示审批记录控件，没有时隐藏
     */
    public static void showApprovalRecordByBillPKId(IFormView view, String controlKey, String billPkId, boolean isPC) {
        List<Map<String, Object>> records = WorkflowServiceHelper.getAllApprovalRecord(billPkId);
        // An empty record list hides the control, and any records show it.
        view.setVisible(!records.isEmpty(), controlKey);
    }

    /**
     * 把单据的表头字段按同名复制到模型
     */
    public static void setModelHeadFromDO(IDataModel model, DynamicObject bill, List<String> fields) {
        for (String field : fields) {
            model.setValue(field, bill.get(field));
        }
    }

    /**
     * 每个数据对象新增一行分录：模型字段 ← 数据对象字段（modelKey → doKey）
     */
    public static void setModelEntryFromDOs(IDataModel model, DynamicObject[] objs, String entryKey, Map<String, String> modelAndDOKeyMap) {
        for (DynamicObject obj : objs) {
            // Each source object gets its own new row, and every mapped field is written to that
            // row's index.
            int row = model.createNewEntryRow(entryKey);
            modelAndDOKeyMap.forEach((modelKey, doKey) -> model.setValue(modelKey, obj.get(doKey), row));
        }
    }

    /**
     * 数量标签显示数量
     */
    public static void updateCountLable(Label label, int count) {
        label.setText(String.valueOf(count));
    }
}
