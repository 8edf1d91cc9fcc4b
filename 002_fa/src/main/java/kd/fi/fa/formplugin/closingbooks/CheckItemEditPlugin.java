/*
 * Backs an edit form for a check item whose validation condition depends on a chosen business
 * object. Clicking the condition button builds, or reuses from a shared cache, a JSON tree of that
 * object's physical fields and opens the fa_checkcondition form modally with the stored formula.
 * The close callback tagged setCondition turns the returned JSON into a CRFormula and writes its
 * translated expression into condition and the button field, and the raw JSON into condition_tag.
 * Changing the business object clears all three fields.
 */
package kd.fi.fa.formplugin.closingbooks;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

public class CheckItemEditPlugin extends AbstractFormPlugin {
    private static final String KEY_CONDITION_EXPR = "checkconditionexprbtn";// 校验条件
    private static final String KEY_CONDITION = "condition";// 检查的条件
    private static final String KEY_CONDITION_TAG = "condition_tag";// 条件公式的JSON

    private static final String KEY_BIZ_OBJECT = "bizobject";// 业务对象
    private static final String ACTION_ID_CONDITION = "setCondition";// openStyle.setShowType时的返回actionId

    private static final String FORM_ID_CONDITION = "fa_checkcondition";// 通用的formula选择器

    /**
     * Shared by all form instances and keyed by entity number, with the serialized field tree as
     * value; the synchronized wrapper guards single calls, and weak keys let entries be dropped,
     * after which the tree is simply rebuilt.
     */
    private static Map<String, String> ENTITY_FORMULA_TREE_CACHE = Collections.synchronizedMap(new WeakHashMap<String, String>());

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(KEY_CONDITION_EXPR);
    }

    /**
     * {@inheritDoc}
     * <p>
     * 渲染表达式内容：以只读控件形式直接渲染公式的文本内容。
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Copies the stored condition text into the button field before display so the control
        // shows it; a blank condition leaves that field unchanged.
        String checkConditionExpr = ((String) this.getModel().getValue(KEY_CONDITION));
        if (StringUtils.isNotBlank(checkConditionExpr)) {
            getModel().setValue(KEY_CONDITION_EXPR, checkConditionExpr);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        switch (ctl.getKey()) {
            // 弹出些公示面板,
            case KEY_CONDITION_EXPR: {
                showConditionForm();
                break;
            }
            default: {

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (KEY_BIZ_OBJECT.equals(key)) {
            // Clears the condition, its JSON and the displayed text together, since a formula
            // refers to fields of the previously chosen object.
            this.getModel().setValue(KEY_CONDITION, null);
            this.getModel().setValue(KEY_CONDITION_TAG, null);
            this.getModel().setValue(KEY_CONDITION_EXPR, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String returnData = (String) evt.getReturnData();
        // Only the formula dialog's return is handled; handleCondition ignores a null or empty
        // result, so the fields stay as they were.
        if (ACTION_ID_CONDITION.equals(evt.getActionId())) {
            this.handleCondition(returnData);
        }
    }

    private void handleCondition(String conditionJson) {
        if (StringUtils.isNotEmpty(conditionJson)) {
            CRFormula condition = this.deserialize(conditionJson);
            if (condition != null) {
                // Both condition and the button field get the translated expression, while
                // condition_tag keeps the full JSON that is passed back as the formula parameter
                // when the dialog is reopened.
                this.getModel().setValue(KEY_CONDITION, condition.getExprTran());
                this.getModel().setValue(KEY_CONDITION_EXPR, condition.getExprTran());
                this.getModel().setValue(KEY_CONDITION_TAG, conditionJson);
            }
        }
    }

    private void showConditionForm() {
        // 获取当前实体number
        String entityNumber = this.getEntityNumber();
        // Without a business object there is no field tree to build, so the user is told to pick
        // one and no dialog opens.
        if (StringUtils.isBlank(entityNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“业务对象”。",
                    "CheckItemEditPlugin_1", "fi-fa-formplugin", new Object[0]));
            return;
        }

        // NODE:1-获取业务对象字段集合
        String fieldNodes = "";
        // On a cache miss the tree is built from entity metadata and stored; later clicks for the
        // same entity reuse the JSON string without reading metadata again.
        if (!ENTITY_FORMULA_TREE_CACHE.containsKey(entityNumber)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setOnlyPhysicsField(true);// 只显示物理字段
            option.setIncludeChildEntity(false);// 不包括子实体
            option.setIncludeBDRefProp(false);
            option.setIncludeBDRefProp(false);// 不包括引用基础资料字段
            TreeNode rootNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
            fieldNodes = SerializationUtils.toJsonString(rootNode);
            ENTITY_FORMULA_TREE_CACHE.put(entityNumber, fieldNodes);
        } else {
            fieldNodes = ENTITY_FORMULA_TREE_CACHE.get(entityNumber);
        }

        // NODE:2-获取当前选中条件
        String json = ((String) this.getModel().getValue(KEY_CONDITION_TAG));

        // NODE:3-设置默认数据
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("formula", json);
        customParams.put("entitynumber", entityNumber);
        // 只取单据头字段
        customParams.put("onlyheadfield", "true");
        customParams.put("treenodes", fieldNodes);

        // NODE:4-显示公式选择器，回调操作标记为：setCondition
        this.showForm(FORM_ID_CONDITION, customParams, ACTION_ID_CONDITION);
    }

    /**
     * Uses the selected business object's primary key as the entity number for the metadata cache
     * and returns the main type's name; an empty string when nothing is selected makes the
     * caller's blank check stop early.
     */
    private String getEntityNumber() {
        String etyNumber = "";
        DynamicObject bizObj = (DynamicObject) this.getModel().getValue(KEY_BIZ_OBJECT);
        if (bizObj != null) {
            String pk = (String) bizObj.getPkValue();
            MainEntityType met = EntityMetadataCache.getDataEntityType(pk);
            etyNumber = met.getName();
        }
        return etyNumber;
    }

    private void showForm(String formId, Map<String, Object> customParam, String actionID) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParams(customParam);
        // The callback targets this plugin with the given action id, which is how closedCallBack
        // recognizes this dialog's return.
        showParameter.setCloseCallBack(new CloseCallBack(this, actionID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 转换成CRFormula对象
     *
     */
    protected CRFormula deserialize(String json) {
        // A blank string yields an empty CRFormula rather than null; otherwise the JSON is mapped
        // onto CRFormula.
        CRFormula formulaObj = null;
        if (StringUtils.isBlank(json)) {
            formulaObj = new CRFormula();
        } else {
            formulaObj = SerializationUtils.fromJsonString(json, CRFormula.class);
        }

        return formulaObj;
    }

}
