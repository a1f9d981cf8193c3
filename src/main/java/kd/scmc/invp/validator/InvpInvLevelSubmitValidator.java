/*
 * Checks inventory level records on submit and adds every problem it finds to the entity as an
 * error message instead of stopping at the first one. For each entity, checkBaseData first checks
 * the fields required by the record's inventory dimension, the links between material, material
 * group, group standard, warehouse and organization, and the quantities for the plan type.
 * checkLevelFactorFields then checks the factor fields marked mandatory for the main plan type.
 * The quantity check writes 0.0 into the quantity fields the plan type does not use. The factor
 * check runs afterwards and so sees those zeroed values.
 */
package kd.scmc.invp.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.consts.InvLevelConstants;
import kd.scmc.invp.common.consts.InventoryDimension;
import kd.scmc.invp.common.consts.InvpInvLevelConst;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 库存水位提交参数校验器
 */
public class InvpInvLevelSubmitValidator extends AbstractValidator {
    /**
     * The only codes allowed as weekly supply day numbers. Each day's number is compared to them
     * as an exact string.
     */
    private List<String> weekDays = Arrays.asList("z1", "z2", "z3", "z4", "z5", "z6", "z7");

    /**
     * Adds the supply day collection with its number, the supply type and the material group
     * standard to the loaded properties, because checkSaveData reads them from each entity.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("supplyday");
        propertys.add("supplyday.number");
        propertys.add("supplytype");
        propertys.add("bd_materialgroupstandard");
        return propertys;
    }

    /**
     * Copies the entities into a list and returns at once when there are none. The base data check
     * must run first, because it may zero quantities before the factor check reads them.
     */
    public void validate() {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(Arrays.asList(dataEntities));
        if (dataEntityList.size() == 0) {
            return;
        }

        // 校验预提交数据
        checkBaseData(dataEntityList);

        // 校验水平因子
        checkLevelFactorFields(dataEntityList);
    }

    /**
     * For each entity, loads the control map for the record's main plan type with its must-input
     * flag and reduces it to the mandatory properties. Each mandatory field is then judged by the
     * kind of value it holds.
     */
    private void checkLevelFactorFields(List<ExtendedDataEntity> dataEntityList) {
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject invLevelInfo = dataEntity.getDataEntity();
            String mainPlanType = invLevelInfo.getString("mainplantype");
            MultiKeyMap<String, Boolean> fieldCtlMap = InvpLevelFactorHelper
                    .loadLevelFactorCtlMap("invp_invlevel", mainPlanType,
                            "ismustinput");
            Set<IDataEntityProperty> mustInputFields = getMustInputFields(fieldCtlMap);
            // 验证因子字段值
            for (IDataEntityProperty mustInputField : mustInputFields) {
                Object val = invLevelInfo.get(mustInputField.getName());
                if (val instanceof Number) {
                    // The value is converted through its string form so that any Number subtype
                    // compares the same way. The accepted range is greater than 0 and up to
                    // 999999999 inclusive, so 0 and 1000000000 are rejected while 999999999
                    // passes.
                    BigDecimal value = new BigDecimal(String.valueOf(val));
                    if (!(BigDecimal.ZERO.compareTo(value) < 0 && value.compareTo
                            (new BigDecimal("999999999")) <= 0)) {
                        String name = mustInputField.getDisplayName().getDefaultItem();
                        String message = ResManager
                                .loadKDString("字段“{0}”值需要大于0，小于999999999。", "InvpInvLevelSaveValidator_3",
                                        "scmc-invp-form", name);
                        addErrorMessage(dataEntity, message);
                    }
                }else if (ObjectUtils.isEmpty(val)){
                    String name = mustInputField.getDisplayName().getDefaultItem();
                    String message = ResManager
                            .loadKDString("请填写：“{0}”。", "InvpInvLevelSaveValidator_4",
                                    "scmc-invp-form", name);
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * Builds the set of mandatory properties. The first part of each map key is the field name,
     * which is resolved against the invp_invlevel metadata. Names with no matching property are
     * dropped.
     */
    private Set<IDataEntityProperty> getMustInputFields(MultiKeyMap<String, Boolean> fieldCtlMap) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
        Set<IDataEntityProperty> fields = new HashSet<>(fieldCtlMap.size());

        for (Map.Entry<MultiKey<? extends String>, Boolean> entry : fieldCtlMap.entrySet()) {
            String field = entry.getKey().getKey(0);
            Boolean isMustInput = entry.getValue();
            IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, field);
            // The null check comes first, so a field name unknown to the metadata is skipped
            // whatever its flag.
            if (property != null && isMustInput) {
                fields.add(property);
            }
        }
        return fields;
    }


    /**
     * Runs checkSaveData on each entity and attaches every returned message to that entity.
     */
    private void checkBaseData(List<ExtendedDataEntity> dataEntityList) {
        // 检查基础数据
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            List<String> errList = checkSaveData(dataEntity.getDataEntity());
            if (!errList.isEmpty()) {
                for (String err : errList) {
                    addErrorMessage(dataEntity, err);
                }

            }
        }
    }

