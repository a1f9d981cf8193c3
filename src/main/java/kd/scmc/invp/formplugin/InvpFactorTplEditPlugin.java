/*
 * Drives an edit form whose "selectrule" filter grid builds conditions over invp_invlevel,
 * offering only the columns that match the association objects in the chosen "dimension" scheme.
 * Before binding and after a dimension change, updateSelectRuleFilter rebuilds the grid columns
 * and restores the saved JSON condition. initMatchConf stores the id of a preset match-mapping
 * config whose match fields equal the dimension's objects. On save or submit, the grid condition
 * is written to two tag fields, once as JSON and once as a formula script. F7 listeners filter the
 * planner, plan group, material, material group and warehouse pickers, and a confirmation dialog
 * clears either planner or plan group when one changes while the other holds values.
 */
package kd.scmc.invp.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.helper.FormUtil;

public class InvpFactorTplEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

    // 标准字段：仅在维度中存在时才作为过滤字段显示
    private static final List<String> standardFields = Arrays.asList(
            "org", "masterid", "sourcedata", "bitindex", "srcindex", "createorg", "number", "name", "mainplantype", "dimension",
            "planner", "plangroup", "status", "status", "enable", "useorg", "ctrlstrategy", "bos_org", "bd_warehouse",
            "bd_materialgroupstandard", "bd_materialgroup", "bd_material", "supplytype", "orderperiod", "supplyday", "tgtinvdays",
            "urgentinvdays", "safeinvdays", "reorder", "ecobatch", "safeinv", "max", "min", "leadtime", "preprocessingtime",
            "deliverytime", "postprocessingtime", "dailyconsume", "creator", "createtime", "modifier", "modifytime",
            "auditor", "audittime", "disabler", "disabledate");

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // beforeF7Select(BeforeF7SelectEvent) adds filters only for planner and plangroup;
        // "dimension" has no case in that switch and passes through unchanged.
        FormUtil.addF7Listener(this, "dimension", "plangroup", "planner");
        FilterGrid filterGrid = this.getView().getControl("selectrule");
        // The filter grid raises BeforeFilterF7SelectEvent, so its pickers are routed to the
        // overload that switches on the referenced entity id.
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record may already carry a default dimension, so the match config is derived from
        // it here, before the user edits anything.
        this.initMatchConf();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Save and submit both write the tag fields, so the stored JSON and formula always reflect
        // the grid as it was at the moment of persisting.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                this.beforeSave();
                break;
        }
    }

    /**
     * @description 设置过滤条件标记字段值
     */
    private void beforeSave() {
        IDataModel model = getModel();
        FilterGrid grid = getControl("selectrule");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        // The JSON copy lets updateSelectRuleFilter restore the exact grid state when the record
        // is reopened.
        String jsonStr = SerializationUtils.toJsonString(condition);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("invp_invlevel");
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        // The filter is built against invp_invlevel metadata first; only the first element of the
        // resulting script array is stored as the formula.
        filterBuilder.buildFilter(false);
        String[] scripts = filterBuilder.buildFilterScript();
        model.setValue("selectrulejson_tag", jsonStr);
        model.setValue("selectruleformula_tag", scripts[0]);
    }


    // region beforeF7Select
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "planner":
                this.beforeF7Planner(evt);
                break;
            case "plangroup":
                this.beforeF7PlanGrp(evt);
                break;
        }
    }

    /**
     * 计划员过滤
     * @param evt
     */
    private void beforeF7Planner(BeforeF7SelectEvent evt) {
        // Planner picks are limited to operator groups of type "JHZ" that are not marked invalid.
        QFilter qFilter = new QFilter("opergrptype", "=", "JHZ");
        qFilter.and("invalid", "=", "0"); // 是否作废  否
        evt.addCustomQFilter(qFilter);
    }

    /**
     * 计划组过滤
     * @param evt
     */
    private void beforeF7PlanGrp(BeforeF7SelectEvent evt) {
        // Plan group picks use the same "JHZ" type code, but on the operatorgrouptype field and
        // requiring enable = 1.
        QFilter qFilter = new QFilter("operatorgrouptype", "=", "JHZ");
        qFilter.and("enable", "=", "1"); // 是否启用  是
        evt.addCustomQFilter(qFilter);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String refEntityId = event.getRefEntityId();
        // Any other referenced entity gets no extra filter and opens unchanged.
        switch(refEntityId) {
            case "bd_material":
                this.beforeMatOrWhFilterF7(event, "bd_material");
                break;
            case "bd_materialgroup":
                this.beforeMaterialGrpFilterF7(event);
                break;
            case "bd_warehouse":
                this.beforeMatOrWhFilterF7(event, "bd_warehouse");
                break;
        }
    }

    /**
     * Material and warehouse pickers are limited to enabled records with status "C" that the base
     * data filter allows for the selected business orgs.
     */
    private void beforeMatOrWhFilterF7(BeforeFilterF7SelectEvent event, String entityId) {
        Object bosOrg = this.getModel().getValue("bosorg");
        // "bosorg" is a multi-value field read as a collection; an empty collection is treated the
        // same as null.
        if (bosOrg != null && !((DynamicObjectCollection)bosOrg).isEmpty()) {
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection bosOrgs = (DynamicObjectCollection)bosOrg;
            List<Long> orgIds = new ArrayList(bosOrgs.size() * 2);
            bosOrgs.forEach((org) -> {
                // Each row of the multi-basedata collection holds the referenced org under
                // "fbasedataid", so its id is read through that path.
                orgIds.add(org.getLong("fbasedataid.id"));
            });
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgIds, true);
            qFilter.and(baseDataFilter);
            qFilter.and("status", "=", "C");
            event.addCustomQFilter(qFilter);
        } else {
            // With no business org selected, the picker is cancelled rather than opened
            // unfiltered, and a tip tells the user to enter the org first.
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先录入业务组织。", "InvpMatchConfigEditPlugin_9", "scmc-invp-form", new Object[0]));
        }
    }

    private void beforeMaterialGrpFilterF7(BeforeFilterF7SelectEvent event) {
        Object bosOrg = this.getModel().getValue("bosorg");
        // Material groups are not narrowed by org; the org is only required to be present, and the
        // picker is limited to enabled groups.
        if (bosOrg != null && !((DynamicObjectCollection)bosOrg).isEmpty()) {
            QFilter qFilter = new QFilter("enable", "=", "1");
            event.addCustomQFilter(qFilter);
        } else {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先录入业务组织。", "InvpMatchConfigEditPlugin_9", "scmc-invp-form", new Object[0]));
        }
    }

    // endregion beforeF7Select


    /**
     * #描述:进入页面时更新条件设置
     *
     * @return: void
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.updateSelectRuleFilter();
    }

    /**
     * #描述:更新条件设置过滤字段
     *
     * @return: void
     */
    protected void updateSelectRuleFilter(){
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        // Without a dimension scheme, the grid is emptied and left with no columns, so no
        // condition can be built.
        if(dimension == null){
            FilterGrid filterGrid = this.getView().getControl("selectrule");
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<>());
            this.getView().updateView("selectrule");
            return;
        }
        DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");
        // Collecting into a Set merges dimension rows that point at the same association object.
        Set<String> fields = entries.stream().map(entry -> entry.getDynamicObject("associationobject").getString("number"))
                .collect(Collectors.toSet());
        // 去除公司、物料分组标准属性
        fields.remove("bos_org");
        fields.remove("bd_materialgroupstandard");
        // 清除缓存中的数据
        FilterGrid filterGrid = this.getView().getControl("selectrule");
        // The grid is cleared before the new columns are set, so no condition from the previous
        // dimension survives the column change.
        filterGrid.SetValue(new FilterCondition());
        List<Map<String, Object>> filterColumns = this.getFilterColumns(fields);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber("invp_invlevel");
        this.getView().updateView("selectrule");
        // The saved condition is applied only after the columns are set and the view refreshed;
        // when the tag is blank, the grid stays empty.
        String filterJson = this.getModel().getDataEntity().getString("selectrulejson_tag");
        if(StringUtils.isNotBlank(filterJson)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            filterGrid.SetValue(condition);
        }
    }

    private List<Map<String, Object>> getFilterColumns(Set<String> fields) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("invp_invlevel");
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType, true);
        // The dimension set is narrowed further by standardFields and by the sub-property rule
        // below.
        filterColumns = filterColumns.stream().filter((columnInfo) ->{
            String fieldName = (String) columnInfo.get("fieldName");
            String fieldNamePrefix = "";
            if(fieldName.contains(".")){
                fieldNamePrefix = fieldName.substring(0, fieldName.indexOf("."));
            }else{
                fieldNamePrefix = fieldName;
            }
            boolean flag = true;
            // Example: "bd_material.number" has prefix bd_material, which is listed, so it is kept
            // only if bd_material is in the dimension; "bd_material.modelnum" is always dropped;
            // "remark" is unlisted and always kept.
            if(standardFields.contains(fieldNamePrefix) && fieldName.contains(".")){
                flag = fieldName.contains(".number") || fieldName.contains(".name");
            }
            return flag && (fields.contains(fieldNamePrefix) || !standardFields.contains(fieldNamePrefix));
        }).collect(Collectors.toList());
        return filterColumns;
    }

    /*#region 默认匹配维度方案*/

    /*
     * 初始化匹配维度方法,需在afterCreateNewData方法中调用
     */
    protected void initMatchConf(){
        // Every path below writes the key returned by getMatchDimensionKey, so a subclass calling
        // this must override that method.
        Object dimensionObj = this.getModel().getValue("dimension");
        String matchDimensionKey = this.getMatchDimensionKey();
        if(dimensionObj == null){
            this.getModel().setValue(matchDimensionKey, null);
            return;
        }
        DynamicObject dimension = (DynamicObject)dimensionObj;
        // 只匹配预置维度方案
        QFilter filter = new QFilter("ispreset", "=", "1");
        List<Object> matchConfIds = this.getMatchConfIds(dimension, filter);
        if(matchConfIds.isEmpty()){
            this.getModel().setValue(matchDimensionKey, null);
            return;
        }
        // When several configs match, the first id is taken, and its position follows the
        // iteration order of the map loaded from the cache.
        this.getModel().setValue(matchDimensionKey, matchConfIds.get(0));
    }

    /*
     * 获取匹配维度字段Key，若子类在afterCreateNewData方法中需调用initMatchConf需要重写该方法
     */
    protected String getMatchDimensionKey(){return null;}

    /*
     * 如果在beforeF7SelectListener事件中需要根据库存水位维度设置匹配维度字段的下拉过滤可调用此方法
     */
    protected void beforeF7WithMatchDimension(BeforeF7SelectEvent evt) {
        DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入库存水位维度。", "InvpFactorTplEditPlugin_0", "scmc-invp-form", new Object[0]));
            evt.setCancel(true);
        } else {
            // 获取到符合要求的单据Id
            List<Object> matchConfIds = this.getMatchConfIds(dimension, null);
            // The picker shows only the ids of match configs whose field set equals the current
            // dimension's objects.
            evt.addCustomQFilter(new QFilter("id", "in", matchConfIds));
        }
    }

    /*
     * 根据当前维度方案获取一致的匹配维度方案
     */
    protected List<Object> getMatchConfIds(DynamicObject dimension, QFilter qFilter) {
        // A null dimension yields an empty list without querying anything.
        if (dimension == null) {
            return new ArrayList(1);
        } else {
            Set<String> dimensions = new HashSet();
            DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");
            Iterator entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject entry = (DynamicObject)entryIterator.next();
                // The association object number is read through a dotted property path, giving the
                // same keys as the stream in updateSelectRuleFilter.
                dimensions.add(entry.getString("associationobject.number"));
            }
            // 去除物料标准维度
            dimensions.remove("bd_materialgroupstandard");
            QFilter enable = new QFilter("enable", "=", "1");
            // In this class the method throws, so every subclass that reaches this method must
            // override getMatchConfFilter.
            QFilter filter = this.getMatchConfFilter();
            enable.and(filter);
            if (qFilter != null) {
                enable.and(qFilter);
            }
            // 获取所有匹配参数维度方案单据，并判断参数维度字段和单据上维度一致的匹配维度方案
            Map<Object, DynamicObject> matchConfigs = BusinessDataServiceHelper.loadFromCache("invp_matchmapping_config",
                    "id,tgtentity.id,srcentity.id,matchentry.tgtmatchfieldkey,matchentry.srcmatchfieldkey", enable.toArray());
            List<DynamicObject> matchConfigList = matchConfigs.values().stream().filter((matchConfig) ->{
                Set<String> cols = new HashSet();
                String tarEntity = matchConfig.getString("tgtentity.id");
                DynamicObjectCollection matchEntries = matchConfig.getDynamicObjectCollection("matchentry");
                Iterator matchEntryIterator = matchEntries.iterator();

                while(matchEntryIterator.hasNext()) {
                    DynamicObject entry = (DynamicObject) matchEntryIterator.next();
                    // Whichever side of the mapping is invp_invlevel supplies the field keys:
                    // target keys when the target is invp_invlevel, source keys otherwise.
                    if ("invp_invlevel".equals(tarEntity)) {
                        cols.add(entry.getString("tgtmatchfieldkey"));
                    } else {
                        cols.add(entry.getString("srcmatchfieldkey"));
                    }
                }

                // This is set equality. For {bd_material, bd_warehouse} against the same two keys,
                // the sizes are 2 == 2, removeAll changes the set and it ends empty, so the config
                // is kept. When both sets are empty, removeAll returns false and the config is
                // rejected.
                return dimensions.size() == cols.size() && cols.removeAll(dimensions) && cols.isEmpty();
            }).collect(Collectors.toList());
            return matchConfigList.stream().map((mapInfo) -> {
                return mapInfo.getLong("id");
            }).collect(Collectors.toList());
        }
    }

    /*
     * 根据单据参数获取子类必要的过滤条件
     */
    protected QFilter getMatchConfFilter() {
        // Throwing makes a subclass that omits this override fail as soon as a match config is
        // looked up.
        throw new RuntimeException("no implements found.");
    }

    /*#endregion 默认匹配维度方案*/

    /*#region 相关业务校验*/

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, so the old value refers to the first changed row.
        Object oldValue = changeSet[0].getOldValue();
        switch (propertyName){
            case "dimension":
                this.dimensionChange(oldValue);
                break;
            case "planner":
                this.changePlanner(oldValue);
                break;
            case "plangroup":
                this.changePlanGroup(oldValue);
                break;
        }
    }

    private void dimensionChange(Object oldValue) {
        // When no dimension was set before, there is nothing to lose, so the reset runs without
        // asking.
        if (oldValue == null){
            IDataModel model = this.getModel();
            model.setValue("selectrulejson_tag", null);
            model.setValue("selectruleformula_tag", null);
            this.updateSelectRuleFilter();
            this.initMatchConf();
        } else {
            String message = ResManager.loadKDString("库存水位维度切换，将清空计划范围过滤条件和匹配维度映射，是否确认切换？", "InvpDailyAvgConsumptionEditPlugin_1", "scmc-invp", new Object[0]);
            // The old dimension's primary key travels as the dialog's custom value, so the
            // callback can restore it if the user declines.
            this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("dimension"), null, ((DynamicObject) oldValue).getPkValue().toString());
        }
    }

    private void changePlanner(Object oldValue) {
        Object planGroup = this.getModel().getValue("plangroup");
        // The dialog appears only when plan groups are already chosen; otherwise the new planners
        // are accepted silently.
        if (planGroup == null || ((MulBasedataDynamicObjectCollection) planGroup).isEmpty()){
            return;
        }
        // The old planner ids are serialized as JSON into the dialog's custom value.
        List<String> oldPlannerIds =
                ((MulBasedataDynamicObjectCollection) oldValue).stream().map(planner -> planner.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        String message = ResManager.loadKDString("确定要依据计划员确认计划范围吗？此操作将清空计划组的信息。", "InvpSchemeEditPlugin_15", "scmc-invp", new Object[0]);
        this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("planner"), null, SerializationUtils.toJsonString(oldPlannerIds));
    }

    private void changePlanGroup(Object oldValue) {
        Object planner = this.getModel().getValue("planner");
        // This mirrors changePlanner: the dialog is shown only when planners are already chosen.
        if (planner == null || ((MulBasedataDynamicObjectCollection) planner).isEmpty()){
            return;
        }
        List<String> oldGroupIds =
                ((MulBasedataDynamicObjectCollection) oldValue).stream().map(group -> group.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        String message = ResManager.loadKDString("确定要依据计划组确认计划范围吗？此操作将清空计划员的信息。", "InvpSchemeEditPlugin_16", "scmc-invp", new Object[0]);
        this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("plangroup"), null, SerializationUtils.toJsonString(oldGroupIds));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The custom value holds whatever the change handler attached, here the old dimension id.
        String customValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId){
            case "dimension":
                this.dimensionCallBack(result, customValue);break;
            case "planner":
                this.plannerCallBack(result);break;
            case "plangroup":
                this.planGroupCallBack(result);break;
        }
    }

    private void dimensionCallBack(MessageBoxResult result, String oldId) {
        // Any result other than Yes counts as declining and restores the old dimension.
        if(MessageBoxResult.Yes == result){
            IDataModel model = this.getModel();
            model.setValue("selectrulejson_tag", null);
            model.setValue("selectruleformula_tag", null);
            this.updateSelectRuleFilter();
            this.initMatchConf();
        } else {
            // The restore runs between beginInit and endInit, so it is applied as initialization
            // and does not re-enter propertyChanged and ask again.
            this.getModel().beginInit();
            this.getModel().setItemValueByID("dimension", Long.parseLong(oldId));
            this.getModel().endInit();
            this.getView().updateView("dimension");
        }
    }

    private void plannerCallBack(MessageBoxResult result) {
        if(MessageBoxResult.Yes == result){
            // Accepting keeps the new planners and clears plan groups; declining clears the
            // planner field instead of restoring its old values.
            this.setFieldValue("plangroup", null);
        } else {
            this.setFieldValue("planner", null);
        }
    }

    private void planGroupCallBack(MessageBoxResult result) {
        if(MessageBoxResult.Yes == result){
            this.setFieldValue("planner", null);
        } else {
            this.setFieldValue("plangroup", null);
        }
    }

    private void setFieldValue(String field, Object value) {
        // Wrapping the write in beginInit/endInit keeps it from triggering the planner and plan
        // group confirmation again, and updateView then pushes the value to the client.
        this.getModel().beginInit();
        this.getModel().setValue(field, value);
        this.getModel().endInit();
        this.getView().updateView(field);
    }

    /*#endregion 相关业务校验*/
}
