/*
 * Selects the inventory-level records an inventory plan run covers and stores them in the context
 * as the calculation range, keyed by each level's match key. Levels are queried by scheme settings
 * and the planning organization's base-data control, then reshaped through the demand-to-level
 * match config. A level is kept only when its material is among those that bd_material reports
 * usable for the level's organization. Outside batch runs, a non-empty range then leads to
 * InvPlanHelper.initInvLevel.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.InvLevelDimension;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.MatchMappingConfig;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 获取可用的物料范围信息
 */
public class InvPlanGetMatRange extends AbstractInvPlanStep {
    @Override
    public void innerExecute() {
        initCalRange();
        // Batch runs and an empty range skip level initialization here.
        if (!ctx.getBatchCal() && ctx.getCalRange().size() > 0) {
            InvPlanHelper.initInvLevel(ctx);
        }
    }

    private void initCalRange() {
        InvPlanScheme scheme = ctx.getScheme();
        InvLevelDimension dimension = scheme.getDimension();
        String mainPlanType = scheme.getMainPlanType();
        List<Long> planner = scheme.getPlanner();
        List<Long> planGroup = scheme.getPlanGroup();

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("dimension", "=", dimension.getId()));
        filters.add(new QFilter("mainplantype", "=", mainPlanType));
        // Empty planner or plan-group lists add no restriction.
        if (planner.size() > 0) {
            filters.add(new QFilter("planner", "in", planner));
        }
        if (planGroup.size() > 0) {
            filters.add(new QFilter("plangroup", "in", planGroup));
        }

        // The organization is limited to the keys of the supply policy map only when the level
        // dimension includes bos_org.
        if (dimension.getDimensions().contains("bos_org")) {
            Set<Long> demandOrgs = scheme.getSupplyPolicyMap().keySet();
            filters.add(new QFilter("bos_org", "in", demandOrgs));
        }
        String invLevelFilterJson = scheme.getInvLevelFilterJson();
        // The optional filter JSON is deserialized into a FilterCondition and compiled against
        // invp_invlevel metadata into one more QFilter.
        if (!StringUtils.isEmpty(invLevelFilterJson)) {
            FilterCondition filterCondition = SerializationUtils
                    .fromJsonString(invLevelFilterJson, FilterCondition.class);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            filters.add(filterBuilder.getQFilter());
        }
        // 按计划组织的基础资料控制策略过滤库存水位
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_invlevel", ctx.getPlanOrg());
        filters.add(baseDataFilter);

        MatchMappingConfig demand2LevelMatchCof = scheme.getDemand2LevelMatchCof();
        List<String> fields = demand2LevelMatchCof.getFields("invp_invlevel");
        // id is always selected first, because later steps read the level id from each range entry
        // under the key id.
        StringBuilder selectorBuilder = new StringBuilder("id");
        for (String field : fields) {
            selectorBuilder.append(",").append(field);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"invp_invlevel",
                selectorBuilder.toString(), filters.toArray(new QFilter[]{}), "");
        DataSet targetSet = demand2LevelMatchCof.getTargetInfoMap(dataSet, "invp_invlevel");
        Map<String, String> fieldMap = demand2LevelMatchCof.getFieldMap("invp_demand_model", "invp_invlevel");
        String orgField = fieldMap.get("org");
        String materialField = fieldMap.get("materiel");

        //获取每个组织可用的物料（已审核且可用），返回物料主数据ID
        Map<Long, Set<Long>> orgMatIdSet = getOrgUsableMaterial(orgField, materialField, targetSet.copy());
        Map<String, Map<String, Object>> calRange = new HashMap<>();
        try (DataSet levels = targetSet) {
            for (Row row : levels) {
                // Every organization seen in the copy has an entry in orgMatIdSet, so the lookup
                // returns a set. A level is kept only when its material value is in that
                // organization's set of master ids.
                if (orgMatIdSet.get(row.getLong(orgField)).contains(row.get(materialField))) {
                    // Value is the full row as a map, including id, which transLevel2Demand and
                    // getMatchInvLevelEntry read.
                    calRange.put(InvPlanHelper.getMatchKey(row, demand2LevelMatchCof.getFields("invp_invlevel")), RowUtil.toMap(row));
                }
            }
        }
        processDataCount = calRange.size();
        // No level in range is a full step error, not the partial error the demand step reports.
        if (processDataCount == 0) {
            errorMsgBuilder.append(InvPlanHelper.loadKDString("无符合条件的物料，请检查库存水位信息配置","InvPlanGetMatRange_0"));
            stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
        }
        ctx.setCalRange(calRange);
    }

    /**
     * Groups material ids by organization from the level rows, then runs one bd_material query per
     * organization with status C, enable 1, the organization's base-data control and the collected
     * ids. Each organization gets an entry even when its query returns nothing, so callers can
     * read every organization from the levels.
     */
    private Map<Long, Set<Long>> getOrgUsableMaterial(String orgField, String materialField, DataSet levelDataSet) {
        Map<Long, Set<Long>> orgMatIdSet = new HashMap<>();
        QFilter statusFilter = new QFilter("status", "=", "C").and("enable", "=", "1");
        Map<Long,Set<Long>> org2MatIdSet = new HashMap<>();
        try (DataSet levels = levelDataSet) {
            for (Row row : levels) {
                Long orgId = row.getLong(orgField);
                if(!org2MatIdSet.containsKey(orgId)) {
                    org2MatIdSet.put(orgId, new HashSet<>());
                }
                org2MatIdSet.get(orgId).add(row.getLong(materialField));
            }
        }
        for (Map.Entry<Long, Set<Long>> orgMatEntry : org2MatIdSet.entrySet()) {
            Long orgId = orgMatEntry.getKey();
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            QFilter rangeFilter = new QFilter("id","in",orgMatEntry.getValue());
            try (DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_material","masterid",
                    new QFilter[]{statusFilter,baseDataFilter,rangeFilter},"")) {
                if(!orgMatIdSet.containsKey(orgId)) {
                    orgMatIdSet.put(orgId, new HashSet<>());
                }
                for (Row row : matDataSet) {
                    orgMatIdSet.get(orgId).add(row.getLong("masterid"));
                }
            }
        }
        return orgMatIdSet;
    }
}
