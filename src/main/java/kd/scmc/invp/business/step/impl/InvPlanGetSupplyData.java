/*
 * Collects supply rows for the plan, groups them by organization and match key, and stores the
 * result in the context's supply bill map. Real-time balance is queried once per organization in
 * the supply policy map, filtered by that organization's policy and ordered by stock priorities.
 * Every other data source is queried once without a policy, merged, and sorted by supply date and
 * then by source order, and each of its rows is added under every organization. Rows that share a
 * bill entry id reuse the first array seen, so one Object[] can sit in several lists.
 */
package kd.scmc.invp.business.step.impl;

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
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.func.ExpressionCalcFunc;
import kd.scmc.invp.business.func.MatchDimensionTransFunc;
import kd.scmc.invp.business.func.SupplyOrderFunc;
import kd.scmc.invp.business.pojo.FieldMapConf;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.InvSupplyPolicy;
import kd.scmc.invp.business.pojo.MatchMappingConfig;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.pojo.SupplyModel;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 获取供应数据
 */
public class InvPlanGetSupplyData extends AbstractInvPlanStep {

    @Override
    public void innerExecute() {
        getSupplyData();
    }

    /**
     * 获取供应数据
     */
    private void getSupplyData() {

        InvPlanScheme scheme = this.ctx.getScheme();
        List<String> supplyDsList = scheme.getSupplyDsList();
        Map<Long, InvSupplyPolicy> supplyPolicyMap = scheme.getSupplyPolicyMap();

        Map<Long, Object[]> id2ValueArrMap = new HashMap<>();
        Map<String, List<Object[]>> supplyBillMap = new HashMap<>();
        //优先处理实时库存
        if(supplyDsList.contains("im_inv_realbalance")){
            // Each organization runs its own balance query with its own policy filters, so a
            // real-time stock row is listed only under the organization whose policy selected it.
            supplyPolicyMap.forEach((orgId,supplyPolicy) -> {
                DataSet balanceDataSet = getSupplyBillData(supplyPolicy,"im_inv_realbalance");
                processSupplyData(id2ValueArrMap, supplyBillMap, balanceDataSet, orgId);
            });
        }
        //剔除实时库存，处理其他数据
        supplyDsList.remove("im_inv_realbalance");
        // Stays null when no other data sources remain, and the grouping below is then skipped.
        DataSet allDataSet = null;
        for (int i = 0; i < supplyDsList.size(); i++) {
            String entityNum = supplyDsList.get(i);
            DataSet dataSet = getSupplyBillData(null,entityNum);
            // The source's position in the list is stored as entityorder so that rows with the
            // same supply date keep the configured source order after sorting: a row from source 0
            // sorts before a row from source 1 on the same day.
            dataSet = dataSet.addField(i + "", "entityorder");
            allDataSet = InvPlanHelper.mergeDataSet(allDataSet, dataSet);
        }
        if(allDataSet != null) {
            allDataSet = allDataSet.orderBy(new String[]{"supplydate", "entityorder"});
            // Dropping the helper field restores the layout that the shared field index map was
            // built from, because that map is taken before entityorder is added.
            allDataSet = allDataSet.removeFields(new String[]{"entityorder"});

            for (Row row : allDataSet) {
                processDataCount++;
                Object[] valueArr = RowUtil.toArray(row);
                Long entryId = row.getLong("billentryid");
                // putIfAbsent keeps the first array for an entry id, including one stored by the
                // real-time pass. A later row with the same id is not stored again; the earlier
                // array is appended in its place.
                id2ValueArrMap.putIfAbsent(entryId, valueArr);
                Object[] rowValue = id2ValueArrMap.get(entryId);
                String matchKey = row.getString("flexmetricid");
                //其他数据源的供应数据按每个组织分别归集
                for(Long orgId:supplyPolicyMap.keySet()){
                    // Keys join organization id and match key with "$": organization 100 and match
                    // key abc give "100$abc".
                    if(!supplyBillMap.containsKey(orgId + "$" +matchKey)){
                        supplyBillMap.put(orgId + "$" +matchKey,new ArrayList<>());
                    }
                    supplyBillMap.get(orgId + "$" +matchKey).add(rowValue);
                }
            }
        }

        // Only the lookup is cleared; the arrays stay reachable through the lists in
        // supplyBillMap.
        id2ValueArrMap.clear();

        // The count includes every row read, even rows whose entry id was already seen.
        infoMsgBuilder.append(InvPlanHelper.loadKDString("获取的供应数据共：{0}条。","InvPlanGetSupplyData_0",processDataCount));
        this.ctx.setSupplyBillMap(supplyBillMap);
    }

