/*
 * Loads the rows of one plan dimension once in the constructor and maps each row's associated
 * entity to its dimension name, in row order. hasMtAndGrp then checks that both the material and
 * material group entities are among them.
 */
package kd.scmc.invp.common.consts;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper;
import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper.InvpInvDimensionEntry;

/**
 * 库存水位维度：计划维度（msplan_plan_dimension）中各维度行的关联实体与维度名称
 */
public class InventoryDimension {

    /** 关联实体标识 -> 维度名称，按维度行顺序 */
    private final Map<String, String> entityToNameMap = new LinkedHashMap<>(8);

    public InventoryDimension(Object dimensionPk) {
        for (InvpInvDimensionEntry entry : MrpMaterialGroupStandardHelper.getInventoryDimensionByPk(dimensionPk)) {
            // A second row for the same entity replaces the first row's name but keeps the first
            // row's position in the order.
            entityToNameMap.put(entry.getAssociationobject(), entry.getDimensionname());
        }
    }

    public Map<String, String> getEntityToNameMap() {
        // Returns the field itself, so changes made by a caller alter this object.
        return entityToNameMap;
    }

    /**
     * 维度同时包含物料和物料分类
     */
    public boolean hasMtAndGrp() {
        return entityToNameMap.containsKey("bd_material") && entityToNameMap.containsKey("bd_materialgroup");
    }
}
