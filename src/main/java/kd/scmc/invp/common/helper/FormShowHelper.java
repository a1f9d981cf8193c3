/*
 * Opens the platform's field-tree selector and filter editor as modal forms and writes the filter
 * editor's result back to an entry row. showEntryFilterForm records the row index and entity
 * number in the page cache, keyed by the JSON field. closeCallSetEntryFilter must be called later
 * from the plugin's close callback with the same JSON field, and it consumes those entries. It
 * then stores the condition JSON, its generated filter script and a readable description on that
 * row. The CloseCallBack built from the plugin and the action id routes each form's result back to
 * that plugin.
 */
package kd.scmc.invp.common.helper;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.invp.business.strategy.FilterStrategy;

/**
 * 打开字段树选择、过滤条件设置界面，并回写其返回值
 */
public class FormShowHelper {

    /** 字段树选择界面，返回选中节点的 JSON 数组（每个节点含 id、text） */
    public static final String COLS_TREE_FORM = "bos_colstreeselector";

    /** 过滤条件设置界面，返回过滤条件（FilterCondition）的 JSON */
    public static final String FILTER_FORM = "bos_filtereditor";

    /**
     * 打开实体的字段树选择界面，字段由过滤策略限定。
     *
     * @param checkedIds  预先选中的节点 id，可为 null
     * @param multiSelect 是否允许多选
     */
    public static void showColsTreeForm(AbstractFormPlugin plugin, String entityNumber, FilterStrategy strategy,
                                        List<String> checkedIds, boolean multiSelect, String actionId) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // The tree holds every property of the entity; the strategy, when given, prunes it before
        // it is sent, so a null strategy offers all fields.
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(entityType, new PropTreeBuildOption());
        if (strategy != null) {
            strategy.filter(root);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(COLS_TREE_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tree is passed to the selector as a JSON string, and the preselected ids and the
        // multi-select flag are passed as they are.
        showParameter.setCustomParam("treenode", SerializationUtils.toJsonString(root));
        showParameter.setCustomParam("checkednodes", checkedIds);
        showParameter.setCustomParam("multiselect", multiSelect);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 打开分录行的过滤条件设置界面，以该行已存的条件（jsonField）为初始值。The row and the entity
     * are kept in the page cache under the json field, for closeCallSetEntryFilter.
     */
    public static void showEntryFilterForm(AbstractFormPlugin plugin, IDataModel model, String entityNumber,
                                           int rowIndex, String jsonField, String actionId) {
        IPageCache pageCache = plugin.getView().getPageCache();
        // Keys are built from jsonField, so rows for different filter fields can wait at the same
        // time. Opening the editor again for the same field before it closes overwrites the stored
        // row.
        pageCache.put(jsonField + "_row", String.valueOf(rowIndex));
        pageCache.put(jsonField + "_entity", entityNumber);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FILTER_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entitynumber", entityNumber);
        // The row's current condition JSON seeds the editor, so reopening it edits the existing
        // filter.
        showParameter.setCustomParam("filter", model.getValue(jsonField, rowIndex));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 回写过滤条件到 showEntryFilterForm 记下的分录行：条件 JSON、公式、描述。An empty condition
     * clears all three. The description is written last, so a change handler on it sees the row
     * complete.
     */
    public static void closeCallSetEntryFilter(IDataModel model, IPageCache pageCache, String returnData,
                                               String descField, String jsonField, String formulaField) {
        // Without a stored row, for example when the callback comes a second time after the
        // entries were removed, nothing on the model is touched.
        String row = pageCache.get(jsonField + "_row");
        if (row == null) {
            return;
        }
        // The value was written with String.valueOf(int) by showEntryFilterForm, so it parses back
        // to the same row index.
        int rowIndex = Integer.parseInt(row);
        String entityNumber = pageCache.get(jsonField + "_entity");
        // The entries are removed before any model write, so each editor session updates its row
        // at most once.
        pageCache.remove(jsonField + "_row");
        pageCache.remove(jsonField + "_entity");
        String desc = FilterConditionHelper.translateJsonString(returnData, entityNumber);
        // A blank description covers a blank return, unparsable-to-null JSON and a condition
        // without rows; in each case all three fields are cleared so they cannot disagree.
        if (StringUtils.isBlank(desc)) {
            model.setValue(jsonField, null, rowIndex);
            model.setValue(formulaField, null, rowIndex);
            model.setValue(descField, null, rowIndex);
            return;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(returnData, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber),
                condition);
        // buildFilter has to run before buildFilterScript, and the formula field takes the first
        // element of the generated script array.
        filterBuilder.buildFilter(false);
        model.setValue(jsonField, returnData, rowIndex);
        model.setValue(formulaField, filterBuilder.buildFilterScript()[0], rowIndex);
        model.setValue(descField, desc, rowIndex);
    }
}
