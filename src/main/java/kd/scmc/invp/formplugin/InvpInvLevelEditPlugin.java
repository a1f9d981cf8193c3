/*
 * Drives the edit form of an inventory level record: it shows and renames fields to match the
 * chosen inventory dimension and plan type, recomputes derived day and quantity fields as their
 * inputs change, and filters F7 lookups by organization, group standard, material group, supply
 * type and planner group. Switching plan type, or replacing an existing dimension, opens a confirm
 * box whose JSON custom value carries the old value. confirmCallBack then either clears the
 * affected panel or quietly puts the old value back. Derived values are written with setValue, so
 * each write arrives back in propertyChanged and can trigger the next calculation in the chain.
 */
package kd.scmc.invp.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.consts.CommonConst;
import kd.scmc.invp.common.consts.InvLevelConstants;
import kd.scmc.invp.common.consts.InventoryDimension;
import kd.scmc.invp.common.helper.FormUtil;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;
import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper;

/**
 * 库存水位单据-新增或编辑界面插件
 *
 */
public class InvpInvLevelEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

  /**
   * Used only in confirmCallBack, to log an exception before it is rethrown as a generic business
   * exception.
   */
  private static final Log logger = LogFactory.getLog(InvpInvLevelEditPlugin.class);

  @Override
  public void afterBindData(EventObject e) {
    // Rebuilds the layout from the stored dimension and plan type, so a loaded record shows the
    // same fields it was saved with.
    DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
    this.setDimensionFields(dimension);
    String planType = (String) this.getModel().getValue("mainplantype");
    this.setPlanTypeFields(planType);

  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    // Only the plan type layout is re-applied after an operation; dimension fields keep their
    // current state.
    super.afterDoOperation(afterDoOperationEventArgs);
    // 重新设置计划类型字段和显示
    String planType = (String) this.getModel().getValue("mainplantype");
    this.setPlanTypeFields(planType);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // 根据修改的属性做后续处理
    ChangeData[] changeSet = e.getChangeSet();
    // Only the first entry of the change set is examined, so a batch change reacts to its first
    // row alone.
    Object newValue = changeSet[0].getNewValue();
    Object oldValue = changeSet[0].getOldValue();
    // 同值切换就不需要继续判断
    if ((newValue != null && newValue.equals(oldValue)) || (null == newValue
        && null == oldValue)) {
      return;
    }
    String propName = e.getProperty().getName();
    // Read after the change is applied, so for a mainplantype change this is already the new type.
    String planType = (String) this.getModel().getValue("mainplantype");
    switch (propName) {
      case "mainplantype": // 计划类型
        this.planTypeChange(oldValue, newValue);
        break;
      case "dimension": // 库存维度
        this.dimensionChange(oldValue, newValue);
        break;

      case "bd_materialgroupstandard":
        this.materialGroupStandChange(oldValue, newValue);
        break;

      case "bd_materialgroup":
        this.materialGroupChange(oldValue, newValue);
        break;
      case "planner":
        this.plannerChange(oldValue, newValue);
        break;
      case "supplytype":
        this.supplyTypeChange(oldValue, newValue);
        break;
      case "supplyday":// 补货日
        // Supply days matter only to periodic planning, where they determine the order period.
        if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(planType)) {
          this.calOrderPeriod();
        }
        break;
      case "safeinvdays":// 安全库存天数
        if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(planType)) {
          this.calUrgentInvDays();
          this.calTarInvDays();
        }
        break;
      // Lead time feeds both families of formulas: urgent and target days for periodic plans, and
      // the reorder point for reorder plans.
      case "leadtime":// 提前期
        if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(planType)) {
          this.calUrgentInvDays();
          this.calTarInvDays();
        }
        if (InvLevelConstants.PLAN_TYPE_REORDER.equals(planType)) {
          this.calReOrder();
        }
        break;
      case "orderperiod":// 订货周期
        if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(planType)) {
          this.calTarInvDays();
        }
        break;
      case "safeinv":// 安全库存
      case "dailyconsume":// 日均消耗
        if (InvLevelConstants.PLAN_TYPE_REORDER.equals(planType)) {
          this.calReOrder();
        }
        break;
      case "preprocessingtime":// 预处理时间
      case "deliverytime":// 在途周期
      case "postprocessingtime":// 后处理时间
        // Writing leadtime comes back here as a leadtime change, which in turn recalculates
        // urgent, target or reorder values for the current plan type.
        this.calcLeadTime();
        break;
      default:
        break;
    }
  }

  /**
   * Reorder point = safety stock + lead time × daily consumption; for example safeinv 50, leadtime
   * 7 and dailyconsume 10 give 120. When daily consumption is zero, nothing is written and the
   * previous reorder value stays.
   */
  private void calReOrder() {
    BigDecimal dailyConsume = (BigDecimal) this.getModel().getValue("dailyconsume");
    if (dailyConsume.compareTo(BigDecimal.ZERO) != 0) {
      BigDecimal leadTime = (BigDecimal) this.getModel().getValue("leadtime");
      BigDecimal safeInv = (BigDecimal) this.getModel().getValue("safeinv");
      // 安全库存＋提前期*日均消耗
      BigDecimal reOrder = dailyConsume.multiply(leadTime).add(safeInv);
      this.getModel().setValue("reorder", reOrder);
    }
  }

  /**
   * Total lead time is the sum of its three stages; for example 2 + 5 + 1 gives a leadtime of 8.
   */
  private void calcLeadTime() {
    // 总提前期=采购前处理时间+在途周期+采购后处理时间
    BigDecimal preProcessTime = (BigDecimal) this.getModel().getValue("preprocessingtime");
    BigDecimal deliveryTime = (BigDecimal) this.getModel().getValue("deliverytime");
    BigDecimal postProcessTime = (BigDecimal) this.getModel().getValue("postprocessingtime");
    BigDecimal leadTime = preProcessTime.add(deliveryTime).add(postProcessTime);
    this.getModel().setValue("leadtime", leadTime);
  }

  /**
   * Target days = safety days + lead time + order period; for example 3 + 8 + 7 gives 18.
   */
  private void calTarInvDays() {
    // 目标水位（标准库存）=安全库存天数+订货周期+提前期
    BigDecimal safeInvDays = (BigDecimal) this.getModel().getValue("safeinvdays");
    BigDecimal leadTime = (BigDecimal) this.getModel().getValue("leadtime");
    BigDecimal orderPeriod = (BigDecimal) this.getModel().getValue("orderperiod");
    BigDecimal tarInvDays = safeInvDays.add(leadTime).add(orderPeriod);
    this.getModel().setValue("tgtinvdays", tarInvDays);
  }

  /**
   * Urgent days = safety days + lead time; for example 3 + 8 gives 11.
   */
  private void calUrgentInvDays() {
    // 紧急水位（警戒库存）=安全库存天数+提前期
    BigDecimal safeInvDays = (BigDecimal) this.getModel().getValue("safeinvdays");
    BigDecimal leadTime = (BigDecimal) this.getModel().getValue("leadtime");
    BigDecimal urgentInvDays = safeInvDays.add(leadTime);
    this.getModel().setValue("urgentinvdays", urgentInvDays);
  }

  /**
   * 订货周期智能计算
   */
  public void calOrderPeriod() {
    // Derives the order period from the chosen replenishment days and the supply type. Each
    // selected day's "value" is collected as an int and sorted ascending before it is passed to
    // InvPlanHelper.getOrderPeriod. Writing orderperiod re-enters propertyChanged, which
    // recalculates target days for periodic plans.
    MulBasedataDynamicObjectCollection supplyDays =
        (MulBasedataDynamicObjectCollection) this.getModel()
            .getValue("supplyday");
    String supplyType = (String) this.getModel().getValue("supplytype");
    if (supplyDays == null || supplyDays.isEmpty()) {
      // 未选补货日时清空订货周期
      this.getModel().setValue("orderperiod", null);
    } else {
      List<Integer> supplyDayList =
          supplyDays.stream()
              .map((DynamicObject supplyDay) -> {
                return supplyDay.getDynamicObject("fbasedataid").getInt("value");
              })
              .collect(Collectors.toList());
      supplyDayList.sort(Comparator.comparingInt((Integer obj) -> {
        return obj;
      }));
      // 周天运算智能订货周期
      int orderPeriod = InvPlanHelper.getOrderPeriod(supplyDayList, supplyType);
      // The period is an integer, so setScale(0) only fixes the scale and never rounds.
      this.getModel().setValue("orderperiod", new BigDecimal(orderPeriod).setScale(0));
    }
  }

  private void plannerChange(Object oldValue, Object newValue) {
    // The plan group always follows the planner: clearing the planner clears it, otherwise it is
    // set by id from the planner's operatorgrpid.
    if (null == newValue) {
      this.getModel().setValue("plangroup", null);
    } else {
      DynamicObject planner = (DynamicObject) newValue;
      this.getModel().setItemValueByID("plangroup",
          planner.getLong("operatorgrpid"));
    }
  }

  private void materialGroupChange(Object oldValue, Object newValue) {
    // The material lookup is restricted to the chosen group in beforeMaterialSelect, so a group
    // change discards the material.
    this.getModel().setValue("bd_material", null);
  }

  private void materialGroupStandChange(Object oldValue, Object newValue) {
    // Clearing the group here re-enters propertyChanged as a bd_materialgroup change, which then
    // also clears the material.
    this.getModel().setValue("bd_materialgroup", null);
  }

  private void dimensionChange(Object oldValue, Object newValue) {
    DynamicObject dimension = (DynamicObject) newValue;
    // Only replacing an existing dimension needs confirmation; a first selection applies the new
    // layout directly, with nothing to clear. The old primary key travels as a string in the JSON
    // and is turned back into a Long if the user cancels.
    if (oldValue != null) {
      // 提示确认后，清除其他维度字段，显示新的维度字段
      Map<Object, Object> params = new HashMap<>();
      params.put(CommonConst.OLD_VALUE, ((DynamicObject) oldValue).getPkValue().toString());
      params.put("propName", "dimension");
      ConfirmCallBackListener callBackListener =
          new ConfirmCallBackListener("dimension", this);
      String message = ResManager.loadKDString("库存水位维度切换，将清除库存水位维度信息，是否确认切换？",
          "InvpInvLevelBasePlugin_2", "scmc-invp-form");
      this.getView().showConfirm(message, "",
          MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener,
          null,
          SerializationUtils.toJsonString(params));
    } else {
      setDimensionFields(dimension);
    }
  }

  private void setDimensionFields(DynamicObject levelDimension) {
    // Every dimension field is hidden first, so fields from a previous dimension do not stay
    // visible.
    InvpLevelFactorHelper.hideFields(this.getView(), InvLevelConstants.DIMENSION_FIELDS,
        Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    // 根据库存维度，依次点亮维度信息及改名
    List<MrpMaterialGroupStandardHelper.InvpInvDimensionEntry> entryList =
        MrpMaterialGroupStandardHelper.getInventoryDimension(levelDimension);
    for (MrpMaterialGroupStandardHelper.InvpInvDimensionEntry entry : entryList) {
      String entityNumber = entry.getAssociationobject();
      String fieldName = entry.getDimensionname();
      FieldEdit baseDataEdit = this.getControl(entityNumber);
      // A dimension entity with no matching control on this form produces a tip and is skipped;
      // the remaining entries are still shown.
      if (baseDataEdit == null) {
        this.getView()
            .showTipNotification(String.format(
                ResManager.loadKDString("库存水位信息不支持%s的维度，请重新设置",
                    "InventoryLevelBasePlugin_4", "scmc-invp-form"),
                fieldName));
        continue;
      }
      // The dimension's own name replaces the field caption, and the field becomes mandatory,
      // enabled and visible.
      baseDataEdit.setCaption(new LocaleString(fieldName));
      baseDataEdit.setMustInput(true);
      getView().setEnable(true, entityNumber);
      getView().setVisible(true, entityNumber);
    }
  }

  private void supplyTypeChange(Object oldValue, Object newValue) {
    // The supply day lookup is filtered by supply type in beforeSupplyDaySelect, so earlier
    // choices no longer fit and are cleared.
    this.getModel().setValue("supplyday", null);
  }

  private void planTypeChange(Object oldValue, Object newValue) {
    // Unlike a dimension change, a plan type change always asks for confirmation, even when the
    // old value is null. Both values are stored, but only the old one is read back, on cancel.
    Map<Object, Object> confirmInfo = new HashMap<>(16);
    confirmInfo.put(CommonConst.NEW_VALUE, newValue);
    confirmInfo.put(CommonConst.OLD_VALUE, oldValue);
    confirmInfo.put("propName", "mainplantype");
    String msg = ResManager.loadKDString("计划类型切换，将清除库存水位因子信息，是否确认切换？",
        "InvpInvLevelBasePlugin_3", "scmc-invp-form");
    ConfirmCallBackListener callBackListener =
        new ConfirmCallBackListener("mainplantype", this);
    this.getView()
        .showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener,
            null, SerializationUtils.toJsonString(confirmInfo));
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    try {
      MessageBoxResult result = messageBoxClosedEvent.getResult();
      Map<String, Object> customMap =
          SerializationUtils.fromJsonString(messageBoxClosedEvent.getCustomVaule(), Map.class);
      String callBackId = messageBoxClosedEvent.getCallBackId();
      // Any result other than Yes, including Cancel, takes the restore branch.
      if (result == MessageBoxResult.Yes) {
        // 根据CallBackId做不同的处理
        switch (callBackId) {
          case "mainplantype":
            Container levelInfoPanel = getControl("invlevelinfo");
            // Clears every control in the level info panel that is bound to a model property;
            // purely visual controls have no property and are skipped.
            for (Control item : levelInfoPanel.getItems()) {
              // 清除水位信息数据
              IDataEntityProperty property =
                  this.getModel().getDataEntityType().findProperty(item.getKey());
              if (property != null) {
                this.getModel().setValue(item.getKey(), null);
              }
            }
            String planType = (String) this.getModel().getValue("mainplantype");
            // 更新show
            setPlanTypeFields(planType);
            break;
          case "dimension":
            Container dimensionPanel = getControl("fs_baseinfo1");
            // Does the same for the dimension panel before the layout is rebuilt from the
            // dimension now in the model.
            for (Control item : dimensionPanel.getItems()) {
              // 清除维度数据
              IDataEntityProperty property =
                  this.getModel().getDataEntityType().findProperty(item.getKey());
              if (property != null) {
                this.getModel().setValue(item.getKey(), null);
              }
            }
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
            // 更新show
            setDimensionFields(dimension);
            break;
          default:
            break;
        }
      } else {
        // 取消切换，恢复原值
        Object oldValue = customMap.get(CommonConst.OLD_VALUE);
        String propName = (String) customMap.get("propName");
        switch (callBackId) {
          case "dimension":
            // The dimension's old value was stored as a string primary key, so it is turned back
            // into a Long id before it is restored; the plan type's old value is restored as read
            // from the JSON.
            oldValue = Long.valueOf((String) oldValue);
            break;
          default:
            break;
        }
        // beginInit/endInit keep the restore from raising propertyChanged, which would otherwise
        // open the confirm box again; updateView then refreshes the control by hand.
        this.getModel().beginInit();
        this.getModel().setValue(propName, oldValue);
        this.getModel().endInit();
        this.getView().updateView(propName);
      }
    } catch (Exception e) {
      logger.error(e);
      // Any failure in either branch is logged and replaced by a generic message for the user.
      throw new KDBizException(
          ResManager.loadKDString("出现未知异常，请与管理员联系。", "InvpCommonMsg", "scmc-invp-form"));
    }
  }

  /**
   * 设置计划类型为D/A的字段显示隐藏
   *
   * @param newPlanType
   */
  private void setPlanTypeFields(String newPlanType) {

    // 设置显示的字段
    Set<String> showFields = InvpLevelFactorHelper.showFields(this.getView(), newPlanType);
    // 隐藏算法字段，具体字段交给showFields构造点亮
    List<Control> invLevelInfos = ((Container) this.getView().getControl("invlevelinfo")).getItems();
    List<String> invLevelInfoKey = new ArrayList<>(invLevelInfos.size());
    for (Control invLevelInfo : invLevelInfos) {
      invLevelInfoKey.add(invLevelInfo.getKey());
    }
    InvpLevelFactorHelper.hideFields(this.getView(), invLevelInfoKey, new ArrayList<>(), showFields);
  }

  @Override
  public void registerListener(EventObject e) {
    // Registers this plugin as the F7 listener for these fields. Among them, bos_org, dimension
    // and bd_materialgroupstandard have no case in beforeF7Select, and the createorg handler adds
    // nothing, so their lookups stay unfiltered.
    FormUtil.addF7Listener(this, new String[] {"planner", "dimension",
        "bd_materialgroupstandard", "bd_materialgroup", "bd_material",
        "bos_org",
        "bd_warehouse", "supplyday", "createorg"});
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    String propName = evt.getProperty().getName();
    switch (propName) {
      case "createorg":
        this.beforeCreateOrgSelect(evt);
        break;
      case "planner":
        this.beforePlannerSelect(evt);
        break;
      case "bd_warehouse":
        this.beforeWarehouseSelect(evt);
        break;
      case "bd_materialgroup":
        this.beforeMaterialGroupSelect(evt);
        break;
      case "bd_material":
        this.beforeMaterialSelect(evt);
        break;
      case "supplyday":// 补货日
        this.beforeSupplyDaySelect(evt);
        break;
      default:
        break;
    }
  }

  private void beforeSupplyDaySelect(BeforeF7SelectEvent evt) {
    String supplyType = (String) this.getModel().getValue("supplytype");
    // Lists only supply days of the supply type currently on the form.
    QFilter filter = new QFilter("supplytype", "=", supplyType);
    evt.getCustomQFilters().add(filter);
  }

  private void beforeMaterialSelect(BeforeF7SelectEvent evt) {
    DynamicObject bosOrg = (DynamicObject) this.getModel().getValue("bos_org");
    // With no organization chosen, the always-false 1 != 1 filter leaves the lookup empty;
    // otherwise the organization's base data control filter applies.
    if (bosOrg == null) {
      QFilter filter = new QFilter("1", "!=", "1", true);
      evt.getCustomQFilters().add(filter);
    } else {
      QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",
          bosOrg.getLong("id"));
      evt.getCustomQFilters().add(baseDataFilter);
    }
    // 根据水位维度判断是否需要按物料分组过滤
    Object dimension = ((DynamicObject) this.getModel().getValue("dimension")).getPkValue();
    InventoryDimension dim = new InventoryDimension(dimension);
    Map<String, String> entityToNameMap = dim.getEntityToNameMap();
    // 维度包含物料分组时，再判断物料分组是否为空
    if (entityToNameMap.containsKey("bd_materialgroup")) {
      DynamicObject materialGroup = (DynamicObject) this.getModel().getValue("bd_materialgroup");
      if (materialGroup == null) {
        QFilter qFilter = new QFilter("1", "!=", "1", true);
        evt.getCustomQFilters().add(qFilter);
      } else {
        // 物料分组不为空，根据物料分组信息过滤物料信息
        QFilter[] stdFilter =
            new QFilter[] {new QFilter("group", "=", materialGroup.getPkValue())};
        Set<Object> materialIds = new HashSet<>(64);
        // Collects the ids of every material assigned to the group in bd_materialgroupdetail. The
        // try block closes the DataSet after iteration.
        DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_materialgroupdetail", "material,group", stdFilter, null);
        try (DataSet dataSetClosed = dataSet) {
          for (Row row : dataSet) {
            // 获取到物料ID，添加到收集容器
            Object material = row.get("material");
            materialIds.add(material);
          }
        }
        QFilter materialFilter = new QFilter("id", "in", materialIds);
        evt.getCustomQFilters().add(materialFilter);
        // 获取当前是否选择了物料分组标准，传入到前台进行物料分组带出
        DynamicObject groupStandard =
            (DynamicObject) this.getModel().getValue("bd_materialgroupstandard");
        if (groupStandard != null) {
          // Passes the group standard on to the lookup form as the custom parameter
          // "groupStandard".
          evt.getFormShowParameter().setCustomParam("groupStandard",
              groupStandard.getPkValue());
        }
      }
    }
  }

  private void beforeMaterialGroupSelect(BeforeF7SelectEvent evt) {
    // 获取物料分组标准
    DynamicObject groupStand =
        (DynamicObject) this.getModel().getValue("bd_materialgroupstandard");
    QFilter filter;
    // Groups are listed only for the chosen standard, which is also passed to the lookup; with no
    // standard the list is empty.
    if (groupStand != null) {
      filter = new QFilter("standard", "=", groupStand.getPkValue());
      evt.getFormShowParameter().setCustomParam("groupStandard",
          groupStand.getPkValue());
    } else {
      filter = new QFilter("1", "!=", "1", true);
    }
    evt.getCustomQFilters().add(filter);
  }

  private void beforeWarehouseSelect(BeforeF7SelectEvent evt) {
    DynamicObject bosOrg = (DynamicObject) this.getModel().getValue("bos_org");
    // Same rule as for materials: no organization gives an empty list, otherwise the
    // organization's base data control filter applies.
    if (bosOrg == null) {
      QFilter filter = new QFilter("1", "!=", "1", true);
      evt.getCustomQFilters().add(filter);
    } else {
      QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse",
          bosOrg.getLong("id"));
      evt.getCustomQFilters().add(baseDataFilter);
    }
  }

  private void beforePlannerSelect(BeforeF7SelectEvent evt) {
    DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("createorg");
    // Without a creating organization, a tip is shown and the lookup is cancelled instead of
    // opened.
    if (null == bizOrg) {
      this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织",
          "QuoteStrategyPlugin_0", "scmc-plat-formplugin"));
      evt.setCancel(true);
    } else {
      // 计算当前业务组织可见的计划员计划组
      QFilter groupTypeFilter = new QFilter("operatorgrouptype", "=", "JHZ");
      QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",
          (Long) bizOrg.getPkValue());
      QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
      Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper
          .loadFromCache("bd_operatorgroup", "id",
              new QFilter[] {groupTypeFilter, operatorGroupIdFilter, enableFilter});

      // Offers only planners who belong to one of those groups and are not marked invalid.
      if (null != currentBizOrgBizOperatorGroup && !currentBizOrgBizOperatorGroup.isEmpty()) {
        Set<Object> keySet = new HashSet<>(currentBizOrgBizOperatorGroup.keySet());
        QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList<>(keySet));
        QFilter validFilter = new QFilter("invalid", "=", Boolean.FALSE);
        evt.addCustomQFilter(qFilter.and(validFilter));
      } else if (null == currentBizOrgBizOperatorGroup || currentBizOrgBizOperatorGroup.isEmpty()) {
        // 只能查询为空
        evt.addCustomQFilter(new QFilter("operatorgrpid", "in", null));
      }
    }
  }

  private void beforeCreateOrgSelect(BeforeF7SelectEvent evt) {
  }

  private void resetData(List<String> clearFields) {
    // Sets each named field to null in list order, and each write raises its own change event.
    for (String clearField : clearFields) {
      this.getModel().setValue(clearField, null);
    }
  }
}