    /**
     * Returns the messages for one record, or an empty list when it passes. All dimension checks
     * are skipped when no dimension is set. Each cross-field check runs only when both fields
     * belong to the dimension and both values are filled. A missing value therefore gets only the
     * please-fill message, with no extra query error.
     */
    private List<String> checkSaveData(DynamicObject levelInfo) {
        List<String> errResults = new ArrayList<>(4);
        DynamicObject dimension = levelInfo.getDynamicObject("dimension");
        if (dimension != null) {
            // The dimension's entity-to-name map pairs each required field key with the display
            // name used in the message.
            InventoryDimension dim = new InventoryDimension(dimension.getPkValue());
            Map<String, String> entityToNameMap = dim.getEntityToNameMap();
            for (Map.Entry<String, String> entry : entityToNameMap.entrySet()) {
                DynamicObject val = levelInfo.getDynamicObject(entry.getKey());
                if (val == null) {
                    String message = ResManager
                            .loadKDString("请填写：“{0}”。", "InvpInvLevelSaveValidator_4",
                                    "scmc-invp-form", entry.getValue());
                    errResults.add(message);
                }
            }
            DynamicObject matGroup = levelInfo.getDynamicObject("bd_materialgroup");
            if (entityToNameMap.containsKey("bd_materialgroup") && entityToNameMap.containsKey("bd_materialgroupstandard")) {
                DynamicObject matStand = levelInfo.getDynamicObject("bd_materialgroupstandard");
                if (matGroup != null && matStand != null) {
                    Object matGroupStandId = matStand.getPkValue();
                    Object matGroupId = matGroup.getPkValue();
                    // The pair is valid only if a bd_materialgroup row exists with this id under
                    // this standard.
                    QFilter filter = new QFilter("standard", "=", matGroupStandId).and("id", "=", matGroupId);
                    boolean exists = QueryServiceHelper.exists("bd_materialgroup", filter.toArray());
                    if (!exists) {
                        String message = ResManager.loadKDString("物料分类不在对应的物料分类标准下，请检查数据。"
                                , "InvpInvLevelSaveValidator_30", "scmc-invp-form");
                        errResults.add(message);
                    }
                }
            }

            DynamicObject bosOrg = levelInfo.getDynamicObject("bos_org");
            if (entityToNameMap.containsKey("bd_warehouse") && entityToNameMap.containsKey("bos_org")) {
                DynamicObject warehouse = levelInfo.getDynamicObject("bd_warehouse");

                if (bosOrg != null && warehouse != null) {
                    Long orgId = bosOrg.getLong("id");
                    // The base data filter limits warehouses to those the organization may use. It
                    // is then narrowed to the chosen warehouse's id, so the query tells whether
                    // that one warehouse is usable.
                    QFilter warehouseFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId);
                    warehouseFilter = warehouseFilter.and("id", "=", warehouse.getPkValue());
                    boolean exists = QueryServiceHelper.exists("bd_warehouse", warehouseFilter.toArray());
                    if (!exists) {
                        String message = ResManager.loadKDString("业务组织无对应仓库的使用权限，请检查数据。"
                                , "InvpInvLevelSaveValidator_31", "scmc-invp-form");
                        errResults.add(message);
                    }
                }
            }

            DynamicObject material = levelInfo.getDynamicObject("bd_material");
            if (entityToNameMap.containsKey("bd_material") && entityToNameMap.containsKey("bos_org")) {

                if (material != null && bosOrg != null) {
                    Long orgId = bosOrg.getLong("id");
                    // Same pattern as the warehouse check, applied to materials that the
                    // organization may use.
                    QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
                    materialFilter = materialFilter.and("id", "=", material.getPkValue());
                    boolean exists = QueryServiceHelper.exists("bd_material", materialFilter.toArray());
                    if (!exists) {
                        String message = ResManager.loadKDString("业务组织无对应物料的使用权限，请检查数据。"
                                , "InvpInvLevelSaveValidator_32", "scmc-invp-form");
                        errResults.add(message);
                    }
                }
            }

            if (entityToNameMap.containsKey("bd_material") && entityToNameMap.containsKey(
                    "bd_materialgroup")) {
                if (material != null && matGroup != null) {
                    Long matGroupId = matGroup.getLong("id");
                    Long matId = material.getLong("id");
                    // A bd_materialgroupdetail row linking this material id to this group id must
                    // exist.
                    QFilter filter = new QFilter("material", "=", matId).and("group", "=", matGroupId);
                    boolean exists = QueryServiceHelper.exists("bd_materialgroupdetail", filter.toArray());
                    if (!exists) {
                        String message = ResManager.loadKDString("物料不在对应的物料分类下，请检查数据。"
                                , "InvpInvLevelSaveValidator_33", "scmc-invp-form");
                        errResults.add(message);
                    }
                }
            }

        }

