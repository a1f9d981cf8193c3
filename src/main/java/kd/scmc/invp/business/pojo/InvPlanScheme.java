/*
 * Turns one stored inventory plan scheme into plain fields that calculation code can read. The
 * constructor runs init once, and init reads scalar settings, wraps sub-objects in model classes,
 * and turns entry collections into lists and maps, keeping only the rows that are flagged to take
 * part. After construction there are only getters, although several of them return the mutable
 * lists and maps themselves. The demand org ids collected from the org parameter entries drive
 * both getDemandOrgIds and getDemandOrgFilter.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scmc.invp.common.helper.ModelFilterHelper;

/**
 * 库存计划方案
 */
public class InvPlanScheme{

    // 计划类型
    private String mainPlanType;

    private InvLevelDimension dimension;

    // 计划展望期
    private Integer planOutLook;

    private List<Long> planner;

    private List<Long> planGroup;

    private String invLevelFilterJson;

    /**
     * Key is the demand org id of each orgparamentry row; because it is a HashMap, a later row for
     * the same org replaces an earlier one, and there is exactly one policy per org.
     */
    private Map<Long,InvSupplyPolicy> supplyPolicyMap;

    private DemandModel demandModel;

    private MatchMappingConfig demand2SupplyMatchCof;

    private List<String> demandDsList;

    private Integer demandOutOfDate;

    /**
     * Sort clauses of the form "field type" built by getDemandOrder, in the order of the
     * demprientry rows.
     */
    private String[] demandOrder;

    private SupplyModel supplyModel;

    private Integer supplyOutOfDate;

    private List<String> supplyDsList;

    private Boolean autoAudit;

    private Boolean leadTimeLackAsc;

    private List<String> mergeBillFields;

	private Integer allowLeadTime;

	private Integer allowDelayTime;

	/**
	 * Key is the entity type id and the value is the adjuststrategy string; as with
	 * supplyPolicyMap, the last row for a type wins.
	 */
	private Map<String,String> adjustPolicyMap;

	private List<OutPutParam> outPutParams;

	private MatchMappingConfig demand2LevelMatchCof;

	public InvPlanScheme(DynamicObject invPlanScheme) {
		init(invPlanScheme);
	}

