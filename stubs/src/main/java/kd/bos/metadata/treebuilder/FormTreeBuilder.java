/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.tree.TreeNode;

/** A tree of an entity's properties: the root is the entity, each property a child. */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(DynamicObjectType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getName());
        for (IDataEntityProperty p : type.getProperties()) {
            boolean child = p.getPropertyType() != null && java.util.Collection.class.isAssignableFrom(p.getPropertyType());
            if (child && !option.isIncludeChildEntity()) {
                continue;
            }
            TreeNode node = new TreeNode(root.getId(), p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            node.setLeaf(true);
            root.addChild(node);
        }
        return root;
    }
}
