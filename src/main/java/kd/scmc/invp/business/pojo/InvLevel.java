/*
 * Wraps one inventory level record: the constructor reads its dimension, id, number and main plan
 * type, then queries invp_invlevel for this record's entries in effect today and indexes them by
 * entry id. The selected columns depend on the plan type and include every dimension field, so
 * getInvLevelEntry answers only for entries valid today.
 */
package kd.scmc.invp.business.pojo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 存货水位
 *
 */
public class InvLevel {

    private InvLevelDimension dimension;
    private String planType;
    private Long id;
    private String number;
    /**
     * Entry rows keyed by "entryentity.id"; a key missing here returns null from getInvLevelEntry.
     */
    private Map<Long, DynamicObject> invLevelEntryMap;

    public InvLevel(DynamicObject invLevel) {
        init(invLevel);
    }

    public DynamicObject getInvLevelEntry(Long entryId) {
        return invLevelEntryMap.get(entryId);
    }

    private void init(DynamicObject invLevel) {
        DynamicObject dimensionObj = invLevel.getDynamicObject("dimension");
        // Must be set before getSelector runs, since the selector appends its dimension fields.
        dimension = new InvLevelDimension(dimensionObj);
        id = invLevel.getLong("id");
        number = invLevel.getString("number");
        invLevelEntryMap = new HashMap<>();
        planType = invLevel.getString("mainplantype");
        String selector = getSelector(planType);
        Date today = TimeServiceHelper.today();
        // Inclusive date window: an entry matches when datestart <= today <= dateend.
        QFilter filter = new QFilter("id", "=", id).and("entryentity.dateend", ">=", today)
                .and("entryentity.datestart", "<=", today);
        DynamicObjectCollection invLevelEntries = QueryServiceHelper.query("invp_invlevel", selector,
                filter.toArray());
        for (DynamicObject invLevelEntry : invLevelEntries) {
            invLevelEntryMap.put(invLevelEntry.getLong("entryentity.id"), invLevelEntry);
        }
    }

    /**
     * 获取查询存货水位的字段
     *
     * @param planType 计划类型
     * @return 查询字段
     */
    public String getSelector(String planType) {
        // Type "A" adds reorder and ecobatch, "D" adds five consumption and supply fields, "B"
        // adds max and min; any other type gets only the common lead time, id, dimension and
        // planner fields. Each field is followed by a comma except the last, plangroup, so the
        // string has no trailing separator. Example for "B":
        // "max,min,postprocessingtime,...,entryentity.id,<dimensions>,planner,plangroup".
        StringBuilder selectorBuilder = new StringBuilder();
        if ("A".equals(planType)) {
            selectorBuilder.append("reorder").append(",");
            selectorBuilder.append("ecobatch").append(",");
        }
        if ("D".equals(planType)) {
            selectorBuilder.append("tgtinvdays").append(",");
            selectorBuilder.append("dailyconsume").append(",");
            selectorBuilder.append("urgentinvdays").append(",");
            selectorBuilder.append("supplytype").append(",");
            selectorBuilder.append("supplyday").append(",");
        }
        if ("B".equals(planType)) {
            selectorBuilder.append("max").append(",");
            selectorBuilder.append("min").append(",");
        }
        selectorBuilder.append("postprocessingtime").append(",");
        selectorBuilder.append("deliverytime").append(",");
        selectorBuilder.append("preprocessingtime").append(",");
        selectorBuilder.append("leadtime").append(",");
        selectorBuilder.append("id").append(",");
        selectorBuilder.append("entryentity.id").append(",");
        for (String dimensionField : dimension.getDimensions()) {
            selectorBuilder.append(dimensionField).append(",");
        }
        selectorBuilder.append("planner").append(",");
        selectorBuilder.append("plangroup");
        return selectorBuilder.toString();
    }

    public String getPlanType() {
        return planType;
    }

    public InvLevelDimension getDimension() {
        return dimension;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Long, DynamicObject> getInvLevelEntryMap() {
        return invLevelEntryMap;
    }
}
