/*
 * Form plugin for editing a safe stock record. On a new record it seeds the business organization
 * from the parent page's cache, or else from the login organization. The chosen inventory
 * dimension decides which of five candidate fields are shown and made mandatory. Switching the
 * dimension or the organization opens a confirm dialog whose custom value carries the old primary
 * key as JSON. confirmCallBack then either clears the dependent fields or restores that old value.
 * Safe stock days are recomputed from quantity and daily use, each F7 picker is narrowed by
 * organization, standard or group, and web API imports copy the standard from the chosen group.
 */
package kd.scmc.invp.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.consts.CommonConst;
import kd.scmc.invp.common.consts.InventoryDimension;
import kd.scmc.invp.common.helper.FormUtil;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;
import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper;

/**
 * 安全库存维护记录编辑插件
 */
public class InvpSafeStockRecEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Each key doubles as a control key and a base data entity number. The whole list is cleared
     * on a dimension switch. On an organization switch every entry except bos_org is cleared, and
     * all five are reset before the dimension's fields are reopened.
     */
    private List<String> dimensionFields = Arrays.asList("bos_org", "bd_material", "bd_materialgroup", "bd_materialgroupstandard",
            "bd_warehouse");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // bos_org is not registered, so beforeF7Select only ever sees these four keys.
        FormUtil.addF7Listener(this, "bd_material", "bd_materialgroup", "bd_materialgroupstandard", "bd_warehouse");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 给业务组织赋初值
        initBosOrg();
    }

    /**
     * 根据父页面选择的组织给业务组织赋值，如果没有默认就采用当前登录组织
     */
    private void initBosOrg() {
        // With no parent view, such as when the form is opened on its own, bos_org is left empty.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        // 父页面的缓存里面有页面上选择过的组织
        IPageCache pageCache = parentView.getPageCache();
        // The cached value must be a numeric primary key string, because Long.valueOf throws on
        // anything else.
        String defaultOrg = pageCache.get("defaultOrg");
        Long orgId = null;
        if (StringUtils.isBlank(defaultOrg)) {
            // 如果没有默认就采用当前登录组织
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = Long.valueOf(defaultOrg);
        }
        getModel().setValue("bos_org", orgId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is reapplied on every bind so that a loaded record shows its own dimension's
        // fields; a record without a dimension gets no hiding at all.
        Object dimension = this.getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        // 设置维度字段的界面效果
        this.setDimensionFieldsView((DynamicObject)dimension);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        ChangeData[] changeSet = e.getChangeSet();

        // Only the first change entry is read, so a change is treated as coming from one field.
        Object newValue = changeSet[0].getNewValue();

        Object oldValue = changeSet[0].getOldValue();
        // No-op changes are dropped: both values null, or equal values. Re-picking the same
        // organization therefore raises no dialog.
        if ((newValue != null && newValue.equals(oldValue)) || (newValue == null && oldValue == null)) {
            return;
        }
        final String propName = e.getProperty().getName();
        switch (propName) {
            case "dimension":
                dimensionChange(oldValue, newValue);
                break;
            case "safestock":
            case "consumeperday":
                safeStockChange();
                break;
            case "bos_org":
                orgChange(oldValue, newValue);
                break;
            case "bd_materialgroupstandard":
                grpStandardChange();
                break;
            case "bd_materialgroup":
                materialGrpChange(newValue);
                break;
            default:
                break;
        }
    }

    /**
     * 物料分类变化时，带出物料标准
     * 
     * @param newValue 物料分类的新值
     */
    private void materialGrpChange(Object newValue) {
        // The group's standard is filled in only when no standard is set yet, so an existing
        // standard is kept even if it differs from the group's.
        Object standard = this.getModel().getValue("bd_materialgroupstandard");
        if (newValue != null && standard == null) {
            final Object standardProp = ((DynamicObject)newValue).get("standard");
            // The write is made between beginInit and endInit, and the view is then refreshed by
            // hand for that one field.
            this.getModel().beginInit();
            this.getModel().setValue("bd_materialgroupstandard", standardProp);
            this.getModel().endInit();
            // 更新视图
            this.getView().updateView("bd_materialgroupstandard");
            return;
        }
    }

    /**
     * 物料标准变化时，物料分类置空
     */
    private void grpStandardChange() {
        // A group chosen under the previous standard is dropped. beforeMTGrpSelect passes the
        // current standard to the group service when the next group is picked.
        this.getModel().beginInit();
        this.getModel().setValue("bd_materialgroup", null);
        this.getModel().endInit();
        // 更新视图
        this.getView().updateView("bd_materialgroup");
    }

    /**
     * 业务组织变更时，提示用户
     * 
     * @param oldValue 原值
     * @param newValue 新值
     */
    private void orgChange(Object oldValue, Object newValue) {
        Map<Object, Object> params = new HashMap<>();
        // Only the primary key of the old organization is kept, or null if there was none.
        // recoverData turns it back into a field value on cancel.
        params.put(CommonConst.OLD_VALUE, oldValue == null ? null : ((DynamicObject)oldValue).getPkValue());
        params.put("propName", "bos_org");
        // The callback id "bos_org" is what routes the dialog result to confirmBosOrgChange.
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("bos_org", this);
        final String message = ResManager.loadKDString("业务组织切换，将清除组织相关信息，是否确认切换？",
            "InvpSafeStockEditPlugin_5", "scmc-invp-form");
        // The dialog does not block: the new organization is already in the model, and cancelling
        // writes the old one back.
        this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null,
            SerializationUtils.toJsonString(params));
    }

    private void safeStockChange() {
        // Days = safestock / consumeperday, rounded half-up to two places. For example, 100 / 3
        // gives 33.33, and 10 / 4 gives 2.50, stored as 2.5.
        Object stock = this.getModel().getValue("safestock");
        Object consume = this.getModel().getValue("consumeperday");
        // A missing quantity or daily use leaves nothing to compute, so the days field is cleared.
        if (stock == null || consume == null) {
            this.getModel().setValue("safestockdays", null);
            return;
        }
        BigDecimal consumePerDay = new BigDecimal(consume.toString());
        // Zero daily use would make divide throw ArithmeticException, so the days field is cleared
        // instead.
        if (consumePerDay.compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue("safestockdays", null);
            return;
        }
        BigDecimal safeStock = new BigDecimal(stock.toString());
        final BigDecimal safeStockDays = safeStock.divide(consumePerDay, 2, RoundingMode.HALF_UP);
        this.getModel().setValue("safestockdays", safeStockDays.doubleValue());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        // The custom value is parsed here for the dimension branch; the organization branch parses
        // the raw string again inside confirmBosOrgChange.
        Map<String, Object> customMap = (Map<String, Object>)SerializationUtils.fromJsonString(e.getCustomVaule(), Map.class);
        final String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "dimension":
                // Only Yes confirms. Any other result, such as Cancel or closing the box, rolls
                // the dimension back.
                if (result == MessageBoxResult.Yes) {
                    clearDimensionFields();
                } else {
                    recoverData(customMap);
                }
                break;
            case "bos_org":
                confirmBosOrgChange(e.getResult(), e.getCustomVaule());
                break;
            default:
                break;
        }
    }

    /**
     * 业务组织确认切换后，清除组织相关信息，如果取消，则还原组织值
     * 
     * @param result 用户确认结果
     * @param customValue 业务组织原值
     */
    private void confirmBosOrgChange(MessageBoxResult result, String customValue) {
        if (result == MessageBoxResult.Yes) {
            this.getModel().beginInit();
            // bos_org is skipped because it already holds the newly confirmed organization. The
            // other fields depend on it through the F7 filters.
            for (String dimensionField : dimensionFields) {
                if ("bos_org".equals(dimensionField)) {
                    continue;
                }
                this.getModel().setValue(dimensionField, null);
            }
            this.getModel().endInit();
            // 更新视图
            for (String dimensionField : dimensionFields) {
                this.getView().updateView(dimensionField);
            }
        } else {
            Map<String, Object> customMap = (Map<String, Object>)SerializationUtils.fromJsonString(customValue, Map.class);
            recoverData(customMap);
        }
    }

    private void recoverData(Map<String, Object> customMap) {
        // Both keys were written by orgChange or dimensionChange. propName names the field that
        // was switched.
        Object oldValue = customMap.get(CommonConst.OLD_VALUE);
        String propName = (String)customMap.get("propName");
        // A JSON round trip can give back a small key as Integer or another number type. For
        // example, 123 comes back as Integer 123 and becomes Long 123 here.
        if (oldValue != null) {
            // 反序列化后的原值不一定是Long，统一转为Long
            oldValue = oldValue instanceof Long ? oldValue : Long.valueOf(oldValue.toString());
        }
        // 还原原值
        this.getModel().beginInit();
        // Setting the field to a primary key restores the base data reference. A null old value
        // leaves the field empty.
        this.getModel().setValue(propName, oldValue);
        this.getModel().endInit();
        // 更新视图
        this.getView().updateView(propName);
    }

    /**
     * 清除维度字段的数据
     */
    private void clearDimensionFields() {
        // Unlike an organization switch, this clears bos_org too, so the organization must be
        // chosen again after a dimension change.
        this.getModel().beginInit();
        for (String dimensionField : dimensionFields) {
            this.getModel().setValue(dimensionField, null);
        }
        this.getModel().endInit();
        // 更新界面
        DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
        // 设置维度字段的界面效果
        this.setDimensionFieldsView(dimension);

        for (String dimensionField : dimensionFields) {
            this.getView().updateView(dimensionField);
        }
    }

    /**
     * 处理库存维度变化，如果原来已有库存维度，则提示确认后清空原始数据
     * 
     * @param oldValue 原值
     * @param newValue 新值
     */
    private void dimensionChange(Object oldValue, Object newValue) {
        final DynamicObject dimension = (DynamicObject)newValue;
        // A null old value means the dimension is being chosen for the first time. No data can be
        // lost, so the fields are shown at once without asking.
        if (oldValue != null) {
            Map<Object, Object> params = new HashMap<>();
            // The old dimension's primary key is kept so that recoverData can restore it if the
            // user cancels.
            params.put(CommonConst.OLD_VALUE, ((DynamicObject)oldValue).getPkValue());
            params.put("propName", "dimension");
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("dimension", this);
            final String message =
                ResManager.loadKDString("库存水位维度切换，将清除库存水位维度信息，是否确认切换？", "InvpInvLevelBasePlugin_2", "scmc-invp-form");
            this.getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null,
                SerializationUtils.toJsonString(params));
        } else {
            // 设置维度字段的界面效果
            this.setDimensionFieldsView(dimension);
        }
    }

    /**
     * 设置维度字段的界面效果
     * 
     * @param dimension 库存维度
     */
    private void setDimensionFieldsView(DynamicObject dimension) {
        // 隐藏不是库存维度的字段
        this.hideFields(dimension);
    }

    /**
     * 将不是维度的字段隐藏，维度字段开放并设为必录
     * 
     * @param dimension 库存维度
     */
    private void hideFields(DynamicObject dimension) {
        // All five candidate fields are passed to the helper with two empty lists before the loop
        // below reopens the dimension's own fields.
        InvpLevelFactorHelper.hideFields(this.getView(), dimensionFields, Collections.emptyList(), Collections.emptyList());
        // 设置字段为维度的字段
        List<MrpMaterialGroupStandardHelper.InvpInvDimensionEntry> entryList =
            MrpMaterialGroupStandardHelper.getInventoryDimension(dimension);
        for (MrpMaterialGroupStandardHelper.InvpInvDimensionEntry entry : entryList) {
            // The association object is used as the control key, which works because each field
            // key here equals its base data entity number, as with "bd_warehouse".
            String entityNumber = entry.getAssociationobject();
            String fieldName = entry.getDimensionname();
            // 开放该维度
            FieldEdit baseDataEdit = this.getControl(entityNumber);
            // A dimension entity with no control on this form is reported by its dimension name
            // and skipped. The remaining entries are still processed.
            if (baseDataEdit == null) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("安全库存记录不支持“{0}”的维度，请重新设置。", "InvpSafeStockEditPlugin_4", "scmc-invp-form",
                            fieldName));
                continue;
            }
            // Each supported dimension field becomes mandatory, enabled and visible.
            baseDataEdit.setMustInput(true);
            this.getView().setEnable(Boolean.TRUE, entityNumber);
            this.getView().setVisible(Boolean.TRUE, entityNumber);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String propName = e.getProperty().getName();
        switch (propName) {
            case "bd_warehouse":
                // 选择仓库时的过滤
                beforeWarehouseSelect(e);
                break;
            case "bd_materialgroup":
                // 选择物料分类时的过滤
                beforeMTGrpSelect(e);
                break;
            case "bd_material":
                // 选择物料时的过滤
                beforeMaterialSelect(e);
                break;
            case "bd_materialgroupstandard":
                beforeGroupStandardSelect(e);
                break;
            default:
                break;
        }

    }

    /**
     * 根据业务组织过滤物料标准
     * 
     * @param e 事件对象
     */
    private void beforeGroupStandardSelect(BeforeF7SelectEvent e) {
        // The picker is cancelled until an organization exists, because the standard filter
        // depends on it.
        DynamicObject bosOrg = (DynamicObject)this.getModel().getValue("bos_org");
        if (bosOrg == null) {
            // 请先选择业务组织。
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择业务组织。", "InvpSafeStockEditPlugin_0", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        // 根据业务组织过滤可用的标准
        Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
            "getGroupStandardByOrgs", new Object[] {"bd_material", Collections.singletonList(((Long)bosOrg.getPkValue())), Boolean.TRUE});
        e.getCustomQFilters().add(new QFilter("id", "in", ids));

    }

    /**
     * 选择物料的时候，按业务组织过滤；库存维度含物料分类时，再按物料分类过滤
     * 
     * @param e事件对象
     */
    private void beforeMaterialSelect(BeforeF7SelectEvent e) {
        // The dimension is required first because its entities decide whether the group filter
        // below applies.
        Object dimension = this.getModel().getValue("dimension");
        if (dimension == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择库存水位维度。", "InvpSafeStockEditPlugin_3", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        Object bosOrg = this.getModel().getValue("bos_org");
        if (bosOrg == null) {
            // 请先选择业务组织。
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择业务组织。", "InvpSafeStockEditPlugin_0", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        // Materials are always narrowed to the organization's base data range, even when no group
        // filter follows.
        final QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", ((DynamicObject)bosOrg).getLong("id"));
        e.getCustomQFilters().add(baseDataFilter);
        InventoryDimension dim = new InventoryDimension(((DynamicObject)dimension).getPkValue());
        // 根据维度中选择的字段进 行过滤
        Map<String, String> entityToNameMap = dim.getEntityToNameMap();
        // When the dimension has no material group, the organization filter alone is used.
        if (!entityToNameMap.containsKey("bd_materialgroup")) {
            return;
        }
        Object group = this.getModel().getValue("bd_materialgroup");
        if (group == null) {
            // 请先选择物料分类。
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择物料分类。", "InvpSafeStockEditPlugin_2", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        // The material ids of the selected group are read from bd_materialgroupdetail. If the
        // group has no rows, the set is empty and the picker offers nothing. The DataSet is closed
        // by the try-with-resources block.
        final QFilter[] stdFilter = {new QFilter("group", "=", ((DynamicObject)group).getPkValue())};
        Set<Object> mts = new HashSet<Object>(64);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail",
            "material,group", stdFilter, null);) {
            for (Row row : ds) {
                final Object mt = row.get("material");
                mts.add(mt);
            }
        }
        final QFilter materialFilter = new QFilter("id", "in", mts);
        e.getCustomQFilters().add(materialFilter);
        // The standard, if set, is handed to the picker form as the custom parameter
        // "groupStandard".
        Object std = this.getModel().getValue("bd_materialgroupstandard");
        if (std != null) {
            e.getFormShowParameter().setCustomParam("groupStandard", ((DynamicObject)std).getPkValue());
        }
    }

    /**
     * 选择物料分类的时候，只能选择当前业务组织下的物料分类
     * 
     * @param e事件对象
     */
    private void beforeMTGrpSelect(BeforeF7SelectEvent e) {
        DynamicObject bosOrg = (DynamicObject)this.getModel().getValue("bos_org");
        if (bosOrg == null) {
            // 请先选择业务组织。
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择业务组织。", "InvpSafeStockEditPlugin_0", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        // The standard is optional. Without one, a null standard id is passed to the service.
        Object groupStand = this.getModel().getValue("bd_materialgroupstandard");
        Object groupStandardId = null;
        if (groupStand != null) {
            DynamicObject groupStandDy = (DynamicObject)groupStand;
            groupStandardId = groupStandDy.getPkValue();
            e.getFormShowParameter().setCustomParam("groupStandard", groupStandDy.getPkValue());
        }
        // The service builds the filter itself from the organization and the optional standard. It
        // is added to the picker unchanged.
        QFilter fs =
            (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
                new Object[] {"bd_material", Collections.singletonList(((Long)bosOrg.getPkValue())), groupStandardId, false});

        e.getCustomQFilters().add(fs);
    }

    /**
     * 选择仓库的时候，只能选择业务组织下的
     * 
     * @param e事件对象
     */
    private void beforeWarehouseSelect(BeforeF7SelectEvent e) {
        DynamicObject bosOrg = (DynamicObject)this.getModel().getValue("bos_org");
        if (bosOrg == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择业务组织。", "InvpSafeStockEditPlugin_0", "scmc-invp-form"));
            e.setCancel(true);
            return;
        }
        // Warehouses are limited to the organization's base data range, read through its id.
        final QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", bosOrg.getLong("id"));
        e.getCustomQFilters().add(baseDataFilter);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel bill = this.getModel();
        // The cast assumes the model is a bill model. isFromWebApi is read from it.
        BillModel billModel = (BillModel)bill;
        boolean isFromWebApi = billModel.isFromWebApi();
        // Imports that do not come through the web API are left unchanged.
        if (!isFromWebApi) {
            return;
        }
        Object mtGroup = bill.getValue("bd_materialgroup");
        if (mtGroup == null) {
            return;
        }
        DynamicObject mtGroupDy = (DynamicObject)mtGroup;
        // Unlike materialGrpChange, this overwrites any standard already present, and a group
        // without a standard clears it.
        DynamicObject standard = mtGroupDy.getDynamicObject("standard");
        bill.setValue("bd_materialgroupstandard", standard);
    }
}
