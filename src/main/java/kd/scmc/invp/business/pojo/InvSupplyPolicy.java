/*
 * Reads a stock supply policy into priority maps, one per dimension, and serves two uses.
 * getPolicyFilterList turns the configured ids into "in" filters for querying a data source, and
 * the get...Priority methods rank single rows, as SupplyOrderFunc does. All maps are filled once
 * in init from the reloaded policy and only read afterwards. An empty entry list leaves its
 * dimension unrestricted, which means no filter and priority 0 for every value.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 库存供应策略：计划组织可使用的即时库存范围及其使用顺序。
 * 分录orgentry（库存组织）、warehouseentry（仓库，可指定仓位）、invtypeentry（库存类型）、
 * invstatusentry（库存状态），每行带优先级priority，值越小越先使用；某分录为空时该维度不限制。
 */
public class InvSupplyPolicy {

    /**
     * Maps org id to priority; a duplicate org keeps the priority of its last row.
     */
    private Map<Object, Integer> orgPriorityMap = new HashMap<>();
    // 键为仓库id，指定仓位的行键为"仓库id$仓位id"
    private Map<Object, Integer> warehousePriorityMap = new HashMap<>();
    /**
     * Location ids of the warehouse rows that name a location, used only for the location filter.
     */
    private List<Object> locationIds = new ArrayList<>();
    /**
     * Any warehouse row without a location clears this flag, and while it stays true the location
     * filter applies.
     */
    private boolean allRowsHaveLocation = true;
    private Map<Object, Integer> invTypePriorityMap = new HashMap<>();
    private Map<Object, Integer> invStatusPriorityMap = new HashMap<>();

    public InvSupplyPolicy(DynamicObject supplyPolicy) {
        // 方案上的引用只带基本属性，重新加载完整的策略
        DynamicObject policy = BusinessDataServiceHelper.loadSingleFromCache(supplyPolicy.getPkValue(),
                supplyPolicy.getDataEntityType().getName());
        init(policy);
    }

    private void init(DynamicObject policy) {
        for (DynamicObject row : policy.getDynamicObjectCollection("orgentry")) {
            // getId turns base data objects into their primary keys, so every key is a plain id.
            orgPriorityMap.put(getId(row.get("invorg")), row.getInt("priority"));
        }
        for (DynamicObject row : policy.getDynamicObjectCollection("warehouseentry")) {
            Object warehouseId = getId(row.get("warehouse"));
            Object locationId = getId(row.get("location"));
            if (locationId == null) {
                allRowsHaveLocation = false;
                // A warehouse-only row is keyed by the bare warehouse id.
                warehousePriorityMap.put(warehouseId, row.getInt("priority"));
            } else {
                locationIds.add(locationId);
                // Example: warehouse 10 with location 7 is keyed as "10$7".
                warehousePriorityMap.put(warehouseId + "$" + locationId, row.getInt("priority"));
                // The bare warehouse key is added at the lowest priority, so the warehouse still
                // enters the warehouse filter and its other locations rank last. putIfAbsent keeps
                // an earlier warehouse-only priority, and a later warehouse-only row overwrites
                // this placeholder.
                warehousePriorityMap.putIfAbsent(warehouseId, Integer.MAX_VALUE);
            }
        }
        for (DynamicObject row : policy.getDynamicObjectCollection("invtypeentry")) {
            invTypePriorityMap.put(getId(row.get("invtype")), row.getInt("priority"));
        }
        for (DynamicObject row : policy.getDynamicObjectCollection("invstatusentry")) {
            invStatusPriorityMap.put(getId(row.get("invstatus")), row.getInt("priority"));
        }
    }

    /**
     * 按策略限制数据源的过滤条件，字段为数据源（如即时库存）上的字段；未映射的字段或不限制的维度不生成条件
     */
    public List<QFilter> getPolicyFilterList(String invOrgField, String warehouseField, String locationField,
            String invTypeField, String invStatusField, String entityNum) {
        List<QFilter> filters = new ArrayList<>();
        addFilter(filters, invOrgField, orgPriorityMap);
        List<Object> warehouseIds = new ArrayList<>();
        // String keys, which include the composite warehouse-and-location keys, are skipped, so
        // only bare warehouse ids reach the filter.
        for (Object key : warehousePriorityMap.keySet()) {
            if (!(key instanceof String)) {
                warehouseIds.add(key);
            }
        }
        if (!warehouseIds.isEmpty() && !StringUtils.isEmpty(warehouseField)) {
            filters.add(new QFilter(warehouseField, "in", warehouseIds));
        }
        // 只有每个仓库行都指定了仓位时才限制仓位
        if (allRowsHaveLocation && !locationIds.isEmpty() && !StringUtils.isEmpty(locationField)) {
            // Example: rows (10, 7) and (11, 8) filter locations in [7, 8]. Adding a row (12, no
            // location) drops the location filter altogether.
            filters.add(new QFilter(locationField, "in", locationIds));
        }
        addFilter(filters, invTypeField, invTypePriorityMap);
        addFilter(filters, invStatusField, invStatusPriorityMap);
        return filters;
    }

    private void addFilter(List<QFilter> filters, String field, Map<Object, Integer> priorityMap) {
        if (!priorityMap.isEmpty() && !StringUtils.isEmpty(field)) {
            // The key set is copied into a list, so the filter holds the ids rather than a live
            // view of the map.
            filters.add(new QFilter(field, "in", new ArrayList<>(priorityMap.keySet())));
        }
    }

    public Integer getOrgPriority(Object invOrg) {
        return getPriority(orgPriorityMap, getId(invOrg));
    }

    /**
     * 指定了仓位的行优先于只指定仓库的行
     */
    public Integer getWarehousePriority(Object warehouse, Object location) {
        Object warehouseId = getId(warehouse);
        // Example: rows (10, 7, priority 1) and (10, no location, priority 5) give 1 for location
        // 7 and 5 for location 9. A null location forms a key ending in "$null", which matches no
        // composite key, so it falls back to the warehouse.
        Integer priority = warehousePriorityMap.get(warehouseId + "$" + getId(location));
        return priority != null ? priority : getPriority(warehousePriorityMap, warehouseId);
    }

    public Integer getInvTypePriority(Object invType) {
        return getPriority(invTypePriorityMap, getId(invType));
    }

    public Integer getInvStatusPriority(Object invStatus) {
        return getPriority(invStatusPriorityMap, getId(invStatus));
    }

    /**
     * 维度不限制时都为0，策略外的值排最后
     */
    private Integer getPriority(Map<Object, Integer> priorityMap, Object id) {
        if (priorityMap.isEmpty()) {
            return 0;
        }
        // Example: org map {100: 1, 200: 2} gives 2 for org 200 and Integer.MAX_VALUE for org 300.
        return priorityMap.getOrDefault(id, Integer.MAX_VALUE);
    }

    private static Object getId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
