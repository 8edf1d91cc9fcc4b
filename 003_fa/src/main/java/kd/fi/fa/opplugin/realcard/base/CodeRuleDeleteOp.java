/*
 * Returns the bill numbers of the records in an operation to the coding-rule service so that they
 * can be reused, and writes them to the operation log first. onPreparePropertys adds the fields
 * that the cached coding rules for a fixed entity id depend on, so those fields are loaded with
 * the records. beginOperationTransaction then hands the records to recycleNumber. recycleNumber
 * keeps only the records whose bill number is not blank and recycles all of them in one batch
 * call.
 */
package kd.fi.fa.opplugin.realcard.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.opplugin.util.DynamicObjUtil;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.fa.business.utils.FaOperateLogUtil;

public class CodeRuleDeleteOp extends AbstractOperationServicePlugIn {

    // 返回当前任务的EntityId
    private String getEntityId() {
        // The same fixed id is used both to look up the cached rules and as the entity id in the
        // recycle call, so the two always refer to one entity.
        return "fa_card_real";
    }

    // 准备属性
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        String entityTypeName = getEntityId();
        List<CodeRuleInfo> codeRuleList = CodeRuleCache.getAllCodeRuleByEntity(entityTypeName);
        // With no cached rules there are no rule fields to add, and the default field set is kept.
        if (codeRuleList == null || codeRuleList.isEmpty()) {
            return;
        }
        // 注入规则相关属性
        for (CodeRuleInfo codeRuleInfo : codeRuleList) {
            // Fields read by a rule's conditions and by its number segments are added to the field
            // keys. Without them those values would be missing when the number is recycled.
            DynamicObjUtil.injectFieldFromConditionEntry(e.getFieldKeys(), codeRuleInfo.getConditionEntry());

            DynamicObjUtil.injectFieldFromCodeRuleEntry(e.getFieldKeys(), codeRuleInfo.getRuleEntry());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        recycleNumber(objs);
    }

    protected void recycleNumber(DynamicObject[] objs) {
        // billEntityType is inherited from the plugin base class. getBillNoField casts it to
        // BillEntityType, so non-bill entities must stop here.
        if (objs == null || objs.length == 0 || !(billEntityType instanceof BillEntityType)) {
            return;
        }
        String billNoField = getBillNoField();
        if(StringUtils.isBlank(billNoField)){
            return;
        }
        List<String> billNos = new ArrayList<>();
        List<DynamicObject> objList = new ArrayList<>();
        // billNos and objList stay index-aligned. For example, if three records come in and the
        // second has a blank number, both lists hold the first and third records, in that order.
        for (int i = 0; i < objs.length; i++) {
            String billNo = objs[i].getString(billNoField);
            if(StringUtils.isNotBlank(billNo)){
                billNos.add(billNo);
                objList.add(objs[i]);
            }
        }

        if(!billNos.isEmpty()){
            FaOperateLogUtil.addLog(billEntityType.getName(), this.getClass().getSimpleName(),
                    String.format(ResManager.loadKDString("单据编号:%s", "CodeRuleDeleteOp_0", "fi-fa-opplugin", new Object[0]),
                            StringUtils.join(billNos.toArray(), ",")));
            CodeRuleServiceHelper.recycleBatchNumber(getEntityId(), objList.toArray(new DynamicObject[objList.size()]), null,
                    billNos.toArray(new String[billNos.size()]));
        }
    }

    protected String getBillNoField(){
        // This cast depends on the instanceof check in recycleNumber. A subclass can override this
        // method to name a different field.
        return ((BillEntityType)billEntityType).getBillNo();
    }
}
