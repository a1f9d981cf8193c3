/*
 * Pushes plan advice records into target bills when the scheme's auto-audit flag is set, using the
 * advice ids the context returns from getAuditAdviseIds. Each output setting marked for automatic
 * output is handled in turn. Its advice entry rows are picked by id plus an optional saved filter,
 * converted with the setting's push rule, and saved in a new transaction. The saved ids are then
 * submitted and, if the setting asks, audited. Saved, submitted and audited counts are kept per
 * target bill display name and written to the info builder at the end, and every failure text goes
 * to the shared error builder.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.OutPutParam;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

// 自动下推相关单据
public class InvPlanAutoOutPut extends AbstractInvPlanStep {

	@Override
	public void innerExecute() {
		autoOutPut();
	}

	/**
	 * 自动下推生成目标单据，并按配置提交、审核
	 */
	private void autoOutPut() {
		InvPlanScheme scheme = ctx.getScheme();
		boolean isAutoAudit = scheme.getAutoAudit();
		// Nothing is pushed unless the scheme's auto-audit flag is set, and the info and error
		// builders are then left untouched.
		if (!isAutoAudit) {
			return;
		}
		Set<Object> adviseIdSet = ctx.getAuditAdviseIds();
		if (adviseIdSet == null || adviseIdSet.isEmpty()) {
			return;
		}
		List<OutPutParam> outPutParamColl = scheme.getOutPutParams();

		Map<String, Integer> saveBillCountMap = new HashMap<>();
		Map<String, Integer> submitBillCountMap = new HashMap<>();
		Map<String, Integer> auditBillCountMap = new HashMap<>();

		// Each enabled output setting is handled on its own. An empty selection, a null save
		// result or no saved ids only skips the rest of that setting. Settings whose targets share
		// a display name add into one map entry.
		for (OutPutParam outPutParam : outPutParamColl) {
			boolean autoOutput = outPutParam.getAutoOutput();
			if (!autoOutput) {
				continue;
			}
			String targetEntityNum = outPutParam.getTargetEntityNum();
			// 目标单据名称
			String targetBillName = MetadataServiceHelper.getDataEntityType(targetEntityNum).getDisplayName()
					.getLocaleValue();
			// The save map is seeded before selection, so a target with no matching rows still
			// reports a saved count of 0. The submit and audit maps are seeded only when those
			// steps are reached, so they list nothing for such targets.
			saveBillCountMap.putIfAbsent(targetBillName, 0);

			List<ListSelectedRow> outPutSelectedRow = getOutPutSelectedRow(adviseIdSet, outPutParam);
			if (outPutSelectedRow == null || outPutSelectedRow.isEmpty()) {
				continue;
			}
			// 转换单据
			List<DynamicObject> targetBillList = convertBill(outPutParam, targetEntityNum, targetBillName,
					outPutSelectedRow);
			// This adds the number of converted bills, not the number saved. For example, 5
			// converted bills of which 3 save still add 5 here and to processDataCount.
			saveBillCountMap.put(targetBillName, saveBillCountMap.get(targetBillName) + targetBillList.size());
			processDataCount += targetBillList.size();
			// 保存
			OperationResult saveResult = saveBills(targetEntityNum, targetBillName, targetBillList);
			if (saveResult == null) {
				continue;
			}
			// Only ids that saved successfully go on to submit, so a partly failed save still
			// submits its successful bills.
			List<Object> targetBillIds = saveResult.getSuccessPkIds();
			if (targetBillIds == null || targetBillIds.isEmpty()) {
				continue;
			}
			// 提交、审核：B 为提交，C 为提交并审核
			String billOp = outPutParam.getTargetStatus();
			// With any status other than "B" or "C", the saved bills are left unsubmitted.
			if (!billOp.equals("B") && !billOp.equals("C")) {
				continue;
			}
			submitBillCountMap.putIfAbsent(targetBillName, 0);
			submitBillCountMap.put(targetBillName, submitBillCountMap.get(targetBillName) + targetBillIds.size());
			String message = InvPlanHelper.loadKDString("{0}提交失败：", "InvPlanStorePlanAdvise_2", targetBillName);
			Set<Object> submitIdSet = InvPlanHelper.doBillOperation("submit", targetEntityNum, targetBillIds.toArray(), message, errorMsgBuilder);
			// Submit counts use all saved ids, but only ids returned by the submit call are
			// audited and counted. For example, 4 saved and 3 submitted successfully records 4 as
			// submitted and 3 as audited.
			if (billOp.equals("C") && submitIdSet != null && !submitIdSet.isEmpty()) {
				auditBillCountMap.putIfAbsent(targetBillName, 0);
				auditBillCountMap.put(targetBillName, auditBillCountMap.get(targetBillName) + submitIdSet.size());
				message = InvPlanHelper.loadKDString("{0}审核失败：", "InvPlanStorePlanAdvise_3", targetBillName);
				InvPlanHelper.doBillOperation("audit", targetEntityNum, submitIdSet.toArray(), message, errorMsgBuilder);
			}
		}

		for (Map.Entry<String, Integer> saveBillCountEntry : saveBillCountMap.entrySet()) {
			infoMsgBuilder.append(InvPlanHelper.loadKDString("保存的{0}数量：{1}条。", "InvPlanStorePlanAdvise_0", saveBillCountEntry.getKey(), saveBillCountEntry.getValue())).append("\n");
		}
		for (Map.Entry<String, Integer> submitBillCountEntry : submitBillCountMap.entrySet()) {
			infoMsgBuilder.append(InvPlanHelper.loadKDString("提交的{0}数量：{1}条。", "InvPlanStorePlanAdvise_7", submitBillCountEntry.getKey(), submitBillCountEntry.getValue())).append("\n");
		}
		for (Map.Entry<String, Integer> auditBillCountEntry : auditBillCountMap.entrySet()) {
			infoMsgBuilder.append(InvPlanHelper.loadKDString("审核的{0}数量：{1}条。", "InvPlanStorePlanAdvise_8", auditBillCountEntry.getKey(), auditBillCountEntry.getValue())).append("\n");
		}
		// Any text in the error builder, whether from conversion, save, submit or audit, sets the
		// step result to partial error. Otherwise the result is left as it was.
		if (!StringUtils.isEmpty(errorMsgBuilder.toString())) {
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_PART_ERROR);
		}
	}

	/**
	 * 转换单据
	 * 
	 * @param outPutParam
	 * @param targetEntityNum
	 * @param targetBillName
	 * @param outPutSelectedRow
	 * @return 转换生成的目标单据
	 */
	private List<DynamicObject> convertBill(OutPutParam outPutParam, String targetEntityNum, String targetBillName,
			List<ListSelectedRow> outPutSelectedRow) {
		// The push runs from invp_plan_advice without saving, and saving happens afterwards in
		// saveBills inside its own transaction.
		ConvertOperationResult result = convertBill("invp_plan_advice", targetEntityNum,
				outPutSelectedRow, outPutParam.getBotpRuleId(), false);
		// A failed conversion is logged but does not stop the method; whatever target objects the
		// result holds are still loaded and returned.
		if (!result.isSuccess()) {
			errorMsgBuilder.append(InvPlanHelper.loadKDString("{0}转换失败：", "InvPlanStorePlanAdvise_6", targetBillName))
					.append("\n");
			errorMsgBuilder.append(getConvertErrorMsg(result));
		}

		MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(targetEntityNum);
		// The converted bills are loaded against the target entity's metadata, with loadRefence
		// filling in their referenced data.
		return result.loadTargetDataObjects(
				(objects, dataEntityType) -> {
					return BusinessDataServiceHelper.loadRefence(objects, dataEntityType);
				}, targetEntityType);
	}

	private OperationResult saveBills(String targetEntityNum, String targetBillName,
			List<DynamicObject> targetBillList) {
		OperationResult saveResult = null;
		// TX.requiresNew opens a separate transaction, so a rollback here affects only this save.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				saveResult = SaveServiceHelper.saveOperate(targetEntityNum,
						targetBillList.toArray(new DynamicObject[0]), OperateOption.create());
				// An unsuccessful result is still returned, and the caller then carries on with
				// whatever success ids it holds.
				if (!saveResult.isSuccess()) {
					errorMsgBuilder
							.append(InvPlanHelper.loadKDString("{0}保存失败：", "InvPlanStorePlanAdvise_1", targetBillName))
							.append("\n");
					errorMsgBuilder.append(InvPlanHelper.getBillOperateErrorMsg(saveResult));
				}
			} catch (Throwable e) {
				errorMsgBuilder.append(InvPlanHelper.loadKDString("{0}保存失败：", "InvPlanStorePlanAdvise_1", targetBillName))
						.append("\n");
				errorMsgBuilder.append(InvPlanHelper.getExceptionMessage(e));
				// On an exception the new transaction is rolled back and saveResult stays null,
				// which the caller treats as a signal to skip this target.
				txHandle.markRollback();
			}
		}
		return saveResult;
	}

	/**
	 * 取出需要下推的单据行
	 * 
	 * @param adviseIdSet
	 * @param outPutParam
	 * @return 下推选中的单据行
	 */
	private List<ListSelectedRow> getOutPutSelectedRow(Set<Object> adviseIdSet, OutPutParam outPutParam) {
		// The query is limited to the given advice ids, and the output setting's optional JSON
		// filter condition is ANDed onto it.
		QFilter outPutFilter = new QFilter("id", "in", adviseIdSet);
		String filterJson = outPutParam.getFilterJson(); // 转单筛选条件
		if (!StringUtils.isEmpty(filterJson)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson,
					FilterCondition.class);
			MainEntityType adviseEntityType = MetadataServiceHelper.getDataEntityType("invp_plan_advice");
			FilterBuilder builder = new FilterBuilder(adviseEntityType, filterCondition);
			// buildFilter has to run before getQFilter can return the built filter.
			builder.buildFilter();
			outPutFilter.and(builder.getQFilter());
		}

		List<ListSelectedRow> rowList = new ArrayList<>(16);
		// Because entryentity.id is selected, the query yields one row per advice entry. A bill
		// with three entries gives three selected rows that share its id and bill number.
		try (DataSet bills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_plan_advice",
				"id,billno,entryentity.id", outPutFilter.toArray(), "")) {
			for (Row bill : bills) {
				ListSelectedRow selectedRow = new ListSelectedRow();
				selectedRow.setBillNo(bill.getString( "billno"));
				selectedRow.setPrimaryKeyValue(bill.getLong( "id"));
				// Each row is keyed to an entry, so the push receives entry-level selections.
				selectedRow.setEntryEntityKey( "entryentity");
				selectedRow.setEntryPrimaryKeyValue(bill.getLong( "entryentity.id"));
				rowList.add(selectedRow);
			}
		}
		return rowList;
	}

	/**
	 * 转单
	 * 
	 * @param sourceEntity
	 * @param targetEntity
	 * @param selectedRows
	 * @param botpRuleId   转单规则ID
	 * @param isSave       是否下推并保存
	 * @return 转换结果
	 */
	private ConvertOperationResult convertBill(String sourceEntity, String targetEntity,
			List<ListSelectedRow> selectedRows, String botpRuleId, boolean isSave) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(sourceEntity);
		pushArgs.setTargetEntityNumber(targetEntity);
		pushArgs.setSelectedRows(selectedRows);
		pushArgs.setShowReport(true);
		pushArgs.setHasRight(false);
		pushArgs.setBuildConvReport(true);
		// With a null rule id, no rule is set on the push arguments.
		if (botpRuleId != null) {
			pushArgs.setRuleId(botpRuleId);
		}
		ConvertOperationResult convertResult;
		// The only caller passes false, so conversion goes through push and leaves the result
		// unsaved.
		if (isSave) {
			convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
		} else {
			convertResult = ConvertServiceHelper.push(pushArgs);
		}

		return convertResult;
	}

	/**
	 * Joins the result's message and the string form of its bill reports, each on its own line. It
	 * returns an empty string when both are absent, and its local builder hides the error builder
	 * field.
	 */
	private String getConvertErrorMsg(ConvertOperationResult result) {
		StringBuilder errorMsgBuilder = new StringBuilder();
		if (!StringUtils.isEmpty(result.getMessage())) {
			errorMsgBuilder.append(result.getMessage()).append("\n");
		}
		if (result.getBillReports() != null && !result.getBillReports().isEmpty()) {
			errorMsgBuilder.append(result.getBillReports().toString()).append("\n");
		}
		return errorMsgBuilder.toString();
	}
}
