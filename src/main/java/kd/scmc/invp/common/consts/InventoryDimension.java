package kd.scmc.invp.common.consts;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存水位维度：计划维度（msplan_plan_dimension）中各维度行的关联实体与维度名称
 */
public class InventoryDimension {

    /** 关联实体标识 -> 维度名称，按维度行顺序 */
    private final Map<String, String> entityToNameMap = new LinkedHashMap<>(8);

    public InventoryDimension(Object dimensionPk) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPk, "msplan_plan_dimension");
        if (dimension == null) {
            return;
        }
        for (DynamicObject row : dimension.getDynamicObjectCollection("entryentity")) {
            // A row without an association object names no field and is skipped.
            String entityKey = row.getString("associationobject.number");
            if (entityKey != null && !entityKey.isEmpty()) {
                entityToNameMap.put(entityKey, row.getString("dimensionname"));
            }
        }
    }

    public Map<String, String> getEntityToNameMap() {
        return entityToNameMap;
    }

    /**
     * 维度同时包含物料和物料分类
     */
    public boolean hasMtAndGrp() {
        return entityToNameMap.containsKey("bd_material") && entityToNameMap.containsKey("bd_materialgroup");
    }
}