    /**
     * Groups one organization's rows under organization$match-key entries. It shares
     * id2ValueArrMap with the loop over the other sources, so an entry id first seen here is
     * reused there.
     */
    private void processSupplyData(Map<Long, Object[]> id2ValueArrMap, Map<String, List<Object[]>> supplyBillMap, DataSet dataSet, Long orgId) {
        for (Row row : dataSet) {
            processDataCount++;
            Object[] valueArr = RowUtil.toArray(row);
            Long entryId = row.getLong("billentryid");
            id2ValueArrMap.putIfAbsent(entryId, valueArr);
            Object[] rowValue = id2ValueArrMap.get(entryId);
            String matchKey = row.getString("flexmetricid");
            if (!supplyBillMap.containsKey(orgId + "$" + matchKey)) {
                supplyBillMap.put(orgId + "$" + matchKey, new ArrayList<>());
            }
            supplyBillMap.get(orgId + "$" + matchKey).add(rowValue);
        }
    }

    /**
     * Queries one source entity with its mapped selectors and filters, computes formula and
     * condition fields, and builds the flexmetricid match key. Real-time balance also gets four
     * priority fields, filled from the policy and used for sorting. The result keeps only the
     * supply fields plus originbaseqty, a copy of baseqty. The policy is null for other sources
     * and is read only on the balance paths.
     */
    private DataSet getSupplyBillData(InvSupplyPolicy supplyPolicy, String entityNum) {
        InvPlanScheme scheme = this.ctx.getScheme();
        SupplyModel supplyModel = scheme.getSupplyModel();
        List<String> selectorFields = this.ctx.getSupplyFields();
        FieldMapConf fieldMapConf = supplyModel.getFieldMapConf(entityNum);
        String selectors = fieldMapConf.getMatchSelector(selectorFields);
        List<QFilter> filters = getFilters(supplyModel, supplyPolicy,entityNum);
        if (this.ctx.isDebugMode()) {
            infoMsgBuilder.append("entityNum:").append(entityNum).append("\n").append("supplyFilter:\n");
            for (QFilter qFilter : filters) {
                if (null != qFilter) {
                    infoMsgBuilder.append(qFilter).append("\n");
                }
            }
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selectors, filters.toArray(new QFilter[0]), "");
        RowMeta rowMeta = dataSet.getRowMeta();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);

