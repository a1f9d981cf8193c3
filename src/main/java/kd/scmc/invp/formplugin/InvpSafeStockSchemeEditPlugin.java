/*
 * Drives the edit form of a safe-stock scheme by wiring click, F7 and filter-grid listeners,
 * reacting to field changes and handling popup results. Clicking the service level opens a
 * service-level list, and the chosen row fills both the level, cut to two decimals, and its
 * coefficient. Clicking the inventory-level column opens a field picker. The picker is built from
 * the numeric properties of invp_invlevel and pruned to the fields configured for the current main
 * plan type; the chosen key fills the column name and its full-path sign. Inventory-level and
 * consumption-model lookups are filtered by the plan organization in createorg, and
 * manualcalculate stays disabled on new or copied data until a save operation runs.
 */
package kd.scmc.invp.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.business.FieldSelectorHelper;

/**
 * @Description 安全库存
 */

public class InvpSafeStockSchemeEditPlugin extends InvpFactorTplEditPlugin implements BeforeF7SelectListener{


    /**
     * Throws a business exception with a localized message when no metadata exists for the entity
     * number, so callers can use the result without a null check.
     */
    public static MainEntityType getMainEntityType(String entityType) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityType);
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("元数据{0}实体不存在。", "InvpSchemeEditPlugin_6", "scmc-invp-form",  new Object[]{entityType}));
        } else {
            return type;
        }
    }


    /**
     * Each key must name a BasedataEdit control; the plugin registers itself, so every lookup on
     * these fields is routed to beforeF7Select below.
     */
    private void addBaseDataF7Listener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("invlevelfield");
        addBaseDataF7Listener("demmapping","invlevel","consumptionmodel");
        addClickListeners("servicelevel","invlevelcol");
        // The selectrule filter grid also sends its F7 events to this plugin, so its lookups pass
        // through beforeF7Select and the parent handling.
        FilterGrid filterGrid = getView().getControl("selectrule");
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        switch (propName){
            case "servicelevel":
                changeServiceLevel(newValue);
                break;
            case "invlevelcol":
                changeColName("invlevelcol","invlevelcolsign");
                break;
            // The column picker offers only fields configured for the main plan type, so changing
            // the plan type clears the chosen column and its sign.
            case "mainplantype":
                getModel().setValue("invlevelcol",null);
                getModel().setValue("invlevelcolsign",null);
                break;
        }
    }

    /***
     * 服务水平系数联动
     */
    private void changeServiceLevel(Object newValue) {
        // Only a blank level clears the coefficient; a non-blank level is left alone because
        // closedCallBack sets the level and coefficient together.
        if (StringUtils.isBlank(newValue)){
            getModel().setValue("coefficient",null);
        }
    }

    /***
     * 维度字段变化：重置该字段对应的单据列名称
     */
    private void changeColName(String colName,String colSign) {
        // The column value is read as a string, and a blank value clears the matching sign so the
        // name and sign stay in step.
        String val = (String) getModel().getValue(colName);
        if (StringUtils.isBlank(val)){
            getModel().setValue(colSign,null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        // Dispatches on the keys registered as click targets in registerListener; invlevelfield
        // has no branch here, so its clicks reach only the parent handling.
        switch (source.getKey()){
            case "servicelevel":
                clickServiceLevel();
                break;
            case "invlevelcol":
                clickSrcCol("invlevelcol");
                break;
        }
    }

    /***
     * 引用列名称
     */
    private void clickSrcCol(String colName) {

        MainEntityType srcEntityType = getMainEntityType("invp_invlevel");
        PropTreeBuildOption ops = new PropTreeBuildOption();
        // Only decimal and integer properties enter the tree, so only numeric fields of
        // invp_invlevel can be picked.
        ops.addMatchedClassTypes(DecimalProp.class);
        ops.addMatchedClassTypes(IntegerProp.class);
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);
        removeTreeNode(srcBillNode,getSelectField());

        FormShowParameter showParameter = FieldSelectorHelper.showSelectFieldForm(srcBillNode);
        // The action id is the column key itself, which closedCallBack matches in order to write
        // the chosen field back.
        showParameter.setCloseCallBack(new CloseCallBack(this, colName));
        getView().showForm(showParameter);

    }

    /***
     * 只保留 维度字段中选择的字段
     */
    private void removeTreeNode(TreeNode node, Set<String> fieldKey){
        // Removes nodes in place through the iterator, which avoids a concurrent-modification
        // error while looping. A node survives when its id is in fieldKey or is billhead. Example:
        // with fieldKey {qty} and children billhead, qty and price, price is dropped, while
        // billhead and qty stay and are pruned recursively.
        List<TreeNode> children = node.getChildren();
        for(Iterator<TreeNode> iterator = children.iterator();iterator.hasNext();){
            TreeNode child = iterator.next();
            if (!fieldKey.contains(child.getId()) && !"billhead".equals(child.getId())){
                iterator.remove();
            }
            if (child.getChildren()!=null && !child.getChildren().isEmpty()){
                removeTreeNode(child,fieldKey);
            }
        }
    }

    /***
     * 当前维度下选择的字段
     */
    private Set<String> getSelectField(){
        Set<String> result = new HashSet<>(16);
        String planType = (String) getModel().getValue("mainplantype");
        // Reads enabled level-factor records among two fixed ids whose entry rows match the
        // current plan type and relate to invp_invlevel.
        QFilter filter = new QFilter("id","in", new Long[]{1763871355096684544L,1763898510471735296L})
                .and("enable","=","1")
                .and("entryentity.plantype","=",planType)
                .and("entryentity.relentity","=","invp_invlevel");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_levelfactor",
                "id,entryentity.relfieldkey as relfieldkey", filter.toArray(), null)) {
            // Each row is one entry row; blank field keys are skipped, and the set drops keys
            // repeated across both records. The try block closes the DataSet.
            for(Row row : dataSet){
                String fieldKey = row.getString("relfieldkey");
                if (StringUtils.isNotEmpty(fieldKey)){
                    result.add(fieldKey);
                }
            }
        }
        return result;
    }

    /***
     * 服务水平面板
     */
    private void clickServiceLevel(){
        // The result of this list is handled under the chose_sevicelevel action id in
        // closedCallBack.
        ListShowParameter form = ShowFormHelper.createShowListForm("invp_cus_servicelevel", false);
        form.setCloseCallBack(new CloseCallBack(this, "chose_sevicelevel"));
        this.getView().showForm(form);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object data = event.getReturnData();
        // A null return leaves the form unchanged for every action id.
        if(data == null){
            return;
        }
        switch (actionId){
            case "invlevelcol":
                callBackInvLevelCol("invlevelcol","invlevelcolsign",data.toString());
                break;
            case "chose_sevicelevel":
                ListSelectedRowCollection rows = (ListSelectedRowCollection)data;
                // Only the first selected row is used, and its service level is loaded from cache
                // by primary key.
                ListSelectedRow row = rows.get(0);
                Object pkValue = row.getPrimaryKeyValue();
                DynamicObject serviceLevel = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "invp_cus_servicelevel");
                BigDecimal level = serviceLevel.getBigDecimal("servicelevel");
                BigDecimal coefficient = serviceLevel.getBigDecimal("coefficient");
                // Keeps two digits after the point by truncating the string, not by rounding.
                // Example: 95.4567 becomes "95.4567", idx is 2, and substring(0,5) gives "95.45".
                String levelString = level.toString();
                int idx = levelString.indexOf(".");
                levelString = levelString.substring(0,idx + 3);
                getModel().setValue("servicelevel",levelString);
                getModel().setValue("coefficient",coefficient);
            default:
        }
    }


    private void callBackInvLevelCol(String colName,String colSign,String returnCol){
        // Blank ids, the entry node, the entity number and billhead are not treated as fields, so
        // choosing one of them changes nothing.
        if (org.apache.commons.lang3.StringUtils.isBlank(returnCol)){
            return;
        }

        if ("entryentity".equals(returnCol)){
            return;
        }

        IDataModel model = getModel();
        if (returnCol.equals("invp_invlevel") || returnCol.equals("billhead")){
            return;
        }
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType("invp_invlevel");
        // Setting the name fires propertyChanged, which clears the sign just written only when the
        // returned name is blank.
        model.setValue(colSign,FieldSelectorHelper.getFullCol(sourceType,returnCol));
        model.setValue(colName, FieldSelectorHelper.getColName(sourceType,returnCol));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // The parent's handling runs first, then the lookup is dispatched by property name;
        // demmapping uses the parent's match-dimension filtering.
        String key = e.getProperty().getName();
        switch (key){
            case "demmapping":
                beforeF7WithMatchDimension(e);
                break;
            case "invlevel":
                beforeInvLevelSelect(e);
                break;
            case "consumptionmodel":
                beforeSafeStockModelSelect(e);
                break;
            default:
                break;
        }
    }

    private void beforeSafeStockModelSelect(BeforeF7SelectEvent e) {
        // A plan organization is required; without one, a tip is shown and the lookup is
        // cancelled. Its primary key is cast to Long.
        Object planOrg = getModel().getValue("createorg");
        if (planOrg==null){
            getView().showTipNotification(ResManager.loadKDString("请先录入计划组织。","InvpSafeStockSchemeEditPlugin_0","scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        DynamicObject planOrgDy = (DynamicObject) planOrg;
        // Limits model registrations to base data under the plan organization's control, then
        // narrows them to enabled registrations whose business entity is the safe-stock model.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_model_register", (Long) planOrgDy.getPkValue());
        QFilter qFilter = new QFilter("businessentity","=","invp_safestock_model");
        qFilter.and("enable","=","1");
        qFilter.and(baseDataFilter);
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Replaces the list's filter for this lookup.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    protected QFilter getMatchConfFilter() {
        // Matches mapping configurations in both directions between the safe-stock model and the
        // inventory level, so a mapping stored either way is found.
        QFilter forward = new QFilter("tgtentity", "=", "invp_safestock_model");
        forward = forward.and("srcentity", "=", "invp_invlevel");

        QFilter reverse = new QFilter("tgtentity", "=", "invp_invlevel");
        reverse = reverse.and("srcentity", "=", "invp_safestock_model");

        return forward.or(reverse);
    }

    private void beforeInvLevelSelect(BeforeF7SelectEvent e) {
        Object planOrg = getModel().getValue("createorg");
        if (planOrg==null){
            getView().showTipNotification(ResManager.loadKDString("请先录入计划组织。","InvpSafeStockSchemeEditPlugin_0","scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        DynamicObject planOrgDy = (DynamicObject) planOrg;
        // Only inventory levels that are available to the plan organization and enabled are
        // listed.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("invp_invlevel", (Long) planOrgDy.getPkValue());
        filter.and("enable","=","1");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(filter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Manual calculation stays disabled on an unsaved record until afterDoOperation sees a
        // save.
        getView().setEnable(false,"manualcalculate");
    }

    @Override
    protected String getMatchDimensionKey() {
        // Tells the parent which field carries the match dimension; it matches the demmapping
        // branch in beforeF7Select.
        return "demmapping";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only the save operation key re-enables manual calculation; other operations leave its
        // state unchanged.
        if ("save".equals(operateKey)){
            getView().setEnable(true,"manualcalculate");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record is unsaved too, so it starts with manual calculation disabled, the same
        // as new data.
        getView().setEnable(false,"manualcalculate");
    }
}
