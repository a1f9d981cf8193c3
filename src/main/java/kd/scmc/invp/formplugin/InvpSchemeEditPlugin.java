/*
 * Backs the edit form of an inventory-planning scheme: it fills entries from the chosen demand and
 * supply models, narrows every F7 selection list by the planning organization, business
 * organizations or inventory-level dimension, and keeps a filter grid over invp_invlevel in step
 * with that dimension. The grid's condition lives as JSON in invlevelfilter_tag; it is written on
 * save or submit and read back in beforeBindData after the grid's columns are rebuilt. Changes to
 * dimension, bosorg, planner and plangroup that would wipe other data raise a confirm box. The old
 * value rides along as the box's custom value, so the matching callback can restore it when the
 * user declines. Field-picker and condition-setup dialogs report back through closedCallBack,
 * keyed by the action id given when each was opened.
 */
package kd.scmc.invp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.business.FieldSelectorHelper;
import kd.scmc.invp.common.helper.FilterConditionHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as its own BeforeF7SelectListener: registerListener attaches it to ten basedata fields,
 * and beforeF7Select dispatches on the property name to one narrowing method per field.
 */
public class InvpSchemeEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Reads the basedata value of fieldName on row index and treats its string "id" as an entity
     * number to load metadata. It throws KDBizException naming the field's display name when the
     * cell is empty, or naming fieldName when no metadata exists. clickSrcCol relies on it to
     * build the field tree, so a picker never opens for an empty entity cell.
     */
    public static MainEntityType getMainEntityType(IDataModel model, int index, String fieldName) {
        Object entity = model.getValue(fieldName, index);
        if (entity == null) {
            IDataEntityProperty pro = model.getDataEntityType().findProperty(fieldName);
            String proName = pro.getDisplayName().getLocaleValue();
            throw new KDBizException(ResManager.loadKDString("先选择{0}。", "InvpSchemeEditPlugin_5", "scmc-invp-form", proName));
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(((DynamicObject) entity).getString("id"));
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("元数据{0}实体不存在。", "InvpSchemeEditPlugin_6", "scmc-invp-form", fieldName));
        }
        return type;
    }

    /**
     * Each key must name a BasedataEdit control on the form; the keys registered here are the only
     * ones that reach beforeF7Select.
     */
    private void addBaseDataF7Listener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Columns are rebuilt for the current dimension before the stored condition is restored,
        // so the restored condition is applied to a grid that already has this dimension's
        // columns.
        this.initFilterGrid();
        this.setFilterValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setEntryEnable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only form operations are inspected; any other source lets the operation through
        // untouched.
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            switch (operateKey) {
                case "save":
                case "submit":
                    // Serializes the grid's live condition into the model before save or submit
                    // runs, so the persisted record carries it; setFilterValue is the reverse
                    // path.
                    this.storeInvLevelFilter();
                    break;
                // Moving row 1 up would swap it with row 0. If row 0's supply source is
                // im_inv_realbalance, the move is cancelled with a tip, so that source stays
                // first, as changeDemandModel placed it.
                case "moveentryup": {
                    int selectRow = this.getSelectRow("supparamentry");
                    if (selectRow == 1) {
                        DynamicObject supEntity = (DynamicObject) this.getModel().getValue("supplydatasrc", 0);
                        if ("im_inv_realbalance".equals(supEntity.get("id"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("上移失败，即时库存余额表的供应优先级最高。", "InvpSchemeEditPlugin_13", "scmc-invp-form"));
                            args.setCancel(true);
                        }
                    }
                }
                break;
                // Mirror of the case above: moving row 0 down would push the im_inv_realbalance
                // row out of first place, so the move is cancelled.
                case "moveentrydown": {
                    int selectRow = this.getSelectRow("supparamentry");
                    if (selectRow == 0) {
                        DynamicObject supEntity = (DynamicObject) this.getModel().getValue("supplydatasrc", 0);
                        if ("im_inv_realbalance".equals(supEntity.get("id"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("下移失败，即时库存余额表的供应优先级最高。", "InvpSchemeEditPlugin_14", "scmc-invp-form"));
                            args.setCancel(true);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the first selected index, or -1 when nothing is selected. With -1, neither the row-0
     * nor the row-1 check in beforeDoOperation fires.
     */
    private int getSelectRow(String entryKey) {
        EntryGrid supplyGrid = this.getControl(entryKey);
        int[] selectRows = supplyGrid.getSelectRows();
        int selectRow = -1;
        if (selectRows != null && selectRows.length > 0) {
            selectRow = selectRows[0];
        }
        return selectRow;
    }

    /**
     * The JSON string written here is the only copy of the grid's condition in the model;
     * setFilterValue parses it back with the same serializer.
     */
    private void storeInvLevelFilter() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        String filterJson = SerializationUtils.toJsonString(filterCondition);
        this.getModel().setValue("invlevelfilter_tag", filterJson);
    }

    /**
     * Points the grid at invp_invlevel and, when a dimension is set, keeps only the columns whose
     * top-level field is one of the dimension's association objects. With no dimension, the grid
     * keeps whatever columns it already had. The view is refreshed in both cases.
     */
    private void initFilterGrid() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber("invp_invlevel");
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        if (dimension != null) {
            DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");
            // Each dimension entry contributes its association object's number; the set drops
            // duplicates.
            Set<String> fields = entries.stream().map(entry -> entry.getDynamicObject("associationobject").getString("number")).collect(Collectors.toSet());
            //组织维度不作为过滤字段
            fields.remove("bos_org");
            // Candidate columns come from the platform's filter column list for invp_invlevel,
            // which is then narrowed to the dimension's fields.
            MainEntityType billEntity = MetadataServiceHelper.getDataEntityType("invp_invlevel");
            List<Map<String, Object>> filterColumns = EntityTypeUtil.getInstance().getFilterColumns(billEntity);
            filterColumns = filterColumns.stream().filter(columnInfo -> {
                String fieldName = (String) columnInfo.get("fieldName");
                // Nested paths are cut at the first dot. For example, "bd_material.number" is
                // compared as "bd_material", so every column under a dimension field survives.
                if (fieldName.indexOf(".") > -1) {
                    fieldName = fieldName.substring(0, fieldName.indexOf("."));
                }
                return fields.contains(fieldName);
            }).collect(Collectors.toList());
            filterGrid.setFilterColumns(filterColumns);
        }
        this.getView().updateView("filtergridap");
    }

    /**
     * An empty or null tag leaves the grid as it is, so a new record starts with a blank
     * condition.
     */
    private void setFilterValue() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        String invLevelFilter = (String) this.getModel().getValue("invlevelfilter_tag");
        if (!StringUtils.isEmpty(invLevelFilter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(invLevelFilter, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * A new scheme gets one demand-priority row preset to invp_demand_model and the demanddate
     * column with its localized name. It then gets mappings chosen from the dimension and an
     * algorithm plan when exactly one fits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 创建需求优先分录
        EntryGrid dataSrcEntity = getView().getControl("demprientry");
        // Tops the entry up to one row only if it has fewer, so row 0 always exists for the
        // setValue calls below.
        batchCreateEntryRows(dataSrcEntity, "demprientry", 1);
        this.getModel().setValue("demandentity", "invp_demand_model", 0);
        this.getModel().setValue("demcolsign", "demanddate", 0);
        this.getModel().setValue("demcolname", ResManager.loadKDString("需求日期", "InvpSchemeEditPlugin_8", "scmc-invp-form"), 0);
        //按库存水位维度设置匹配映射
        this.setMatchDimension();
        //获取唯一的算法方案
        this.setAlgoScheme();
    }

    /**
     * Queries invp_algoconfig for records with status C and enable 1. When createorg is set and a
     * basedata filter exists for it, that filter is added too. algorithmplan is filled only when
     * exactly one record matches; zero or several matches leave the field as it was.
     */
    private void setAlgoScheme() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("status", QCP.equals, "C"));
        filters.add(new QFilter("enable", QCP.equals, "1"));
        DynamicObject planOrg = (DynamicObject) this.getModel().getValue("createorg");
        if (planOrg != null) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_algoconfig", planOrg.getLong("id"));
            if (baseDataFilter != null) {
                filters.add(baseDataFilter);
            }
        }
        DynamicObjectCollection algoConfigs = QueryServiceHelper.query("invp_algoconfig", "id", filters.toArray(new QFilter[0]));
        if (algoConfigs.size() == 1) {
            this.getModel().setValue("algorithmplan", algoConfigs.get(0).get("id"));
        }
    }

    /**
     * Replaces the default detail view of the rule F7 named by botpKey with the botp_convertrule
     * form. The form opens in view status in a new main tab, carrying the rule's source and target
     * entity numbers and its id. If the control is not on the view, nothing is attached.
     */
    public static void showConvertRuleEdit(IFormView view, String botpKey) {
        BasedataEdit botpIdEdit = view.getControl(botpKey);
        if (botpIdEdit == null) {
            return;
        }

        botpIdEdit.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
            @Override
            public void accept(BeforeF7ViewDetailEvent t) {
                // Cancels the platform's own detail page so that only the form built below opens.
                t.setCancel(true);
                Object pkId = t.getPkId();
                // The rule record is read from the cache of botp_crlist by the clicked primary
                // key; its source and target entity numbers feed the custom parameters.
                DynamicObject botpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "botp_crlist");
                String srcEntity = botpObj.getString("sourceentitynumber.number");
                String tgtEntity = botpObj.getString("targetentitynumber.number");

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_convertrule");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("SourceBill", srcEntity);
                showParameter.setCustomParam("TargetBill", tgtEntity);
                showParameter.setCustomParam("ruleId", pkId);
                showParameter.getCustomParams().put("checkRightAppId", "bpm");
                // The page id joins rule id, source and target numbers with underscores, for
                // example rule 5 from A to B gives "5_A_B".
                showParameter.setPageId("" + pkId + "_" + srcEntity + "_" + tgtEntity);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setAppId("invp");
                // The opened form also runs InvpConvertRuleLockEditPlugin alongside its own
                // plugins.
                showParameter.addCustPlugin("kd.scmc.invp.formplugin.InvpConvertRuleLockEditPlugin");
                view.showForm(showParameter);
            }

        });
    }

    /**
     * Wires every listener this plugin depends on: F7 narrowing for ten fields, clicks on three
     * text fields that open dialogs, F7 narrowing inside the filter grid, and the custom rule
     * detail view for autoputbotp.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addBaseDataF7Listener("algorithmplan", "entrydemandorg", "entrysupplypolicy",
                "demandmodel", "supplymodel", "suptodemmapping", "demtolevelmapping", "autoputbotp", "planner", "plangroup");
        this.addClickListeners("demcolname", "unioncolname", "filtercondition");
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this::beforeFilterGridF7Select);
        showConvertRuleEdit(this.getView(), "autoputbotp");
    }

    /**
     * Narrows F7 lists opened from inside the filter grid. The field name is cut at its first dot
     * and then matched. Warehouses and materials are limited to enable 1 and status C, and, when
     * bosorg holds organizations, to basedata visible to those organizations. Material group
     * standards are limited to enable 1.
     */
    public void beforeFilterGridF7Select(BeforeFilterF7SelectEvent evt) {
        String fieldName = evt.getFieldName();
        QFilter statusFilter = new QFilter("enable", QCP.equals, "1").and("status", "=", "C");
        // orgIds stays null when bosorg is empty; it is read only inside the non-empty guards
        // below.
        MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("bosorg");
        List<Long> orgIds = null;
        if (orgs != null && !orgs.isEmpty()) {
            orgIds = orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        }
        if (fieldName.contains(".")) {
            fieldName = fieldName.substring(0, fieldName.indexOf("."));
        }
        switch (fieldName) {
            case "bd_materialgroup": {
                FilterGrid filterGrid = this.getControl("filtergridap");
                break;
            }
            case "bd_warehouse": {
                evt.getCustomQFilters().add(statusFilter);

                if (orgs != null && !orgs.isEmpty() && orgs != null && !orgs.isEmpty()) {
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgIds, true);
                    evt.getCustomQFilters().add(orgFilter);
                }
                break;
            }
            case "bd_material": {
                evt.getCustomQFilters().add(statusFilter);

                if (orgs != null && !orgs.isEmpty() && orgs != null && !orgs.isEmpty()) {
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgIds, true);
                    evt.getCustomQFilters().add(orgFilter);
                }
                break;
            }
            case "bd_materialgroupstandard": {
                QFilter stateFilter = new QFilter("enable", QCP.equals, "1");
                evt.getCustomQFilters().add(stateFilter);
                break;
            }
        }
    }

    /**
     * Three text fields act as buttons. Two open a field picker over an entity, and the third
     * opens the condition-setup dialog.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "demcolname": {
                // The arguments name the entry, the display column, the hidden sign column and the
                // column that holds the source entity, in that order.
                this.clickSrcCol("demprientry", "demcolname", "demcolsign", "demandentity");
                break;
            }
            case "unioncolname": {
                this.clickSrcCol("outputresentry", "unioncolname", "uniocolsign", "unionsrcentity");
                break;
            }
            case "filtercondition": {
                this.openConditionSet();
                break;
            }
        }
    }

    /**
     * Opens the modal condition-setup form for the current outputparamentry row. Both demandmodel
     * and its outputtype are required; otherwise a tip is shown and nothing opens. The row index
     * is passed in and returned by the dialog, so the result lands on the row that was current
     * when the dialog opened.
     */
    private void openConditionSet() {
        int row = this.getModel().getEntryCurrentRowIndex("outputparamentry");

        DynamicObject demModel = (DynamicObject) this.getModel().getValue("demandmodel");
        if (demModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写需求模型。", "InvpSchemeEditPlugin_7", "scmc-invp-form"));
            return;
        }
        DynamicObject outputType = demModel.getDynamicObject("outputtype");
        if (outputType == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的需求模型,输出结果类型不能为空，请检查录入的需求模型数据。", "InvpSchemeEditPlugin_9", "scmc-invp-form"), demModel.getString("number")));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("invp_conditionsetup");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The action id equals the form id, which is how closedCallBack routes the returned data
        // to callConditionSetup.
        fsp.setCloseCallBack(new CloseCallBack(this, "invp_conditionsetup"));
        Map<String, Object> params = new HashMap<>(16);
        // The row's existing filter JSON is handed to the dialog so it can open on the current
        // condition.
        Object filterDs = this.getModel().getValue("filtervalue", row);
        String number = outputType.getString("number");
        params.put("number", number);
        params.put("filter", filterDs);
        params.put("row", row);
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }

    /**
     * Builds the property tree of the entity chosen on the current row and opens a field selector
     * on it. The callback carries colName as its action id. Any field already used as a sign on
     * any row, the current one included, is pruned from the tree, so a field cannot be picked
     * twice within one entry.
     */
    private void clickSrcCol(String entryKey, String colName, String colSign, String entityKey) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(entryKey);
        MainEntityType srcEntityType = getMainEntityType(model, index, entityKey);
        PropTreeBuildOption ops = new PropTreeBuildOption();
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        Set<String> usedSigns = new HashSet<>(16);
        for (DynamicObject entry : entryEntity) {
            String key = entry.getString(colSign);
            // Blank signs are skipped so an empty key is never passed to the pruning helper.
            if (key == null || key.isEmpty()) {
                continue;
            }
            usedSigns.add(entry.getString(colSign));
        }
        FieldSelectorHelper.removeTreeNode(srcBillNode, usedSigns);
        FormShowParameter showParameter = FieldSelectorHelper.showSelectFieldForm(srcBillNode);
        showParameter.setCloseCallBack(new CloseCallBack(this, colName));
        this.getView().showForm(showParameter);
    }

    /**
     * Closing a dialog without a result gives null return data, which is ignored so that no field
     * is overwritten.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        switch (actionId) {
            case "demcolname": {
                this.callBackDemCol("demprientry", "demcolname", "demcolsign", "demandentity", (String) returnData);
                break;
            }
            case "unioncolname": {
                this.callBackDemCol("outputresentry", "unioncolname", "uniocolsign", "unionsrcentity", (String) returnData);
                break;
            }
            case "invp_conditionsetup": {
                this.callConditionSetup(returnData);
                break;
            }
        }
    }

    /**
     * Expects a map holding the filter JSON, the output type number and the target row. The JSON
     * is turned into readable text through FilterConditionHelper, and both forms are written to
     * the same row.
     */
    private void callConditionSetup(Object returnData) {
        Map<String, Object> data = (Map<String, Object>) returnData;
        if (data != null) {
            String filter = (String) data.get("filter");
            String number = (String) data.get("number");
            // Unboxing with (int) throws NullPointerException if the map has no row entry.
            int row = (int) data.get("row");
            String filterDesc = FilterConditionHelper.translateJsonString(filter, number);
            this.getModel().setValue("filtervalue", filter, row);
            // Setting filtercondition raises propertyChanged, and changedEntryColName there clears
            // filtervalue only when this text is blank.
            this.getModel().setValue("filtercondition", filterDesc, row);
        }
    }

    /**
     * Writes the picked field into the current row of the entry. A blank return is ignored. A
     * return equal to the entity number itself or to billhead is also ignored, so only field nodes
     * are stored.
     */
    private void callBackDemCol(String entryKey, String colName, String colSign, String entityKey, String returnCol) {
        if (StringUtils.isBlank(returnCol)) {
            return;
        }
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex(entryKey);
        // The entity cell was required to be non-empty by getMainEntityType when the picker
        // opened.
        DynamicObject entity = (DynamicObject) model.getValue(entityKey, row);
        String source = entity.getString("id");
        if (returnCol.equals(source) || returnCol.equals("billhead")) {
            return;
        }
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(source);
        // The full column path goes into the sign column first, then the display name. Setting the
        // name triggers changedEntryColName, which leaves a sign alone when the name is not blank.
        model.setValue(colSign, FieldSelectorHelper.getFullCol(sourceType, returnCol), row);
        model.setValue(colName, FieldSelectorHelper.getColName(sourceType, returnCol), row);
    }


    /**
     * Every row newly added to demprientry is preset to invp_demand_model, and every row added to
     * outputresentry to invp_plan_advice. Other entries are ignored.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        switch (name) {
            case "demprientry":
                this.addDemandModelRefRow(e, "demandentity", "invp_demand_model");
                break;
            case "outputresentry":
                this.addDemandModelRefRow(e, "unionsrcentity", "invp_plan_advice");
                break;
        }
    }

    private void addDemandModelRefRow(AfterAddRowEventArgs e, String entity, String entityType) {
        RowDataEntity[] rows = e.getRowDataEntities();
        for (RowDataEntity row : rows) {
            this.getModel().setValue(entity, entityType, row.getRowIndex());
        }
    }

    private void setEntryEnable() {
    }

    /**
     * Only the first ChangeData of the set is read; its new value, old value and row index drive
     * the handlers below.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        int rowIndex = changeSet[0].getRowIndex();
        switch (propName) {
            case "entrydemandorg":
                this.changeDemandOrg(rowIndex);
                break;
            case "supplymodel":
                // The supply and demand models share one rebuild routine; the property name passed
                // last tells it which extra entries to touch.
                changeDemandModel(newValue, "supparamentry", "supplydatasrc", propName);
                break;
            case "demandmodel":
                changeDemandModel(newValue, "demandparamentry", "demandsrc", propName);
                break;
            case "demcolname":
                this.changedEntryColName(rowIndex, "demcolname", "demcolsign");
                break;
            case "unioncolname":
                this.changedEntryColName(rowIndex, "unioncolname", "uniocolsign");
                break;
            case "filtercondition":
                this.changedEntryColName(rowIndex, "filtercondition", "filtervalue");
                break;
            case "targetputbill":
                this.changeTarPutBill(rowIndex);
                break;
            case "dimension":
                this.changedDimension(oldValue);
                break;
            case "bosorg":
                this.changedBosOrg(oldValue);
                break;
            case "planner":
                this.changedPlanner(oldValue);
                break;
            case "plangroup":
                this.changedPlanGroup(oldValue);
                break;
        }
    }

    /**
     * If bosorg was empty before, the org entry is rebuilt at once without asking. Otherwise the
     * previous org ids are serialized into the confirm's custom value so bosOrgCallBack can put
     * them back when the user declines.
     */
    private void changedBosOrg(Object oldValue) {
        if (oldValue == null || ((MulBasedataDynamicObjectCollection) oldValue).isEmpty()) {
            this.setDemandParamEntryByBosOrg();
            return;
        }
        List<String> orgIdList = ((MulBasedataDynamicObjectCollection) oldValue).stream().
                map(org -> org.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        String message = ResManager.loadKDString("修改业务组织，将清空组织信息分录，是否确认修改？", "InvpSchemeEditPlugin_12", "scmc-invp");
        this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("bosorg"), null, SerializationUtils.toJsonString(orgIdList));
    }

    /**
     * Planner and plan group are kept mutually exclusive. A confirm appears only when a plan group
     * is already filled; if it is empty, the new planner stands without a prompt.
     */
    private void changedPlanner(Object oldValue) {
        Object planGroup = this.getModel().getValue("plangroup");
        if (planGroup == null || ((MulBasedataDynamicObjectCollection) planGroup).isEmpty()) {
            return;
        }
        List<String> oldPlannerIds = ((MulBasedataDynamicObjectCollection) oldValue).stream().
                map(planner -> planner.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        String message = ResManager.loadKDString("确定要依据计划员确认计划范围吗？此操作将清空计划组的信息。", "InvpSchemeEditPlugin_15", "scmc-invp");
        this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("planner"), null, SerializationUtils.toJsonString(oldPlannerIds));
    }

    /**
     * Same rule as changedPlanner, seen from the plan-group side: a confirm appears only when
     * planners are already chosen.
     */
    private void changedPlanGroup(Object oldValue) {
        Object planner = this.getModel().getValue("planner");
        if (planner == null || ((MulBasedataDynamicObjectCollection) planner).isEmpty()) {
            return;
        }
        List<String> oldGroupIds = ((MulBasedataDynamicObjectCollection) oldValue).stream().
                map(group -> group.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        String message = ResManager.loadKDString("确定要依据计划组确认计划范围吗？此操作将清空计划员的信息。", "InvpSchemeEditPlugin_16", "scmc-invp");
        this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("plangroup"), null, SerializationUtils.toJsonString(oldGroupIds));
    }

    /**
     * Deletes every orgparamentry row and creates one row per organization in bosorg, with that
     * organization as entrydemandorg. It then clears planner and plangroup, whose F7 lists depend
     * on these organizations.
     */
    private void setDemandParamEntryByBosOrg() {
        MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("bosorg");
        this.getModel().deleteEntryData("orgparamentry");
        for (DynamicObject org : orgs) {
            DynamicObject demandOrg = org.getDynamicObject("fbasedataid");
            int index = this.getModel().createNewEntryRow("orgparamentry");
            // Each setValue here raises propertyChanged for entrydemandorg, which clears
            // entrysupplypolicy on that new row.
            this.getModel().setValue("entrydemandorg", demandOrg, index);
        }
        this.getModel().setValue("planner", null);
        this.getModel().setValue("plangroup", null);
    }

    /**
     * With a previous dimension, the user must confirm. The old primary key travels as the custom
     * value so dimensionCallBack can restore it. Without one, the reset runs at once: grid columns
     * rebuilt, condition blanked, stored JSON cleared and mappings picked again for the new
     * dimension.
     */
    private void changedDimension(Object oldValue) {
        if (oldValue != null) {
            String message = ResManager.loadKDString("库存水位维度切换，将清空计划范围过滤条件，是否确认切换？", "InvpSchemeEditPlugin_11", "scmc-invp");
            this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("dimension"), null, ((DynamicObject) oldValue).getPkValue().toString());
        } else {
            this.initFilterGrid();
            FilterGrid filterGrid = this.getControl("filtergridap");
            filterGrid.SetValue(new FilterCondition());
            this.getModel().setValue("invlevelfilter_tag", null);
            setMatchDimension();
        }
    }

    /**
     * The callback ids match the ConfirmCallBackListener ids set in the change handlers;
     * customValue carries whatever old value each handler serialized.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "dimension":
                dimensionCallBack(result, customValue);
                break;
            case "bosorg":
                bosOrgCallBack(result, customValue);
                break;
            case "planner":
                plannerCallBack(result);
                break;
            case "plangroup":
                planGroupCallBack(result);
                break;
        }
    }

    /**
     * Yes rebuilds the org entry from the new organizations. Any other answer parses the saved ids
     * back to longs and restores bosorg. The restore runs between beginInit and endInit, so the
     * change handler that raised this confirm is not triggered again, and updateView then pushes
     * the old value to the client.
     */
    private void bosOrgCallBack(MessageBoxResult result, String customValue) {
        if (MessageBoxResult.Yes == result) {
            this.setDemandParamEntryByBosOrg();
        } else {
            List<String> oldIds = (List<String>) SerializationUtils.fromJsonString(customValue, List.class);
            // For example, the stored JSON ["100","200"] becomes the array {100L, 200L}, the form
            // setValue takes for a multi-basedata field.
            Object[] idArr = oldIds.stream().map(idStr -> Long.parseLong(idStr)).collect(Collectors.toList()).toArray();
            this.getModel().beginInit();
            this.getModel().setValue("bosorg", idArr);
            this.getModel().endInit();
            this.getView().updateView("bosorg");
        }
    }

    /**
     * Yes keeps the new planners and clears the plan group; otherwise the planner field itself is
     * cleared, so the two fields never both stay filled after the prompt.
     */
    private void plannerCallBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes == result) {
            this.setFieldValue("plangroup", null);
        } else {
            this.setFieldValue("planner", null);
        }
    }


    /**
     * Yes keeps the new plan groups and clears planners; otherwise the plan group field is
     * cleared.
     */
    private void planGroupCallBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes == result) {
            this.setFieldValue("planner", null);
        } else {
            this.setFieldValue("plangroup", null);
        }
    }

    /**
     * Sets a head field quietly inside beginInit and endInit and then refreshes that field on the
     * client, so no change handler runs for the write.
     */
    private void setFieldValue(String field, Object value) {
        this.getModel().beginInit();
        this.getModel().setValue(field, value);
        this.getModel().endInit();
        this.getView().updateView(field);
    }

    /**
     * Yes runs the same reset as changedDimension's no-previous-value path. Any other answer
     * parses oldId, the old dimension's primary key as a string, and restores it by id without
     * raising propertyChanged.
     */
    private void dimensionCallBack(MessageBoxResult result, String oldId) {
        if (MessageBoxResult.Yes == result) {
            this.initFilterGrid();
            FilterGrid filterGrid = this.getControl("filtergridap");
            filterGrid.SetValue(new FilterCondition());
            this.getModel().setValue("invlevelfilter_tag", null);
            setMatchDimension();
        } else {
            this.getModel().beginInit();
            this.getModel().setItemValueByID("dimension", Long.parseLong(oldId));
            this.getModel().endInit();
            this.getView().updateView("dimension");
        }
    }

    /**
     * For each of demtolevelmapping and suptodemmapping, stores the first mapping id whose fields
     * match the dimension, or clears the field when none match or no dimension is set.
     */
    private void setMatchDimension() {
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        if (dimension != null) {
            List<Long> dem2LevelMapIds = getDem2LevelMapIds(dimension);
            if (dem2LevelMapIds != null && !dem2LevelMapIds.isEmpty()) {
                this.getModel().setItemValueByID("demtolevelmapping", dem2LevelMapIds.get(0));
            } else {
                this.getModel().setValue("demtolevelmapping", null);
            }
            List<Long> supToDemMapIds = getSupToDemMapIds(dimension);
            if (supToDemMapIds != null && !supToDemMapIds.isEmpty()) {
                this.getModel().setItemValueByID("suptodemmapping", supToDemMapIds.get(0));
            } else {
                this.getModel().setValue("suptodemmapping", null);
            }
        } else {
            this.getModel().setValue("demtolevelmapping", null);
            this.getModel().setValue("suptodemmapping", null);
        }
    }

    /**
     * The conversion rule list is filtered by the target bill in beforeAutoPutBotpSelect, so a new
     * target bill clears the rule on the same row.
     */
    private void changeTarPutBill(int rowIndex) {
        this.getModel().setValue("autoputbotp", null, rowIndex);
    }

    /**
     * Blanking a display column also clears its paired hidden value on that row; a non-blank text
     * leaves the pair untouched.
     */
    private void changedEntryColName(int rowIndex, String colName, String colSign) {
        String val = (String) this.getModel().getValue(colName, rowIndex);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(val)) {
            this.getModel().setValue(colSign, null, rowIndex);
        }
    }

    /**
     * Rebuilds the parameter entry of a model from its entryentityds source list. The entry is
     * emptied first, and for the supply model supadjustentry is emptied too. A demand model also
     * copies its outputresult into planadvicemap, or clears it when the model is removed. An empty
     * source list leaves the entries empty.
     */
    private void changeDemandModel(Object newValue, String targetEntryKey, String propKey, String propName) {
        EntryGrid dataSrcEntity = getView().getControl(targetEntryKey);
        dataSrcEntity.getModel().deleteEntryData(targetEntryKey);
        if ("supplymodel".equals(propName)) {
            dataSrcEntity.getModel().deleteEntryData("supadjustentry");
        }
        if (newValue == null) {
            if ("demandmodel".equals(propName)) {
                this.getModel().setValue("planadvicemap", null);
            }
            return;
        }
        DynamicObject demandModel = (DynamicObject) newValue;
        if ("demandmodel".equals(propName)) {
            Object outputRes = demandModel.get("outputresult");
            this.getModel().setValue("planadvicemap", outputRes);
        }
        DynamicObjectCollection dataSrcCfg = demandModel.getDynamicObjectCollection("entryentityds");
        if (dataSrcCfg.isEmpty()) {
            return;
        }
        if ("supplymodel".equals(propName)) {
            // Supply sources are reordered in place so a source whose srcbillds is
            // im_inv_realbalance moves ahead. For example, [A, realbalance] becomes [realbalance,
            // A]; beforeDoOperation then keeps it in row 0.
            dataSrcCfg.sort((o1, o2) -> {
                if (o1.getDynamicObject("srcbillds").getString("id").equals("im_inv_realbalance")) {
                    return -1;
                } else {
                    return 1;
                }
            });
        }
        // The entry was just emptied, so exactly one row per source is created and then filled in
        // source order.
        batchCreateEntryRows(dataSrcEntity, targetEntryKey, dataSrcCfg.getRowCount());
        setEntryValue(dataSrcEntity, dataSrcCfg, propKey);
        if ("supplymodel".equals(propName)) {
            // Each supply source also gets a row in supadjustentry with its source bill in
            // entitytype.
            batchCreateEntryRows(dataSrcEntity, "supadjustentry", dataSrcCfg.getRowCount());
            setEntryValue(dataSrcEntity, dataSrcCfg, "entitytype");
        }
    }

    /**
     * Only adds rows, never removes them. For example, 1 existing row and a target of 3 creates 2
     * rows, while 4 existing rows and a target of 3 changes nothing.
     */
    private void batchCreateEntryRows(EntryGrid dataSrcEntity, String targetEntryKey, int rowCount) {
        int dataSrcEntityCount = this.getModel().getEntryRowCount(targetEntryKey);
        if (dataSrcEntityCount < rowCount) {
            dataSrcEntity.getModel().batchCreateNewEntryRow(targetEntryKey, rowCount - dataSrcEntityCount);
        }
    }

    /**
     * Writes each source's srcbillds into propKey on rows 0, 1, 2 and so on. The rows must already
     * exist, which batchCreateEntryRows ensures.
     */
    private void setEntryValue(EntryGrid dataSrcEntity, DynamicObjectCollection dataSrcCfg, String propKey) {
        int row = 0;
        for (DynamicObject dynamicObject : dataSrcCfg) {
            DynamicObject srcBill = dynamicObject.getDynamicObject("srcbillds");
            dataSrcEntity.getModel().setValue(propKey, srcBill, row++);
        }
    }

    /**
     * Supply policies are listed per demand organization in beforeSupplyPolicySelect, so changing
     * the organization clears the policy chosen on that row.
     */
    private void changeDemandOrg(int rowIndex) {
        this.getModel().setValue("entrysupplypolicy", null, rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "algorithmplan":
                this.beforeAlgorithmPlanSelect(e);
                break;
            case "entrydemandorg":
                this.beforeDemandOrgSelect(e);
                break;
            case "entrysupplypolicy":
                this.beforeSupplyPolicySelect(e);
                break;
            case "demandmodel":
                this.beforeDemSupModelSelect(e, "invp_demand_model");
                break;
            case "supplymodel":
                this.beforeDemSupModelSelect(e, "invp_supply_model");
                break;
            case "suptodemmapping":
                this.beforeSup2DemMapSelect(e);
                break;
            case "demtolevelmapping":
                this.beforeDem2LevelMapSelect(e);
                break;
            case "autoputbotp":
                this.beforeAutoPutBotpSelect(e);
                break;
            case "planner":
                this.beforePlannerSelect(e);
                break;
            case "plangroup":
                this.beforePlanGroupSelect(e);
                break;
        }
    }

    /**
     * Restricts the list to mappings between invp_invlevel and invp_demand_model in either
     * direction, then requires a dimension. Only mappings whose fields equal the dimension's are
     * kept. With no match, the condition 1 != 1 is added, which no record satisfies, so the list
     * comes up empty.
     */
    private void beforeDem2LevelMapSelect(BeforeF7SelectEvent e) {
        this.beforeMappingSelect(e, "invp_invlevel", "invp_demand_model");
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入库存水位维度。", "InvpFactorTplEditPlugin_0", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        List<Long> dem2LevelMapIds = getDem2LevelMapIds(dimension);
        if (dem2LevelMapIds != null && !dem2LevelMapIds.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.in, dem2LevelMapIds);
            e.addCustomQFilter(filter);
        } else {
            QFilter filter = new QFilter("1", "!=", "1", true);
            e.addCustomQFilter(filter);
        }
    }

    /**
     * Same pattern as the demand-to-level case, for mappings between supply and demand models,
     * using the key set produced by getDemandDimensions.
     */
    private void beforeSup2DemMapSelect(BeforeF7SelectEvent e) {
        this.beforeMappingSelect(e, "invp_supply_model", "invp_demand_model");
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入库存水位维度。", "InvpFactorTplEditPlugin_0", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        List<Long> supToDemMapIds = getSupToDemMapIds(dimension);
        if (supToDemMapIds != null && !supToDemMapIds.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.in, supToDemMapIds);
            e.addCustomQFilter(filter);
        } else {
            QFilter filter = new QFilter("1", "!=", "1", true);
            e.addCustomQFilter(filter);
        }
    }

    /**
     * Plan groups are limited to basedata visible to the business organizations; with no
     * organizations, the list is left unfiltered.
     */
    private void beforePlanGroupSelect(BeforeF7SelectEvent e) {
        MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("bosorg");
        if (orgs != null && !orgs.isEmpty()) {
            List<Long> orgIds = orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIds, true);
            e.getCustomQFilters().add(orgFilter);
        }
    }

    /**
     * With business organizations set, finds enabled operator groups of type JHZ visible to them,
     * then limits planners to non-invalid entries of those groups. If no group qualifies, an
     * in-filter with null values on operatorgrpid is added instead. With no organizations, nothing
     * is added.
     */
    private void beforePlannerSelect(BeforeF7SelectEvent e) {
        MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("bosorg");
        if (orgs != null && !orgs.isEmpty()) {
            List<Long> orgIds = orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            QFilter groupTypeFilter = new QFilter("operatorgrouptype", QCP.equals, "JHZ");
            QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIds, true);
            QFilter enableFilter = new QFilter("enable", QCP.equals, true);
            Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id", new QFilter[]{groupTypeFilter, operatorGroupIdFilter, enableFilter});
            if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
                //查询计划组对应的计划员
                Set<Object> keySet = new HashSet<>(currentBizOrgBizOperatorGroup.keySet());
                QFilter qFilter = new QFilter("operatorgrpid", QCP.in, new ArrayList(keySet));
                QFilter validFilter = new QFilter("invalid", QCP.equals, false);
                e.addCustomQFilter(qFilter.and(validFilter));
            } else if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()) {
                e.addCustomQFilter(new QFilter("operatorgrpid", QCP.in, null));
            }
        }
    }

    /**
     * Loads enabled mapping configs between demand and supply models and keeps those whose
     * demand-side keys equal the dimension's keys. The demand side is the target keys when the
     * target is the demand model, else the source keys. For example, bos_org, bd_material and
     * bd_warehouse become {org, materiel, demandwarehouse}; a mapping keyed {org, materiel} fails,
     * while one keyed on all three passes.
     */
    private List<Long> getSupToDemMapIds(DynamicObject dimension) {
        Set<String> dimensions = getDemandDimensions(dimension);
        QFilter filter = new QFilter("tgtentity", QCP.in, new String[]{"invp_demand_model", "invp_supply_model"})
                .and("srcentity", QCP.in, new String[]{"invp_demand_model", "invp_supply_model"})
                .and("enable", QCP.equals, "1");
        Map<Object, DynamicObject> mappings = BusinessDataServiceHelper.loadFromCache("invp_matchmapping_config", "id,tgtentity.id,srcentity.id,matchentry.tgtmatchfieldkey,matchentry.srcmatchfieldkey", filter.toArray());
        List<DynamicObject> mappingList = mappings.values().stream().filter(mapInfo -> {
            Set<String> cols = new HashSet<>();
            String tarEntity = mapInfo.getString("tgtentity.id");
            DynamicObjectCollection colMap = mapInfo.getDynamicObjectCollection("matchentry");
            for (DynamicObject col : colMap) {
                if ("invp_demand_model".equals(tarEntity)) {
                    cols.add(col.getString("tgtmatchfieldkey"));
                    continue;
                }
                cols.add(col.getString("srcmatchfieldkey"));
            }
            // Equal size, a removeAll that changed the set, and an empty remainder together mean
            // the two sets are equal. When both sets are empty, removeAll returns false, so the
            // mapping is rejected.
            return dimensions.size() == cols.size() && cols.removeAll(dimensions) && cols.isEmpty();
        }).collect(Collectors.toList());
        return mappingList.stream().map(mapInfo -> mapInfo.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Works like getSupToDemMapIds, but compares raw association object numbers with the
     * invp_invlevel side of each mapping. bd_materialgroupstandard entries are left out of the
     * dimension set before comparing.
     */
    private List<Long> getDem2LevelMapIds(DynamicObject dimension) {
        // 标准分类特殊处理
        Set<String> dimensions = new HashSet<>();
        DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            String entityNum = entry.getDynamicObject("associationobject").getString("number");
            if ("bd_materialgroupstandard".equals(entityNum)) {
                continue;
            }
            dimensions.add(entityNum);
        }
        QFilter filter = new QFilter("tgtentity", QCP.in, new String[]{"invp_demand_model", "invp_invlevel"})
                .and("srcentity", QCP.in, new String[]{"invp_demand_model", "invp_invlevel"}).and("enable", QCP.equals, "1");
        Map<Object, DynamicObject> matchConfigs = BusinessDataServiceHelper.loadFromCache("invp_matchmapping_config", "id,tgtentity.id,srcentity.id,matchentry.tgtmatchfieldkey,matchentry.srcmatchfieldkey", filter.toArray());
        List<DynamicObject> matchConfigList = matchConfigs.values().stream().filter(matchConfig -> {
            Set<String> cols = new HashSet<>();
            String tarEntity = matchConfig.getString("tgtentity.id");
            DynamicObjectCollection matchEntries = matchConfig.getDynamicObjectCollection("matchentry");
            for (DynamicObject matchEntry : matchEntries) {
                if ("invp_invlevel".equals(tarEntity)) {
                    cols.add(matchEntry.getString("tgtmatchfieldkey"));
                    continue;
                }
                cols.add(matchEntry.getString("srcmatchfieldkey"));
            }
            return dimensions.size() == cols.size() && cols.removeAll(dimensions) && cols.isEmpty();
        }).collect(Collectors.toList());
        return matchConfigList.stream().map(mapInfo -> mapInfo.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Translates dimension association objects into demand-model field keys. bd_material and
     * bd_materialgroup both map to materiel, so a dimension holding both yields a one-element set.
     * Numbers not listed, such as bd_materialgroupstandard, add nothing.
     */
    private static Set<String> getDemandDimensions(DynamicObject dimension) {
        Set<String> dimensions = new HashSet<>();
        DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            String entityNum = entry.getDynamicObject("associationobject").getString("number");
            switch (entityNum) {
                case "bos_org":
                    dimensions.add("org");
                    break;
                case "bd_materialgroup":
                case "bd_material":
                    dimensions.add("materiel");
                    break;
                case "bd_warehouse":
                    dimensions.add("demandwarehouse");
                    break;
            }
        }
        return dimensions;
    }

    /**
     * Rules are listed only once demandmodel, its outputtype and the row's targetputbill are all
     * filled; each missing one shows its own tip and cancels. The list is then set to enabled
     * rules whose source entity is the output type and whose target entity is the target bill.
     */
    private void beforeAutoPutBotpSelect(BeforeF7SelectEvent e) {
        DynamicObject demModel = (DynamicObject) this.getModel().getValue("demandmodel");
        if (demModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写需求模型。", "InvpSchemeEditPlugin_7", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        DynamicObject outputType = demModel.getDynamicObject("outputtype");
        if (outputType == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的需求模型,输出结果类型不能为空，请检查录入的需求模型数据。", "InvpSchemeEditPlugin_9", "scmc-invp-form"), demModel.getString("number")));
            e.setCancel(true);
            return;
        }
        Object targetBill = this.getModel().getValue("targetputbill", e.getRow());
        if (targetBill == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择投放生成目标单。", "InvpSchemeEditPlugin_10", "scmc-invp-form"), demModel.getString("number")));
            e.setCancel(true);
            return;
        }
        DynamicObject targetBillDy = (DynamicObject) targetBill;
        QFilter qFilter = new QFilter("sourceentitynumber", "=", outputType.getPkValue());
        qFilter.and("targetentitynumber", "=", targetBillDy.getPkValue());
        qFilter.and("enabled", "=", "1");
        ListShowParameter listShowParameter = ((ListShowParameter) e.getFormShowParameter());
        // setFilter sets the list's main filter rather than adding a custom filter.
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Matches mapping configs in either direction: target entityOne with source entityTwo, or
     * target entityTwo with source entityOne.
     */
    private void beforeMappingSelect(BeforeF7SelectEvent e, String entityOne, String entityTwo) {
        QFilter tgtOneFilter = new QFilter("tgtentity", QCP.equals, entityOne);
        QFilter srcTwoFilter = new QFilter("srcentity", QCP.equals, entityTwo);
        QFilter forward = tgtOneFilter.and(srcTwoFilter);
        QFilter tgtTwoFilter = new QFilter("tgtentity", QCP.equals, entityTwo);
        QFilter srcOneFilter = new QFilter("srcentity", QCP.equals, entityOne);
        QFilter reverse = tgtTwoFilter.and(srcOneFilter);
        e.addCustomQFilter(forward.or(reverse));
    }

    /**
     * Without a planning organization the list is cancelled with a tip. Otherwise model
     * registrations are limited to the given business entity plus the enable and basedata
     * conditions from getPlanOrgBaseDataFilter.
     */
    private void beforeDemSupModelSelect(BeforeF7SelectEvent e, String modelType) {
        Object planOrg = this.getModel().getValue("createorg");
        if (planOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入计划组织。", "InvpSchemeEditPlugin_0", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        QFilter filter = new QFilter("businessentity", QCP.equals, modelType);
        QFilter baseDataFilter = getPlanOrgBaseDataFilter(e, "invp_model_register");
        if (baseDataFilter != null) {
            filter.and(baseDataFilter);
        } else {
            filter.and("enable", QCP.equals, "1");
        }
        ListShowParameter showParameter = ((ListShowParameter) e.getFormShowParameter());
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * Requires a demand organization on the same row, then lists only enabled policies whose
     * demandorgunit is that organization. The tip shows the row 1-based, so index 0 reads as row
     * 1.
     */
    private void beforeSupplyPolicySelect(BeforeF7SelectEvent e) {
        int row = e.getRow();
        Object demOrg = this.getModel().getValue("entrydemandorg", row);
        if (demOrg == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织信息第%s行，请先填写需求组织。", "InvpSchemeEditPlugin_4", "scmc-invp-form"), row + 1));
            e.setCancel(true);
            return;
        }
        DynamicObject demandOrg = (DynamicObject) demOrg;
        QFilter qFilter = new QFilter("demandorgunit.id", QCP.equals, demandOrg.getPkValue());
        qFilter.and("enable", QCP.equals, "1");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Hides organizations already chosen on other rows of orgparamentry, so each organization
     * appears only once in the entry. The current row is skipped, so its own organization stays
     * selectable; if no other row has one, no filter is set.
     */
    private void beforeDemandOrgSelect(BeforeF7SelectEvent e) {
        DynamicObject entity = this.getModel().getDataEntity(true);
        if (entity == null || entity.getDynamicObjectCollection("orgparamentry") == null) {
            return;
        }
        DynamicObjectCollection orgEntries = entity.getDynamicObjectCollection("orgparamentry");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("orgparamentry");
        Set<Object> orgIds = new HashSet<>(orgEntries.size());
        for (int i = 0; i < orgEntries.size(); i++) {
            DynamicObject orgEntry = orgEntries.get(i);
            DynamicObject invOrg = orgEntry.getDynamicObject("entrydemandorg");
            if (invOrg != null && invOrg.getPkValue() != null && currentRowIndex != i) {
                orgIds.add(invOrg.getPkValue());
            }
        }
        if (!orgIds.isEmpty()) {
            ListShowParameter listShowParameter = ((ListShowParameter) e.getFormShowParameter());
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", orgIds));
        }
    }

    /**
     * Lists algorithm configs with status C plus the enable and basedata conditions. When
     * createorg is missing, the helper has already cancelled the event and shown a tip, so this
     * method simply returns.
     */
    private void beforeAlgorithmPlanSelect(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("status", QCP.equals, "C");
        QFilter filter = getPlanOrgBaseDataFilter(e, "invp_algoconfig");
        if (filter == null) {
            return;
        }
        qFilter.and(filter);
        ListShowParameter listShowParameter = ((ListShowParameter) e.getFormShowParameter());
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Returns an enable-1 filter, extended with the platform's basedata filter for formId under
     * createorg when one exists. A null return means no planning organization: the tip is already
     * shown and the event cancelled, so callers must stop.
     */
    private QFilter getPlanOrgBaseDataFilter(BeforeF7SelectEvent e, String formId) {
        Object planOrg = this.getModel().getValue("createorg");
        if (planOrg != null) {
            DynamicObject planOrgDy = (DynamicObject) planOrg;
            QFilter qFilter = new QFilter("enable", QCP.equals, "1");
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(formId, (Long) planOrgDy.getPkValue());
            if (baseDataFilter != null) {
                qFilter.and(baseDataFilter);
            }
            return qFilter;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请先录入计划组织。", "InvpSchemeEditPlugin_0", "scmc-invp-form"));
        e.setCancel(true);
        return null;
    }

    /**
     * autoupdateinvlevel, calrule and genfactorscheme cannot post back until plantype is filled on
     * the same row.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String key = e.getKey();
        switch (key) {
            case "autoupdateinvlevel":
            case "calrule":
            case "genfactorscheme":
                this.checkPlanTypeMustInput(e);
                break;
        }
    }

    /**
     * Both null and an empty string count as missing; the post-back is then cancelled so the
     * edited value does not reach the server.
     */
    private void checkPlanTypeMustInput(BeforeFieldPostBackEvent e) {
        int rowIndex = e.getRowIndex();
        Object value = this.getModel().getValue("plantype", rowIndex);
        if (value == null || "".equals(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入”计划类型“。", "InvpSchemeEditPlugin_2", "scmc-invp-form"));
            e.setCancel(true);
        }
    }
}
