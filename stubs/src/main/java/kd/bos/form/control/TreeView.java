/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The node in focus: its id and its data. */
    public static class TreeState {
        private String focusNodeId;
        private Map<String, Object> focusNode;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(String focusNodeId, Map<String, Object> focusNode) {
            this.focusNodeId = focusNodeId;
            this.focusNode = focusNode;
        }
    }
}
