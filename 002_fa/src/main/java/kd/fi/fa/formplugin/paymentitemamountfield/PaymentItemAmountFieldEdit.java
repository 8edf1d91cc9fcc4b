/*
 * Drives a modal picker that lists amount fields in a tree and returns the chosen one to the form
 * that opened it. The opener's type custom parameter picks the source. One source is the asset
 * card financial entity's amount fields not already placed on its form. The other is the lease
 * contract payment-rule entry's amount fields plus a computed tax-inclusive-minus-tax option. The
 * root node's id is set to that type, so each leaf's parentid tells the caller which field pair to
 * fill. OK or a double click returns the focused node's data and closes the picker.
 */
package kd.fi.fa.formplugin.paymentitemamountfield;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.CollectionUtils;

/**
 * 付款条件付款金额字段选择界面
 *
 */
public class PaymentItemAmountFieldEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btnok";
    /**
     * 取消按钮
     */
    private static final String BTN_CANCEL = "btncancel";
    /**
     * 树型控件
     */
    private static final String TREE_VIEW_AP = "treeviewap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CANCEL);
        TreeView tree = this.getControl(TREE_VIEW_AP);
        // Registering this plugin as tree listener is what routes double clicks to
        // treeNodeDoubleClick.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        String type = (String)param.getCustomParam("type");
        TreeView tree = this.getControl(TREE_VIEW_AP);
        // The root is built after binding, from the type custom parameter; getRoot gives null when
        // the chosen source offers no amount field.
        tree.addNode(getRoot(type));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if (BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            TreeView tree = this.getControl(TREE_VIEW_AP);
            // Three cases are rejected: no tree state, no focused node, and a focused node flagged
            // isParent such as the root, so OK only returns a leaf field.
            if (tree.getTreeState() == null || tree.getTreeState().getFocusNodeId() == null
                    || (Boolean)tree.getTreeState().getFocusNode().get("isParent")) {
                this.getView().showMessage(ResManager.loadKDString("请选择一个金额字段。", "PaymentItemAmountFieldEdit_0", //
                    "fi-fa-formplugin", new Object[0]));
                return;
            }
            TreeView.TreeState state = tree.getTreeState();
            // The focused node goes back as is; the caller reads its id, text and parentid.
            this.getView().returnDataToParent(state.getFocusNode());
            this.getView().close();
        } else if (BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView)evt.getSource();
        TreeView.TreeState state = tree.getTreeState();
        // A double click returns the focused node without the leaf check that OK applies.
        this.getView().returnDataToParent(state.getFocusNode());
        this.getView().close();
    }

    /**
     * 获取根节点
     */
    private TreeNode getRoot(String type) {
        TreeNode root = new TreeNode();
        // The root id carries the type, becomes every child's parentid, and lets the caller route
        // the selection to the right field pair.
        root.setId(type);
        root.setIsOpened(true);
        if ("fincard_amount_field_text".equals(type)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
            root.setText(entityType.getDisplayName().getLocaleValue());
            // 属性集合
            DynamicPropertyCollection dcps = (DynamicPropertyCollection)entityType.getProperties();
            // 表单中已有字段
            String metaDataId = MetadataDao.getIdByNumber("fa_card_fin", MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(metaDataId, MetaCategory.Form);
            List<ControlAp<?>> items = formMetadata.getItems();
            // Collects the key of every control on the fa_card_fin form; amount properties whose
            // names appear here are left out of the tree.
            Set<String> originFieldSet = new HashSet<>(items.size());
            for (ControlAp<?> item : items) {
                String key = item.getKey();
                originFieldSet.add(key);
            }

            for (IDataEntityProperty dcp : dcps) {
                addAmountFiled2TreeNode(dcp, root, originFieldSet);
            }
        } else if ("amount_field_text".equals(type)) {
            // 租赁合同
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_lease_contract");
            Map<String, EntityType> allEntities = entityType.getAllEntities();
            // 付款条件明细
            EntityType payruleentry = allEntities.get("payruleentryentity");
            DataEntityPropertyCollection properties = payruleentry.getProperties();
            root.setText(entityType.getProperty("payruleentryentity").getDisplayName().getLocaleValue());
            for (IDataEntityProperty dcp : properties) {
                // A null set means no lease contract entry property is excluded for already being
                // on a form.
                addAmountFiled2TreeNode(dcp, root, null);
            }

            // 含税金额-税额
            TreeNode node = new TreeNode();
            // This id names no entity property; the caller stores it in amount_field just like a
            // real field key.
            node.setId("taxInclusiveAmountSubTaxAmount");
            node.setText(ResManager.loadKDString("含税金额-税额", "PaymentItemAmountFieldEdit_1", //
                "fi-fa-formplugin", new Object[0]));
            node.setParentid(root.getId());
            node.setLeaf(true);
            root.addChild(node);
        }

        List<TreeNode> children = root.getChildren();
        // A root without children becomes null, for example when type matches neither branch or
        // every fincard amount field is already on the form.
        if (CollectionUtils.isEmpty(children)) {
            return null;
        }
        return root;
    }

    /**
     * Adds a leaf only for an AmountProp with a non-empty alias whose name is not in
     * originFieldSet when that set is given. The node text falls back to the property name when
     * there is no display name.
     */
    private void addAmountFiled2TreeNode(IDataEntityProperty dcp, TreeNode root, Set<String> originFieldSet) {
        if (dcp instanceof AmountProp) {
            String alias = dcp.getAlias();
            if (StringUtils.isEmpty(alias)) {
                return;
            }
            String key = dcp.getName();
            if (Objects.nonNull(originFieldSet) && originFieldSet.contains(key)) {
                return;
            }
            TreeNode node = new TreeNode();
            node.setId(key);
            LocaleString displayName = dcp.getDisplayName();
            if (Objects.nonNull(displayName)) {
                node.setText(displayName.getLocaleValue());
            } else {
                node.setText(dcp.getName());
            }
            node.setParentid(root.getId());
            node.setLeaf(true);
            root.addChild(node);
        }
    }
}