        // The quantity check depends on the main plan type. A type that matches none of the three
        // branches gets no quantity check and no zeroing.
        String planType = levelInfo.getString("mainplantype");

        // 数量校验
        if (InvpInvLevelConst.PlanType.get(planType) == InvpInvLevelConst.PlanType.REORDER) {
            // Reorder plans do not use max and min, so both are zeroed. The economic batch must
            // not be below the reorder point: reorder 100 with ecobatch 80 fails, and 100 with 100
            // passes. The comparison is skipped when either value is null.
            levelInfo.set("max", 0.0);
            levelInfo.set("min", 0.0);
            BigDecimal reorder = levelInfo.getBigDecimal("reorder");
            BigDecimal ecoBatch = levelInfo.getBigDecimal("ecobatch");
            if (null != reorder && null != ecoBatch) {
                if (ecoBatch.compareTo(reorder) < 0) {
                    String err = ResManager.loadKDString("经济批量必须大于或等于再订货点。"
                            , "InvpInvLevelSaveValidator_29", "scmc-invp-form");
                    errResults.add(err);
                }
            }
        } else if (InvpInvLevelConst.PlanType.get(planType) == InvpInvLevelConst.PlanType.MAXMIN) {
            // Max-min plans zero the reorder point, economic batch and daily consumption. Max must
            // be at least min: max 50 with min 60 fails.
            levelInfo.set("reorder", 0.0);
            levelInfo.set("ecobatch", 0.0);
            levelInfo.set("dailyconsume", 0.0);
            BigDecimal max = levelInfo.getBigDecimal("max");
            BigDecimal min = levelInfo.getBigDecimal("min");
            if (max.compareTo(min) < 0) {
                String err = ResManager.loadKDString("最大库存必须大于或等于最小库存。"
                        , "InvpInvLevelSaveValidator_9", "scmc-invp-form");
                errResults.add(err);
            }
        } else if (InvpInvLevelConst.PlanType.get(planType) == InvpInvLevelConst.PlanType.FIXEDPEROID) {
            //周：星期一~星期日
            //月：1~28
            String supplyType = levelInfo.getString("supplytype");
            DynamicObjectCollection supplyDays = levelInfo.getDynamicObjectCollection("supplyday");
            // 类型 A 为按周补货，其余按月
            if (!InvLevelConstants.SUPPLY_TYPE_WEEK.equals(supplyType)) {
                // Monthly supply day numbers must parse as integers from 1 to 28; one that does not
                // parse (such as a weekly day code) reads as 0 and so is out of range. One message
                // is added per bad day, so several bad days give repeated messages.
                for (DynamicObject supplyDay : supplyDays) {
                    int number = NumberUtils.toInt(supplyDay.getDynamicObject("fbasedataid").getString("number"));
                    if (number < 1 || number > 28) {
                        String err = ResManager.loadKDString("补货周期类型=月，范围为1~28。"
                                , "InvpInvLevelSaveValidator_28", "scmc-invp-form");
                        errResults.add(err);
                    }
                }
            } else {
                // Weekly supply days pass only if their number is one of the weekDays codes. Each
                // failing day adds its own message.
                for (DynamicObject supplyDay : supplyDays) {
                    String number = supplyDay.getDynamicObject("fbasedataid").getString("number");
                    if (!weekDays.contains(number)) {
                        String err = ResManager.loadKDString("补货周期类型=周，范围为星期一~星期日。"
                                , "InvpInvLevelSaveValidator_26", "scmc-invp-form");
                        errResults.add(err);
                    }
                }
            }
        }
        // An empty list here means the record passed every base data and quantity check.
        return errResults;
    }
}
