// Stand-in for the host platform's field-tree builder (kd.bos API): root (entity number) -> "billhead" (header fields) and
// one node per entry (its fields); node ids are field keys; not the real platform.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
        TreeNode head = new TreeNode(type.getName(), "billhead", "单据头");
        root.addChild(head);
        addFields(head, type, option);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                TreeNode e = new TreeNode(type.getName(), p.getName(), p.getDisplayName().getLocaleValue());
                addFields(e, ((EntryProp) p).getItemType(), option);
                if (e.getChildren() != null) {
                    root.addChild(e);
                }
            }
        }
        return root;
    }

    private static void addFields(TreeNode node, DynamicObjectType type, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof PKFieldProp || p instanceof EntryProp && !(p instanceof MulBasedataProp) || "seq".equals(p.getName())) {
                continue;
            }
            boolean match = option == null || option.getMatchedClassTypes().isEmpty();
            for (Class<?> c : option == null ? new java.util.ArrayList<Class<?>>() : option.getMatchedClassTypes()) {
                match |= c.isInstance(p);
            }
            if (match) {
                node.addChild(new TreeNode(node.getId(), p.getName(), p.getDisplayName().getLocaleValue()));
            }
        }
    }
}
