package kd.scmc.invp.business;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 字段选择：字段树选择界面，以及选中节点的字段路径和名称
 */
public class FieldSelectorHelper {

    /** 字段树选择界面，返回选中节点的 id（字段标识、分录标识、billhead 或实体标识） */
    public static final String FIELD_SELECTOR = "bos_fieldselector";

    /**
     * The show parameter of the field selector over the given tree; the caller adds the close
     * callback and shows it.
     */
    public static FormShowParameter showSelectFieldForm(TreeNode root) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_SELECTOR);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("treenode", SerializationUtils.toJsonString(root));
        return showParameter;
    }

    /**
     * 字段的完整路径：表头字段为字段标识，分录字段为“分录标识.字段标识”。An id that is not a field
     * is returned as it is.
     */
    public static String getFullCol(MainEntityType type, String nodeId) {
        IDataEntityProperty property = type.findProperty(nodeId);
        if (property == null) {
            return nodeId;
        }
        if (property.getParent() instanceof EntryType) {
            return property.getParent().getName() + "." + property.getName();
        }
        return property.getName();
    }

    /**
     * 字段的显示名称
     */
    public static String getColName(MainEntityType type, String nodeId) {
        IDataEntityProperty property = type.findProperty(nodeId);
        if (property == null || property.getDisplayName() == null) {
            return nodeId;
        }
        return property.getDisplayName().getLocaleValue();
    }

    /**
     * 移除已选字段的节点。The ids are full column paths (see getFullCol), so an entry field's node
     * is matched as "entry.field" as well as by its own id.
     */
    public static void removeTreeNode(TreeNode root, Set<String> ids) {
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            return;
        }
        for (Iterator<TreeNode> iterator = children.iterator(); iterator.hasNext(); ) {
            TreeNode child = iterator.next();
            if (ids.contains(child.getId()) || ids.contains(root.getId() + "." + child.getId())) {
                iterator.remove();
            } else {
                removeTreeNode(child, ids);
            }
        }
    }
}
