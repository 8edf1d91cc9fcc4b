/*
 * Base bill edit plugin whose single helper deletes entry rows by card id.
 */
package kd.fi.fa.formplugin;

import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 资产单据编辑插件基类
 */
public class FaBillBaseFormPlugin extends AbstractBillPlugIn {

    /**
     * 删除分录中卡片字段的 id 在 idStrs 中的行；containsNull 为 true 时，卡片为空的行按 id "0" 处理
     */
    protected void removeOldRows(String entityName, String cardKey, Set<String> idStrs, boolean containsNull) {
        IDataModel model = this.getModel();
        // Rows are walked from last to first so deleting row i never shifts a row still to be
        // checked. With ids {"61"} and card 61 on rows 0 and 2, row 2 is deleted first, then row
        // 0.
        for (int i = model.getEntryRowCount(entityName) - 1; i >= 0; i--) {
            DynamicObject card = (DynamicObject) model.getValue(cardKey, i);
            String id = card != null ? String.valueOf(card.getPkValue()) : (containsNull ? "0" : null);
            if (id != null && idStrs.contains(id)) {
                model.deleteEntryRow(entityName, i);
            }
        }
    }
}
