/*
 * Tree node of asset categories. After the tree is built with addChildren and the chosen nodes are
 * marked with check, validate on the root works bottom up. It marks an unchecked node checked when
 * all of its children end up checked.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 资产类别树节点：候选类别被选中（checked）后，校验树上的节点是否闭合
 */
public class AssetCatNode {
    long id;
    long parentId;
    String number;
    boolean checked;
    final List<AssetCatNode> children = new ArrayList<>();

    public AssetCatNode(long id, long parentId, String number) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
    }

    public void check() {
        this.checked = true;
    }

    public void addChildren(List<AssetCatNode> childLst) {
        children.addAll(childLst);
    }

    /**
     * 选中的节点覆盖其下整棵子树；未选中的节点在其下级全部覆盖时才算闭合
     */
    public void validate() {
        // A checked node is not descended and an unchecked leaf stays unchecked, so one unchecked
        // leaf keeps every ancestor unchecked.
        if (!checked && !children.isEmpty()) {
            children.forEach(AssetCatNode::validate);
            checked = children.stream().allMatch(v -> v.checked);
        }
    }
}