	/**
	 *  初始化方案
	 */
	private void init(DynamicObject invPlanScheme) {

		// Uses the public getDemandOrder(DynamicObject), which reads only its argument, so it can
		// run before any field is set.
		demandOrder = getDemandOrder(invPlanScheme);

		//计划类型
		mainPlanType = invPlanScheme.getString("mainplantype");

		dimension = new InvLevelDimension(invPlanScheme.getDynamicObject("dimension"));

		//计划展望期：天
		planOutLook = invPlanScheme.getInt("planoutlook");

		//计划员
		planner = ModelFilterHelper.getMulSelectBaseDataId(invPlanScheme.getDynamicObjectCollection("planner"));

		//计划组
		planGroup = ModelFilterHelper.getMulSelectBaseDataId(invPlanScheme.getDynamicObjectCollection("plangroup"));

		//层级库存过滤
		invLevelFilterJson = invPlanScheme.getString("invlevelfilter_tag");

		// Built fresh on each init, so the keys are exactly the orgs found in orgparamentry.
		supplyPolicyMap = new HashMap<>();
		DynamicObjectCollection orgParamEntries = invPlanScheme.getDynamicObjectCollection("orgparamentry");
		for (DynamicObject orgParamEntry : orgParamEntries) {
			supplyPolicyMap.put(orgParamEntry.getDynamicObject("entrydemandorg").getLong("id"),
					new InvSupplyPolicy(orgParamEntry.getDynamicObject("entrysupplypolicy")));
		}

		//需求模型
		demandModel = new DemandModel(invPlanScheme.getDynamicObject("demandmodel"));

		//供需匹配维度映射
		demand2SupplyMatchCof = new MatchMappingConfig(invPlanScheme.getDynamicObject("suptodemmapping"));

		//层级匹配维度映射
		demand2LevelMatchCof = new MatchMappingConfig(invPlanScheme.getDynamicObject("demtolevelmapping"));

		//已过期需求计算天数
		demandOutOfDate = invPlanScheme.getInt("demdelayday");
		// An outofdate value of 1 overrides the day count: demdelayday 7 with outofdate 1 stores
		// -1, and with any other outofdate value 7 is kept.
		if (1 == invPlanScheme.getInt("outofdate")) {
			demandOutOfDate =  -1;
		}
		demandDsList = new ArrayList<>();
		//需求参与方案单据
		DynamicObjectCollection demandParamEntries = invPlanScheme.getDynamicObjectCollection("demandparamentry");
		// Only rows with indemcal true add their demandsrc id, and they keep entry order; if no
		// row is flagged, the list is empty, not null.
		for (DynamicObject demandParamEntry : demandParamEntries) {
			boolean involvedInDemCal = demandParamEntry.getBoolean("indemcal");
			if (involvedInDemCal) {
				demandDsList.add(demandParamEntry.getDynamicObject("demandsrc").getString("id"));
			}
		}

		//供应模型
		supplyModel = new SupplyModel(invPlanScheme.getDynamicObject("supplymodel"));

		//已过期供应计算天数
        supplyOutOfDate = invPlanScheme.getInt("supdelayday");
		// Same override as for demand: scoutofdate 1 turns any supdelayday into -1.
		if (1 ==  invPlanScheme.getInt("scoutofdate")) {
            supplyOutOfDate = -1;
        }
		supplyDsList = new ArrayList<>();
		//供应参与方案单据
		DynamicObjectCollection supplyParamEntries = invPlanScheme.getDynamicObjectCollection("supparamentry");
		// Mirrors the demand loop: only rows with insupcal true add their supplydatasrc id.
		for (DynamicObject supplyParamEntry : supplyParamEntries) {
			boolean involvedInSupCal = supplyParamEntry.getBoolean("insupcal");
			if (involvedInSupCal) {
				supplyDsList.add(supplyParamEntry.getDynamicObject("supplydatasrc").getString("id"));
			}
		}

		allowLeadTime = invPlanScheme.getInt("allowleadtime");
		allowDelayTime = invPlanScheme.getInt("allowdelaytime");

		adjustPolicyMap = new HashMap<>();
		DynamicObjectCollection supAdjustEntries = invPlanScheme.getDynamicObjectCollection("supadjustentry");
		for (DynamicObject supAdjustEntry : supAdjustEntries) {
			// A later row with the same entity type id overwrites the strategy stored by an
			// earlier one.
			adjustPolicyMap.put(supAdjustEntry.getDynamicObject("entitytype").getString("id"),supAdjustEntry.getString("adjuststrategy"));
		}

		autoAudit = invPlanScheme.getBoolean("autoauditplanadv");

		leadTimeLackAsc = invPlanScheme.getBoolean("leadtimelackasc");

		mergeBillFields = new ArrayList<>();
		DynamicObjectCollection mergeBillEntries = invPlanScheme.getDynamicObjectCollection("outputresentry");
		// Unlike the demand and supply loops, every outputresentry row is added with no flag
		// check, so blank uniocolsign values are kept as well.
		for (DynamicObject mergeBillEntry : mergeBillEntries) {
			mergeBillFields.add(mergeBillEntry.getString("uniocolsign"));
		}

		outPutParams = new ArrayList<>();
		DynamicObjectCollection outPutEntries = invPlanScheme.getDynamicObjectCollection("outputparamentry");
		for (DynamicObject outPutEntry : outPutEntries) {
			boolean autoPut = outPutEntry.getBoolean("autoput");

			// Only rows with autoput set become OutPutParam objects, so every stored OutPutParam
			// carries autoOutput true, and rows with autoput off never have their bill, rule or
			// status read.
			if(autoPut == true) {
				String targetEntityNum = outPutEntry.getDynamicObject("targetputbill").getString("number");
				String filterJson = outPutEntry.getString("filtervalue");
				String botpId = outPutEntry.getDynamicObject("autoputbotp").getString("id");
				String targetStatus = outPutEntry.getString("targetbillstatus");
				outPutParams.add(new OutPutParam(autoPut, targetEntityNum, filterJson, botpId, targetStatus));
			}
		}
	}

