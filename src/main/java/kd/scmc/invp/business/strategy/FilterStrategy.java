/*
 * Prunes a field tree bottom-up, filtering children before their parent. A node stays when its own
 * id is one of the given keys or when any of its children survived.
 */
package kd.scmc.invp.business.strategy;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 字段树过滤策略：只保留指定的字段节点，以及仍含有字段的上级节点（实体、表头、分录）。
 */
public class FilterStrategy {

    private final List<String> fieldKeys;

    public FilterStrategy(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    /**
     * Prunes the node's subtree in place; returns whether the node itself stays.
     */
    public boolean filter(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (Iterator<TreeNode> iterator = children.iterator(); iterator.hasNext(); ) {
                if (!filter(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        // Example: with keys [qty], an entry holding qty and price keeps qty and stays, while a
        // sibling entry holding only price loses its child and is removed. A leaf stays only when
        // its id is listed.
        return fieldKeys.contains(node.getId()) || (children != null && !children.isEmpty());
    }
}