        dataSet = dataSet.map(new ExpressionCalcFunc(dataEntityType, rowMeta, fieldMapConf.getFormulaMap(), fieldMapConf.getCondExpressionMap()))
                .map(new MatchDimensionTransFunc(rowMeta, scheme.getDemand2SupplyMatchCof().getFields("invp_supply_model"), "flexmetricid"));
        //只有实时库存需要重新排序
        if(entityNum.equals("im_inv_realbalance")){
            dataSet = dataSet.addFields(new String[]{"-1","-1","-1","-1"},
                    new String[]{"priority","supplypriority","invstatuspriority","invtypepriority"});
            // The row meta is read again because the four added fields change the layout that
            // SupplyOrderFunc works on.
            rowMeta = dataSet.getRowMeta();
            dataSet = dataSet.map(new SupplyOrderFunc(rowMeta,supplyPolicy));
            dataSet = dataSet.orderBy(new String[]{"invtypepriority","invstatuspriority","priority","supplypriority"});
        }
        // The priority fields are dropped here, after sorting, so every source returns the same
        // field order.
        dataSet = dataSet.select(selectorFields.toArray(new String[0]));
        dataSet = dataSet.addField("baseqty","originbaseqty");
        // The index map is set only once, from the first dataset built. It also holds for later
        // datasets because they select the same field list and add the same field.
        if(this.ctx.getSupplyFieldIndexMap() == null) {
            this.ctx.setSupplyFieldIndexMap(InvPlanHelper.getFieldIndexMap(dataSet.getRowMeta()));
        }
        return dataSet;
    }

    private List<QFilter> getFilters(SupplyModel supplyModel, InvSupplyPolicy supplyPolicy,String entityNum) {
        List<QFilter> filters = new ArrayList<>();
        FieldMapConf fieldMapConf = supplyModel.getFieldMapConf(entityNum);
        QFilter dataSourceFilter = supplyModel.getDataSourceFilter(entityNum);
        filters.add(dataSourceFilter);
        //只有实时库存需要添加供应策略的维度进行过滤
        if(entityNum.equals("im_inv_realbalance")) {
            String storageOrgField = fieldMapConf.getFieldMap().get("invorg");
            String warehouseField = fieldMapConf.getFieldMap().get("supplywarehouse");
            String locationField = fieldMapConf.getFieldMap().get("supplylocation");
            String storeStateField = fieldMapConf.getFieldMap().get("invstatus");
            String storeTypeField = fieldMapConf.getFieldMap().get("invtype");
            // Policy dimensions apply only to real-time balance, the one source queried per
            // organization with a policy.
            List<QFilter> policyFilterList = supplyPolicy.getPolicyFilterList(storageOrgField, warehouseField, locationField, storeTypeField, storeStateField,entityNum);
            filters.addAll(policyFilterList);


        }
        QFilter rangeFilter = getRangeFilter(fieldMapConf);
        if (rangeFilter != null) {
            filters.add(rangeFilter);
        }
        QFilter dateFilter = getDateFilter(fieldMapConf);
        if (dateFilter != null) {
            filters.add(dateFilter);
        }
        return filters;
    }

    /**
     * 获取计算范围过滤条件
     */
    private QFilter getRangeFilter(FieldMapConf fieldMapConf) {
        // Maps each calculation range field from inventory level to demand field, then to supply
        // model field, then to the entity's own field. Fields without a mapping at any step are
        // skipped. Values from all ranges are merged per field into one set, so two ranges with
        // org values 1 and 2 give one "in (1, 2)" condition. Conditions on different fields are
        // joined with AND, and null is returned when no field maps.
        MatchMappingConfig demand2LevelMatchCof = this.ctx.getScheme().getDemand2LevelMatchCof();
        Map<String, String> target2SourceMap = demand2LevelMatchCof.getFieldMap("invp_invlevel", "invp_demand_model");
        Map<String, String> demand2SupMap = this.ctx.getScheme().getDemand2SupplyMatchCof().getFieldMap("invp_demand_model", "invp_supply_model");
        Map<String, String> fieldMap = fieldMapConf.getFieldMap();
        Map<String, Map<String, Object>> calRange = this.ctx.getCalRange();
        Map<String, Set<Object>> valueMap = new HashMap<>();
        for (Map<String, Object> range : calRange.values()) {
            range.forEach((field, value) -> {
                String demandField = target2SourceMap.get(field);
                if (demand2SupMap.containsKey(demandField)) {
                    String supplyField = fieldMap.get(demand2SupMap.get(demandField));
                    if (!StringUtils.isEmpty(supplyField)) {
                        if (!valueMap.containsKey(supplyField)) {
                            valueMap.put(supplyField, new HashSet<>());
                        }
                        valueMap.get(supplyField).add(value);
                    }
                }
            });
        }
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
     * Limits supply date to the range from the supply start date to the plan end date, both
     * inclusive. Returns null when the entity has no supplydate mapping. Otherwise it reads the
     * plan calendar from the context, so that must already be set.
     */
    private QFilter getDateFilter(FieldMapConf fieldMapConf) {
        String dateField = fieldMapConf.getFieldMap().get("supplydate");
        if (StringUtils.isEmpty(dateField)) {
            return null;
        }
        PlanCalendar planCalendar = this.ctx.getPlanCalendar();
        Date supplyStartDate = planCalendar.getSupplyStartDate();
        Date endDate = planCalendar.getEndDate();
        return new QFilter(dateField, ">=", supplyStartDate).and(dateField, "<=", endDate);
    }
}