	/**
	 * Joins each row's field and sort type with one space, so field "priority" with type "asc"
	 * gives "priority asc"; an empty demprientry gives an empty array.
	 */
	public String[] getDemandOrder(DynamicObject invPlanScheme) {
		//需求明细排序
		DynamicObjectCollection demandOrderCol = invPlanScheme.getDynamicObjectCollection("demprientry");
		List<String > orderList = new ArrayList<>();
		for (DynamicObject demandOrderEntry : demandOrderCol) {
			String demandOrderField = demandOrderEntry.getString("demcolsign");
			String demandOrderType = demandOrderEntry.getString("demsorttype");
			orderList.add(demandOrderField + " "+ demandOrderType);
		}
		return orderList.toArray(new String[]{});
	}

	/**
	 * Builds an "in" filter over the demand org ids, or returns null when StringUtils.isEmpty
	 * reports the field name empty, so callers must check for null before combining it.
	 */
	public QFilter getDemandOrgFilter(String orgField) {
		if (!StringUtils.isEmpty(orgField)) {
			return new QFilter(orgField, "in", supplyPolicyMap.keySet());
		}
		return null;
	}

	/**
	 * Returns the HashMap key set view, so it follows later changes to supplyPolicyMap, and
	 * removing an id here also removes that org's policy.
	 */
	public Set<Long> getDemandOrgIds() {
		return supplyPolicyMap.keySet();
	}

	public Integer getPlanOutLook() {
		return planOutLook;
	}

	public DemandModel getDemandModel() {
		return demandModel;
	}

	public List<String> getDemandDsList() {
		return demandDsList;
	}

	public Map<Long, InvSupplyPolicy> getSupplyPolicyMap() {
		return supplyPolicyMap;
	}

	public Integer getDemandOutOfDate() {
		return demandOutOfDate;
	}

	public String[] getDemandOrder() {
		return demandOrder;
	}

	public SupplyModel getSupplyModel() {
		return supplyModel;
	}

	public Integer getSupplyOutOfDate() {
		return supplyOutOfDate;
	}

	public List<String> getSupplyDsList() {
		return supplyDsList;
	}

	public Boolean getAutoAudit() {
		return autoAudit;
	}

	public List<String> getMergeBillFields() {
		return mergeBillFields;
	}

	public Integer getAllowLeadTime() {
		return allowLeadTime;
	}

	public Integer getAllowDelayTime() {
		return allowDelayTime;
	}

	public Map<String, String> getAdjustPolicyMap() {
		return adjustPolicyMap;
	}

	public List<OutPutParam> getOutPutParams() {
		return outPutParams;
	}

	public MatchMappingConfig getDemand2SupplyMatchCof() {
		return demand2SupplyMatchCof;
	}

	public MatchMappingConfig getDemand2LevelMatchCof() {
		return demand2LevelMatchCof;
	}

	public Boolean getLeadTimeLackAsc() {
		return leadTimeLackAsc;
	}

	public String getMainPlanType() {
		return mainPlanType;
	}

	public InvLevelDimension getDimension() {
		return dimension;
	}

	public List<Long> getPlanner() {
		return planner;
	}

	public List<Long> getPlanGroup() {
		return planGroup;
	}

	public String getInvLevelFilterJson() {
		return invLevelFilterJson;
	}
}
