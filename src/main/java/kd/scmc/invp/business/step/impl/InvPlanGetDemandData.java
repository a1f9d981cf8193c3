/*
 * Builds the demand rows for an inventory plan run and stores them in the context, grouped by
 * organization and supply-match value. For each demand source entity in the scheme,
 * getDemandDataSet queries rows limited by the plan date window, the demand organizations, the
 * model's data-source condition and the values found in the calculation range. It then computes
 * formula fields and a flexmetricid match value, and projects the rows to the context's demand
 * fields. The merged rows get an invlevelmatchkey linking each to an inventory level; rows without
 * a link or with zero quantity are dropped, and the rest are sorted and grouped. Levels in the
 * calculation range that no demand row reached become zero-quantity demand rows in the same
 * groups, so these levels still take part in later steps.
 */
package kd.scmc.invp.business.step.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.func.ExpressionCalcFunc;
import kd.scmc.invp.business.func.MatchDimensionTransFunc;
import kd.scmc.invp.business.pojo.FieldMapConf;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.MatchMappingConfig;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 获取需求数据
 */
public class InvPlanGetDemandData extends AbstractInvPlanStep {
    @Override
    public void innerExecute() {
        getDemandData();
    }

    private void getDemandData() {
        InvPlanScheme scheme = ctx.getScheme();
        List<String> demandDsList = scheme.getDemandDsList();
        // Stays null when the scheme lists no demand sources, and then the whole dataset pipeline
        // below is skipped.
        DataSet allDemandData = null;
        for (String entityNum : demandDsList) {
            DataSet dataSet = getDemandDataSet(scheme, entityNum);
            allDemandData = InvPlanHelper.mergeDataSet(allDemandData, dataSet);
        }

        Map<String, List<Object[]>> demandBillMap = new HashMap<>(16);
        Set<String> noDemandLevelMatchKeys = new HashSet<>();
        // Starts with every level key in the calculation range; each key hit by a demand row is
        // removed, so what remains are the levels that have no demand.
        noDemandLevelMatchKeys.addAll(ctx.getCalRange().keySet());
        if (allDemandData != null) {
            // Keeps the queried quantity in originqty next to qty, so both columns exist in the
            // row layout recorded below.
            allDemandData = allDemandData.addField("qty", "originqty");
            // '0' is a placeholder that MatchDimensionTransFunc replaces with a key built from the
            // demand-to-level match fields; the filter on the next lines drops rows still holding
            // the placeholder, together with rows whose qty is not above zero.
            allDemandData = allDemandData.addField("'0'", "invlevelmatchkey");
            allDemandData = allDemandData.map(new MatchDimensionTransFunc(allDemandData.getRowMeta(), scheme.getDemand2LevelMatchCof().getFields("invp_demand_model"), "invlevelmatchkey"));
            allDemandData = allDemandData.filter("invlevelmatchkey<> '0' and qty>0");
            allDemandData = allDemandData.orderBy(scheme.getDemandOrder());
            // Field positions are taken from the final row layout, so they index both the arrays
            // from RowUtil.toArray and the arrays built in transLevel2Demand.
            ctx.setDemandFieldIndexMap(InvPlanHelper.getFieldIndexMap(allDemandData.getRowMeta()));
            try (DataSet demandRows = allDemandData) {
                for (Row row : demandRows) {
                    processDataCount++;
                    // Group key is org plus the match value, e.g. org 100 with flexmetricid
                    // "5$null$" gives "100$5$null$"; the level-derived rows below use the same
                    // format.
                    String matchKey = row.get("org") + "$" + row.get("flexmetricid");
                    if (!demandBillMap.containsKey(matchKey)) {
                        demandBillMap.put(matchKey, new ArrayList<>());
                    }
                    demandBillMap.get(matchKey).add(RowUtil.toArray(row));
                    // 可能存在只有库存但是没有需求的局线，存在于找到对应的库存水位中，却没有对应需求体现，这里剔除
                    noDemandLevelMatchKeys.remove(row.get("invlevelmatchkey"));
                }
            }
        }

        // An empty result marks the step as a partial error but does not stop it; level-only rows
        // are still added below.
        if (demandBillMap.isEmpty()) {
            stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_PART_ERROR);
            errorMsgBuilder.append(InvPlanHelper.loadKDString("无符合条件的需求，请检查需求模型配置","InvPlanGetDemandData_0")).append("\n");
        } else {
            infoMsgBuilder.append(InvPlanHelper.loadKDString("获取的需求数据共：{0}条。","InvPlanGetDemandData_1", processDataCount)).append("\n");
        }
        // 处理没有需求的水位信息
        Map<Long, Long> materialUnitMap = getMaterialUnitMap(noDemandLevelMatchKeys);
        int demandOrgIndex = ctx.getDemandFieldIndexMap().get("org");
        int flexIndex = ctx.getDemandFieldIndexMap().get("flexmetricid");
        for (String noDemandKey : noDemandLevelMatchKeys) {
            Map<String, Object> levelValueMap = ctx.getCalRange().get(noDemandKey);
            Object[] demandBill = transLevel2Demand(noDemandKey, levelValueMap, materialUnitMap);
            // The array built by transLevel2Demand holds a String match value at flexIndex and the
            // level's org value at demandOrgIndex; the casts rely on those types.
            String flexValue = (String) demandBill[flexIndex];
            Long demandOrgId = (Long) demandBill[demandOrgIndex];

            String matchKey = demandOrgId + "$" + flexValue;
            if(!demandBillMap.containsKey(matchKey)) {
                demandBillMap.put(matchKey, new ArrayList<>());
            }
            demandBillMap.get(matchKey).add(demandBill);
        }
        if(ctx.isDebugMode()) {
            infoMsgBuilder.append("noDemandLevelMatchKeys:\n");
            infoMsgBuilder.append(noDemandLevelMatchKeys).append("\n");
        }
        ctx.setDemandBillMap(demandBillMap);
    }

    /**
     * Query text comes from the model's field mapping for this entity, so source columns arrive
     * under demand-model names. ExpressionCalcFunc fills formula and conditional fields, and
     * MatchDimensionTransFunc writes flexmetricid from the demand-to-supply match fields. The
     * final select puts the columns in the order of ctx.getDemandFields, so every source entity
     * yields the same layout for merging.
     */
    private DataSet getDemandDataSet(InvPlanScheme scheme, String entityNum){
        List<String> selectorFields = ctx.getDemandFields();

        FieldMapConf fieldMapConf = scheme.getDemandModel().getFieldMapConf(entityNum);
        QFilter[] filter = getFilters(scheme, entityNum);

        if (ctx.isDebugMode()) {
            infoMsgBuilder.append("entityNum:").append(entityNum).append("\n").append("demandFilter:\n");
            // Entries can be null because each filter builder returns null when its field is not
            // mapped.
            for (QFilter qFilter : filter) {
                if (qFilter != null){
                    infoMsgBuilder.append(qFilter).append("\n");
                }
            }
        }

        String selector = fieldMapConf.getMatchSelector(selectorFields);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityNum, selector, filter, "");
        Map<String, String> formulaMap = fieldMapConf.getFormulaMap();
        Map<String, String> condExpressionMap = fieldMapConf.getCondExpressionMap();

        List<String> matchFields = scheme.getDemand2SupplyMatchCof().getFields("invp_demand_model");
        RowMeta rowMeta = dataSet.getRowMeta();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        return dataSet.map(new ExpressionCalcFunc(dataEntityType, rowMeta, formulaMap, condExpressionMap))
                .map(new MatchDimensionTransFunc(rowMeta, matchFields, "flexmetricid"))
                .select(selectorFields.toArray(new String[]{}));
    }

    /**
     * Returns four filters in a fixed order; a null entry means no restriction on that aspect.
     */
    private QFilter[] getFilters(InvPlanScheme scheme, String entityNum) {
        FieldMapConf fieldMapConf = scheme.getDemandModel().getFieldMapConf(entityNum);
        QFilter dateFilter = getDateFilter(fieldMapConf);
        QFilter orgFilter = getOrgFilter(scheme.getDemandOrgIds(), fieldMapConf);
        QFilter dataSourceFilter = scheme.getDemandModel().getDataSourceFilter(entityNum);
        QFilter rangeFilter = getRangeFilter(fieldMapConf);
        return new QFilter[]{dateFilter, orgFilter,dataSourceFilter, rangeFilter};
    }

    /**
     * Collects the base unit of each material referenced by the no-demand levels, with one query
     * on bd_material. When the demand-to-level mapping has no materiel field, no query runs and
     * the empty map leaves baseunit unset in transLevel2Demand.
     */
    private Map<Long, Long> getMaterialUnitMap(Set<String> noDemandLevelMatchKeys) {
        Map<Long, Long> materialUnitMap = new HashMap<>();
        Map<String, String> demand2LevelFieldMap = ctx.getScheme().getDemand2LevelMatchCof().getFieldMap("invp_demand_model", "invp_invlevel");
        String materialKey = demand2LevelFieldMap.get("materiel");
        if (!StringUtils.isEmpty(materialKey)) {
            Set<Object> materialIds = new HashSet<>(noDemandLevelMatchKeys.size());
            for (String noDemandKey : noDemandLevelMatchKeys) {
                // materialKey is the level-side field name that the mapping pairs with the demand
                // field materiel.
                Object materialId = ctx.getCalRange().get(noDemandKey).get(materialKey);
                materialIds.add(materialId);
            }

            QFilter filter = new QFilter("id", "in", materialIds);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,baseunit", filter.toArray(), "")) {
                for (Row row : dataSet) {
                    materialUnitMap.put(row.getLong("id"), row.getLong("baseunit"));
                }
            }
        }
        return materialUnitMap;
    }

    /**
     * Turns one inventory level into a demand row as wide as the demand layout. Matched level
     * values are copied to their demand positions, and qty and originqty are set to zero with the
     * plan date as demand date. The level id serves as both bill and entry id, the level number as
     * bill number, and srcbill is invp_invlevel. Fields not set here stay null.
     */
    private Object[] transLevel2Demand(String noDemandKey, Map<String, Object> levelValueMap, Map<Long, Long> materialUnitMap) {
        Map<String, Integer> demandFieldIndexMap = ctx.getDemandFieldIndexMap();
        Object[] demandBill = new Object[demandFieldIndexMap.size()];
        Map<String, String> level2DemandFieldMap = ctx.getScheme().getDemand2LevelMatchCof().getFieldMap("invp_invlevel", "invp_demand_model");
        for (Map.Entry<String, String> matchEntry : level2DemandFieldMap.entrySet()) {
            String levelKey = matchEntry.getKey();
            String demandKey = matchEntry.getValue();
            demandBill[demandFieldIndexMap.get(demandKey)] = levelValueMap.get(levelKey);
            if ("materiel".equals(demandKey)) {
                Long basUnit = materialUnitMap.get(levelValueMap.get(levelKey));
                demandBill[demandFieldIndexMap.get("baseunit")] = basUnit;
            }
        }
        // The level's own record is looked up by its id in the context's level map, which must
        // contain every level in the calculation range; only its number is read.
        DynamicObject invLevelInfo = ctx.getInvLevelMap().get((Long) levelValueMap.get("id"));

        demandBill[demandFieldIndexMap.get("qty")] = BigDecimal.ZERO;
        demandBill[demandFieldIndexMap.get("originqty")] = BigDecimal.ZERO;
        demandBill[demandFieldIndexMap.get("demanddate")] = ctx.getPlanDate();
        demandBill[demandFieldIndexMap.get("billid")] = levelValueMap.get("id");
        demandBill[demandFieldIndexMap.get("billentryid")] = levelValueMap.get("id");
        demandBill[demandFieldIndexMap.get("linenum")] = 0;
        demandBill[demandFieldIndexMap.get("billno")] = invLevelInfo.getString("number");
        demandBill[demandFieldIndexMap.get("srcbill")] = "invp_invlevel";
        demandBill[demandFieldIndexMap.get("invlevelmatchkey")] = noDemandKey;

        // Computed last because getMatchValue reads the already filled array positions of the
        // match fields.
        List<String> matchFields = ctx.getScheme().getDemand2SupplyMatchCof().getFields("invp_demand_model");
        String matchValue = getMatchValue(demandFieldIndexMap, demandBill, matchFields);
        demandBill[demandFieldIndexMap.get("flexmetricid")] = matchValue;
        return demandBill;
    }

    /**
     * Concatenates each match field's value followed by "$"; an object value is replaced by its id
     * and null becomes the text "null". Example: materiel 5 and an empty lot give "5$null$".
     */
    private String getMatchValue(Map<String, Integer> demandFieldIndexMap, Object[] demandBill, List<String> matchFields) {
        StringBuilder matchValueBuilder = new StringBuilder();
        for (String matchField : matchFields) {
            Object fieldValue = demandBill[demandFieldIndexMap.get(matchField)];
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).get("id");
            }
            if (fieldValue == null) {
                fieldValue = "null";
            }
            matchValueBuilder.append(fieldValue).append("$");
        }
        return matchValueBuilder.toString();
    }

    /**
     * Restricts demand dates to the plan calendar's window from require start date to end date,
     * both ends inclusive; returns null when the model maps no demanddate field, so no date limit
     * applies.
     */
    private QFilter getDateFilter(FieldMapConf fieldMapConf) {
        String dateField = fieldMapConf.getFieldMap().get("demanddate");
        if (StringUtils.isEmpty(dateField)) {
            return null;
        }
        PlanCalendar planCalendar = ctx.getPlanCalendar();
        Date demandStartDate = planCalendar.getRequireStartDate();
        Date endDate = planCalendar.getEndDate();
        return new QFilter(dateField, ">=", demandStartDate)
                .and(dateField, "<=", endDate);
    }

    /**
     * For every field of every level in range, translates level field to demand-model field to
     * source field and collects the distinct values per source field. The result ANDs one IN
     * clause per source field; level fields without a mapping are skipped, and null is returned
     * when none map. Example: levels (org 1, material 10) and (org 2, material 11) give org in
     * (1,2) and material in (10,11). This also admits org 1 with material 11, because each field
     * is limited on its own.
     */
    private QFilter getRangeFilter(FieldMapConf fieldMapConf) {
        MatchMappingConfig demand2LevelMatchCof = ctx.getScheme().getDemand2LevelMatchCof();
        Map<String, String> target2SourceMap = demand2LevelMatchCof.getFieldMap("invp_invlevel","invp_demand_model");
        // 需求模型字段->数据源字段
        Map<String, String> fieldMap = fieldMapConf.getFieldMap();
        Map<String, Map<String, Object>> calRange = ctx.getCalRange();
        Map<String, Set<Object>> valueMap = new HashMap<>();
        for (Map<String, Object> range : calRange.values()) {
            range.forEach((field, value)->{
                String sourDemandField = fieldMap.get(target2SourceMap.get(field));
                if (!StringUtils.isEmpty(sourDemandField)) {
                    if(!valueMap.containsKey(sourDemandField)) {
                        valueMap.put(sourDemandField, new HashSet<>());
                    }
                    valueMap.get(sourDemandField).add(value);
                }
            });
        }
        // 对获取的需求按筛选条件进行过滤
        QFilter rangeFilter = null;
        if (!valueMap.isEmpty()) {
            for (Map.Entry<String, Set<Object>> valueEntry : valueMap.entrySet()) {
                if (rangeFilter == null) {
                    rangeFilter = new QFilter(valueEntry.getKey(), "in", valueEntry.getValue());
                } else {
                    rangeFilter = rangeFilter.and(valueEntry.getKey(), "in", valueEntry.getValue());
                }
            }
        }
        return rangeFilter;
    }

    /**
     * Limits the query to the scheme's demand organizations; returns null when the model maps no
     * org field.
     */
    private QFilter getOrgFilter(Set<Long> demandOrgIds, FieldMapConf fieldMapConf) {
        String orgField = fieldMapConf.getFieldMap().get("org");
        QFilter orgFilter = null;
        if (!StringUtils.isEmpty(orgField)) {
            orgFilter = new QFilter(orgField, "in", demandOrgIds);
        }
        return orgFilter;
    }

    /**
     * Builds the key from the row's demand-to-level match fields in the same way
     * InvPlanGetMatRange keys the calculation range, and returns that level's id. The row must
     * match a level in range, since a missing key makes the chained get throw a
     * NullPointerException.
     */
    public Long getMatchInvLevelEntry(Row demandBill) {
        MatchMappingConfig matchMappingConfig = ctx.getScheme().getDemand2LevelMatchCof();
        List<String> demandMatchField = matchMappingConfig.getFields("invp_demand_model");
        String matchKey = InvPlanHelper.getMatchKey(demandBill, demandMatchField);
        return (Long) ctx.getCalRange().get(matchKey).get("id");
    }
}
