/*
 * Prepares an inventory planning run by taking the run lock from the shared context, loading the
 * plan scheme by id and checking it and every object it references, stopping with an error result
 * at the first stage that fails. Each validator returns a text fragment that is empty when nothing
 * is wrong, and checkScheme joins them into the inherited errorMsgBuilder so all configuration
 * problems are reported together. After that it wraps the scheme as an InvPlanScheme on the
 * context and checks that the demand-to-level match dimensions agree with the level fields. It
 * then saves a new match-detail record and, outside batch calculation, stores field lists and
 * field-name maps on the context.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

public class InvPlanPrepare extends AbstractInvPlanStep {

	@Override
	public void innerExecute() {
		processDataCount = -1;
		// 判断是否存在运行互斥
		Boolean result = checkMutex();
		if (!result) {
			return;
		}
		// 判断计划方案是否完整
		DynamicObject invPlanObj = InvPlanHelper.getInvPlanSchemeDynamicObj(ctx.getSchemeId());
		result = checkScheme(invPlanObj);
		if (!result) {
			return;
		}
		// Must run before checkMatchLevel, which reads the scheme back from ctx rather than from
		// invPlanObj.
		buildInvPlanScheme(invPlanObj);
		result = checkMatchLevel();
		if (!result) {
			return;
		}
		// Saved before the batch branch, so the match-detail record and its id on ctx exist in
		// both batch and non-batch runs.
		initMatchResultInfo();
		// In batch runs the entry index map, field lists and field maps are not set by this step
		// and stay as ctx already holds them.
		if (!ctx.getBatchCal()) {// 非分批计算时初始化字段信息及映射关系
			ctx.setMatchEntryIndexMap(ctx.getMatchResultHelper().getFieldIndexMap());
			initBillFields();
			initBill2MatchResultMatchMap();
		}
	}

	/**
	 * Checks containment in both directions between the scheme dimensions and the invp_invlevel
	 * fields of the demand-to-level config, with bd_materialgroupstandard exempt only in the first
	 * direction. Example: dimensions [material, warehouse, bd_materialgroupstandard] and level
	 * fields [material] fail the first loop on warehouse and pass the second, giving one message
	 * and false.
	 */
	private Boolean checkMatchLevel() {
		InvPlanScheme scheme = ctx.getScheme();
		List<String> dimensions = scheme.getDimension().getDimensions();
		List<String> levelField = scheme.getDemand2LevelMatchCof().getFields("invp_invlevel");
		boolean result = true;
		for (String field : dimensions) {
			// 排除物料分组标准字段后，判断维度中的其他字段在库存水位中是否存在
			if (field.equals("bd_materialgroupstandard")) {
				continue;
			}
			if (!levelField.contains(field)) {
				result = false;
				break;
			}
		}
		if (!result) {
			errorMsgBuilder.append(
					InvPlanHelper.loadKDString("需求与水位匹配维度中，需包含库存水位维度中的所有维度字段。",
					"InvPlanPrepare_19"));
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
		}
		// The first outcome is kept apart so that both loops always run and both messages are
		// appended when both directions fail.
		boolean dimensionResult = result;
		result = true;
		for (String field : levelField) {
			if (!dimensions.contains(field)) {
				result = false;
				break;
			}
		}
		if (!result) {
			errorMsgBuilder.append(
					InvPlanHelper.loadKDString("需求与水位匹配维度中，不能包含库存水位维度以外的维度字段。",
					"InvPlanPrepare_13"));
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
		}
		return dimensionResult && result;
	}

	/**
	 * Pairs key field names with value field names in two maps on ctx, one for supply and one for
	 * demand. Both demandorg and supplyorg pair with supplyorg, so the supply map has fewer
	 * distinct values than keys.
	 */
	protected void initBill2MatchResultMatchMap() {
		// 初始化供应匹配结果的map关系
		Map<String, String> fieldMap = new HashMap<>();
		fieldMap.put("material", "materiel");
		fieldMap.put("demandorg", "supplyorg");
		fieldMap.put("supplyorg", "supplyorg");
		fieldMap.put("supplybilltype", "srcbill");
		fieldMap.put("supplybillno", "billno");
		fieldMap.put("supplybillseq", "linenum");
		fieldMap.put("warehouse", "supplywarehouse");
		fieldMap.put("location", "supplylocation");
		fieldMap.put("supinvstatus", "invstatus");
		fieldMap.put("supinvtype", "invtype");
		fieldMap.put("srcsupplyqty", "originbaseqty");
		fieldMap.put("supplydate", "supplydate");
		ctx.setSupply2MatchMap(fieldMap);

		// 初始化需求匹配结果的map关系
		fieldMap = new HashMap<>();
		fieldMap.put("dembilltype", "srcbill");
		fieldMap.put("billno", "billno");
		fieldMap.put("dembillseq", "linenum");
		fieldMap.put("demandqty", "qty");
		fieldMap.put("srcdemandqty", "originqty");
		fieldMap.put("baseunit", "baseunit");
		fieldMap.put("demanddate", "demanddate");
		ctx.setDemand2MatchMap(fieldMap);
	}

	/**
	 * Takes every field key from the invp_demand_model and invp_supply_model entity metadata and
	 * copies each key set into a new ArrayList in the order getAllFields returns them.
	 */
	protected void initBillFields() {
		MainEntityType dataEntityType = MetadataServiceHelper
				.getDataEntityType("invp_demand_model");
		List<String> fields = new ArrayList<>(dataEntityType.getAllFields().keySet());
		ctx.setDemandFields(fields);
		dataEntityType = MetadataServiceHelper.getDataEntityType("invp_supply_model");
		fields = new ArrayList<>(dataEntityType.getAllFields().keySet());
		ctx.setSupplyFields(fields);
	}

	/**
	 * Runs every validator whatever the earlier results were and appends each returned fragment.
	 * The step fails only when the accumulated message is non-empty, so a validator that returns
	 * empty text counts as a pass.
	 */
	private Boolean checkScheme(DynamicObject invPlanObj) {
		// 判断计划方案是否启用
		if ("0".equals(invPlanObj.getString("enable"))) {
			errorMsgBuilder.append(InvPlanHelper.loadKDString("库存计划方案（编码：{0}）已禁用，请检查。", "InvPlanPrepare_15", invPlanObj.getString("number")));
		}
		// 判断计划方案是否审核通过
		if (!"C".equals(invPlanObj.getString("status"))) {
			errorMsgBuilder.append(InvPlanHelper.loadKDString("库存计划方案（编码：{0}）未审核，请检查。", "InvPlanPrepare_16", invPlanObj.getString("number")));
		}
		// 计划组织校验
		DynamicObjectCollection orgEntries = invPlanObj.getDynamicObjectCollection("orgparamentry");
		errorMsgBuilder.append(checkDemandOrgEntry(orgEntries));
		// 需求模型校验
		DynamicObject demandModelInfo = invPlanObj.getDynamicObject("demandmodel");
		errorMsgBuilder.append(checkDemandModel(demandModelInfo));
		// 供应模型校验
		DynamicObject supplyModelInfo = invPlanObj.getDynamicObject("supplymodel");
		errorMsgBuilder.append(checkSupplyModel(supplyModelInfo));
		// 校验供需匹配关系
		DynamicObject matchDimension = invPlanObj.getDynamicObject("suptodemmapping");
		errorMsgBuilder.append(checkMatchMapConfig(matchDimension));
		// 校验需求与水位匹配关系
		DynamicObject demand2LevelMap = invPlanObj.getDynamicObject("demtolevelmapping");
		// The same enable-only check is reused for the demand-to-level mapping.
		errorMsgBuilder.append(checkMatchMapConfig(demand2LevelMap));
		// 校验需求参数设置
		DynamicObjectCollection demandSrcEntries = invPlanObj.getDynamicObjectCollection("demandparamentry");
		// Each data-source check also takes the model, because parameter rows are compared against
		// the model's own source list.
		errorMsgBuilder.append(checkDemandDsEntry(demandSrcEntries, demandModelInfo));
		// 校验供应参数设置
		DynamicObjectCollection supplySrcEntries = invPlanObj.getDynamicObjectCollection("supparamentry");
		errorMsgBuilder.append(checkSupplyDsEntry(supplySrcEntries, supplyModelInfo));
		// 校验投放参数设置
		DynamicObjectCollection outPutEntries = invPlanObj.getDynamicObjectCollection("outputparamentry");
		errorMsgBuilder.append(checkOutPutEntry(outPutEntries));
		// 校验算法方案
		DynamicObject algoPlan = invPlanObj.getDynamicObject("algorithmplan");
		errorMsgBuilder.append(checkAlgoPlan(algoPlan));
		if (!StringUtils.isEmpty(errorMsgBuilder.toString())) {
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
			return false;
		}
		return true;
	}

	private String checkAlgoPlan(DynamicObject algoPlan) {
		StringBuilder checkBuilder = new StringBuilder();
		String enable = algoPlan.getString("enable");
		if ("0".equals(enable)) {
			String number = algoPlan.getString("number");
			checkBuilder.append(InvPlanHelper.loadKDString("算法方案（编码：{0}）已禁用，请检查。", "InvPlanPrepare_14",
					number));
		}
		// Any status other than "C" adds the not-audited message, independent of the enable check
		// above.
		if (!"C".equals(algoPlan.getString("status"))) {
			checkBuilder.append(
					InvPlanHelper.loadKDString("算法方案（编码：{0}）未审核，请检查。",
					"InvPlanPrepare_18", algoPlan.getString("number")));
		}

		if (algoPlan.getBoolean("batchcal")) {// 如果算法启用分批运算时，那么当前算法必须包含运算准备、运算执行、结果处理三种类型的算法
			DynamicObjectCollection entries = algoPlan.getDynamicObjectCollection("entryentity");
			Set<String> algoType = new HashSet<String>();
			for (DynamicObject entry : entries) {
				algoType.add(entry.getDynamicObject("algorithm").getString("algotype"));
			}
			// Only the number of distinct algotype values is checked, not which values they are.
			// Example: three entries with types A, A, B give a set of size 2 and add the message,
			// while any three distinct types pass.
			if (algoType.size() < 3) {
				checkBuilder.append(InvPlanHelper.loadKDString(
						"算法方案启用分批运算时必须包含运算准备、运算执行、结果处理三种类型的算法，当前算法方案（编码：{0}）不满足条件，请检查。",
						"InvPlanPrepare_20", algoPlan.getString("number")));
			}
		}
		return checkBuilder.toString();
	}

	/**
	 * Checks the supply policy of each planning-org row; an empty collection yields empty text.
	 */
	private String checkDemandOrgEntry(DynamicObjectCollection orgEntries) {
		StringBuilder msgBuilder = new StringBuilder();
		for (DynamicObject orgEntry : orgEntries) {
			// 计划组织库存供应策略
			DynamicObject invStrategy = orgEntry.getDynamicObject("entrysupplypolicy");
			msgBuilder.append(checkInvStrategy(invStrategy));
		}
		return msgBuilder.toString();
	}

	/**
	 * 校验供应数据源设置
	 *
	 * @param supplySrcEntries
	 * @param supplyModelInfo
	 */
	private String checkSupplyDsEntry(DynamicObjectCollection supplySrcEntries, DynamicObject supplyModelInfo) {
		StringBuilder msgBuilder = new StringBuilder();
		DynamicObjectCollection modelEntries = supplyModelInfo.getDynamicObjectCollection("entryentityds");
		// Holds the numbers of the source entities configured on the supply model; parameter rows
		// are matched by number, not by object.
		Set<String> supplyEntitySet = new HashSet<>(modelEntries.size());
		for (DynamicObject modelEntry : modelEntries) {
			supplyEntitySet.add(modelEntry.getDynamicObject("srcbillds").getString("number"));
		}
		// Set as soon as any row has insupcal true, so an empty parameter collection always
		// produces the no-source message. Example: row A (in the model, insupcal false) and row B
		// (not in the model, insupcal true) give one removed-source message for B and no no-source
		// message.
		Boolean hasDataSource = false;
		for (DynamicObject supplySrcEntry : supplySrcEntries) {
			DynamicObject entityInfo = supplySrcEntry.getDynamicObject("supplydatasrc");
			if (!supplyEntitySet.contains(entityInfo.getString("number"))) {
				msgBuilder.append(ResManager.loadKDString("供应参数的供应数据来源中供应来源实体-{0}，" +
						"已从供应模型的供应数据源配置中删除，请检查。", "InvPlanPrepare_6", "scmc-invp-form", entityInfo.getString("name"))).append("\n");
			}
			if (supplySrcEntry.getBoolean("insupcal")) {
				hasDataSource = true;
			}
		}
		if (!hasDataSource) {
			msgBuilder.append(
					InvPlanHelper.loadKDString("供应参数无参与运算的供应来源实体，请检查。",
					"InvPlanPrepare_12")).append("\n");
		}
		return msgBuilder.toString();
	}

	/**
	 * 需求来源单据校验
	 *
	 * @param demandSrcEntries
	 * @param demandModelInfo
	 */
	private String checkDemandDsEntry(DynamicObjectCollection demandSrcEntries, DynamicObject demandModelInfo) {
		StringBuilder msgBuilder = new StringBuilder();
		DynamicObjectCollection modelEntries = demandModelInfo.getDynamicObjectCollection("entryentityds");
		Set<String> demandEntitySet = new HashSet<>(modelEntries.size());
		for (DynamicObject modelEntry : modelEntries) {
			demandEntitySet.add(modelEntry.getDynamicObject("srcbillds").getString("number"));
		}
		// Same rule as the supply check, with indemcal deciding whether a row takes part.
		Boolean hasDataSource = false;
		for (DynamicObject demandSrcEntry : demandSrcEntries) {
			DynamicObject entityInfo = demandSrcEntry.getDynamicObject("demandsrc");
			if (!demandEntitySet.contains(entityInfo.getString("number"))) {
				msgBuilder.append(ResManager.loadKDString("需求参数的需求数据来源中需求来源实体-{0}，" +
						"已从需求模型的需求数据源配置中删除，请检查。", "InvPlanPrepare_5", "scmc-invp-form", entityInfo.getString("name"))).append("\n");
			}
			if (demandSrcEntry.getBoolean("indemcal")) {
				hasDataSource = true;
			}
		}
		if (!hasDataSource) {
			msgBuilder.append(
					InvPlanHelper.loadKDString("需求参数无参与运算的需求来源实体，请检查。",
					"InvPlanPrepare_11")).append("\n");
		}
		return msgBuilder.toString();
	}

	private String checkMatchMapConfig(DynamicObject matchMapConf) {
		StringBuilder msgBuilder = new StringBuilder();
		// Only the enable flag is checked: "0" means disabled, and any other value, including
		// null, passes.
		if ("0".equals(matchMapConf.getString("enable"))) {
			msgBuilder.append(ResManager.loadKDString("匹配映射配置（编码：{0}）已禁用，请检查。", "InvPlanPrepare_7", "scmc-invp-form", matchMapConf.get("number")))
					.append("\n");
		}
		return msgBuilder.toString();
	}

	/**
	 * Checks the model's enable flag, the field map of every data-source entry and the
	 * outputmappingsupply map.
	 */
	private String checkSupplyModel(DynamicObject supplyModelInfo) {
		StringBuilder msgBuilder = new StringBuilder();
		if ("0".equals(supplyModelInfo.getString("enable"))) {
			msgBuilder.append(ResManager.loadKDString("供应模型（编码：{0}）已禁用，请检查。", "InvPlanPrepare_4", "scmc-invp-form", supplyModelInfo.get("number")))
					.append("\n");
		}
		DynamicObjectCollection modelEntries = supplyModelInfo.getDynamicObjectCollection("entryentityds");
		for (DynamicObject modelEntry : modelEntries) {
			DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
			msgBuilder.append(checkFieldMapConfig(billFieldMapInfo));
		}
		msgBuilder.append(checkFieldMapConfig(supplyModelInfo.getDynamicObject("outputmappingsupply")));
		return msgBuilder.toString();
	}

	/**
	 * Same shape as checkSupplyModel, except that the per-entry field-map check is written inline
	 * and the final map checked is outputresult.
	 */
	private String checkDemandModel(DynamicObject demandModelInfo) {
		StringBuilder msgBuilder = new StringBuilder();
		if ("0".equals(demandModelInfo.getString("enable"))) {
			msgBuilder.append(ResManager.loadKDString("需求模型（编码：{0}）已禁用，请检查。", "InvPlanPrepare_2", "scmc-invp-form", demandModelInfo.get("number")))
					.append("\n");
		}
		DynamicObjectCollection modelEntries = demandModelInfo.getDynamicObjectCollection("entryentityds");
		for (DynamicObject modelEntry : modelEntries) {
			DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
			if (!billFieldMapInfo.getBoolean("isenable")) {
				msgBuilder.append(ResManager.loadKDString("字段映射配置（编码：{0}）已禁用，请检查。", "InvPlanPrepare_3", "scmc-invp-form", billFieldMapInfo.get("number")))
						.append("\n");
			}
		}
		msgBuilder.append(checkFieldMapConfig(demandModelInfo.getDynamicObject("outputresult")));
		return msgBuilder.toString();
	}

	private String checkInvStrategy(DynamicObject invStrategy) {
		StringBuilder msgBuilder = new StringBuilder();
		String enable = invStrategy.getString("enable");
		if ("0".equals(enable)) {
			msgBuilder.append(ResManager.loadKDString("库存供应策略（编码：{0}）已禁用，请检查。", "InvPlanPrepare_1", "scmc-invp-form", invStrategy.get("number")))
					.append("\n");
		}
		return msgBuilder.toString();
	}

	private String checkInvLevel(DynamicObject invLevelInfo) {
		StringBuilder msgBuilder = new StringBuilder();
		// A null level yields empty text; otherwise the disabled and not-audited checks can both
		// add a line.
		if (invLevelInfo != null) {
			if ("0".equals(invLevelInfo.getString("enable"))) {
				msgBuilder.append(ResManager.loadKDString("库存水位（编码：{0}）已禁用，请检查。", "InvPlanPrepare_0", "scmc-invp-form", invLevelInfo.get("number")))
						.append("\n");
			}
			if (!"C".equals(invLevelInfo.getString("status"))) {
				msgBuilder.append(InvPlanHelper.loadKDString("库存水位（编码：{0}）未审核，请检查。",
						"InvPlanPrepare_17", invLevelInfo.get("number"))).append("\n");
			}
		}
		return msgBuilder.toString();
	}

	private String checkFieldMapConfig(DynamicObject fieldMapConf) {
		StringBuilder msgBuilder = new StringBuilder();
		// Uses the boolean isenable flag, not the "0" enable string used for models, strategies
		// and mappings.
		if (!fieldMapConf.getBoolean("isenable")) {
			msgBuilder.append(ResManager.loadKDString("字段映射配置（编码：{0}）已禁用，请检查。", "InvPlanPrepare_3", "scmc-invp-form", fieldMapConf.get("number")))
					.append("\n");
		}
		return msgBuilder.toString();
	}

	private String checkOutPutEntry(DynamicObjectCollection outPutEntries) {
		StringBuilder msgBuilder = new StringBuilder();
		// seq counts every row, including rows without autoput, so the reported row number is the
		// 1-based position in the collection. Example: a third row with autoput on and a deleted
		// rule reports row 3.
		int seq = 0;// 行号
		for (DynamicObject outPutEntry : outPutEntries) {
			seq = seq + 1;
			if (outPutEntry.getBoolean("autoput")) {
				DynamicObject botpInfo = outPutEntry.getDynamicObject("autoputbotp");
				// A null rule reference is reported as deleted; only a present rule has its
				// enabled flag checked.
				if (botpInfo == null) {
					msgBuilder.append(ResManager.loadKDString("投放参数第{0}行单据转换规则已被删除，请检查。", "InvPlanPrepare_8", "scmc-invp-form", seq))
							.append("\n");
				} else if (!botpInfo.getBoolean("enabled")) {
					msgBuilder.append(ResManager.loadKDString("单据转换规则（编码：{0}）已禁用，请检查。", "InvPlanPrepare_9", "scmc-invp-form", botpInfo.get("number")))
							.append("\n");
				}
			}

		}
		return msgBuilder.toString();
	}

	/**
	 * Creates and saves one invp_match_detail header for the run, tagged with the calc number,
	 * scheme, planning org and current time.
	 */
	private void initMatchResultInfo() {
		DynamicObject matchDetailInfo = BusinessDataServiceHelper
				.newDynamicObject("invp_match_detail");
		// The id is generated before the save so that the same value can be read back and stored
		// on ctx afterwards.
		matchDetailInfo.set("id", DB.genGlobalLongId());
		matchDetailInfo.set("plancalnum", ctx.getCalcNum());
		matchDetailInfo.set("planscheme", ctx.getSchemeId());
		matchDetailInfo.set("createdate", TimeServiceHelper.now());
		matchDetailInfo.set("planorg", ctx.getPlanOrg());
		SaveServiceHelper.save(new DynamicObject[] { matchDetailInfo });
		ctx.setMatchDetailId(matchDetailInfo.getLong("id"));
	}

	protected void buildInvPlanScheme(DynamicObject invPlanObj) {
		InvPlanScheme scheme = new InvPlanScheme(invPlanObj);
		ctx.setScheme(scheme);
	}

	private Boolean checkMutex() {
		DLock lock = ctx.getLock();
		// tryLock does not wait, so a lock held elsewhere fails the step at once.
		if (!lock.tryLock()) {
			errorMsgBuilder.append(InvPlanHelper.loadKDString("当前计划组织正在进行库存计划运算，请稍后再试。",
					"InvPlanPrepare_10"));
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
			return false;
		}
		return true;
	}
}
